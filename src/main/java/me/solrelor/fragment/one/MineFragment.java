/*
 * Shows the "mine" page: the user's name, intro and avatar, plus rows that open the settings,
 * drafts, posts, money and profile screens. Each onResume starts a background request for the
 * account, and the reply comes back to the fragment's Handler as message 1 with the body. Any
 * exception in the request sends message 2 instead. Message 1 stores the parsed profile in
 * UserInfoDao before showing it. Message 2 shows what is already stored, so the page reads the
 * database in both cases.
 */
package me.solrelor.fragment.one;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.example.treeaddwritedemo.global.ParseUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import me.solrelor.R;
import me.solrelor.activity.login.FastLoginActivity;
import me.solrelor.activity.setting.NormalSettingActivity;
import me.solrelor.activity.setting.NormalSettingCaogaoActivity;
import me.solrelor.activity.setting.NormalSettingJiayuActivity;
import me.solrelor.activity.setting.OwnMoneyActivity;
import me.solrelor.activity.setting.PersonInfoActivity;
import me.solrelor.base.BaseFragment;
import me.solrelor.db.UserInfoDao;
import me.solrelor.entity.PersonInfoEntity;
import me.solrelor.util.PreferenceUtil;
import me.solrelor.view.CircleImageView;

import org.piwik.sdk.PiwikApplication;

public class MineFragment extends BaseFragment implements View.OnClickListener {

