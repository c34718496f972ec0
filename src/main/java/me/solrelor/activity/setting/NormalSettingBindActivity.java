/*
 * Shows the phone number and WeChat binding of the current user and lets the user bind a phone
 * number with a verification code. Both screens live in one activity. showBindView and
 * showPhoneBindView swap the layout, rebind the view fields and set isPhoneBind; back, onKeyDown
 * and the handler read isPhoneBind to know which screen is shown. Requests reuse
 * FastLoginActivity.post on worker threads and report to h as messages 1 to 4, and the bind
 * request sends FastLoginActivity.UserKey as its key. A successful bind updates the local database
 * and NormalSettingActivity.phoneNum, then returns to the summary screen.
 */
package me.solrelor.activity.setting;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.example.treeaddwritedemo.global.ParseUtil;

import java.net.URLEncoder;


import me.solrelor.R;
import me.solrelor.activity.login.FastLoginActivity;
import me.solrelor.base.BaseActivity;
import me.solrelor.db.UserInfoDao;
import me.solrelor.util.CheckStringUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.piwik.sdk.PiwikApplication;

/**
 * 绑定账号：显示已绑定的手机号与微信，用验证码绑定手机号
 */
public class NormalSettingBindActivity extends BaseActivity implements View.OnClickListener {

	private TextView all_title_left, all_title_ceter;
	private TableRow setting_phone_bind, setting_weixin_bind;
	private TextView phonebindtxt, wxbindtxt;
	// 绑定手机号的界面
	private EditText bind_phonenum, bind_verification;
	private TextView get_verification;
	private Button btn_bind_phone;
	/**
	 * True while the phone-binding layout is shown; the phone-binding fields are valid only in
	 * that state.
	 */
	private boolean isPhoneBind;

