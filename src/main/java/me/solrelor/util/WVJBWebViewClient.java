/*
 * Connects page scripts to Java handlers. After each page load, onPageFinished injects BRIDGE_JS.
 * The page then sends messages as iframe navigations to QUEUE_URL. shouldOverrideUrlLoading
 * catches these, and dispatch parses the JSON and picks the named handler from the map, or the
 * default one. The handler's answer is wrapped with the message's callbackId and run back in the
 * page through execute. Register handlers before pages call them.
 */
package me.solrelor.util;

import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * A JavaScript bridge between a page and the app. When a page has loaded, the client defines
 * window.WebViewJavascriptBridge in it:
 * <pre>
 * WebViewJavascriptBridge.callHandler(name, data, function(responseData) {...});
 * WebViewJavascriptBridge.send(data, function(responseData) {...}); // default handler
 * </pre>
 * The page sends each message {handlerName, data, callbackId} as a frame navigation to
 * wvjbscheme://__WVJB_QUEUE_MESSAGE__/&lt;JSON, URI-encoded&gt;, which shouldOverrideUrlLoading
 * takes instead of loading. The named handler (or the default one) gets the data (a JSON object
 * arrives as a JSONObject) and answers through its WVJBResponseCallback; the answer goes back to
 * the page as {responseId, responseData}, and the page calls the function kept under that id.
 */
public class WVJBWebViewClient extends WebViewClient {

    /**
     * Handlers call this with their answer. When the page sent no callback, the answer is dropped.
     */
    public interface WVJBResponseCallback {
        void callback(Object data);
    }

    public interface WVJBHandler {
        void request(Object data, WVJBResponseCallback callback);
    }

    private static final String TAG = "WVJB";
    /**
     * Used both inside BRIDGE_JS and by shouldOverrideUrlLoading, so the prefix the script writes
     * and the prefix matched here always agree.
     */
    private static final String QUEUE_URL = "wvjbscheme://__WVJB_QUEUE_MESSAGE__/";

    /**
     * The opening guard keeps a second injection from replacing the bridge and losing pending
     * callbacks. Ids join a counter and a timestamp, such as cb_1_ followed by the time. Each
     * iframe is removed once the navigation has been queued. The WebViewJavascriptBridgeReady
     * event tells the page it can start calling.
     */
    private static final String BRIDGE_JS = "(function(){"
            + "if(window.WebViewJavascriptBridge)return;"
            + "var callbacks={},uid=0;"
            + "function send(message,responseCallback){"
            + "if(responseCallback){var id='cb_'+(++uid)+'_'+new Date().getTime();"
            + "callbacks[id]=responseCallback;message.callbackId=id;}"
            + "var frame=document.createElement('iframe');frame.style.display='none';"
            + "frame.src='" + QUEUE_URL + "'+encodeURIComponent(JSON.stringify(message));"
            + "document.documentElement.appendChild(frame);"
            + "setTimeout(function(){frame.parentNode.removeChild(frame);},0);}"
            + "window.WebViewJavascriptBridge={"
            + "send:function(data,responseCallback){send({data:data},responseCallback);},"
            + "callHandler:function(name,data,responseCallback){"
            + "send({handlerName:name,data:data},responseCallback);},"
            + "_handleMessageFromJava:function(json){var message=JSON.parse(json);"
            + "var callback=callbacks[message.responseId];"
            + "if(callback){delete callbacks[message.responseId];callback(message.responseData);}}};"
            + "var event=document.createEvent('Events');event.initEvent('WebViewJavascriptBridgeReady');"
            + "document.dispatchEvent(event);})();";

    /**
     * Used only to run script in the page, for the injection and for answers.
     */
    protected WebView webView;
    /**
     * Serves messages that have no handlerName. If it is null, those messages are logged and
     * dropped.
     */
    private final WVJBHandler messageHandler;
    private final Map<String, WVJBHandler> messageHandlers = new HashMap<String, WVJBHandler>();
    private boolean logging = false;

    public WVJBWebViewClient(WebView webView, WVJBHandler messageHandler) {
        this.webView = webView;
        this.messageHandler = messageHandler;
    }

    /** Logs every message in and out under the tag WVJB. */
    public void enableLogging() {
        logging = true;
    }

    /** Handler for the page's callHandler(handlerName, ...). */
    public void registerHandler(String handlerName, WVJBHandler handler) {
        // A second registration under the same name replaces the first.
        messageHandlers.put(handlerName, handler);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Runs after every finished page, including reloads; the script's guard stops it
        // redefining the bridge.
        execute(BRIDGE_JS);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning true keeps the WebView from trying to load the custom scheme.
        if (url.startsWith(QUEUE_URL)) {
            // Uri.decode undoes the page's encodeURIComponent, giving back the JSON text.
            dispatch(Uri.decode(url.substring(QUEUE_URL.length())));
            return true;
        }
        return super.shouldOverrideUrlLoading(view, url);
    }

    private void dispatch(String messageJSON) {
        log("RCVD", messageJSON);
        final JSONObject message;
        try {
            message = new JSONObject(messageJSON);
        } catch (JSONException e) {
            Log.e(TAG, "message is not JSON: " + messageJSON, e);
            // A message that is not JSON is logged and ignored, so its page callback is never
            // called.
            return;
        }
        String handlerName = message.optString("handlerName", null);
        // An unknown name does not fall back to the default handler; the message is logged and
        // dropped unanswered.
        WVJBHandler handler = handlerName == null ? messageHandler : messageHandlers.get(handlerName);
        if (handler == null) {
            Log.e(TAG, "no handler named " + handlerName);
            return;
        }
        // Null when the page passed no response function.
        final String callbackId = message.optString("callbackId", null);
        // opt returns a JSONObject for an object, a JSONArray for an array, and null when data is
        // absent. The callback calls execute on the WebView, so answer from the UI thread.
        handler.request(message.opt("data"), new WVJBResponseCallback() {
            @Override
            public void callback(Object data) {
                if (callbackId == null) {
                    return;
                }
                try {
                    JSONObject response = new JSONObject();
                    response.put("responseId", callbackId);
                    // Android's JSONObject.put removes the key for a null value, so a null answer
                    // reaches the page with responseData undefined.
                    response.put("responseData", data);
                    log("SEND", response.toString());
                    // quote makes the response text a JavaScript string literal, which the page's
                    // JSON.parse turns back into the object.
                    execute("WebViewJavascriptBridge._handleMessageFromJava("
                            + JSONObject.quote(response.toString()) + ");");
                } catch (JSONException e) {
                    Log.e(TAG, "answer cannot be sent: " + data, e);
                }
            }
        });
    }

    private void execute(String script) {
        // evaluateJavascript exists from API 19; older WebViews run the script as a javascript:
        // URL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(script, null);
        } else {
            webView.loadUrl("javascript:" + script);
        }
    }

    private void log(String action, String json) {
        // Off by default; enableLogging turns it on for the life of the client.
        if (logging) {
            Log.i(TAG, action + ": " + json);
        }
    }
}
