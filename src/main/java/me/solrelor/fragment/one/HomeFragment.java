/*
 * Shows the home screen for the selected tree: a title with the tree's name, a ViewPager of
 * sub-pages under a radio tab strip with a sliding cursor, and a popup that shares an invitation
 * to the tree on WeChat. Each resume reads the user's credentials from preferences, asks the
 * server for the tree list and, after a short delay, rebuilds the pages from the list already
 * cached. All results come back through messageHandler: message 1 stores the fetched trees locally
 * and in MyApplication, then posts message 0, which rebuilds pages, title and invite code for the
 * tree at the saved "tree_position". Message 2 takes the avatar URL from the tree owner fetched by
 * getTreeImage_sync and also posts 0. Tabs and page swipes keep each other in step through
 * changeState and the shared currIndex, which is also where the cursor animation starts.
 */
package me.solrelor.fragment.one;

import android.app.ProgressDialog;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.example.treeaddwritedemo.global.DeviceUtils;
import com.example.treeaddwritedemo.global.MyApplication;
import com.example.treeaddwritedemo.global.ParseUtil;
import com.example.treeaddwritedemo.httpconnect.NetRequestTask;
import com.example.treeaddwritedemo.util.CloudAlbumUser;
import com.example.treeaddwritedemo.util.Tree;
import com.nineoldandroids.animation.ObjectAnimator;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.utils.Log;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import me.solrelor.R;
import me.solrelor.activity.MainActivity;
import me.solrelor.activity.login.FastLoginActivity;
import me.solrelor.adapter.SubMenuViewPagerAdapter;
import me.solrelor.base.BaseFragment;
import me.solrelor.db.TreeListDao;
import me.solrelor.db.UserInfoDao;
import me.solrelor.fragment.two.FamilyFragment;
import me.solrelor.fragment.two.OtherFragment;
import me.solrelor.fragment.two.QinziFragment;
import me.solrelor.fragment.two.TravelFragment;
import me.solrelor.util.PreferenceUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.piwik.sdk.PiwikApplication;

/**
 * Home page fragment; it is both the click listener for the two title buttons and the owner of the
 * handler that every network reply goes through.
 */
public class HomeFragment extends BaseFragment implements View.OnClickListener {

	private TextView all_title_right, title_left, all_home_ceter;

	private LinearLayout submenu_linear;

	private RadioGroup mTabRg;

	private RadioButton submenu_qinzi, submenu_other, submenu_travel,
			submenu_family;

	/**
	 * Static, so they hold the avatar URL and counts of the tree most recently rebuilt by any
	 * HomeFragment instance.
	 */
	public static String url, num_image, num_member;

	private int currIndex = 0;// 当前页卡编号

	/**
	 * Last tree list parsed from the server; replaced on each reply that is not "errCode".
	 */
	public List<Tree> treeListData_online = new ArrayList<Tree>();

	private UserInfoDao dao_user;

	/**
	 * Read from preferences in each onResume; UserId selects the rows of the local tree table,
	 * UserKey is the header value getTreeImage_sync sends.
	 */
	public String UserId, UserKey;

	/**
	 * Set during the rebuild in message 0 (onResume reads userName) and used to build the
	 * invitation text and link.
	 */
	private String treeName,inviteCode,userName;

	/**
	 * Filled by message 2 and copied to the static url on the next rebuild.
	 */
	private String url_head;

	/**
	 * Created in onCreate; setShareContent fills its content before the popup posts a share.
	 */
	UMSocialService mController;
	
	private TreeListDao mTreeListDao;

	private ViewPager viewPager;

	private ProgressDialog pd;

	private FamilyFragment familyFragment;

	private OtherFragment otherFragment;

	private QinziFragment qinziFragment;

	private TravelFragment travelFragment;

	private ImageView cursor;// 动画图片

	private ArrayList<Fragment> fragmentList;

	private int offset = 0;// 偏移量

	private int bmpW;// 单个水平线图片宽度

