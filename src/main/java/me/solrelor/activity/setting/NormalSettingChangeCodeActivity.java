/*
 * Lets a user reset the account password by phone: one tap asks the server for a verification
 * code, another posts the code, phone number and new password, and the session key from the reply
 * is stored. Clicks on the UI thread copy the typed values into fields, then start a worker thread
 * that posts a form over HTTPS. That thread hands the reply body back through the Handler h with a
 * what-code: 1 for the code reply, 2 for the reset reply, 3 and 4 for network errors. View and
 * storage work therefore runs on the main thread. A TimeCount countdown blocks repeat code
 * requests for 60 seconds.
 */
package me.solrelor.activity.setting;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.example.treeaddwritedemo.global.ParseUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

import me.solrelor.R;
import me.solrelor.activity.login.FastLoginActivity;
import me.solrelor.base.BaseActivity;
import me.solrelor.base.BaseApplication;
import me.solrelor.db.UserInfoDao;
import me.solrelor.entity.ChangeCodeEntity;
import me.solrelor.util.CheckStringUtil;
import me.solrelor.util.PreferenceUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.piwik.sdk.PiwikApplication;

/**
 * Handles its own clicks for the back arrow, the get-code text and the confirm button, all
 * registered in initView.
 */
public class NormalSettingChangeCodeActivity extends BaseActivity implements View.OnClickListener {

	private TextView all_title_left;
	private TextView get_verificationcode;
	private EditText changecode_phonenum;
	private EditText verification_code;
	private EditText newPassWord;
	private Button btn_changecode_ok;
	
	private TimeCount time;
	private TextView title;
	/**
	 * Written on the UI thread just before a worker thread starts, and read by that thread when it
	 * builds the form body.
	 */
	private String phoneNum;
	private String verificationCode;
	private String newPasswordStr;
	
	
	private UserInfoDao dao;

	/**
	 * Logs a page-enter event on every resume, so returning to the screen is counted again.
	 */
	@Override
	protected void onResume() {
		((PiwikApplication) getApplication()).getTracker().trackEvent(
                "进入页面", "进入修改密码页面");
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Stops the countdown so no tick updates views after the screen is gone; time is created
		// in initView, so it is never null here.
		time.cancel();
		super.onDestroy();
	}

