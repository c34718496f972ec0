/*
 * Displays one article in a WebView by its k key and offers share, edit and delete actions for it.
 * The share content comes from intent extras and the stored user name, and it is set again on
 * every resume. Edit passes the post id to RecordActivity through MyApplication. Delete asks for
 * confirmation and sends an HTTPS DELETE on a background thread. The Handler then calls the DAO
 * delete methods only after a 200 reply whose parsed result is not errCode; any other outcome
 * shows a failure toast.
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
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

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
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import me.solrelor.R;
import me.solrelor.activity.login.FastLoginActivity;
import me.solrelor.base.BaseActivity;
import me.solrelor.db.MineImageDao;
import me.solrelor.db.MineJiaYuDao;
import me.solrelor.util.PreferenceUtil;

import org.piwik.sdk.PiwikApplication;
import org.piwik.sdk.Tracker;

public class ArticleDetailsActivity extends BaseActivity implements View.OnClickListener {
    /** 分享媒体控制器 */
    UMSocialService mController;
    /**
     * Article key used in the page and share URLs. It is separate from post_id, which the delete
     * request and the local database use.
     */
    private String k;
    /** 文章的ID */
    private String post_id;
    /** 文章的标题 */
    private String title;
    /** 文章的封面图 */
    private String img;
    /** 用户的ID */
    private static String user_id;
    /** 用户的名称 */
    private String userName;
    /** Umshare 微信微波分享 */
    private String wx_content;
    /** Share Button */
    private ImageView image_share;
    /** Edit Button */
    private ImageView image_edit;
    /** Delete Button */
    private ImageView image_delete;
    /** WebView */
    private WebView article_webview;
    /** Back Button */
    private TextView all_title_left;
    /** MineJiaYuDao */
    private MineJiaYuDao dao;
    /** MineImageDao */
    private MineImageDao dao_image;
    private String tree_id;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_articledetail);
	initView();
	// 初始化数据库操作类
	dao = new MineJiaYuDao(ArticleDetailsActivity.this);
	dao_image = new MineImageDao(ArticleDetailsActivity.this);
	userName = PreferenceUtil.getString("username", ArticleDetailsActivity.this);
	all_title_left = (TextView) findViewById(R.id.all_title_left);
	all_title_left.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		Tracker tracker = ((PiwikApplication) getApplication()).getTracker();
		tracker.trackEvent("动作", "文章详情页面/返回");
		// Back finishes the current MainActivity through its static instance and starts a new one,
		// so the main screen is rebuilt instead of simply shown again.
		MainActivity.instance.finish();
		Intent intent = new Intent(ArticleDetailsActivity.this, MainActivity.class);
		startActivity(intent);
		finish();
	    }
	});
	// Umeng Share
	mController = UMServiceFactory.getUMSocialService("com.umeng.share");
	// k is still unset at this call. onResume, which always follows onCreate, calls
	// setShareContent again after k has been read, so the share target URL then carries it.
	setShareContent();

	user_id = FastLoginActivity.UserId;
	// 代表文章的ID
	k = getIntent().getExtras().getString("k");
	// Both extras come from getExtras(), which must not be null. A missing k becomes the text null
	// when it is joined into the URLs.
	post_id = getIntent().getExtras().getString("post_id");
	// 根据文章的K（ID） 加载对应文章的信息
	article_webview.loadUrl("https://appsrv.familytree.example/html/post-social.php?k=" + k + "&na=1");
	// Must run after initView, because that method binds the edit and delete buttons this one
	// toggles.
	btnShow();
	// 设置是否支持JavaScript
	WebSettings webSettings = article_webview.getSettings();
	webSettings.setJavaScriptEnabled(true);
	// 设置WebViewClient对象，始终在WebView上加载相应内容
	article_webview.setWebViewClient(new WebViewClient() {
	    // Loading the link in place and returning true keeps links in this WebView, so onKeyDown
	    // can step back through them.
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {

		view.loadUrl(url);

		return true;
	    }
	});
    }
    
    /**
     * 删除和编辑按钮的显示，只有属于自己的文章才显示
     */
    public void btnShow() {
	if (!user_id.equals(FastLoginActivity.UserId)) {
	    image_delete.setVisibility(View.GONE);
	    image_edit.setVisibility(View.GONE);
	} else {
	    image_delete.setVisibility(View.VISIBLE);
	    image_edit.setVisibility(View.VISIBLE);
	}
    }
    
    @Override
    protected void onResume() {
	Tracker tracker = ((PiwikApplication) getApplication()).getTracker();
	tracker.trackEvent("进入页面", "进入文章详情页面");
	super.onResume();
	// 在返回文章详情时，需要重新赋分享信息
	setShareContent();
    }
    
    /**
     * WebView控制当前页面回退
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
	if ((keyCode == KeyEvent.KEYCODE_BACK) && article_webview.canGoBack()) {
	    article_webview.goBack();
	    return true;
	} else {
	    return super.onKeyDown(keyCode, event);
	}
    }

    private void initView() {
	image_share = (ImageView) findViewById(R.id.image_share);
	image_edit = (ImageView) findViewById(R.id.image_edit);
	image_delete = (ImageView) findViewById(R.id.image_delete);
	article_webview = (WebView) findViewById(R.id.article_webview);
	image_share.setOnClickListener(this);
	image_edit.setOnClickListener(this);
	image_delete.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
	switch (v.getId()) {
	case R.id.image_share:
	    Tracker tracker = ((PiwikApplication) getApplication()).getTracker();
	    tracker.trackEvent("动作", "文章详情页面/分享");
	    // Limits the share panel to the two WEIXIN targets whose content setShareContent prepared.
	    mController.getConfig().setPlatforms(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE);
	    mController.openShare(ArticleDetailsActivity.this, false);

	    break;
	case R.id.image_edit:
	    tracker = ((PiwikApplication) getApplication()).getTracker();
	    tracker.trackEvent("动作", "文章详情页面/编辑文章");
	    // The article to edit is handed to RecordActivity through MyApplication, not through the
	    // intent. Only its id is filled in; RecordActivity reads the rest from the server.
	    MyApplication.setmArticle(new Article());
	    MyApplication.getmArticle().setId(post_id);
	    // 更新文章
	    MyApplication.getmArticle().setArticleType(2);
	    MyApplication.getmArticle().setArticleWay(1);
	    Intent intent = new Intent(ArticleDetailsActivity.this, RecordActivity.class);
	    startActivity(intent);
	    // Because this activity finishes here, leaving RecordActivity does not return to this
	    // page.
	    finish();
	    break;
	case R.id.image_delete:
	    tracker = ((PiwikApplication) getApplication()).getTracker();
	    tracker.trackEvent("动作", "文章详情页面/删除文章");
	    showDialog();
	    break;
	default:
	    break;
	}

    }

    /**
     * 删除文章确认的对话框
     */
    public void showDialog() {
	AlertDialog.Builder builder = new AlertDialog.Builder(ArticleDetailsActivity.this);
	builder.setTitle("提示");
	builder.setMessage("是否确认删除?");
	builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int which) {
		// The request runs on its own thread, so finish() below goes ahead without waiting for it;
		// the Handler deals with the result later.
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
     * 设置分享内容信息
     */
    private void setShareContent() {
	// 微信好友
	WeiXinShareContent weixinContent = new WeiXinShareContent();
	weixinContent.setTitle(getIntent().getExtras().getString("title"));
	// The image URL is built from the intent's img extra plus a fixed suffix. Both share contents
	// get the same title, image, text and target.
	weixinContent.setShareImage(new UMImage(ArticleDetailsActivity.this, "http://img.familytree.example/post/" + getIntent().getExtras().getString("img")
	        + "@1e_1c_0o_0l_55Q_200h_200w_1o.jpg"));
	weixinContent.setShareContent(userName + "在【家语】上更新了一篇文章，快来看看吧~\u00a0");
	weixinContent.setTargetUrl("http://appsrv.familytree.example/html/post-social.php?k=" + k);
	mController.setShareMedia(weixinContent);
	// 朋友圈
	CircleShareContent circleMedia = new CircleShareContent();
	circleMedia.setTitle(getIntent().getExtras().getString("title"));
	circleMedia.setShareImage(new UMImage(ArticleDetailsActivity.this, "http://img.familytree.example/post/" + getIntent().getExtras().getString("img")
	        + "@1e_1c_0o_0l_55Q_200h_200w_1o.jpg"));
	circleMedia.setShareContent(userName + "在【家语】上更新了一篇文章，快来看看吧~\u00a0");
	circleMedia.setTargetUrl("http://appsrv.familytree.example/html/post-social.php?k=" + k);
	mController.setShareMedia(circleMedia);

    }

    /**
     * 删除文章
     */
    private void deleteArticle_sync() {
	// The network work runs on a plain thread. Results come back only as handler messages: 1
	// carries the success body and 2 signals failure.
	new Thread() {
	    public void run() {
		HttpsURLConnection httpConn = null;
		try {
		    URL getUrl = new URL("https://appsrv.familytree.example/api/post/" + post_id);
		    httpConn = (HttpsURLConnection) getUrl.openConnection();
		    httpConn.setRequestMethod("DELETE");

		    // Reading and connecting each time out after 5000 ms. A timeout throws, which ends in
		    // message 2.
		    httpConn.setReadTimeout(5000);
		    httpConn.setConnectTimeout(5000);

		    httpConn.setRequestProperty("Connection", "keep-alive");
		    httpConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

		    httpConn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.3; WOW64; rv:27.0) Gecko/20100101 Firefox/27.0");

		    // The request's only credential is FastLoginActivity.UserKey, and it writes no body;
		    // the post to delete is named only by post_id in the path.
		    httpConn.setRequestProperty("X-EL-KEY", FastLoginActivity.UserKey);
		    int responseCode = httpConn.getResponseCode();
		    // Only HTTP 200 posts a result. Any other status sends message 2, so the local copies
		    // stay and the failure is shown.
		    if (responseCode == HttpURLConnection.HTTP_OK) {
			BufferedReader in = new BufferedReader(new InputStreamReader(httpConn.getInputStream()));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = in.readLine()) != null) {
			    sb.append(line + "\n");
			}
			// obtainMessage ties the message to this handler, and the joined body travels in obj
			// for case 1 to parse.
			Message msg = handler.obtainMessage(1);
			msg.obj = sb.toString();
			handler.sendMessage(msg);
			in.close();
			httpConn.disconnect();
		    } else {
			handler.sendEmptyMessage(2);
		    }
		} catch (Exception e) {

		    // A failed request leaves the local data in place; message 2 shows the failure.
		    handler.sendEmptyMessage(2);
		} finally {
		    if (httpConn != null) {
			httpConn.disconnect();
		    }
		}
	    }
	}.start();

    }
    
    /**
     * Created on the main thread during construction, so handleMessage runs there and can call the
     * DAOs and show a toast.
     */
    Handler handler = new Handler() {
	public void handleMessage(Message msg) {
	    String result = null;
	    switch (msg.what) {
	    case 1:
		result = (String) msg.obj;
		// ParseUtil.onJsonData reduces the reply to a string. Only the exact value errCode blocks
		// the local delete, so any other value counts as success.
		String sucess = ParseUtil.onJsonData(result);
		if (!sucess.equals("errCode")) {
		    // 删除数据中的文章数据
		    dao.deleteArticle(post_id);
		    // 删除照片数据
		    dao_image.deleteImages(post_id);
		}
		break;
	    case 2:
		// Uses the application context, which stays valid after the dialog's finish() has already
		// closed this activity.
		Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_SHORT).show();
		break;
	    default:
		break;
	    }
	}
    };
}
