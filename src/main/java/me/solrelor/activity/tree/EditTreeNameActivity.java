/*
 * Lets the user rename one family tree: onCreate reads the tree's name and list index from the
 * intent, looks the tree up in the app-wide tree list to get its id and main flag, and fills the
 * edit box. Save copies the text into newName and starts a background thread that POSTs it to the
 * server, and the thread reports back through messageHandler. On success the handler writes the
 * new label into the local database, reloads the shared tree list, refreshes the main screen and
 * closes. The delete button, hidden for the main tree, passes the same id, name and index on to
 * DeleteTreeActivity.
 */
package me.solrelor.activity.tree;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.treeaddwritedemo.global.MyApplication;
import com.example.treeaddwritedemo.global.ParseUtil;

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

import org.piwik.sdk.PiwikApplication;
import org.piwik.sdk.Tracker;

public class EditTreeNameActivity extends BaseActivity implements
		View.OnClickListener {

	String tree_name;
	/**
	 * Set on the UI thread by the save click and then read by the upload thread and by
	 * messageHandler, so it must be assigned before updateTreeList_sync starts.
	 */
	String newName;
	int position;
	String treeId;
	/**
	 * Points at the most recently created instance; it is assigned at the end of onCreate and is
	 * not cleared in this class.
	 */
	public static EditTreeNameActivity activity;
	TextView edit_tree_cancle, edit_tree_save;
	Button delete_tree;
	EditText edit_show_treename;
	ImageView clear_tree_name;
	String isMain;
	TreeListDao dao;

	@Override
	public void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.edit_tree_name);

		dao = new TreeListDao(this);
		Intent intent = getIntent();
		tree_name = intent.getExtras().getString("treename");
		position = intent.getExtras().getInt("position");
		// The list is rebuilt from the local database for the saved user id before it is indexed,
		// so position must be a valid index into that rebuilt list or the get calls below throw.
		if (PreferenceUtil.getString("id", this) != null) {
			MyApplication.setTreeList(dao.showAllTree(PreferenceUtil
					.getString("id", this)));
		}
		treeId = MyApplication.getTreeList().get(position).getId();
		isMain = MyApplication.getTreeList().get(position).getIs_main();
		initViews();
		edit_show_treename.setText(tree_name);
		activity = this;

	}

	protected void onResume() {
		Tracker t = ((PiwikApplication) getApplication()).getTracker();
		t.trackEvent("进入页面", "进入编辑树页面");
		super.onResume();
	}

	private void initViews() {
		edit_tree_cancle = (TextView) findViewById(R.id.edit_tree_cancle);
		edit_tree_save = (TextView) findViewById(R.id.edit_tree_save);
		edit_show_treename = (EditText) findViewById(R.id.edit_show_treename);
		clear_tree_name = (ImageView) findViewById(R.id.clear_tree_name);
		delete_tree = (Button) findViewById(R.id.delete_tree);
		edit_tree_cancle.setOnClickListener(this);
		edit_tree_save.setOnClickListener(this);
		clear_tree_name.setOnClickListener(this);
		delete_tree.setOnClickListener(this);
		// A main tree, with is_main "1", offers no delete button here; INVISIBLE rather than GONE
		// keeps the button's space in the layout.
		if (isMain.equals("1")) {
			delete_tree.setVisibility(View.INVISIBLE);
		} else {
			delete_tree.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		Tracker t;
		switch (v.getId()) {
		case R.id.edit_tree_cancle:
			t = ((PiwikApplication) getApplication()).getTracker();
			t.trackEvent("动作", "编辑树页面/取消修改树名");
			this.finish();
			break;
		case R.id.edit_tree_save:
			t = ((PiwikApplication) getApplication()).getTracker();
			t.trackEvent("动作", "编辑树页面/确认修改树名");
			// The text is read here on the UI thread because the worker thread only reads the
			// newName field, not the EditText.
			newName = edit_show_treename.getText().toString();
			updateTreeList_sync();
			break;
		case R.id.clear_tree_name:
			t = ((PiwikApplication) getApplication()).getTracker();
			t.trackEvent("动作", "编辑树页面/清空树名");
			edit_show_treename.setText("");
			break;
		case R.id.delete_tree:
			t = ((PiwikApplication) getApplication()).getTracker();
			t.trackEvent("动作", "编辑树页面/跳转删除树");
			Intent intent = new Intent(EditTreeNameActivity.this,
					DeleteTreeActivity.class);
			intent.putExtra("treeid", treeId);
			intent.putExtra("treename", tree_name);
			intent.putExtra("position", position);
			startActivity(intent);
			break;
		}
	}

	/**
	 * Created as a field while the activity is built on the main thread, so handleMessage runs
	 * there and can show toasts and finish the activity. Message 1 carries the response body and
	 * message 2 means the request threw.
	 */
	Handler messageHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				String result = ParseUtil.onJsonData((String) msg.obj);
				// ParseUtil.onJsonData reports a server-side error by returning the string
				// errCode; any other result counts as success.
				if (result.equals("errCode")) {
					Toast.makeText(EditTreeNameActivity.this, "修改树名失败", Toast.LENGTH_SHORT).show();
				} else {
					// The local row changes only after the server accepts the name, and the shared
					// list is then reloaded so that MainActivity shows the new label once it is
					// notified.
					dao.updateDataLabel(newName, FastLoginActivity.UserId,
							treeId);
					if(PreferenceUtil.getString("id", EditTreeNameActivity.this) != null){
						MyApplication.setTreeList(dao.showAllTree(PreferenceUtil
								.getString("id", EditTreeNameActivity.this)));
					}
					MainActivity.customNotifyDataSetChanged();
					finish();
				}
				break;
			case 2:
				Toast.makeText(EditTreeNameActivity.this, "请联网修改树名", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	private void updateTreeList_sync() {
		new Thread() {
			@Override
			public void run() {
				HttpsURLConnection conn = null;
				try {
					URL url = new URL("https://api.familytree.example/api/tree/" + treeId);
					conn = (HttpsURLConnection) url
							.openConnection();
					conn.setRequestMethod("POST");

					conn.setReadTimeout(5000);
					conn.setConnectTimeout(5000);
					// The body is one form field, for example "label=" followed by the UTF-8
					// URL-encoded new name.
					String data = "label="
							+ URLEncoder.encode(newName, "UTF-8");
					conn.setRequestProperty("Connection", "keep-alive");
					conn.setRequestProperty("Content-Type",
							"application/x-www-form-urlencoded");
					// This is the byte count of the body. After URL-encoding the body is ASCII, so
					// a name such as "Ab c" becomes "label=Ab+c", which is 10 bytes.
					conn.setRequestProperty("Content-Length",
							String.valueOf(data.getBytes().length));
					conn.setRequestProperty("User-Agent",
							"Mozilla/5.0 (Windows NT 6.3; WOW64; rv:27.0) Gecko/20100101 Firefox/27.0");
					// Authenticates with the logged-in user's key from FastLoginActivity, while
					// the URL path selects the tree by id.
					conn.setRequestProperty("X-EL-KEY", FastLoginActivity.UserKey);
					conn.setDoOutput(true);
					conn.setDoInput(true);
					conn.setUseCaches(false);
					OutputStream os = conn.getOutputStream();
					os.write(data.getBytes());
					os.flush();
					os.close();
					// Only a 200 status posts message 1, carrying the whole body with its lines
					// rejoined by newlines; any other status posts no message at all.
					if (conn.getResponseCode() == 200) {
						BufferedReader breader = new BufferedReader(
								new InputStreamReader(conn.getInputStream()));
						String s;
						StringBuilder sb = new StringBuilder();
						while ((s = breader.readLine()) != null) {
							sb.append(s + "\n");
						}
						Message msg = messageHandler.obtainMessage(1);
						msg.obj = sb.toString();
						messageHandler.sendMessage(msg);
						breader.close();
					}
				} catch (Exception e) {
					messageHandler.sendEmptyMessage(2);
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		}.start();
	}

}
