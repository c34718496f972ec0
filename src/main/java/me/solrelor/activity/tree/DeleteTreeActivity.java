/*
 * Confirms and deletes one tree, whose id, name and list index arrive as Intent extras. Confirming
 * first adjusts the stored "tree_position" selection, then starts a worker thread that sends an
 * HTTPS DELETE with the user key header, and finishes at once. Handler h receives the reply on the
 * main thread. There it removes the local DAO row, reloads the shared tree list, refreshes
 * MainActivity, and closes the edit screen that opened this one.
 */
package me.solrelor.activity.tree;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.example.treeaddwritedemo.global.MyApplication;
import com.example.treeaddwritedemo.global.ParseUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import me.solrelor.R;
import me.solrelor.activity.MainActivity;
import me.solrelor.activity.login.FastLoginActivity;
import me.solrelor.base.BaseActivity;
import me.solrelor.db.TreeListDao;
import me.solrelor.entity.TreeListEntity;
import me.solrelor.util.PreferenceUtil;

import org.piwik.sdk.PiwikApplication;

public class DeleteTreeActivity extends BaseActivity implements View.OnClickListener {
    private Button btn_del, btn_cancle;
    TreeListDao dao;
    private String treeID;
    public List<TreeListEntity.DataEntity> treeListData = new ArrayList<>();
    private String treeName;
    /**
     * Index of the tree in the displayed list; it is compared with the stored "tree_position"
     * index when confirming.
     */
    private int position;

    @Override
    public void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        setContentView(R.layout.activity_deletetree);

        dao = new TreeListDao(this);
        Intent intent = getIntent();
        // The starting Intent must carry the extras "treeid", "treename" and "position"; the tree
        // id goes into the DELETE URL.
        treeID = intent.getExtras().getString("treeid");
        treeName = intent.getExtras().getString("treename");
        position = getIntent().getExtras().getInt("position");
        btn_del = (Button) findViewById(R.id.del);
        btn_cancle = (Button) findViewById(R.id.cancle);

        btn_cancle.setOnClickListener(this);
        btn_del.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        // 统计--进入页面
        ((PiwikApplication) this.getApplication()).getTracker().trackEvent("进入页面", "进入确认删除树页面");
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancle:
                // 统计--点击取消删除树
                ((PiwikApplication) this.getApplication()).getTracker().trackEvent("动作", "确认删除树页面/取消删除树");
                finish();
                break;
            case R.id.del:

                // 统计--点击确认删除树
                ((PiwikApplication) this.getApplication()).getTracker().trackEvent("动作", "确认删除树页面/确认删除树");
                // When the deleted tree is the selected one, the stored selection moves to a
                // neighbour before the request is sent. Index 0 stays 0, which names the next tree
                // once the list has shifted down, and any other index n moves to n-1 (for example,
                // 3 becomes 2). When the deleted tree stands above the
                // selected one, the selection moves up one so that it still names the same tree.
                // This change is kept even if the delete later fails.
                int selected = PreferenceUtil.getInt("tree_position", DeleteTreeActivity.this);
                if (position == selected) {
                    if (position == 0) {
                        PreferenceUtil.putInt("tree_position", DeleteTreeActivity.this, position);
                    } else {
                        PreferenceUtil.putInt("tree_position", DeleteTreeActivity.this, position - 1);
                    }
                } else if (position < selected) {
                    PreferenceUtil.putInt("tree_position", DeleteTreeActivity.this, selected - 1);
                }
                // The request runs on a worker thread and the activity finishes without waiting;
                // handler h processes the reply later.
                deleteTreeList_sync();
                finish();
                break;
            default:
                break;
        }
    }

    Handler h = new Handler() {
        @Override

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    String result = (String) msg.obj;
                    String treeString = ParseUtil.onJsonData(result);
                    // The local row is removed only when the reply does not parse to "errCode".
                    // The list reload and the MainActivity refresh below run in either case.
                    if (!treeString.equals("errCode")) {
                        dao.deleteTreeName(treeID);
                    }
                    if (PreferenceUtil.getString("id", DeleteTreeActivity.this) != null) {
                        MyApplication.setTreeList(dao.showAllTree(PreferenceUtil.getString("id", DeleteTreeActivity.this)));
                    }
                    MainActivity.customNotifyDataSetChanged();
                    // Finishes the edit screen through its static activity reference, so the user
                    // returns past it.
                    EditTreeNameActivity.activity.finish();
                    break;
                case 2:
                    Toast toast1 = Toast.makeText(DeleteTreeActivity.this, "请联网删除", Toast.LENGTH_SHORT);
                    toast1.show();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 删除树请求 Send the request of delete tree
     */
    private void deleteTreeList_sync() {
        new Thread() {
            @Override

            public void run() {
                HttpsURLConnection conn = null;
                try {
                    // The tree id is appended to the path, and a DELETE sends no body, so no
                    // output stream is opened.
                    URL getUrl = new URL("https://appsrv.treeservice.example/api/tree/" + treeID);
                    conn = (HttpsURLConnection) getUrl.openConnection();
                    conn.setRequestMethod("DELETE");
                    conn.setReadTimeout(5000);
                    conn.setConnectTimeout(5000);
                    // 设置请求参数
                    conn.setRequestProperty("Connection", "keep-alive");
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    conn.setRequestProperty("User-Agent",
                            "Mozilla/5.0 (Windows NT 6.3; WOW64; rv:27.0) Gecko/20100101 Firefox/27.0");
                    conn.setRequestProperty("X-EL-KEY", FastLoginActivity.UserKey);
                    // 获取服务器返回的代码
                    int code = conn.getResponseCode();
                    // 发送通知
                    if (code == 200) {

                        BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                        StringBuilder sb = new StringBuilder();
                        String line;
                        while ((line = br.readLine()) != null) {
                            sb.append(line + "\n");
                        }
                        Message msg = h.obtainMessage(1);
                        msg.obj = sb.toString();
                        h.sendMessage(msg);
                        br.close();
                    }
                } catch (Exception e) {
                    // Any exception, including the 5 s connect and read timeouts, posts what 2,
                    // which shows the "connect to delete" toast.
                    h.sendEmptyMessage(2);
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        }.start();
    }

}