	/**
	 * Runs before onCreateView and onResume, so the share service and both DAOs exist before any
	 * message reaches the handler.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mController = UMServiceFactory.getUMSocialService("com.umeng.share");
		mTreeListDao = new TreeListDao(getActivity());
		dao_user = new UserInfoDao(getActivity());
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_home, container, false);

		cursor = (ImageView) v.findViewById(R.id.cursor);
		// Must run before MyOnPageChangeListener is created below, because that listener reads
		// offset and bmpW once, when it is constructed.
		InitImageView();

		viewPager = (ViewPager) v.findViewById(R.id.viewpager);

		fragmentList = new ArrayList<Fragment>();

		// 监听ViewPager的页面切换
		viewPager.setOnPageChangeListener(new MyOnPageChangeListener());
		// Keeps the three pages beside the current one alive, so all four sub-pages stay created
		// while the user switches tabs.
		viewPager.setOffscreenPageLimit(3);

		title_left = (TextView) v.findViewById(R.id.all_title_left);
		all_title_right = (TextView) v.findViewById(R.id.all_title_right);
		all_home_ceter = (TextView) v.findViewById(R.id.all_home_ceter);

		mTabRg = (RadioGroup) v.findViewById(R.id.tab_rg_menu);
		mTabRg.setOnCheckedChangeListener(new MyOnCheckedChangeListener());

		submenu_qinzi = (RadioButton) v.findViewById(R.id.submenu_qinzi);
		submenu_other = (RadioButton) v.findViewById(R.id.submenu_other);
		submenu_travel = (RadioButton) v.findViewById(R.id.submenu_travel);
		submenu_family = (RadioButton) v.findViewById(R.id.submenu_family);
		submenu_linear = (LinearLayout) v.findViewById(R.id.submenu_linear);
		MyApplication.setLayout(submenu_linear);

		title_left.setOnClickListener(this);
		all_title_right.setOnClickListener(this);

		return v;
	}

	/**
	 * 初始化动画/这个就是页卡滑动时，下面的横线的动画
	 */
	private void InitImageView() {
		// Decodes the cursor drawable only to learn its pixel width.
		bmpW = BitmapFactory.decodeResource(getResources(),
				R.drawable.icon_select_column_pressed).getWidth();// 获取图片宽度
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenW = dm.widthPixels - DeviceUtils.dip2px(getActivity(), 40);// 获取分辨率宽度

		// Centres the cursor in a quarter of the width: with screenW 960 and bmpW 80, 960 / 4 =
		// 240, (240 - 80) / 2 = 80.
		offset = (screenW / 4 - bmpW) / 2;// 计算偏移量
		Matrix matrix = new Matrix();
		matrix.postTranslate(offset, 0);
		cursor.setImageMatrix(matrix);// 设置动画初始位置
	}

	@Override
	public void onResume() {
		((PiwikApplication) getActivity().getApplication()).getTracker()
				.trackEvent("进入页面", "进入时间轴页面");
		super.onResume();
		Log.v("devtag", "Home onResume");
		// The credentials are read before the request and the rebuild below, which both depend on
		// them.
		UserKey = PreferenceUtil.getString("key",
				getActivity());
		UserId = PreferenceUtil.getString("id",
				getActivity());
		userName = PreferenceUtil.getString("username",
				getActivity());
		// The request goes out first; update then shows the dialog and queues a rebuild from the
		// cached list, and the reply later triggers a second rebuild through message 1.
		getTreeList_sync();
		update();
	}

	public HomeFragment() {
	}

	public int mCurrPosition = 0;

	public void update() {
		// 更新界面
		pd = ProgressDialog.show(getActivity(), "", "loading...", true, false);
		// Shows a non-cancelable indeterminate dialog; message 0 runs 400 ms later and dismisses
		// it.
		messageHandler.sendEmptyMessageDelayed(0, 400);
	}

