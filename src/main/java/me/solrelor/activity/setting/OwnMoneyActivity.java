/*
 * Opens a web page for the signed-in user in a WebView and passes FastLoginActivity.UserKey as the
 * token query parameter.
 */
package me.solrelor.activity.setting;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import me.solrelor.R;
import me.solrelor.activity.login.FastLoginActivity;
import me.solrelor.base.BaseActivity;

import org.piwik.sdk.PiwikApplication;

/**
 * 私房钱页面（网页）
 */
public class OwnMoneyActivity extends BaseActivity {

	private WebView webView;
	private TextView all_title_left, all_title_ceter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_own_money);
		webView = (WebView) findViewById(R.id.ownmoney_webview);
		all_title_ceter = (TextView) findViewById(R.id.all_title_ceter);
		all_title_ceter.setText("私房钱");
		all_title_left = (TextView) findViewById(R.id.all_title_left);
		all_title_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((PiwikApplication) getApplication()).getTracker().trackEvent("动作", "私房钱页面/返回");
				finish();
			}
		});
		webView.getSettings().setJavaScriptEnabled(true);
		// 点击的链接仍在本页面中打开
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				// Returning true after loading tells the WebView the URL is handled, so no other
				// app is asked to open it.
				return true;
			}
		});
		// The key is read once when the activity is created, so a change of login shows only after
		// the page is reopened.
		webView.loadUrl("https://appsrv.familytree.example/html/own-money.html?token="
				+ FastLoginActivity.UserKey);
	}

	@Override
	protected void onResume() {
		((PiwikApplication) getApplication()).getTracker().trackEvent("进入页面", "进入私房钱页面");
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first steps through the page history; only when there is none does the default
		// handling close the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
