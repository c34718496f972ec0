/*
 * Provides one screen with two forms: create a new tree from a typed name, or join an existing
 * tree with an invite code. Each confirm button logs an analytics event, copies the input into a
 * field, and starts a worker thread that sends an HTTPS request carrying the user key header. The
 * screen then hides the keyboard and finishes without waiting for the reply. The worker passes the
 * response body, or a failure code, to handler h. On the main thread, h parses the tree JSON,
 * saves it through the DAO, reloads the shared tree list in MyApplication, and then either
 * refreshes MainActivity's list (create) or shows a toast (accept).
 */
package me.solrelor.activity.tree;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.example.treeaddwritedemo.global.MyApplication;
import com.example.treeaddwritedemo.global.ParseUtil;
import com.example.treeaddwritedemo.util.Tree;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

import me.solrelor.R;
import me.solrelor.activity.MainActivity;
import me.solrelor.activity.login.FastLoginActivity;
import me.solrelor.base.BaseActivity;
import me.solrelor.db.TreeListDao;
import me.solrelor.util.PreferenceUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.piwik.sdk.PiwikApplication;

public class AddTreeActivity extends BaseActivity implements View.OnClickListener {
    EditText newTreeName, receiverTree;
    Button bt_name_ok, bt_name_cancle;
    Button btn_receiver_ok, btn_receiver_cancle;
    /**
     * Written on the UI thread just before addTreeList_sync starts its thread, which reads both
     * values when it builds the form body.
     */
    String display_name;
    int type;
    /**
     * Set on the UI thread before acceptInvite_sync starts; the worker thread reads it to build
     * the invite_code form field.
     */
    private String invite_code;
    /**
     * Created in onCreate; handler h uses it only after a confirm click, so it is always set by
     * then.
     */
    private TreeListDao dao;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_tree);
        initView();
        dao = new TreeListDao(this);
    }

    @Override
    protected void onResume() {
        // 统计--进入页面
        ((PiwikApplication) this.getApplication()).getTracker().trackEvent("进入页面", "进入添加新树页面");
        super.onResume();
    }

    private void initView() {
        newTreeName = (EditText) findViewById(R.id.new_tree_name);// 新建树
        receiverTree = (EditText) findViewById(R.id.receiver_tree_edt);// 接受邀请树
        bt_name_ok = (Button) findViewById(R.id.up_confirm);
        bt_name_cancle = (Button) findViewById(R.id.up_cancle);
        btn_receiver_ok = (Button) findViewById(R.id.down_confirm);
        btn_receiver_cancle = (Button) findViewById(R.id.down_cancle);
        bt_name_ok.setOnClickListener(this);
        bt_name_cancle.setOnClickListener(this);
        btn_receiver_ok.setOnClickListener(this);
        btn_receiver_cancle.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.up_confirm:
                // 统计--点击确认新建树
                ((PiwikApplication) this.getApplication()).getTracker().trackEvent("动作", "添加新树页面/确认新建树");
                // The name is trimmed but not checked, so an empty name is still sent, as
                // "display_name=" with nothing after it.
                display_name = newTreeName.getText().toString().trim();
                type = 2;
                addTreeList_sync();
                hideKeyboard();
                // The activity closes while the request is still running; the reply reaches h
                // later, and h still refers to this activity for its toasts and DAO calls.
                finish();
                break;

            case R.id.up_cancle:
                // 统计--点击取消新建树
                ((PiwikApplication) this.getApplication()).getTracker().trackEvent("动作", "添加新树页面/取消新建树");
                finish();
                break;
            case R.id.down_confirm:
                // 统计--点击确认接受邀请
                ((PiwikApplication) this.getApplication()).getTracker().trackEvent("动作", "添加新树页面/确认接受邀请");
                // Unlike the tree name, the invite code is not trimmed, so leading or trailing
                // spaces are sent, encoded as "+".
                invite_code = receiverTree.getText().toString();
                acceptInvite_sync();
                hideKeyboard();
                finish();
                break;
            case R.id.down_cancle:
                // 统计--点击取消接受邀请
                ((PiwikApplication) this.getApplication()).getTracker().trackEvent("动作", "添加新树页面/取消接受邀请");
                finish();
                break;
            default:
                break;
        }

    }

    /**
     * Created during construction on the main thread, so handleMessage runs on the UI thread,
     * where Toast, the DAO and the adapter refresh are used. what 1 carries the create response
     * body, 2 the accept-invite body, and 4 means the request threw or got a status other than 200.
     */
    Handler h = new Handler() {
        @Override

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    Tree myAddTree;
                    String result = (String) msg.obj;
                    // The parsed result is compared with the literal "errCode" to choose the
                    // failure toast; any other value is treated as tree JSON.
                    String addTreeString = ParseUtil.onJsonData(result);

                    if (addTreeString.equals("errCode")) {
                        Toast toast = Toast.makeText(AddTreeActivity.this, "添加新树失败", Toast.LENGTH_SHORT);
                        toast.show();
                    } else {
                        try {
                            JSONObject mJsonObj =
                                    new JSONObject(addTreeString);
                            myAddTree =
                                    ParseUtil.onJsonTrees(mJsonObj);
                            // The tree is stored under the static login UserId, while the reload
                            // below reads the "id" preference; the reload is skipped when that
                            // preference is absent.
                            dao.addInviteTreeName(myAddTree, FastLoginActivity.UserId);

                            if (PreferenceUtil.getString("id",
                                    AddTreeActivity.this) != null) {
                                // Replaces the app-wide tree list with a full reload from the DAO,
                                // so other screens see the added tree.
                                MyApplication.setTreeList(dao.showAllTree(PreferenceUtil.getString("id", AddTreeActivity.this)));
                                System.out.println(MyApplication.getTreeList().size());
                            }

                            // Static call that makes MainActivity redraw its list; only the create
                            // branch does this, and the accept branch shows a success toast
                            // instead.
                            MainActivity.customNotifyDataSetChanged();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case 2:
                    String result1 = (String) msg.obj;
                    String treeString = ParseUtil.onJsonData(result1);
                    if (treeString.equals("errCode")) {
                        Toast toast = Toast.makeText(AddTreeActivity.this, "接受邀请添加树失败", Toast.LENGTH_SHORT);
                        toast.show();
                    } else {
                        try {
                            JSONObject mJsonObj =
                                    new JSONObject(treeString);
                            Tree tree =
                                    ParseUtil.onJsonTrees(mJsonObj);
                            // Same storage and reload steps as the create branch, using the tree
                            // parsed from the accept-invite reply.
                            dao.addInviteTreeName(tree, FastLoginActivity.UserId);
                            if (PreferenceUtil.getString("id",
                                    AddTreeActivity.this) != null) {
                                MyApplication.setTreeList(dao.showAllTree((PreferenceUtil.getString("id", AddTreeActivity.this))));
                                System.out.println(MyApplication.getTreeList().size());
                            }

                            Toast toast1 = Toast.makeText(AddTreeActivity.this, "接受邀请添加树成功", Toast.LENGTH_LONG);
                            toast1.show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                    break;
                case 3:
                    Toast toast3 = Toast.makeText(AddTreeActivity.this, "请联网添加新树", Toast.LENGTH_SHORT);
                    toast3.show();
                    break;
                // Both requests send what 4 on any exception, including the 5 s timeouts, and on
                // a status other than 200, so a failed accept-invite shows the same prompt as a
                // failed create.
                case 4:
                    Toast toast4 = Toast.makeText(AddTreeActivity.this, "请联网添加新树", Toast.LENGTH_SHORT);
                    toast4.show();
                    break;
                default:
                    break;
            }
        }
    };

    // 点击空白隐藏键盘
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Hides the keyboard on touches that no child view consumes, then leaves the event to the
        // default handling.
        hideKeyboard();
        return super.onTouchEvent(event);
    }

    public void hideKeyboard() {

        InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // hideSoftInputFromWindow needs a window token from a focused view; with nothing focused
        // the method returns without hiding anything.
        View focus = getCurrentFocus();
        if (focus == null) {
            return;
        }
        im.hideSoftInputFromWindow(focus.getApplicationWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private void addTreeList_sync() {

        new Thread() {
            @Override

            public void run() {
                HttpsURLConnection conn = null;
                try {
                    // 新建树请求

                    URL url = new URL("https://appsrv.treeservice.example/api/tree");

                    // The cast holds because the URL uses the https scheme.
                    conn = (HttpsURLConnection) url.openConnection();
                    // 设置提交方式为PUT
                    conn.setRequestMethod("PUT");
                    // 设置超时时间
                    conn.setReadTimeout(5000);
                    conn.setConnectTimeout(5000);
                    // For the name "my tree" the body is "display_name=my+tree&type=2"; URLEncoder
                    // turns the space into "+".
                    String data =
                            "display_name=" + URLEncoder.encode(display_name, "UTF-8") + "&type=" + type;
                    // 设置请求参数

                    conn.setRequestProperty("Connection", "keep-alive");
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    // The URL-encoded body is plain ASCII, so its byte count equals its character
                    // count; the example body above gives 27.
                    conn.setRequestProperty("Content-Length", String.valueOf(data.getBytes().length));
                    conn.setRequestProperty("User-Agent",
                            "Mozilla/5.0 (Windows NT 6.3; WOW64; rv:27.0) Gecko/20100101 Firefox/27.0");
                    // Sends the static UserKey set at login as the X-EL-KEY header on the request.
                    conn.setRequestProperty("X-EL-KEY", FastLoginActivity.UserKey);
                    // 需要输出参数到服务器时设置为 true
                    conn.setDoOutput(true);
                    // 是否从httpUrlConnection读入，默认为true,设置不需要从服务器获取内容时可以调用
                    conn.setDoInput(true);
                    //不使用缓存
                    conn.setUseCaches(false);
                    // 通过conn取得输出流
                    OutputStream os = conn.getOutputStream();
                    // Writing the body before getResponseCode matters, because reading the
                    // response code completes the request.
                    os.write(data.getBytes());
                    os.flush();
                    // 获取服务器返回的代码
                    int code = conn.getResponseCode();
                    // 发送通知
                    if (code == 200) {

                        BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                        StringBuilder sb = new StringBuilder();
                        String line;
                        // Each line gets a trailing "\n" added, so the string passed to the
                        // handler ends with a newline.
                        while ((line = br.readLine()) != null) {
                            sb.append(line + "\n");
                        }
                        // obtainMessage(1) sends the body to the create branch of h, which runs on
                        // the main thread.
                        Message msg = h.obtainMessage(1);
                        msg.obj = sb.toString();
                        h.sendMessage(msg);
                        // Closing the reader after sending is harmless, because the message
                        // already holds the complete string.
                        br.close();
                    } else {
                        // Any status other than 200 shows the same prompt as an exception.
                        h.sendEmptyMessage(4);
                    }
                } catch (Exception e) {
                    h.sendEmptyMessage(4);
                } finally {
                    if (conn != null) {
                        // Runs on every path, including exceptions, and releases the connection.
                        conn.disconnect();
                    }
                }
            }
        }.start();

    }

    /**
     * 接受邀请请求 send an accept-invite request
     */
    private void acceptInvite_sync() {
        new Thread() {
            @Override

            public void run() {
                HttpsURLConnection conn = null;
                try {
                    URL url = new URL("https://appsrv.treeservice.example/api//tree/accept");
                    conn = (HttpsURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    // 设置超时时间
                    conn.setReadTimeout(5000);
                    conn.setConnectTimeout(5000);
                    // The only form field; URL-encoded with UTF-8, as the tree name is.
                    String data = "invite_code=" + URLEncoder.encode(invite_code, "UTF-8");
                    // 设置请求参数

                    conn.setRequestProperty("Connection", "keep-alive");
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    conn.setRequestProperty("Content-Length", String.valueOf(data.getBytes().length));
                    conn.setRequestProperty("User-Agent",
                            "Mozilla/5.0 (Windows NT 6.3; WOW64; rv:27.0) Gecko/20100101 Firefox/27.0");
                    // Uses the same login key header as the create request.
                    conn.setRequestProperty("X-EL-KEY", FastLoginActivity.UserKey);
                    // 需要输出参数到服务器时设置为 true
                    conn.setDoOutput(true);
                    // 是否从httpUrlConnection读入，默认为true，设置不需要从服务器获取内容时可以不用调用
                    conn.setDoInput(true);
                    //不使用缓存
                    conn.setUseCaches(false);
                    // 通过conn取得输出流
                    OutputStream os = conn.getOutputStream();
                    os.write(data.getBytes());
                    os.flush();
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
                        // what 2 sends the body to the accept-invite branch of h.
                        Message msg = h.obtainMessage(2);
                        msg.obj = sb.toString();
                        h.sendMessage(msg);
                        br.close();
                    } else {
                        // Same as the create request.
                        h.sendEmptyMessage(4);
                    }
                } catch (Exception e) {
                    h.sendEmptyMessage(4);
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        }.start();

    }
}