	public class MyOnCheckedChangeListener implements
			android.widget.RadioGroup.OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Each tab maps to a page index 0 to 3; an id outside the four buttons changes
			// nothing.
			switch (checkedId) {
			case R.id.submenu_qinzi:
				// currIndex is set after setCurrentItem, so a page change reported during that
				// call still sees the previous tab as the start of the cursor animation.
				viewPager.setCurrentItem(0);
				currIndex = 0;
				break;
			case R.id.submenu_travel:
				viewPager.setCurrentItem(1);
				currIndex = 1;
				break;
			case R.id.submenu_family:
				viewPager.setCurrentItem(2);
				currIndex = 2;
				break;
			case R.id.submenu_other:
				viewPager.setCurrentItem(3);
				currIndex = 3;
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 加载完本地数据库的内容后，加载网络数据 并更新本地数据库 先对fragmentList;进行初始化，更改页卡状态
	 */
	Handler messageHandler = new Handler() {
		// Created without an explicit Looper, so it runs on the thread that built the fragment;
		// replies posted from the network threads are handled there.
		public void handleMessage(Message msg) {
			String result;
			String mJsons;
			switch (msg.what) {
			case 0:
				// Left before the rebuild came: there is no screen to rebuild.
				if (getActivity() == null) {
					break;
				}
				// No tree at "tree_position" yet (the tree list has not come): the loading ends,
				// and message 1 posts 0 again once the list is in.
				if (MyApplication.getTreeList().size() <= PreferenceUtil.getInt(
						"tree_position", getActivity())) {
					pd.dismiss();
					break;
				}
				// The list is refilled and given to a new adapter below, so pages from the
				// previous tree are not kept.
				fragmentList.clear();
				// Every later get() with "tree_position" relies on the index check above.
				if (getActivity() != null
						&& MyApplication.getTreeList() != null
						&& MyApplication
								.getTreeList()
								.get(PreferenceUtil.getInt(
										"tree_position",
										getActivity())) != null) {
					// Type "1" gets four sub-pages with the tab strip; any other type gets a
					// single OtherFragment page.
					if (MyApplication
							.getTreeList()
							.get(PreferenceUtil.getInt(
									"tree_position",
									getActivity())).getType().equals("1")) {
						qinziFragment = new QinziFragment();
						travelFragment = new TravelFragment();
						familyFragment = new FamilyFragment();
						otherFragment = new OtherFragment();

						fragmentList.add(qinziFragment);
						fragmentList.add(travelFragment);
						fragmentList.add(familyFragment);
						fragmentList.add(otherFragment);
						submenu_linear.setVisibility(View.VISIBLE);

						// One tab step is two margins plus the cursor width: with offset 80 and
						// bmpW 80 it is 240, a quarter of screenW, so moving from tab 2 to tab 0
						// animates translationX from 480 to 0.
						int one = offset * 2 + bmpW;// 页卡1 -> 页卡2
														// 偏移量
						// Read before changeState, whose radio listener already sets currIndex to 0.
						int from = currIndex;
						changeState(0);
						ObjectAnimator anim_textview = ObjectAnimator.ofFloat(
								cursor,
								"translationX",
								new float[] { from * one, one * 0 });
						anim_textview.setDuration(300);
						anim_textview.start();
						currIndex = 0;

					} else {
						OtherFragment otherFragment = new OtherFragment();
						fragmentList.add(otherFragment);
						// INVISIBLE rather than GONE, so the tab strip keeps its space in the
						// layout.
						submenu_linear.setVisibility(View.INVISIBLE);
					}

				}

				// Image and member counts come from the local table for the stored user id; when
				// that table has no row at the position, both become "0".
				List<Tree> list = mTreeListDao.showAllTree(PreferenceUtil
						.getString("id",
								getActivity()));

				if (list.size() > PreferenceUtil.getInt(
						"tree_position", getActivity())) {
					HomeFragment.num_image = list.get(
							PreferenceUtil.getInt(
									"tree_position",
									getActivity())).getNum_image();
					HomeFragment.num_member = list.get(
							PreferenceUtil.getInt(
									"tree_position",
									getActivity())).getNum_member();
				} else {
					HomeFragment.num_image = "0";
					HomeFragment.num_member = "0";
				}

				HomeFragment.url = url_head;
				// A new adapter over the refilled list replaces the old one on every rebuild.
				viewPager.setAdapter(new SubMenuViewPagerAdapter(
						getFragmentManager(), fragmentList));
				viewPager.setCurrentItem(0);

				pd.dismiss();

				
				// The label wins when it is not empty; an empty label falls back to the tree's
				// display name.
				if(MyApplication
				.getTreeList()
				.get(PreferenceUtil.getInt(
						"tree_position",
						getActivity())).getLabel().equals("")){
					treeName = MyApplication
							.getTreeList()
							.get(PreferenceUtil.getInt(
									"tree_position",
									getActivity())).getDisplay_name();
				}else{
					treeName = MyApplication
					.getTreeList()
					.get(PreferenceUtil.getInt(
							"tree_position",
							getActivity())).getLabel();
				}
				all_home_ceter.setText(treeName);

				// The invite code of the shown tree feeds the share link; afterwards the main
				// activity rebuilds its left menu list.
				inviteCode = MyApplication
						.getTreeList()
						.get(PreferenceUtil.getInt(
								"tree_position",
								getActivity())).getCode();

				((MainActivity) getActivity())
						.initLeftMenuSwaplistAdapter();
				break;
			case 1:
				// Raw reply from getTreeList_sync; ParseUtil.onJsonData yields "errCode" when it
				// does not hold tree data.
				result = (String) msg.obj;
				String json_str1 = ParseUtil.onJsonData(result);

				// On "errCode" (offline) the local table keeps the trees stored last time.
				if (!json_str1.equals("errCode")) {
					treeListData_online = ParseUtil.onJsonTreeData(json_str1)
							.getData();
					// The table is emptied and then refilled row by row under UserId, so it
					// mirrors the server list exactly.
					mTreeListDao.deleteTrees();
					for (int i = 0; i < treeListData_online.size(); i++) {
						mTreeListDao.addTreeName(treeListData_online.get(i),UserId);
					}
				}

				// The shared list is always reloaded from the local table, online or not, so both
				// agree before the rebuild.
				MyApplication
				.setTreeList(mTreeListDao
						.showAllTree(UserId));

				// Left before the reply came: the trees are stored, there is no screen to update.
				if (getActivity() == null) {
					break;
				}
				// A saved position past the new list (its tree was deleted or left on another
				// phone) moves to the last tree, the neighbour above it, as deleting a tree does.
				if (MyApplication.getTreeList().size() <= PreferenceUtil.getInt(
						"tree_position", getActivity())) {
					// Example: three trees and a saved position of 5 give position 2; an empty
					// list gives 0, and the rebuild then only dismisses the dialog.
					PreferenceUtil.putInt("tree_position", getActivity(),
							Math.max(0, MyApplication.getTreeList().size() - 1));
				}
				if (!MyApplication.getTreeList().isEmpty()) {
					inviteCode = MyApplication
							.getTreeList()
							.get(PreferenceUtil.getInt(
									"tree_position",
									getActivity())).getCode();
				}

				// Rebuilds the screen with the refreshed list.
				messageHandler.sendEmptyMessage(0);
				break;
			case 2:
				// 获取成员网络数据
				mJsons = (String) msg.obj;
				String treeuserdata = ParseUtil.onJsonData(mJsons);
				if (!treeuserdata.equals("errCode")) {

					CloudAlbumUser user = new CloudAlbumUser();
					try {
						JSONObject mJsonObj = new JSONObject(treeuserdata);
						user = ParseUtil.onJsonTreeUser(mJsonObj);
					} catch (JSONException e) {
						e.printStackTrace();
						// On malformed JSON the rebuild is skipped and url_head keeps its previous
						// value.
						break;
					}

					// The owner's avatar name is placed inside the image URL with a fixed suffix.
					url_head = "http://img.home.example/user/"
							+ user.getAvatar()
							+ "@1e_1c_0o_0l_55Q_100h_100w_1o.jpg";
				}
				// Posted on "errCode" as well, so the screen is rebuilt with the old url_head.
				messageHandler.sendEmptyMessage(0);
			default:
				break;
			}

		}
	};

	/**
	 * Fills both WeChat targets with the same invitation text, app logo and invite link for
	 * inviteCode; it must run before postShare, as onClick does.
	 */
	private void setShareContent() {

		WeiXinShareContent weixinContent = new WeiXinShareContent();
		weixinContent
				.setShareContent("\""+userName+"\"邀请你加入【"+treeName+"】，一起分享我们的欢乐时光！");
		weixinContent.setTitle("家语");

		weixinContent
				.setTargetUrl("http://appsrv.home.example/wx/user/invite?invite_code="
						+ inviteCode);
		weixinContent.setShareImage(new UMImage(getActivity(),
				R.drawable.icon_logo_app));
		// 设置微信好友分享内容
		mController.setShareMedia(weixinContent);

		// 设置微信朋友圈分享内容
		CircleShareContent circleMedia = new CircleShareContent();
		circleMedia.setShareContent("\""+userName+"\"邀请你加入【"+treeName+"】，一起分享我们的欢乐时光！");
		// 设置朋友圈title
		circleMedia.setTitle("\""+userName+"\"邀请你加入【"+treeName+"】，一起分享我们的欢乐时光！");
		circleMedia.setShareImage(new UMImage(getActivity(),
				R.drawable.icon_logo_app));
		circleMedia
				.setTargetUrl("http://appsrv.home.example/wx/user/invite?invite_code="
						+ inviteCode);
		mController.setShareMedia(circleMedia);

	}

	/**
	 * 当ViewPager中页面的状态发生改变时调用，改变页卡样式
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		/**
		 * Step per tab, computed once when the listener is built in onCreateView.
		 */
		int one = offset * 2 + bmpW;// 页卡1 -> 页卡2 偏移量

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int arg0) {
			// Read before changeState, whose radio listener already sets currIndex to arg0.
			int from = HomeFragment.this.currIndex;
			changeState(arg0);
			ObjectAnimator anim_textview = ObjectAnimator.ofFloat(
					cursor,
					"translationX",
					new float[] { from * one, one * arg0 });
			anim_textview.setDuration(300);
			anim_textview.start();
			HomeFragment.this.currIndex = arg0;
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

	}