	/**
	 * Created anew each time the phone-binding layout opens, and cancelled by back before the
	 * summary is rebuilt.
	 */
	private TimeCount time;
	private String phoneNum;
	private String code;
	private UserInfoDao dao;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dao = new UserInfoDao(this);
		showBindView();
	}

	@Override
	protected void onResume() {
		((PiwikApplication) getApplication()).getTracker().trackEvent("进入页面", "进入绑定账号页面");
		super.onResume();
	}

	private void showBindView() {
		// Cleared when the summary layout is set, so the handler stops writing to the
		// phone-binding fields.
		isPhoneBind = false;
		setContentView(R.layout.activity_setting_bind);
		all_title_left = (TextView) findViewById(R.id.all_title_left);
		all_title_ceter = (TextView) findViewById(R.id.all_title_ceter);
		all_title_ceter.setText("绑定账号");
		setting_phone_bind = (TableRow) findViewById(R.id.setting_phone_bind);
		setting_weixin_bind = (TableRow) findViewById(R.id.setting_weixin_bind);
		phonebindtxt = (TextView) findViewById(R.id.phonebindtxt);
		wxbindtxt = (TextView) findViewById(R.id.wxbindtxt);
		all_title_left.setOnClickListener(this);
		setting_phone_bind.setOnClickListener(this);
		// NormalSettingActivity读出的当前用户手机号与微信unionid
		if (NormalSettingActivity.phoneNum == null || NormalSettingActivity.phoneNum.equals("")) {
			phonebindtxt.setText("未绑定");
		} else {
			phonebindtxt.setText(NormalSettingActivity.phoneNum);
		}
		if (NormalSettingActivity.wxId == null || NormalSettingActivity.wxId.equals("")) {
			wxbindtxt.setText("未绑定");
		} else {
			wxbindtxt.setText("已绑定");
		}
	}

	private void showPhoneBindView() {
		isPhoneBind = true;
		setContentView(R.layout.activity_setting_phonebind);
		all_title_left = (TextView) findViewById(R.id.all_title_left);
		all_title_ceter = (TextView) findViewById(R.id.all_title_ceter);
		all_title_ceter.setText("绑定手机号");
		bind_phonenum = (EditText) findViewById(R.id.bind_phonenum);
		bind_verification = (EditText) findViewById(R.id.bind_verification);
		get_verification = (TextView) findViewById(R.id.get_verification);
		btn_bind_phone = (Button) findViewById(R.id.btn_bind_phone);
		all_title_left.setOnClickListener(this);
		get_verification.setOnClickListener(this);
		btn_bind_phone.setOnClickListener(this);
		time = new TimeCount(60000, 1000);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.all_title_left:
			((PiwikApplication) getApplication()).getTracker().trackEvent("动作", "绑定账号页面/返回");
			// back either returns to the summary or closes the activity, depending on isPhoneBind.
			back();
			break;
		case R.id.setting_phone_bind:
			((PiwikApplication) getApplication()).getTracker().trackEvent("动作", "绑定账号页面/绑定手机号");
			showPhoneBindView();
			break;
		case R.id.get_verification:
			((PiwikApplication) getApplication()).getTracker().trackEvent("动作", "绑定账号页面/获取验证码");
			// Read again at bind time, so the bind request uses whatever number is in the field
			// then, not necessarily the one the code was sent to.
			phoneNum = bind_phonenum.getText().toString().trim();
			if (CheckStringUtil.isRightPhoneNum(phoneNum)) {
				getMobileCode_sync();
				// Starts without waiting for the request result, as on the login screen.
				time.start();
			} else {
				Toast.makeText(getApplicationContext(), "手机号格式不正确", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.btn_bind_phone:
			((PiwikApplication) getApplication()).getTracker().trackEvent("动作", "绑定账号页面/确认绑定");
			phoneNum = bind_phonenum.getText().toString().trim();
			code = bind_verification.getText().toString().trim();
			if (!CheckStringUtil.isRightPhoneNum(phoneNum)) {
				Toast.makeText(getApplicationContext(), "手机号格式不正确", Toast.LENGTH_SHORT).show();
			} else if (code.equals("")) {
				Toast.makeText(getApplicationContext(), "请输入验证码", Toast.LENGTH_SHORT).show();
			} else {
				bindPhone_sync();
			}
			break;
		}
	}

	/**
	 * 在绑定手机号界面时回到绑定账号界面，否则关闭
	 */
	private void back() {
		if (isPhoneBind) {
			// Stops the countdown so it no longer writes to the link of the layout being replaced.
			time.cancel();
			showBindView();
		} else {
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is taken over only on the phone-binding screen; on the summary, the default
		// handling closes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && isPhoneBind) {
			back();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// 处理获取验证码和绑定手机号的请求结果
	Handler h = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				String reString = ParseUtil.onJsonData((String) msg.obj);
				if (reString.equals("errCode")) {
					Toast.makeText(NormalSettingBindActivity.this, "获取验证码失败", Toast.LENGTH_SHORT).show();
				} else if (isPhoneBind) {
					try {
						bind_verification.setText(new JSONObject(reString).optString("code"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
			case 2:
				if (ParseUtil.onJsonData((String) msg.obj).equals("errCode")) {
					Toast.makeText(NormalSettingBindActivity.this, "绑定失败", Toast.LENGTH_SHORT).show();
				} else {
					// updateMobile按当前key找到用户记录
					dao.updateMobile(phoneNum, FastLoginActivity.UserKey);
					// Updated before back, so showBindView, which reads this value, shows the new
					// number.
					NormalSettingActivity.phoneNum = phoneNum;
					Toast.makeText(NormalSettingBindActivity.this, "绑定成功", Toast.LENGTH_SHORT).show();
					// If the user has already gone back, the toast still appears and the layout
					// stays as it is.
					if (isPhoneBind) {
						back();
					}
				}
				break;
			case 3:
				Toast.makeText(NormalSettingBindActivity.this, "请联网获取验证码", Toast.LENGTH_SHORT).show();
				break;
			case 4:
				Toast.makeText(NormalSettingBindActivity.this, "请联网绑定手机号", Toast.LENGTH_SHORT).show();
				break;
			}
		};
	};

	private void getMobileCode_sync() {
		new Thread() {
			public void run() {
				try {
					// Whatever post returns, including null for a non-200 status, goes to the
					// handler as message 1.
					Message msg = h.obtainMessage(1);
					msg.obj = FastLoginActivity.post("https://appsrv.app-service.example/api/user/request_mobile_code",
							"mobile=" + URLEncoder.encode(phoneNum, "UTF-8"), null);
					h.sendMessage(msg);
				} catch (Exception e) {
					h.sendEmptyMessage(3);
				}
			}
		}.start();
	}

	private void bindPhone_sync() {
		new Thread() {
			public void run() {
				try {
					Message msg = h.obtainMessage(2);
					msg.obj = FastLoginActivity.post("https://appsrv.app-service.example/api/account/mobile",
							"mobile=" + URLEncoder.encode(phoneNum, "UTF-8")
							+ "&code=" + URLEncoder.encode(code, "UTF-8"),
							FastLoginActivity.UserKey);
					h.sendMessage(msg);
				} catch (Exception e) {
					h.sendEmptyMessage(4);
				}
			}
		}.start();
	}

	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			get_verification.setText("点击重新发送");
			get_verification.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			get_verification.setClickable(false);
			// Shows the whole seconds left; for example, 30500 ms left shows 30s.
			get_verification.setText("重新发送" + millisUntilFinished / 1000 + "s");
		}
	}
}
