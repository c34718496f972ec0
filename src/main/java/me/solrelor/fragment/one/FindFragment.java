/*
 * Shows a remote page in a WebView and lets that page open a WeChat share panel. onCreateView
 * loads the page with the user key in its query and installs a bridge client. The bridge client's
 * testObjcCallback handler first fills four share fields through analyJson, then setShareContent
 * reads them, and then the panel opens. The back key walks the WebView history, and each resume
 * logs a page-visit event.
 */
package me.solrelor.fragment.one;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

import me.solrelor.R;
import me.solrelor.activity.login.FastLoginActivity;
import me.solrelor.base.BaseFragment;
import me.solrelor.util.WVJBWebViewClient;

import org.json.JSONObject;
import org.piwik.sdk.PiwikApplication;

public class FindFragment extends BaseFragment {
	
	private WebView webView;

	private WVJBWebViewClient webViewClient;
	//分享内容url
	private String wx_url;
	//分享内容title
	private String wx_title;
	//分享内容内容
	private String wx_content;
	//分享内容图片URL
	private String wx_img;
	
	/**
	 * Created in onCreateView; the bridge handler relies on it, so it must exist before the page
	 * calls back.
	 */
	private UMSocialService mController;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		

	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	 public View onCreateView( LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_find, container, false);
		webView = (WebView) v.findViewById(R.id.find_webview);
		// 首先配置需要分享的相关内容
		mController = UMServiceFactory.getUMSocialService("com.umeng.share");
		// 设置支持webview
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebChromeClient(new WebChromeClient());
		// UserKey is read once here; if it is null, the URL carries the text "null".
		String url = "https://appsrv.sample-site.example/html/explore.php?token=" + FastLoginActivity.UserKey;
		webView.loadUrl(url);
		webViewClient = new MyWebViewClient(webView);
		webViewClient.enableLogging();
		webView.setWebViewClient(webViewClient);
		return v;
	}
	
	class MyWebViewClient extends WVJBWebViewClient {

		public MyWebViewClient(WebView webView) {
			// A fallback handler passed to the base constructor; it only replies with a fixed
			// string.
			super(webView, new WVJBWebViewClient.WVJBHandler() {
				@Override
				public void request(Object data, WVJBResponseCallback callback) {
					callback.callback("Response for message from ObjC!");
				}
			});
			
			this.enableLogging();			
			registerHandler("testObjcCallback", new WVJBWebViewClient.WVJBHandler() {
				@Override
				public void request(Object data, WVJBResponseCallback callback) {
					// The cast expects the page to send a JSON object, and any other payload type
					// throws ClassCastException. A null payload reaches analyJson, which keeps the
					// previous share fields.
					analyJson((JSONObject) data);
					// Order matters: the fields must be parsed before setShareContent copies them
					// into both share contents.
					setShareContent();
					System.out.println(wx_url);
					// Limits the panel to WeChat friends and moments, matching the two contents
					// set above.
					mController
							.getConfig()
							.setPlatforms(SHARE_MEDIA.WEIXIN,
									SHARE_MEDIA.WEIXIN_CIRCLE);
					mController.openShare(getActivity(), false);
					// The reply is a fixed string and carries no share result.
					callback.callback("Response from testObjcCallback!");
				}
			});
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			
			return super.shouldOverrideUrlLoading(view, url);
		}
	}
	
	@Override
	public void onResume() {
		((PiwikApplication) getActivity().getApplication()).getTracker()
		.trackEvent("进入页面", "进入发现页面");
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes to the previous WebView page when there is history; otherwise the base class
		// decides.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack(); // goBack()表示返回WebView的上一页面
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * 配置分享内容
	 */
	private void setShareContent() {
		// Both contents get the same text, title, image and link, so friend and moments shares
		// look alike.
		WeiXinShareContent weixinContent = new WeiXinShareContent();
		// 设置分享文字
		weixinContent.setShareContent(wx_content);
		// 设置title
		weixinContent.setTitle(wx_title);
		// 设置分享内容跳转URL
		weixinContent.setTargetUrl(wx_url);
		// 设置分享图片
		weixinContent.setShareImage(new UMImage(getActivity(), wx_img));
		mController.setShareMedia(weixinContent);
		// 朋友圈分享的设置
		CircleShareContent circleMedia = new CircleShareContent();
		circleMedia.setShareContent(wx_content);
		// 设置朋友圈title
		circleMedia.setTitle(wx_title);
		circleMedia.setShareImage(new UMImage(getActivity(), wx_img));
		circleMedia.setTargetUrl(wx_url);
		mController.setShareMedia(circleMedia);
	}
	/**
	 * 获取分享信息
	 */
	private void analyJson(JSONObject object) {
		// Missing keys yield optString's default instead of null.
		if (object != null) {
			wx_url = object.optString("wx_url");
			wx_title = object.optString("wx_title");
			wx_content = object.optString("wx_content");
			wx_img = object.optString("wx_img");
		}
	}
	
}