	public void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_setting_changecode);
		dao = new UserInfoDao(this);
		initView();
		// Pre-fills the phone number from NormalSettingActivity's static field; the user may edit
		// it before either request.
		changecode_phonenum.setText(NormalSettingActivity.phoneNum);
		BaseApplication.getInstance().addActivity(this);
	}

	private void initView() {
		all_title_left = (TextView) findViewById(R.id.all_title_left);
		get_verificationcode = (TextView) findViewById(R.id.get_verificationcode);
		changecode_phonenum = (EditText) findViewById(R.id.changecode_phonenum);
		verification_code = (EditText) findViewById(R.id.verificationcode_edt);
		newPassWord = (EditText) findViewById(R.id.new_password);
		btn_changecode_ok = (Button) findViewById(R.id.btn_changecode_ok);
		title = (TextView) findViewById(R.id.all_title_ceter_code);
		all_title_left.setOnClickListener(this);
		get_verificationcode.setOnClickListener(this);
		btn_changecode_ok.setOnClickListener(this);
		// Built here but started only after a phone number passes the check: 60000 ms total with
		// one tick per 1000 ms.
		time = new TimeCount(60000, 1000);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.all_title_left:
			((PiwikApplication) getApplication()).getTracker().trackEvent(
	                "动作", "修改密码页面/返回");
			finish();
			break;
		case R.id.get_verificationcode:
			((PiwikApplication) getApplication()).getTracker().trackEvent(
	                "动作", "修改密码页面/获取验证码");
			phoneNum = changecode_phonenum.getText().toString().trim();
			// An invalid number shows a toast and sends nothing, so the countdown does not start.
			if (CheckStringUtil.isRightPhoneNum(phoneNum)) {
				getRegisterCode_sync();
				// Starts as soon as the request is launched, without waiting for the reply, so
				// resending stays blocked for the full minute even if the request fails.
				time.start();
			} else {
				Toast.makeText(getApplicationContext(), "手机号格式不正确", Toast.LENGTH_SHORT).show();

			}
			break;
		case R.id.btn_changecode_ok:
			((PiwikApplication) getApplication()).getTracker().trackEvent(
	                "动作", "修改密码页面/提交修改的密码");
			// All three values are re-read at submit time. The phone number may differ from the
			// one used for the code request, and nothing is checked before sending.
			verificationCode = verification_code.getText().toString().trim();
			newPasswordStr = newPassWord.getText().toString().trim();
			phoneNum = changecode_phonenum.getText().toString().trim();
			changeCode_sync();
			break;
		}
	}

	// 处理获取验证码和修改密码的请求结果
	Handler h = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// A result equal to "errCode" means failure; anything else is parsed as JSON.
				String reString = ParseUtil.onJsonData((String) msg.obj);
				
				if (reString.equals("errCode")) {
					Toast.makeText(NormalSettingChangeCodeActivity.this,
							"获取验证码失败", Toast.LENGTH_SHORT).show();
				} else {
					JSONObject obj;
					try {
						obj = new JSONObject(reString);
						// The returned code is written straight into the code box, so the user
						// need not type it; optString gives an empty string when "code" is absent.
						String code = obj.optString("code");
						verification_code.setText(code);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;

			case 2:
				String result = (String) msg.obj;
				String changCodeString = ParseUtil.onJsonData(result);
				if (changCodeString.equals("errCode")) {
					Toast.makeText(NormalSettingChangeCodeActivity.this,
							"修改密码失败", Toast.LENGTH_SHORT).show();
				} else {
					ChangeCodeEntity entity = ParseUtil
							.onJsonChangeCode(changCodeString);
					// The stored row is looked up by the previous phone number, so this update
					// must run before the static phoneNum is overwritten below.
					dao.updateKey(NormalSettingActivity.phoneNum, entity.getKey());
					PreferenceUtil.putString("key", NormalSettingChangeCodeActivity.this,
							entity.getKey());
					// Reading the key back from preferences sets the session key that later
					// requests, including another reset from this screen, send in the X-EL-KEY
					// header.
					FastLoginActivity.UserKey=PreferenceUtil.getString("key", NormalSettingChangeCodeActivity.this);
					NormalSettingActivity.phoneNum = phoneNum;
					Toast.makeText(NormalSettingChangeCodeActivity.this,
							"修改密码成功", Toast.LENGTH_SHORT).show();
					// The screen closes once the new password is taken; on a failure it stays for a retry.
					finish();
				}
				break;
			case 3:
				Toast.makeText(NormalSettingChangeCodeActivity.this,
						"请联网获取验证码", Toast.LENGTH_SHORT).show();
				break;
			case 4:
				Toast.makeText(NormalSettingChangeCodeActivity.this,
						"请联网更改密码", Toast.LENGTH_SHORT).show();
				break;

			}
		};

	};

	private void getRegisterCode_sync() {
		new Thread() {

			public void run() {
				HttpsURLConnection urlConnection = null;
				try {
					URL url = new URL("https://appsrv.app-service.example/api/user/request_mobile_code");
					urlConnection = (HttpsURLConnection) url
							.openConnection();
					urlConnection.setRequestMethod("POST");
					urlConnection.setReadTimeout(5000);
					urlConnection.setConnectTimeout(5000);
					// The number is URL-encoded, so the body is ASCII and its byte count equals
					// its length. For example, "mobile=" plus an 11-digit number gives a
					// Content-Length of 18.
					String data = "mobile="
							+ URLEncoder.encode(phoneNum, "UTF-8");
					// 设置通用的请求属性
					urlConnection.setRequestProperty("Connection", "keep-alive");
					urlConnection.setRequestProperty("Content-Type",
							"application/x-www-form-urlencoded");
					urlConnection.setRequestProperty("Content-Length",
							String.valueOf(data.getBytes().length));
					urlConnection
							.setRequestProperty("User-Agent",
									"Mozilla/5.0 (Windows NT 6.3; WOW64; rv:27.0) Gecko/20100101 Firefox/27.0");
					urlConnection.setDoOutput(true);
					urlConnection.setDoInput(true);
					urlConnection.setUseCaches(false);
					OutputStream os = urlConnection.getOutputStream();
					os.write(data.getBytes());
					os.flush();
					os.close();
					// A 200 reply is read line by line, with "\n" appended after each line, and
					// sent whole as message 1.
					if (urlConnection.getResponseCode() == 200) {
						// 创建字符串缓冲区
						StringBuilder sb = new StringBuilder();
						BufferedReader reader = new BufferedReader(
								new InputStreamReader(
										urlConnection.getInputStream()));
						// 循环读取内容
						String line;
						while ((line = reader.readLine()) != null) {
							// 把内容加入到buffer中
							sb.append(line + "\n");
						}
						Message msg = h.obtainMessage(1);
						msg.obj = sb.toString();
						h.sendMessage(msg);
						reader.close();
						urlConnection.disconnect();
					} else {
						// No body: the handler reads it as "errCode".
						h.sendEmptyMessage(1);
					}
				} catch (Exception e) {
					// Any exception, including a connect or read timeout after 5000 ms, shows the
					// "go online" toast for the code request instead of a failure toast.
					NormalSettingChangeCodeActivity.this.h.sendEmptyMessage(3);
				} finally {
					if (urlConnection != null) {
						urlConnection.disconnect();
					}
				}
			}

		}.start();
	}

	/**
	 * 更改密码
	 */
	private void changeCode_sync() {
		new Thread() {

			public void run() {
				HttpsURLConnection urlConnection = null;
				try {
					URL url = new URL("https://appsrv.app-service.example/api/account/password_reset");
					urlConnection = (HttpsURLConnection) url
							.openConnection();
					urlConnection.setRequestMethod("POST");
					urlConnection.setReadTimeout(5000);
					urlConnection.setConnectTimeout(5000);

					// 需要post的数据
					String data = "code="
							+ URLEncoder.encode(verificationCode, "UTF-8")
							+ "&mobile="
							+ URLEncoder.encode(phoneNum, "UTF-8")
							+ "&password="
							+ URLEncoder.encode(newPasswordStr, "UTF-8");

					// 设置通用的请求属性
					urlConnection.setRequestProperty("Connection", "keep-alive");
					urlConnection.setRequestProperty("Content-Type",
							"application/x-www-form-urlencoded");
					urlConnection.setRequestProperty("Content-Length",
							String.valueOf(data.getBytes().length));
					urlConnection
							.setRequestProperty("User-Agent",
									"Mozilla/5.0 (Windows NT 6.3; WOW64; rv:27.0) Gecko/20100101 Firefox/27.0");
					// Authorizes the reset with the session key currently held in
					// FastLoginActivity.UserKey.
					urlConnection.setRequestProperty("X-EL-KEY",
							FastLoginActivity.UserKey);
					urlConnection.setDoOutput(true);
					urlConnection.setDoInput(true);
					urlConnection.setUseCaches(false);
					OutputStream os = urlConnection.getOutputStream();
					os.write(data.getBytes());
					os.flush();
					os.close();
					System.out.println(urlConnection.getResponseCode());
					if (urlConnection.getResponseCode() == 200) {
						// 创建字符串缓冲区
						StringBuilder sb = new StringBuilder();
						BufferedReader reader = new BufferedReader(
								new InputStreamReader(
										urlConnection.getInputStream()));
						// 循环读取内容
						String line;
						while ((line = reader.readLine()) != null) {
							// 把内容加入到buffer中
							sb.append(line + "\n");
						}
						Message msg = h.obtainMessage(2);
						msg.obj = sb.toString();
						h.sendMessage(msg);
						reader.close();
						urlConnection.disconnect();
					} else {
						h.sendEmptyMessage(2);
					}
				} catch (Exception e) {
					// Network failures on the reset use what-code 4, so their toast differs from
					// the code request's code 3.
					NormalSettingChangeCodeActivity.this.h.sendEmptyMessage(4);
					
				} finally {
					if (urlConnection != null) {
						urlConnection.disconnect();
					}
				}
			}

		}.start();
	}

	/**
	 * An inner class, so the countdown can reach the activity's get_verificationcode view
	 * directly.
	 */
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			get_verificationcode.setText("点击重新发送");
			// Re-enables the get-code text after the full minute, restoring the click that onTick
			// turned off.
			get_verificationcode.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			get_verificationcode.setClickable(false);
			// The division binds before the string joins, so 59500 ms left shows as 59s, and the
			// last ticks show 0s or 1s before onFinish.
			get_verificationcode.setText("重新发送" + millisUntilFinished
					/ 1000 + "s");
		}
	}
}
