/*
 * Loads every link in the same WebView, returning true so the platform does not hand it to another
 * app.
 */
package me.solrelor.util.webphoto;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps the pages a link opens inside the app's WebView.
 */
public class ReWebViewClient extends WebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        view.loadUrl(url);
        return true;
    }
}