	private TextView btn_set,person_name,person_intro;
	private TableRow person_caogao, person_jiayu,own_money;
	private RelativeLayout person_info;
	private Activity activity;
	private CircleImageView circleImageView_person;
	private UserInfoDao dao;
	/**
	 * The avatar URL given to PersonInfoActivity; it stays empty until the first reply is handled.
	 */
	private String imgUrl="";
	/**
	 * The handler is built with no looper argument, so it runs on the looper of the thread that
	 * creates the fragment. The worker thread uses it to reach the views.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			PersonInfoEntity entity;
			PersonInfoEntity entity_show;
			// A reply that comes after the fragment left its activity has nothing to update.
			if (getActivity() == null) {
				return;
			}
			switch (msg.what) {
			// Message 1 carries the raw response text. ParseUtil.onJsonData returns "errCode" when
			// it finds no usable data, and then the page is left as it was.
			case 1:
				String result = (String) msg.obj;
				String personInfoString;
				personInfoString = ParseUtil.onJsonData(result);
				if (!personInfoString.equals("errCode")){
					entity = ParseUtil.onJsonPersonInfo(personInfoString);
					dao.updatePersonInfo(entity, entity.getId());
					
					// The shown values are read back from the database by the stored user id, not
					// taken from the parsed entity.
					entity_show = dao.showMineInfo(PreferenceUtil.getString("id", getActivity()));
					person_name.setText(entity_show.getDisplay_name());
					person_intro.setText(entity_show.getIntro());
					// imgUrl keeps the bare avatar URL here; the size suffix is added only to the
					// copy passed to the image loader.
					imgUrl = "http://img.familytree.example/user/"
							+ entity_show.getAvatar();
					ImageLoader.getInstance().displayImage(imgUrl+"@1e_1c_0o_0l_55Q_100h_100w_1o.jpg", circleImageView_person);
				}
				break;
			// Message 2 means the request failed, so the page shows the profile already in the
			// database.
			case 2:
				entity_show = dao.showMineInfo(PreferenceUtil.getString("id", getActivity()));
				person_name.setText(entity_show.getDisplay_name());
				person_intro.setText(entity_show.getIntro());
				// On this path imgUrl keeps the size suffix, so PersonInfoActivity then gets the
				// suffixed URL.
				imgUrl = "http://img.familytree.example/user/"
						+ entity_show.getAvatar() + "@1e_1c_0o_0l_55Q_100h_100w_1o.jpg";
				ImageLoader.getInstance().displayImage(imgUrl, circleImageView_person);
				break;
			default:
				break;
			}
		}
	};
	@Override
	public void onResume() {
		((PiwikApplication) getActivity().getApplication()).getTracker().trackEvent(
				"进入页面", "进入我的页面");
		super.onResume();

		// The profile is fetched again each time the page comes back into view.
		getPersonInfo_sync();

	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_mine, container, false);
		activity = getActivity();
		dao = new UserInfoDao(activity);
		person_info = (RelativeLayout) v.findViewById(R.id.person_info);
		btn_set = (TextView) v.findViewById(R.id.btn_setting);
		person_caogao = (TableRow) v.findViewById(R.id.person_caogao);
		person_jiayu = (TableRow) v.findViewById(R.id.person_jiayu);
		circleImageView_person = (CircleImageView) v.findViewById(R.id.circleImageView_person);
		person_name = (TextView) v.findViewById(R.id.person_name);
		person_intro = (TextView) v.findViewById(R.id.person_intro);
		own_money = (TableRow) v.findViewById(R.id.own_money);//私房钱
				
		
		person_info.setOnClickListener(this);
		person_caogao.setOnClickListener(this);
		person_jiayu.setOnClickListener(this);
		btn_set.setOnClickListener(this);
		own_money.setOnClickListener(this);
		return v;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.person_info:
			((PiwikApplication) getActivity().getApplication()).getTracker().trackEvent(
					"动作", "我的页面/个人信息跳转");
			Intent intent1 = new Intent(activity, PersonInfoActivity.class);
			// The current avatar URL is passed as the "img" extra; before any reply it is the
			// empty string.
			intent1.putExtra("img", imgUrl);
			activity.startActivity(intent1);
			break;
		case R.id.own_money:
			((PiwikApplication) getActivity().getApplication()).getTracker().trackEvent(
					"动作", "我的页面/私房钱跳转");
			Intent intent5 = new Intent(activity, OwnMoneyActivity.class);			
			activity.startActivity(intent5);
			break;
		case R.id.person_jiayu:
			((PiwikApplication) getActivity().getApplication()).getTracker().trackEvent(
					"动作", "我的页面/我的家语跳转");
			Intent intent4 = new Intent(activity,
					NormalSettingJiayuActivity.class);
			activity.startActivity(intent4);
			break;
		case R.id.person_caogao:
			((PiwikApplication) getActivity().getApplication()).getTracker().trackEvent(
					"动作", "我的页面/我的草稿跳转");
			Intent intent3 = new Intent(activity,
					NormalSettingCaogaoActivity.class);
			activity.startActivity(intent3);
			break;
		case R.id.btn_setting:
			((PiwikApplication) getActivity().getApplication()).getTracker().trackEvent(
					"动作", "我的页面/通用设置跳转");
			Intent intent2 = new Intent(activity, NormalSettingActivity.class);
			activity.startActivity(intent2);
			break;
		}
	}
	/**
	 * The request runs on a new thread on each call, and results reach the UI only through the
	 * handler's messages.
	 */
	public void getPersonInfo_sync(){
		new Thread() {
			public void run() {
				HttpsURLConnection connection = null;
				try {

					URL getUrl = new URL("https://appsrv.familytree.example/api/account");
					connection = (HttpsURLConnection) getUrl
							.openConnection();

					connection.setRequestMethod("GET");
					// Both timeouts are 5000 ms. A timeout throws, so it leads to message 2 and
					// the stored profile.
					connection.setReadTimeout(5000);
					connection.setConnectTimeout(5000);
					connection.setRequestProperty("Connection", "keep-alive");
					connection.setRequestProperty("Content-Type",
							"application/x-www-form-urlencoded");
					connection
							.setRequestProperty(
									"User-Agent",
									"Mozilla/5.0 (Windows NT 6.3; WOW64; rv:27.0) Gecko/20100101 Firefox/27.0");
					// The user's key from FastLoginActivity is sent as the X-EL-KEY header to
					// identify the account.
					connection.setRequestProperty("X-EL-KEY", FastLoginActivity.UserKey);
					// A status other than 200 throws no exception, so it sends no message and the
					// page keeps its old content.
					if (connection.getResponseCode() == 200) {
						BufferedReader reader = new BufferedReader(
								new InputStreamReader(
										connection.getInputStream()));
						StringBuilder sb = new StringBuilder();
						String line;
						while ((line = reader.readLine()) != null) {
							// Each line is joined back with a newline, because readLine removes
							// the line endings.
							sb.append(line + "\n");
						}
						Message msg = handler.obtainMessage(1);
						msg.obj = sb.toString();
						handler.sendMessage(msg);
						reader.close();
						connection.disconnect();
					}
				} catch (Exception e) {
					// Any failure, including a malformed URL, a network error or a read error, is
					// reported as message 2.
					handler.sendEmptyMessage(2);
				} finally {
					// The connection is closed here whether the request failed or not.
					if (connection != null) {
						connection.disconnect();
					}
				}
			}
		}.start();
	}

}
