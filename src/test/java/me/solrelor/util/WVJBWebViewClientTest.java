/*
 * Robolectric test of WVJBWebViewClient, the bridge between a page and Java. Finishing the page
 * injects the bridge script. A message queued as a URL-encoded JSON in the custom scheme is
 * decoded and sent to the handler registered under its handlerName, or to the default handler
 * given to the constructor when it has no name. Each handler's callback answer goes back by
 * evaluating _handleMessageFromJava with the responseId and responseData, and answer() parses that
 * call back into JSON.
 */
package me.solrelor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WVJBWebViewClientTest {

    private static final String QUEUE = "wvjbscheme://__WVJB_QUEUE_MESSAGE__/";
    private static final String ANSWER_CALL = "WebViewJavascriptBridge._handleMessageFromJava(";

    /** The message the page's callback gets: the JSON inside the last evaluated answer call. */
    private static JSONObject answer(WebView webView) throws Exception {
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith(ANSWER_CALL));
        // Strips the call prefix and the final ')', leaving the argument as a JavaScript string
        // literal.
        String quoted = js.substring(ANSWER_CALL.length(), js.lastIndexOf(')'));
        // Wrapping the literal in brackets lets JSONArray parse and unescape it. For example, an
        // argument of "{\"responseId\":\"cb_1\"}" becomes the string {"responseId":"cb_1"}, which
        // is then parsed as an object.
        return new JSONObject(new JSONArray("[" + quoted + "]").getString(0));
    }

    @Test
    public void pageMessagesReachTheirHandlersAndTheAnswersGoBackToThePage() throws Exception {
        // The WebView needs an activity context, so a bare Activity is set up for it.
        WebView webView = new WebView(Robolectric.setupActivity(Activity.class));
        // A one-slot array lets the anonymous handler pass its data out, since it can only capture
        // final locals.
        final Object[] received = new Object[1];
        WVJBWebViewClient client = new WVJBWebViewClient(webView, new WVJBWebViewClient.WVJBHandler() {
            @Override
            public void request(Object data, WVJBWebViewClient.WVJBResponseCallback callback) {
                callback.callback("default got " + data);
            }
        });
        client.registerHandler("testObjcCallback", new WVJBWebViewClient.WVJBHandler() {
            @Override
            public void request(Object data, WVJBWebViewClient.WVJBResponseCallback callback) {
                received[0] = data;
                callback.callback("Response from testObjcCallback!");
            }
        });

        client.onPageFinished(webView, "https://appsrv.sample-site.example/html/explore.php");
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("window.WebViewJavascriptBridge="));

        String share = "{\"handlerName\":\"testObjcCallback\",\"callbackId\":\"cb_1\","
                + "\"data\":{\"wx_url\":\"http://h.example/a?b=1&c=%20\",\"wx_title\":\"标题 \\\"x\\\"\"}}";
        assertTrue(client.shouldOverrideUrlLoading(webView, QUEUE + Uri.encode(share)));
        JSONObject data = (JSONObject) received[0];
        // The %20 comes through as typed, so the client decodes the URL only once; a second decode
        // would turn it into a space.
        assertEquals("http://h.example/a?b=1&c=%20", data.getString("wx_url"));
        assertEquals("标题 \"x\"", data.getString("wx_title"));
        JSONObject reply = answer(webView);
        assertEquals("cb_1", reply.getString("responseId"));
        assertEquals("Response from testObjcCallback!", reply.getString("responseData"));

        // send() without a handler name goes to the default handler.
        client.shouldOverrideUrlLoading(webView, QUEUE + Uri.encode("{\"data\":\"hi\",\"callbackId\":\"cb_2\"}"));
        reply = answer(webView);
        assertEquals("cb_2", reply.getString("responseId"));
        assertEquals("default got hi", reply.getString("responseData"));

        // Ordinary page links are not taken over, so the WebView loads them itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://appsrv.sample-site.example/html/a.php"));
    }
}
