/*
 * Routes both WebView file-chooser entry points into the one OpenFileChooserCallBack. The newer
 * array callback is adapted to a single-Uri callback.
 */
package me.solrelor.util.webphoto;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Hands a page's file-input request to the screen, which offers camera or gallery and answers the
 * callback with the picture (or null).
 */
public class ReWebChomeClient extends WebChromeClient {

    public interface OpenFileChooserCallBack {
        void openFileChooserCallBack(ValueCallback<Uri> uploadMsg, String acceptType, String capture);
    }

    private final OpenFileChooserCallBack mCallBack;

    public ReWebChomeClient(OpenFileChooserCallBack callBack) {
        mCallBack = callBack;
    }

    /** Called by the WebView of Android 4.1 to 4.4 (not part of the public API there). */
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        // Passed on unchanged; the screen must answer uploadMsg once, with null on cancel.
        mCallBack.openFileChooserCallBack(uploadMsg, acceptType, capture);
    }

    /** Android 5.0 and later: one picked Uri is passed on as a one-element array. */
    @Override
    public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> filePathCallback,
            FileChooserParams fileChooserParams) {
        // Only the first accept type is forwarded, or an empty string when the page gave none.
        String[] types = fileChooserParams.getAcceptTypes();
        mCallBack.openFileChooserCallBack(new ValueCallback<Uri>() {
            @Override
            public void onReceiveValue(Uri uri) {
                // A null Uri stays null, so a cancel is reported as no files.
                filePathCallback.onReceiveValue(uri == null ? null : new Uri[] { uri });
            }
        }, types.length > 0 ? types[0] : "", fileChooserParams.isCaptureEnabled() ? "camera" : "");
        // Returning true means the app owns the request and must call filePathCallback, or the
        // page's input waits.
        return true;
    }
}
