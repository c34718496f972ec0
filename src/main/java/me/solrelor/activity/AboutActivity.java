/*
 * Shows a fixed about page in a WebView with JavaScript turned on. Every link the page opens stays
 * inside that same WebView, and the back key steps through the page history before it leaves the
 * screen. A tracker event is logged each time the screen resumes.
 */
package me.solrelor.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import me.solrelor.R;
import me.solrelor.base.BaseActivity;

import org.piwik.sdk.PiwikApplication;
import org.piwik.sdk.Tracker;

public class AboutActivity extends BaseActivity {
	private TextView all_title_left;
	private TextView all_title_ceter;
	private WebView webView;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		webView = (WebView) findViewById(R.id.about_webview);
		all_title_ceter = (TextView) findViewById(R.id.all_title_ceter);
		all_title_ceter.setText("关于我们");
		all_title_left = (TextView) findViewById(R.id.all_title_left);
		// The left title text works as the back button and only finishes the activity.
		all_title_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		webView.loadUrl("https://appsrv.familytree.example/html/about.html");
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			// Loading the URL into the same view and returning true keeps navigation inside the
			// app. This builds the history that canGoBack checks in onKeyDown.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				view.loadUrl(url);
				return true;
			}
		});
	}

	@Override
	protected void onResume() {
		Tracker tracker = ((PiwikApplication)getApplication()).getTracker();
		tracker.trackEvent("进入页面", "进入关于我们页面");
		super.onResume();
	}

	/**
	 * WebView控制当前页面回退
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key walks the page history first. Only when there is no history does it fall
		// through to the default handling, which closes the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
