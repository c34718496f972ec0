/*
 * Signs a user in with a phone number and a verification code. onClick checks the number and
 * starts a background thread that calls post. The thread hands the response to the handler h as a
 * message numbered 1 to 4, and the handler updates the screen on the main thread. After a good
 * login, onLogin stores the user in the static UserId and UserKey, in preferences and in
 * UserInfoDao, then opens MainActivity. Other screens read those static fields and reuse post for
 * their own form requests. A stored login skips this screen entirely.
 */
package me.solrelor.activity.login;

import android.content.Intent;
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
import me.solrelor.activity.MainActivity;
import me.solrelor.base.BaseActivity;
import me.solrelor.db.UserInfoDao;
import me.solrelor.entity.UserEntity;
import me.solrelor.util.CheckStringUtil;
import me.solrelor.util.PreferenceUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.piwik.sdk.PiwikApplication;

/**
 * 手机号快速登录：手机号加服务器发来的验证码，登录后进入主界面
 */
public class FastLoginActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * 当前用户的id与key，整个应用都从这里读取
	 */
	public static String UserId;
	/**
	 * Set from preferences at start or from a login response, and sent as the X-EL-KEY header by
	 * the phone binding request.
	 */
	public static String UserKey;

	private EditText phone_num_edt;
	private EditText verification_code;
	private TextView get_verification_code;
	private Button login;

	/**
	 * Created in initView with 60000 ms in total and 1000 ms steps, so the resend link stays
	 * disabled for about a minute after each code request.
	 */
	private TimeCount time;
	/**
	 * Read fresh from the field on every click. The worker threads use it, and onLogin uses it as
	 * the fallback mobile.
	 */
	private String phoneNum;
	private String code;
	private UserInfoDao dao;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dao = new UserInfoDao(this);
		// 仍在登录状态的用户直接进入主界面
		if (PreferenceUtil.getBoolean("login", this)
				&& PreferenceUtil.getString("key", this) != null) {
			UserKey = PreferenceUtil.getString("key", this);
			UserId = PreferenceUtil.getString("id", this);
			startActivity(new Intent(this, MainActivity.class));
			finish();
			// Returning here leaves the layout unset and the view fields null; no later code on
			// this path touches them.
			return;
		}
		setContentView(R.layout.activity_login);
		initView();
	}

	@Override
	protected void onResume() {
		((PiwikApplication) getApplication()).getTracker().trackEvent(
				"进入页面", "进入登录页面");
		super.onResume();
	}

	private void initView() {
		phone_num_edt = (EditText) findViewById(R.id.phone_num_edt);
		verification_code = (EditText) findViewById(R.id.verification_code);
		get_verification_code = (TextView) findViewById(R.id.get_verification_code);
		login = (Button) findViewById(R.id.login);
		get_verification_code.setOnClickListener(this);
		login.setOnClickListener(this);
		time = new TimeCount(60000, 1000);
	}

	@Override
	public void onClick(View v) {
		// Read before the switch, so both buttons check the same trimmed text.
		phoneNum = phone_num_edt.getText().toString().trim();
		switch (v.getId()) {
		case R.id.get_verification_code:
			((PiwikApplication) getApplication()).getTracker().trackEvent(
					"动作", "登录页面/获取验证码");
			if (CheckStringUtil.isRightPhoneNum(phoneNum)) {
				getMobileCode_sync();
				// Starts as soon as the request thread is launched and does not wait for its
				// result, so a failed request also locks the link for the full minute.
				time.start();
			} else {
				Toast.makeText(getApplicationContext(), "手机号格式不正确", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.login:
			((PiwikApplication) getApplication()).getTracker().trackEvent(
					"动作", "登录页面/登录");
			code = verification_code.getText().toString().trim();
			if (!CheckStringUtil.isRightPhoneNum(phoneNum)) {
				Toast.makeText(getApplicationContext(), "手机号格式不正确", Toast.LENGTH_SHORT).show();
			} else if (code.equals("")) {
				Toast.makeText(getApplicationContext(), "请输入验证码", Toast.LENGTH_SHORT).show();
			} else {
				// Stays disabled until the handler receives message 2 or 4, so a second tap cannot
				// start a parallel login.
				login.setEnabled(false);
				login_sync();
			}
			break;
		}
	}

	// 处理获取验证码和登录的请求结果
	Handler h = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Message 1 carries the raw code response. A non-error result is parsed as JSON and
			// its code field goes into the code box; optString leaves the box empty if that field
			// is absent.
			case 1:
				String reString = ParseUtil.onJsonData((String) msg.obj);
				if (reString.equals("errCode")) {
					Toast.makeText(FastLoginActivity.this, "获取验证码失败", Toast.LENGTH_SHORT).show();
				} else {
					try {
						verification_code.setText(new JSONObject(reString).optString("code"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
			case 2:
				// Re-enabled first so the button recovers on every outcome, including the JSON
				// failure below.
				login.setEnabled(true);
				String userString = ParseUtil.onJsonData((String) msg.obj);
				if (userString.equals("errCode")) {
					Toast.makeText(FastLoginActivity.this, "验证码错误", Toast.LENGTH_SHORT).show();
				} else {
					try {
						// A missing id or key makes getString throw inside onLogin, which lands in
						// the catch below and shows the login failure toast.
						onLogin(new JSONObject(userString));
					} catch (JSONException e) {
						Toast.makeText(FastLoginActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
					}
				}
				break;
			// Messages 3 and 4 come from exceptions in the worker threads, such as a timeout or an
			// encoding failure.
			case 3:
				Toast.makeText(FastLoginActivity.this, "请联网获取验证码", Toast.LENGTH_SHORT).show();
				break;
			case 4:
				login.setEnabled(true);
				Toast.makeText(FastLoginActivity.this, "请联网登录", Toast.LENGTH_SHORT).show();
				break;
			}
		};
	};

	/**
	 * 保存登录用户：内存、SharedPreferences与本地数据库，然后进入主界面
	 */
	private void onLogin(JSONObject obj) throws JSONException {
		UserEntity entity = new UserEntity();
		// getString, unlike optString, throws when id or key is missing, and it does so before any
		// preference or database write, so such a response stores nothing.
		entity.setUser_id(obj.getString("id"));
		entity.setKey(obj.getString("key"));
		entity.setDisplay_name(obj.optString("display_name"));
		// When the response has no mobile, the number typed on this screen is stored instead.
		entity.setMobile(obj.optString("mobile", phoneNum));
		entity.setUnion_id(obj.optString("unionid"));
		UserKey = entity.getKey();
		UserId = entity.getUser_id();
		PreferenceUtil.putString("key", this, UserKey);
		PreferenceUtil.putString("id", this, UserId);
		PreferenceUtil.putString("username", this, entity.getDisplay_name());
		PreferenceUtil.putBoolean("login", this, true);
		// Looked up by mobile. A known number only gets its key replaced, so a repeat login
		// refreshes the key instead of adding a row.
		if (dao.isMobileExist(entity.getMobile())) {
			dao.updateKey(entity.getMobile(), UserKey);
		} else {
			dao.addUserInfo(entity);
		}
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}

	private void getMobileCode_sync() {
		new Thread() {
			public void run() {
				try {
					String result = post("https://appsrv.app-service.example/api/user/request_mobile_code",
							"mobile=" + URLEncoder.encode(phoneNum, "UTF-8"), null);
					// A null result means a non-200 status. No message is sent then, so no toast
					// appears while the countdown keeps running.
					if (result != null) {
						Message msg = h.obtainMessage(1);
						msg.obj = result;
						h.sendMessage(msg);
					}
				} catch (Exception e) {
					h.sendEmptyMessage(3);
				}
			}
		}.start();
	}

	private void login_sync() {
		new Thread() {
			public void run() {
				try {
					String result = post("https://appsrv.app-service.example/api/account/login",
							"mobile=" + URLEncoder.encode(phoneNum, "UTF-8")
							+ "&code=" + URLEncoder.encode(code, "UTF-8"), null);
					// Unlike the code request, a null result is also forwarded here as msg.obj.
					Message msg = h.obtainMessage(2);
					msg.obj = result;
					h.sendMessage(msg);
				} catch (Exception e) {
					h.sendEmptyMessage(4);
				}
			}
		}.start();
	}

	/**
	 * 提交表单（登录与绑定手机号共用），返回200时的响应内容，否则返回null；key不为null时放入X-EL-KEY
	 */
	public static String post(String path, String data, String key) throws Exception {
		HttpsURLConnection urlConnection = (HttpsURLConnection) new URL(path).openConnection();
		urlConnection.setRequestMethod("POST");
		urlConnection.setReadTimeout(5000);
		urlConnection.setConnectTimeout(5000);
		urlConnection.setRequestProperty("Connection", "keep-alive");
		urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		// Counts bytes in the platform charset. The callers build the body from URL-encoded parts,
		// so each character is one byte.
		urlConnection.setRequestProperty("Content-Length", String.valueOf(data.getBytes().length));
		urlConnection.setRequestProperty("User-Agent",
				"Mozilla/5.0 (Windows NT 6.3; WOW64; rv:27.0) Gecko/20100101 Firefox/27.0");
		if (key != null) {
			urlConnection.setRequestProperty("X-EL-KEY", key);
		}
		urlConnection.setDoOutput(true);
		urlConnection.setDoInput(true);
		urlConnection.setUseCaches(false);
		OutputStream os = urlConnection.getOutputStream();
		os.write(data.getBytes());
		os.flush();
		// Any status other than 200 returns null without reading the body. Exceptions from
		// connecting or writing go up to the caller, which turns them into message 3 or 4.
		if (urlConnection.getResponseCode() != 200) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
		String line;
		while ((line = reader.readLine()) != null) {
			// Each line gets a newline added, so the result always ends with one; for example, the
			// two lines a and b become a\nb\n.
			sb.append(line + "\n");
		}
		reader.close();
		urlConnection.disconnect();
		return sb.toString();
	}


	/**
	 * Drives the resend link: onTick disables it and shows the whole seconds left, and onFinish
	 * enables it again.
	 */
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			get_verification_code.setText("点击重新发送");
			get_verification_code.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			get_verification_code.setClickable(false);
			// Integer division drops the fraction; for example, 59400 ms left shows 59s.
			get_verification_code.setText("重新发送" + millisUntilFinished / 1000 + "s");
		}
	}
}