	/**
	 * 改变page状态
	 */
	private void changeState(int index) {
		// Checking a button fires MyOnCheckedChangeListener, which moves the pager and sets
		// currIndex; indexes outside 0 to 3 change nothing.
		switch (index) {
		case 0:
			submenu_qinzi.setChecked(true);
			break;
		case 1:
			submenu_travel.setChecked(true);
			break;
		case 2:
			submenu_family.setChecked(true);
			break;
		case 3:
			submenu_other.setChecked(true);
			break;
		default:
			break;
		}
	}

	/**
	 * The left button closes the main activity's menu; the right one prepares the share content
	 * and opens the share popup, both after logging an analytics event.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.all_title_left:
			((PiwikApplication) getActivity().getApplication()).getTracker()
					.trackEvent("动作", "时间轴页面/左侧菜单");
			MainActivity.close();
			break;
		case R.id.all_title_right:
			((PiwikApplication) getActivity().getApplication()).getTracker()
					.trackEvent("动作", "时间轴页面/邀请共同种树");
			setShareContent();
			showSharePopupWindow(v);
			break;

		default:
			break;
		}
	}

	/**
	 * Inflates a two-entry popup and anchors it 50 px right of and 10 px below the pressed title
	 * button.
	 */
	private void showSharePopupWindow(View v) {
		View contentView = LayoutInflater.from(getActivity()).inflate(
				R.layout.pop_sharewindow, null);
		final PopupWindow popupWindow = new PopupWindow(contentView,
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, true);
		popupWindow.setTouchable(true);
		// Returning false lets every touch reach the popup normally.
		popupWindow.setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});
		// With a background set, the focusable popup can be closed by touching outside it.
		popupWindow.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.btn_fenxiang));
		popupWindow.showAsDropDown(v, 50, 10);

		TextView weixin = (TextView) contentView.findViewById(R.id.weixin);
		weixin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Posts the prepared content to a WeChat friend; the callback toasts success on
				// status 200, adds a no-authorization note on -101, and shows a plain failure
				// otherwise.
				mController.postShare(getActivity(), SHARE_MEDIA.WEIXIN,
						new SocializeListeners.SnsPostListener() {

							@Override
							public void onStart() {

							}

							@Override
							public void onComplete(SHARE_MEDIA platform,
									int stCode, SocializeEntity entity) {
								if (stCode == 200) {
									Toast.makeText(getActivity(), "分享成功.",
											Toast.LENGTH_SHORT).show();
								} else {
									String eMsg = "";
									if (stCode == -101) {
										eMsg = "没有授权";
									}
									Toast.makeText(getActivity(),
											"分享失败" + eMsg, Toast.LENGTH_SHORT)
											.show();
								}
							}
						});

				// The popup closes as soon as the share starts, without waiting for its result.
				popupWindow.dismiss();
			}
		});

		TextView weixin_circle = (TextView) contentView
				.findViewById(R.id.weixin_circle);
		weixin_circle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Same flow as the friend share, for WeChat Moments.
				mController.postShare(getActivity(),
						SHARE_MEDIA.WEIXIN_CIRCLE, new SocializeListeners.SnsPostListener() {

							@Override
							public void onStart() {

							}

							@Override
							public void onComplete(SHARE_MEDIA platform,
									int stCode, SocializeEntity entity) {
								if (stCode == 200) {
									Toast.makeText(getActivity(), "分享成功.",
											Toast.LENGTH_SHORT).show();
								} else {
									String eMsg = "";
									if (stCode == -101) {
										eMsg = "没有授权";
									}
									Toast.makeText(getActivity(),
											"分享失败" + eMsg, Toast.LENGTH_SHORT)
											.show();
								}
							}
						});

				popupWindow.dismiss();
			}
		});

	}

	/**
	 * get请求方式【从服务器获取树列表】
	 */
	public void getTreeList_sync() {

		// Keeps the headers in insertion order. X-EL-KEY carries the logged-in user's key (MainActivity
		// asks before this fragment's onResume has read it from the preferences).
		Map<String, String> mParams = new LinkedHashMap<String, String>();
		// Key sent in this header, in insertion order.
		mParams.put("X-EL-KEY", FastLoginActivity.UserKey);

		// get方式请求处理
		NetRequestTask mTask = NetRequestTask.get(
				"https://appsrv.home.example/api/tree/list", mParams);
		mTask.setOnCompleteHandler(new NetRequestTask.OnCompleteHandler() {
			@Override
			public void onComplete(String mJson) {
				// The reply is handed to the handler as message 1, with the raw JSON string as its
				// object.
				Message msg = messageHandler.obtainMessage(1);
				msg.obj = mJson;
				messageHandler.sendMessage(msg);
			}
		});
	}

	/**
	 * Fetches the owner of the tree at "tree_position" on a new thread and hands the body to the
	 * handler as message 2.
	 */
	public void getTreeImage_sync() {

		new Thread() {
			@Override
			public void run() {
				HttpsURLConnection connection = null;
				try {
						// The tree id comes from the shared list at the saved position, read on
						// this background thread.
						URL getUrl = new URL(
								"https://appsrv.home.example/api/tree/owner"
										+ "?tree_id="
										+ MyApplication
												.getTreeList()
												.get(PreferenceUtil.getInt(
														"tree_position",
														getActivity()))
												.getId());

					connection = (HttpsURLConnection) getUrl
							.openConnection();
					connection.setRequestMethod("GET");
					// Both connecting and reading give up after 5000 ms, which raises an exception
					// caught below.
					connection.setReadTimeout(5000);
					connection.setConnectTimeout(5000);
					connection.setRequestProperty("Connection", "keep-alive");
					connection.setRequestProperty("Content-Type",
							"application/x-www-form-urlencoded");
					connection
							.setRequestProperty("User-Agent",
									"Mozilla/5.0 (Windows NT 6.3; WOW64; rv:27.0) Gecko/20100101 Firefox/27.0");

					connection.setRequestProperty("X-EL-KEY", UserKey);

					int code = connection.getResponseCode();
					// Only status 200 posts a result; any other status posts nothing.
					if (code == 200) {
						BufferedReader reader = new BufferedReader(
								new InputStreamReader(
										connection.getInputStream()));
						String line = null;
						StringBuilder sb = new StringBuilder();
						while ((line = reader.readLine()) != null) {
							// Lines are joined with "\n", so the posted body keeps its line
							// breaks.
							sb.append(line + "\n");
						}

						Message msg = messageHandler.obtainMessage(2);
						msg.obj = sb.toString();
						messageHandler.sendMessage(msg);

						reader.close();
					}
				} catch (Exception e) {
					// Any failure, including a position past the end of the list, posts message 3,
					// which reaches the handler's default branch and changes nothing.
					messageHandler.sendEmptyMessage(3);

				} finally {
					// 断开连接
					if (connection != null) {
						// The connection is released whether the request succeeded or failed.
						connection.disconnect();
					}
				}
			}
		}.start();
	}
}
