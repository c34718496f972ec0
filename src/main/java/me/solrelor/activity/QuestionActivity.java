/*
 * Shows the frequently asked questions page from the app server in a WebView. Tapping the title's
 * left view closes the screen, while the back key first steps back through the pages opened inside
 * the view.
 */
package me.solrelor.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import me.solrelor.R;
import me.solrelor.base.BaseActivity;

import org.piwik.sdk.PiwikApplication;

/**
 * @class QuestionActivity
 *       </p>
 *       常见问题Activity
 */
public class QuestionActivity extends BaseActivity
{

	private WebView webView;
	private TextView all_title_left,all_title_ceter;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_question);
		webView=(WebView) findViewById(R.id.ques_webview);
		
		all_title_ceter=(TextView) findViewById(R.id.all_title_ceter);
		all_title_ceter.setText("常见问题");
		all_title_left=(TextView) findViewById(R.id.all_title_left);
		all_title_left.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				finish();
			}
		});
		
		webView.loadUrl("https://appsrv.familytree.example/html/faq.html");		
		webView.getSettings().setJavaScriptEnabled(true);	
		// Links open inside this WebView, so the back key can return through them.
		webView.setWebViewClient(new WebViewClient() 
		{  
		    @Override
		    public boolean shouldOverrideUrlLoading(WebView viewFind, String urlIndex) 
		    {
		    	viewFind.loadUrl(urlIndex);  
		        // Returning true marks the link as handled here instead of passing it to another
		        // app.
		        return true;  
		    }  
		});
       
	}
	   
	
	@Override
	protected void onResume() 
	{
		((PiwikApplication)getApplication()).getTracker().trackEvent("进入页面", "进入常见问题页面");
		super.onResume();
	}
   
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Back only leaves the screen once the WebView has no earlier page.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) 
		{
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
