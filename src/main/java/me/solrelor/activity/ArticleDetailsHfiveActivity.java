/*
 * Shows one article as a web page in a WebView and lets the viewer share, edit or delete it.
 * onCreate reads the "where" extra into whereCome, and that value decides three things. It picks
 * where post_id, key and user_id come from: intent extras, the logged-in FastLoginActivity.UserId,
 * or a JPush JSON payload. It also picks which page URL is loaded and which share content
 * setShareContent builds. btnShow then shows edit and delete only to the author. Deleting sends an
 * HTTPS DELETE on a background thread, and its outcome reaches messageHandler, which updates the
 * local databases, the shared MyApplication lists and NormalSettingJiayuActivity.isDeleteOk.
 */
package me.solrelor.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.example.treeaddwritedemo.global.MyApplication;
import com.example.treeaddwritedemo.global.ParseUtil;
import com.example.treeaddwritedemo.util.Article;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import me.solrelor.R;
import me.solrelor.activity.login.FastLoginActivity;
import me.solrelor.activity.setting.NormalSettingJiayuActivity;
import me.solrelor.base.BaseActivity;
import me.solrelor.db.MineImageDao;
import me.solrelor.db.MineJiaYuDao;

import me.solrelor.util.PreferenceUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.piwik.sdk.PiwikApplication;

