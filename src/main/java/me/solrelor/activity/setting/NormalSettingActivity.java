/*
 * Shows the general settings screen and sends each row's click to account binding, password
 * change, cache clearing, FAQ, about, an update check or logout, recording a tracker event first.
 * On creation it loads the current user's mobile number and union id from UserInfoDao into static
 * fields, and an empty mobile blocks password change and logout. The update check runs on a worker
 * thread that fetches and parses an update description, compares its version string with the
 * installed versionName and posts a code to mHandler, which shows the matching dialog on the main
 * thread. Accepting an update downloads the package on another thread, checks its package name and
 * signatures against the installed app, then hands it to the system installer. Logout sends a
 * push-deregistration request, clears stored login state and returns to the login screen.
 */
package me.solrelor.activity.setting;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.example.treeaddwritedemo.global.FileUtils;
import com.example.treeaddwritedemo.netimage.ImageCache;
import com.example.treeaddwritedemo.update.DownLoadManager;
import com.example.treeaddwritedemo.update.UpdataInfo;
import com.example.treeaddwritedemo.update.UpdataInfoParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;

import me.solrelor.R;
import me.solrelor.activity.AboutActivity;
import me.solrelor.activity.QuestionActivity;
import me.solrelor.activity.login.FastLoginActivity;
import me.solrelor.base.BaseActivity;
import me.solrelor.base.BaseApplication;
import me.solrelor.db.UserInfoDao;
import me.solrelor.entity.UserEntity;
import me.solrelor.util.PreferenceUtil;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.piwik.sdk.PiwikApplication;

/**
 * 通用设置，分为绑定账号，更改密码，清空缓存，常见问题，关于我们，更新版本，退出登录
 */
public class NormalSettingActivity extends BaseActivity implements
		View.OnClickListener {
	private TextView all_title_left;
	/**
	 * Installed versionName, set on the main thread by update() before the worker thread starts,
	 * so the worker sees it already set.
	 */
	private String localVersion;
	private TableRow setting_bind, setting_changecode, setting_clear,
			setting_ques, setting_about, setting_update;
	private Button exit;
	/**
	 * Parsed server update description; written by updateRunnable and read by downLoadApk, which
	 * is reached only through an UPDATA_CLIENT dialog, posted after this field is assigned.
	 */
	private UpdataInfo info;
	private static String TAG = NormalSettingActivity.class.getName();
	/**
	 * Each code is both a Handler what value and the selector passed to showDialog, so the values
	 * must stay distinct from each other and from MSG_FAILURE.
	 */
	private static final int UPDATA_NONEED = 2;
	private static final int UPDATA_CLIENT = 3;
	private static final int GET_UNDATAINFO_ERROR = 4;
	private static final int QUIT = 5;
	private static final int DOWN_ERROR = 6;
	/**
	 * Static, filled by getMobileCode from the logged-in user's record; an empty mobile is treated
	 * as no phone bound.
	 */
	public static String phoneNum;
	public static String wxId;
	private UserInfoDao dao;
	private HttpResponse httpResponse = null;
	private HttpEntity httpEntity = null;

	private static final int MSG_FAILURE = 1;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initView, since findViewById returns views only from the
		// inflated layout, and dao must exist before getMobileCode queries it.
		setContentView(R.layout.activity_setting);
		dao=new UserInfoDao(this);
		initView();
		getMobileCode();
		// Adds this screen to BaseApplication's activity list; logout later calls
		// BaseApplication.exit().
		BaseApplication.getInstance().addActivity(this);
	}

	@Override
	protected void onResume() {
		((PiwikApplication)this.getApplication()).getTracker().trackEvent("进入页面", "进入通用设置页面");
		super.onResume();
	}

	private void getMobileCode() {
		// Looks up the record for the static login key held by FastLoginActivity and copies its
		// mobile and union id into the static fields that onClick checks.
		UserEntity entity=dao.showUserInfo(FastLoginActivity.UserKey);
		phoneNum=entity.getMobile();
		wxId=entity.getUnion_id();
	}

	private void initView() {
		all_title_left = (TextView) findViewById(R.id.all_title_left);
		setting_bind = (TableRow) findViewById(R.id.setting_bind);
		setting_changecode = (TableRow) findViewById(R.id.setting_changecode);
		setting_clear = (TableRow) findViewById(R.id.setting_clear);
		setting_ques = (TableRow) findViewById(R.id.setting_ques);
		setting_about = (TableRow) findViewById(R.id.setting_about);
		setting_update = (TableRow) findViewById(R.id.setting_update);
		exit = (Button) findViewById(R.id.exit);
		all_title_left.setOnClickListener(this);
		setting_bind.setOnClickListener(this);
		setting_changecode.setOnClickListener(this);
		setting_clear.setOnClickListener(this);
		setting_ques.setOnClickListener(this);
		setting_about.setOnClickListener(this);
		setting_update.setOnClickListener(this);
		exit.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		// Every branch records a tracker event with a category and a screen/action label before it
		// acts.
		switch (v.getId()) {
		case R.id.all_title_left:
			((PiwikApplication)this.getApplication()).getTracker().trackEvent("动作", "通用设置界面/返回");
			finish();
			break;
		case R.id.setting_bind:
			//逻辑：点击绑定选择绑定操作
			((PiwikApplication)this.getApplication()).getTracker().trackEvent("动作", "通用设置界面/绑定账号");
			intent = new Intent(this, NormalSettingBindActivity.class);
			startActivity(intent);
			break;
		case R.id.setting_changecode:
			//通过手机号是否为空判断是否绑定
			((PiwikApplication)this.getApplication()).getTracker().trackEvent("动作", "通用设置界面/更改密码");
			// An empty mobile number means no phone is bound, so the password screen is not
			// opened; otherwise it is opened with isEdit set to false.
			if(phoneNum.equals("")){
				Toast.makeText(getApplicationContext(), "请先绑定手机号", Toast.LENGTH_SHORT).show();
			}else{
				intent = new Intent(this, NormalSettingChangeCodeActivity.class);
				intent.putExtra("isEdit", false);
				startActivity(intent);
			}
			break;
		case R.id.setting_clear:
			((PiwikApplication)this.getApplication()).getTracker().trackEvent("动作", "通用设置界面/清空缓存");
			// Clearing happens only from the positive button; both buttons dismiss the dialog.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("是否清除缓存?");
			builder.setPositiveButton("是",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							clear();
							dialog.dismiss();
						}
					});
			builder.setNegativeButton("否",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			AlertDialog dialog1 = builder.create();
			dialog1.show();
			
			
			break;
		case R.id.setting_ques:
			((PiwikApplication)this.getApplication()).getTracker().trackEvent("动作", "通用设置界面/常见问题");
			intent = new Intent(this, QuestionActivity.class);
			startActivity(intent);
			break;
		case R.id.setting_about:
			((PiwikApplication)this.getApplication()).getTracker().trackEvent("动作", "通用设置界面/关于我们");
			intent = new Intent(this, AboutActivity.class);
			startActivity(intent);
			break;
		case R.id.setting_update:
			((PiwikApplication)this.getApplication()).getTracker().trackEvent("动作", "通用设置界面/更新版本");
			update();
			break;
		case R.id.exit:
			((PiwikApplication)this.getApplication()).getTracker().trackEvent("动作", "通用设置界面/退出登录");
			//绑定账号后才能退出
			if(phoneNum.equals("")){
				Toast.makeText(getApplicationContext(), "请先绑定手机号再退出", Toast.LENGTH_SHORT).show();
			}else{
				deleteJpush_sync();
				// Logout clears state in this order: reset the saved tree position to 0, remove
				// the stored user key, mark login false, delete the user's row through dao using
				// UserKey, and only then null UserKey, since deleteKey needs its value.
				PreferenceUtil.putInt("tree_position", this, 0);
				PreferenceUtil.clearUserKey(getApplicationContext());
				PreferenceUtil.putBoolean("login", this, false);
				dao.deleteKey(FastLoginActivity.UserKey);
				FastLoginActivity.UserKey=null;
				intent = new Intent(this, FastLoginActivity.class);
				startActivity(intent);
				finish();
				BaseApplication.getInstance().exit();
			}
			break;
		}
	}

	private void clear() {
		// 清除缓存与磁盘内容
		ImageCache mImageCache = new ImageCache(this);
		mImageCache.clear();
		// 清除磁盘内容
		FileUtils.deleteDir();
		Toast.makeText(getApplicationContext(), "清除完成", Toast.LENGTH_SHORT)
				.show();
	}

	private void update() {
		try {
			// The version is read here, before the thread starts, so updateRunnable compares
			// against a value already set; if getVersionName throws, the catch below runs and no
			// check thread is started.
			localVersion = getVersionName();

			Thread mThread = new Thread(updateRunnable);
			mThread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 退出时请求服务器删除推送(jpush)相关信息
	 */
	private void deleteJpush_sync() {
		// Any exception ends this thread silently. The response body is read but not used.
		// The key is taken now: logout sets FastLoginActivity.UserKey to null right after this.
		final String key = FastLoginActivity.UserKey;
		new Thread() {
			public void run() {
				HttpsURLConnection connection = null;
				try {
			          String uri = "https://app-server.example/api/jpush";
			          URL getUrl = new URL(uri);
			          connection = 
			          (HttpsURLConnection) getUrl.openConnection();
			          connection.setRequestMethod("DELETE");
			          // Both timeouts are 5000 ms, so an unreachable server ends the request after
			          // about five seconds for the connect and five for each read.
			          connection.setReadTimeout(5000);
			          connection.setConnectTimeout(5000);  
			          connection.setRequestProperty("Connection", "keep-alive"); 
			          connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			          connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.3; WOW64; rv:27.0) Gecko/20100101 Firefox/27.0");
			          //将用户的key放入到header里
			          connection.setRequestProperty("X-EL-KEY", key); 
			          // The body is read only on a 200 response; the connection is disconnected on every path.
			          if(connection.getResponseCode()==200){
			        	  BufferedReader reader = 
			        			  new BufferedReader(new InputStreamReader(connection.getInputStream()));
			        	  StringBuilder sb=new StringBuilder();
			              String line=null;
			              while((line=reader.readLine())!=null){
			            	  sb.append(line+"\n");
			              }
			              reader.close();
			          }
				} catch (Exception e) {
					return;
				} finally {
					if (connection != null) {
						connection.disconnect();
					}
				}
			}
		}.start();
	}

	/**
	 * Created as a field initialiser on the main thread, so it handles messages on the main
	 * looper; worker threads post codes here so showDialog builds its dialogs on the UI thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// MSG_FAILURE is handled as a no-op.
			case MSG_FAILURE:

				break;
			case UPDATA_NONEED:
				showDialog(UPDATA_NONEED, "已经是最新版本了");
				break;
			case UPDATA_CLIENT:
				showDialog(UPDATA_CLIENT, "现在有新版本，是否要更新？");
				break;
			case GET_UNDATAINFO_ERROR:
				showDialog(GET_UNDATAINFO_ERROR, "获取服务器更新信息失败,请重试");
				break;
			case DOWN_ERROR:
				showDialog(DOWN_ERROR, "下载新版本失败,请重试");
				break;
			}
		};
	};

	/**
	 * Runs on the thread started by update(); it only posts message codes and never touches views
	 * itself.
	 */
	Runnable updateRunnable = new Runnable() {
		public void run() {
			String path ="http://appsrv.example/update.xml";
			HttpGet httpGet = new HttpGet(path);
			HttpClient httpClient = new DefaultHttpClient();
			try {
				httpResponse = httpClient.execute(httpGet);
				httpEntity = httpResponse.getEntity();
				// A non-200 status and any exception both end in GET_UNDATAINFO_ERROR.
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					InputStream is = httpEntity.getContent();
					info = UpdataInfoParser.getUpdataInfo(is);
					// Plain string equality, so any difference prompts an update whichever way it
					// goes. Example: installed 1.2 with server 1.3 or 1.1 both give UPDATA_CLIENT;
					// server 1.2 gives UPDATA_NONEED.
					if (info.getVersion().equals(localVersion)) {
						Log.v(TAG, "版本号相同无需升级");
						Message msg = new Message();
						msg.what = UPDATA_NONEED;
						mHandler.sendMessage(msg);
					} else {
						Log.i(TAG, "版本号不同 ,提示用户升级 ");
						Message msg = new Message();
						msg.what = UPDATA_CLIENT;
						mHandler.sendMessage(msg);
					}
				} else {
					mHandler.sendEmptyMessage(GET_UNDATAINFO_ERROR);
				}
			} catch (Exception e) {
				Log.v("devlog", e.toString());
				Message msg = new Message();
				msg.what = GET_UNDATAINFO_ERROR;
				mHandler.sendMessage(msg);
				e.printStackTrace();
			}
		}
	};

	protected void showDialog(final int msg, String content) {

		// The dialog is shown before its window content is replaced with the custom layout, and
		// views are then looked up in that window; setCancelable(false) leaves the layout's
		// buttons as the only way to close it.
		final AlertDialog myDialog = new AlertDialog.Builder(this).create();
		myDialog.show();
		myDialog.getWindow().setContentView(R.layout.mydialog_demo);
		myDialog.setCancelable(false);
		TextView prompt = (TextView) myDialog.getWindow().findViewById(
				R.id.mydialog_content);
		prompt.setText(content);
		// The no button is made visible only for UPDATA_CLIENT and QUIT; in other cases its
		// visibility is whatever the layout declares.
		LinearLayout noButton = (LinearLayout) myDialog.getWindow()
				.findViewById(R.id.textview_no_mydialog);
		switch (msg) {
		case UPDATA_NONEED:
			myDialog.getWindow().findViewById(R.id.textview_yes_mydialog).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					myDialog.dismiss();
				}
			});
			break;
		case UPDATA_CLIENT:
			// Dismisses this prompt first, then starts the download, whose progress dialog takes
			// its place.
			myDialog.getWindow().findViewById(R.id.textview_yes_mydialog).setOnClickListener(  new View.OnClickListener() {
				public void onClick(View v) {
					myDialog.dismiss();
					// 开启新线程下载
					downLoadApk();
				}
			});
			noButton.setVisibility(View.VISIBLE);
			noButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					myDialog.dismiss();
				}
			});
			break;
		case GET_UNDATAINFO_ERROR:
			// 服务器超时
			myDialog.getWindow().findViewById(R.id.textview_yes_mydialog).setOnClickListener(  new View.OnClickListener() {
				public void onClick(View v) {
					myDialog.dismiss();
				}
			});
			myDialog.getWindow().findViewById(R.id.textview_no_mydialog).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					myDialog.dismiss();
				}
			});
			break;
		case QUIT:
			// Turns off auto-login in the user preferences with commit(), which writes
			// synchronously, then opens the login screen with FLAG_ACTIVITY_CLEAR_TOP and finishes
			// this screen.
			myDialog.getWindow().findViewById(R.id.textview_yes_mydialog).setOnClickListener(  new View.OnClickListener() {
				public void onClick(View v) {
					SharedPreferences mySharedPreferences = getSharedPreferences(
							"user", MODE_PRIVATE);
					SharedPreferences.Editor editor = mySharedPreferences
							.edit();
					editor.putBoolean("isauto", false);
					editor.commit();
					Intent mainIntent = new Intent(
							NormalSettingActivity.this,
							FastLoginActivity.class);
					// 跳转到登录页，并清空之前的页面栈
					mainIntent
							.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(mainIntent);
					finish();
				}
			});
			noButton.setVisibility(View.VISIBLE);
			noButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					myDialog.dismiss();
				}
			});
			break;
		case DOWN_ERROR:
			// 下载apk失败
			myDialog.getWindow().findViewById(R.id.textview_yes_mydialog).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					myDialog.dismiss();
				}
			});
			break;
		default:
			break;
		}
	}

	/**
	 * 获取版本号
	 * 
	 * @return 当前应用的版本号
	 * @throws Exception
	 */
	private String getVersionName() throws Exception {
		// 获取packagemanager的实例
		PackageManager packageManager = getPackageManager();
		// getPackageName()是当前应用的包名，0表示不获取额外信息
		PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(),
				0);
		// versionName as declared by the installed package; updateRunnable compares it as text.
		String version = packInfo.versionName;
		return version;
	}

	/*
	 * 下载apk
	 */
	protected void downLoadApk() {
		final ProgressDialog pd;
		pd = new ProgressDialog(this);
		// Non-cancelable horizontal progress dialog; it is handed to DownLoadManager with the URL
		// from info and dismissed on both success and failure.
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setMessage("正在下载更新");
		pd.setCancelable(false);
		pd.show();
		new Thread() {
			@Override
			public void run() {
				try {
					File file = DownLoadManager.getFileFromServer(
							info.getUrl(), pd);
					// Waits one second after the download returns before checking the file.
					sleep(1000);
					// A failed check throws into the catch below, so a mismatched package is not
					// installed and the user sees the download-failed dialog.
					if (!hasSameSignature(file)) {
						throw new SecurityException("安装包签名不一致");
					}
					installApk(file);
					pd.dismiss(); // 结束掉进度条对话框
				} catch (Exception e) {
					pd.dismiss();
					Message msg = new Message();
					msg.what = DOWN_ERROR;
					mHandler.sendMessage(msg);
					e.printStackTrace();
				}
			}
		}.start();
	}
	/**
	 * 下载的安装包是否与当前应用包名相同且签名一致
	 */
	private boolean hasSameSignature(File file) throws Exception {
		PackageManager packageManager = getPackageManager();
		PackageInfo archiveInfo = packageManager.getPackageArchiveInfo(
				file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		// Returns false when the archive cannot be parsed, carries no signatures, or declares a
		// package name other than this app's.
		if (archiveInfo == null || archiveInfo.signatures == null
				|| archiveInfo.signatures.length == 0
				|| !getPackageName().equals(archiveInfo.packageName)) {
			return false;
		}
		PackageInfo installedInfo = packageManager.getPackageInfo(
				getPackageName(), PackageManager.GET_SIGNATURES);
		// Arrays.equals compares the signer arrays in order, element by element. Example: one
		// identical signer on each side gives true; two installed signers against one in the
		// archive gives false because the lengths differ.
		return Arrays.equals(archiveInfo.signatures, installedInfo.signatures);
	}

	/**
	 * 安装apk文件
	 */
	protected void installApk(File file) {
		// ACTION_VIEW with the package-archive MIME type and a file Uri hands the downloaded file
		// to the system's package installer.
		Intent intent = new Intent();
		// 执行动作
		intent.setAction(Intent.ACTION_VIEW);
		// 执行的数据类型
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		startActivity(intent);
	}
}