public class ArticleDetailsHfiveActivity extends BaseActivity implements View.OnClickListener{
	private ImageView image_share,image_edit,image_delete;
	private WebView article_webview;
	private TextView all_title_left;
	private MineJiaYuDao dao;
	private MineImageDao dao_image;
	private String post_id;
	private String key;
	/**
	 * Static, so the value is shared by every instance of this activity; whichever instance sets
	 * it last decides what btnShow compares against.
	 */
	private static String user_id;
	private String userName;
	private String tree_id;
	private String wx_content;
	private String title;
	private String img;
	private int whereCome=0;//区分进来的源头：1家语设置/2时光轴/3推送
	UMSocialService mController;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_articledetail);
		initView();
		dao=new MineJiaYuDao(this);
		dao_image=new MineImageDao(this);
		// The "where" extra is required: it is unboxed into an int, so a missing value ends in a
		// NullPointerException.
		whereCome=(Integer) getIntent().getExtras().get("where");
		userName=PreferenceUtil.getString("username", this);
		// Comes from the shared tree list at the index saved under "tree_position"; for push
		// entries analyJson later overwrites it with the payload's tree_id.
		tree_id=MyApplication.getTreeList().get(PreferenceUtil.getInt("tree_position", this)).getId();
		System.out.println(tree_id);
		all_title_left=(TextView) findViewById(R.id.all_title_left);
		all_title_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((PiwikApplication) getApplication()).getTracker().trackEvent("动作", "文章详情页面/返回");
				finish();
			}
		});
		mController= UMServiceFactory.getUMSocialService("com.umeng.share");
		setShareContent();
		// Case 1 loads the social page by token alone; cases 2 and 3 load the detail page with the
		// login key, token, post id and tree id.
		if (whereCome==1) {
			post_id = getIntent().getExtras().getString("post_id");
			key = getIntent().getExtras().getString("social_token");
			// In the settings case user_id is the logged-in id itself, so btnShow shows edit and
			// delete.
			user_id=FastLoginActivity.UserId;
			article_webview.loadUrl("http://appsrv.example/html/post-social.php?k="+key+"&na=1");
			System.out.println("http://appsrv.example/html/post-social.php?k="+key+"&na=1");
			btnShow();
		}else if(whereCome==2){
			user_id=getIntent().getExtras().getString("user_id");
			 key=getIntent().getExtras().getString("k");
			post_id=getIntent().getExtras().getString("post_id");
			article_webview.loadUrl("https://appsrv.example/html/post-detail.php?token="+FastLoginActivity.UserKey+"&k="+key+"&post_id="+post_id+"&tree_id="+tree_id);
			System.out.println("时间轴"+"https://appsrv.example/html/post-detail.php?k="+key+"&post_id="+post_id+"&tree_id="+tree_id);
			btnShow();
		}else if(whereCome==3){
			String msg=getIntent().getExtras().getString(JPushInterface.EXTRA_EXTRA);
			// analyJson has to run before the URL is built, because it is what fills key, post_id,
			// user_id and tree_id from the push payload.
			analyJson(msg);
			article_webview.loadUrl("https://appsrv.example/html/post-detail.php?token="+FastLoginActivity.UserKey+"&k="+key+"&post_id="+post_id+"&tree_id="+tree_id);
			btnShow();
		}
		//获取WebView设置
		WebSettings webSettings = article_webview.getSettings();
		//使页面启动javascript
		webSettings.setJavaScriptEnabled(true);
		//允许设置缩放
		webSettings.setBuiltInZoomControls(true);
		webSettings.setUseWideViewPort(true); 
		
	}
	/**
	 * Hides edit and delete when user_id differs from the logged-in id. user_id must be set by
	 * this point, or equals throws.
	 */
	public void btnShow() {
		if(!user_id.equals(FastLoginActivity.UserId)){
			image_delete.setVisibility(View.GONE);
			image_edit.setVisibility(View.GONE);
		}else{
			image_delete.setVisibility(View.VISIBLE);
			image_edit.setVisibility(View.VISIBLE);
		}
	}
	@Override
	protected void onResume() {
		((PiwikApplication) getApplication()).getTracker().trackEvent("进入页面", "进入文章详情页面");
		super.onResume();
		// Rebuilds the share content every time the page comes forward; on first start this runs
		// after onCreate has filled key and the push fields, so the shared link uses them.
		setShareContent();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first steps through the WebView's own history; only when no earlier page is left
		// does the key fall through to the default handling, which closes the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && article_webview.canGoBack()) {
			article_webview.goBack(); // goBack()表示返回WebView的上一页面
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
	/**
	 * Fields absent from the payload become empty strings through optString. Malformed JSON is
	 * logged and leaves the fields as they were, and a null payload skips parsing entirely.
	 */
	private void analyJson(String json) {
		if (json != null) {
			try {
				JSONObject object = new JSONObject(json);
				
				post_id = object.optString("post_id");
				key = object.optString("social_token");
				user_id=object.optString("user_id");
				tree_id=object.optString("tree_id");
				title=object.optString("wx_title");
				wx_content=object.optString("wx_content");
				img=object.optString("wx_img");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	private void initView() {
		image_share=(ImageView) findViewById(R.id.image_share);
		image_edit=(ImageView) findViewById(R.id.image_edit);
		image_delete=(ImageView) findViewById(R.id.image_delete);
		article_webview=(WebView) findViewById(R.id.article_webview);
		image_share.setOnClickListener(this);
		image_edit.setOnClickListener(this);
		image_delete.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.image_share:
			((PiwikApplication) getApplication()).getTracker().trackEvent("动作", "文章详情页面/分享");
			// Limits the share panel to WeiXin chat and WeiXin moments before opening it.
			mController.getConfig().setPlatforms(SHARE_MEDIA.WEIXIN,SHARE_MEDIA.WEIXIN_CIRCLE);

			mController.openShare(ArticleDetailsHfiveActivity.this, false);
			break;
		case R.id.image_edit:
			((PiwikApplication) getApplication()).getTracker().trackEvent("动作", "文章详情页面/编辑文章");
			// Editing hands the article to RecordActivity through a fresh shared Article in
			// MyApplication. It carries only the post id and the type and way codes 2 and 1, and
			// this screen then finishes.
			MyApplication.setmArticle(new Article());
			MyApplication.getmArticle().setId(post_id);
			MyApplication.getmArticle().setArticleType(2);
			MyApplication.getmArticle().setArticleWay(1);
			Intent intent=new Intent(ArticleDetailsHfiveActivity.this,RecordActivity.class);
			startActivity(intent);
			finish();
			break;
		case R.id.image_delete:
			((PiwikApplication) getApplication()).getTracker().trackEvent("动作", "文章详情页面/删除文章");
			showDialog();
			break;
		}
	}
	public void showDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		builder.setMessage("是否确认删除?");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The dialog only starts the delete and closes this screen; the server's answer is
				// handled later in messageHandler.
				deleteArticle_sync();
				dialog.dismiss();
				finish();
			}

		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}

		});
		builder.create().show();

	}
	/**
	 * Builds separate WeiXin chat and moments content for the current whereCome. For 1 and 2, the
	 * title and image name come from intent extras and the text names userName. For 3, they come
	 * from the push fields read by analyJson. Every case links to the social page for key, and any
	 * other whereCome leaves the controller's share media unchanged.
	 */
	private void setShareContent() {
		if (whereCome==1) {
			WeiXinShareContent weixinContent = new WeiXinShareContent();
			weixinContent.setTitle(getIntent().getExtras().getString("title"));
			weixinContent.setShareImage(new UMImage(ArticleDetailsHfiveActivity.this, "http://img.appsrv.example/post/"+getIntent().getExtras().getString("img")+"@1e_1c_0o_0l_55Q_200h_200w_1o.jpg"));

			weixinContent.setShareContent(userName + "在【家语】上更新了一篇文章，快来看看吧~\u00a0");
			weixinContent.setTargetUrl("http://appsrv.example/html/post-social.php?k="+key);
			mController.setShareMedia(weixinContent);

		}else if(whereCome==2){
			WeiXinShareContent weixinContent = new WeiXinShareContent();
			weixinContent.setTitle(getIntent().getExtras().getString("title"));
			weixinContent.setShareImage(new UMImage(ArticleDetailsHfiveActivity.this, "http://img.appsrv.example/post/"+getIntent().getExtras().getString("img")+"@1e_1c_0o_0l_55Q_200h_200w_1o.jpg"));

			weixinContent.setShareContent(userName + "在【家语】上更新了一篇文章，快来看看吧~\u00a0");
			weixinContent.setTargetUrl("http://appsrv.example/html/post-social.php?k="+key);
			mController.setShareMedia(weixinContent);
		}else if(whereCome==3){
			
			WeiXinShareContent weixinContent = new WeiXinShareContent();
			weixinContent.setTitle(title);
			weixinContent.setShareMedia(new UMImage(ArticleDetailsHfiveActivity.this, img));
			weixinContent.setShareContent(wx_content);
			weixinContent.setTargetUrl("http://appsrv.example/html/post-social.php?k="+key);
			mController.setShareMedia(weixinContent);
		}
		if (whereCome==1) {
			CircleShareContent circleMedia = new CircleShareContent();
			circleMedia.setTitle(getIntent().getExtras().getString("title"));
			circleMedia.setShareImage(new UMImage(ArticleDetailsHfiveActivity.this, "http://img.appsrv.example/post/"+getIntent().getExtras().getString("img")+"@1e_1c_0o_0l_55Q_200h_200w_1o.jpg"));

			circleMedia.setShareContent(userName + "在【家语】上更新了一篇文章，快来看看吧~\u00a0");
			circleMedia.setTargetUrl("http://appsrv.example/html/post-social.php?k="+key);
			mController.setShareMedia(circleMedia);
			
		}else if(whereCome==2){
			CircleShareContent circleMedia = new CircleShareContent();
			circleMedia.setTitle(getIntent().getExtras().getString("title"));
			circleMedia.setShareImage(new UMImage(ArticleDetailsHfiveActivity.this, "http://img.appsrv.example/post/"+getIntent().getExtras().getString("img")+"@1e_1c_0o_0l_55Q_200h_200w_1o.jpg"));

			circleMedia.setShareContent(userName + "在【家语】上更新了一篇文章，快来看看吧~\u00a0");
			circleMedia.setTargetUrl("http://appsrv.example/html/post-social.php?k="+key);
			mController.setShareMedia(circleMedia);
		}else if(whereCome==3){
			CircleShareContent circleMedia = new CircleShareContent();
			circleMedia.setTitle(title);
			circleMedia.setShareMedia(new UMImage(ArticleDetailsHfiveActivity.this, img));
			circleMedia.setShareContent(wx_content);
			circleMedia.setTargetUrl("http://appsrv.example/html/post-social.php?k="+key);
			mController.setShareMedia(circleMedia);
		}
	}
	/**
	 * Created on the main thread, so it receives the delete outcome there. what 1 carries the
	 * response body; what 2 stands for a non-200 status or an exception.
	 */
	Handler messageHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				String result=(String) msg.obj;
				String resultcode=ParseUtil.onJsonData(result);
				// A parse result of "errCode" counts as failure: nothing is removed locally and,
				// for the settings entry, isDeleteOk becomes "2".
				if (resultcode.equals("errCode")) {
					if(whereCome==1){
						NormalSettingJiayuActivity.isDeleteOk="2";
					}
					return;
				}
				// On success, the article and its images are removed from the local databases by
				// post_id.
				dao.deleteArticle(post_id);
				dao_image.deleteImages(post_id);
				if(MyApplication.getmMineJiayuEntity()!=null){
					if(whereCome==1){
					// The "position" extra is reduced by one before use, so position 3 removes
					// index 2 from both the shared article list and the image list, keeping them
					// aligned.
					MyApplication.getmMineJiayuEntity().remove(((Integer)getIntent().getExtras().get("position")-1));
					MyApplication.getmImageEntity().remove((Integer)getIntent().getExtras().get("position")-1);
					}
				}
				if(whereCome==1){
				// A static flag on NormalSettingJiayuActivity, set to "1" here and to "2" on any
				// failure; only the settings entry touches it.
				NormalSettingJiayuActivity.isDeleteOk="1";
				}
				break;
			case 2:
				if(whereCome==1){
				NormalSettingJiayuActivity.isDeleteOk="2";
				}
				break;
			}
		}
	};
	private void deleteArticle_sync() {
		new Thread(){
			@Override
			public void run() {
				HttpsURLConnection connection = null;
				try {
					// The article is addressed by post_id in the path, and the login key travels
					// in the X-EL-KEY header. Connecting and reading each time out after 5000 ms.
					URL getUrl = new URL("https://appsrv.example/api/post/"+post_id);  
					connection= (HttpsURLConnection) getUrl.openConnection();
					connection.setSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
					connection.setRequestMethod("DELETE");  
					connection.setReadTimeout(5000);  
					connection.setConnectTimeout(5000);  
					connection.setRequestProperty("Connection", "keep-alive");
					connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");  
					connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.3; WOW64; rv:27.0) Gecko/20100101 Firefox/27.0");  
					connection.setRequestProperty("X-EL-KEY", FastLoginActivity.UserKey);
					// Only status 200 counts as success; any other status, and any exception
					// including a timeout, sends what 2 instead.
					if (200==(connection.getResponseCode())) { 
						BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));  
						StringBuilder sb = new StringBuilder();  
						String line = null;  
						while ((line = reader.readLine()) != null) {  
							sb.append(line + "\n");  
						}  

						// The body is read line by line, with each line re-terminated by a
						// newline, and handed to the main thread as msg.obj.
						Message msg=messageHandler.obtainMessage(1);
						msg.obj=sb.toString();
						messageHandler.sendMessage(msg);
						reader.close();  
						connection.disconnect(); 
					} else {
						messageHandler.sendEmptyMessage(2);
					}

				} catch (Exception e) {

					messageHandler.sendEmptyMessage(2);
				} finally {
					// Disconnects on every path, including failures and exceptions.
					if (connection != null) {
						connection.disconnect();
					}
				}
			}
		}.start();
	}
}
