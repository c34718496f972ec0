/*
 * Exercises NetRequestTask against the stub AppServer. A GET sends its map as headers, a PUT sends
 * its map as a form body under the logged-in key, and a POST after the server stops completes with
 * null. The reply helper registers the completion handler and pumps the main looper until the
 * handler fires, asserting each time that it runs on the UI thread.
 */
package com.example.treeaddwritedemo.httpconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import me.solrelor.activity.login.FastLoginActivity;
import stubs.server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class NetRequestTaskTest {

    @After
    public void stopServer() {
        AppServer.stop();
    }

    /** Waits for the reply, which comes on the UI thread: returns its body. */
    private static String reply(NetRequestTask task) throws Exception {
        // "pending" is a sentinel kept apart from null, because a failed request completes with
        // null, as the last assertion shows.
        final String[] body = {"pending"};
        task.setOnCompleteHandler(json -> {
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            body[0] = json;
        });
        // Up to 500 rounds of 20 ms, about ten seconds: the sleep lets the worker thread finish
        // and idle delivers its posted callback; on timeout "pending" comes back and the JSON
        // parse below fails.
        for (int i = 0; i < 500 && "pending".equals(body[0]); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return body[0];
    }

    @Test
    public void getSendsTheMapAsHeadersAndPutSendsTheFormWithTheLoggedInKey() throws Exception {
        AppServer.reset();
        AppServer.start();
        String[] mum = AppServer.login("13800000001");
        AppServer.login("13800000002"); // a request without a key would be taken as this last one's
        JSONObject tree = new JSONObject(reply(NetRequestTask.get("https://appsrv.home.example/api/tree/list",
                Collections.singletonMap("X-EL-KEY", mum[1])))).getJSONArray("data").getJSONObject(0);
        assertEquals("13800000001的家", tree.getString("display_name"));

        // The PUT carries no key in its map, yet the stored post belongs to mum[0], so the key is
        // read from this static field and must be set before the call.
        FastLoginActivity.UserKey = mum[1];
        Map<String, String> form = new LinkedHashMap<String, String>();
        form.put("title", "周末 & 出游");
        // The null value comes back as empty content, and "&" in the title and "+" in the file
        // name come back unchanged, so form values are encoded on the way out.
        form.put("content", null);
        form.put("trees[0][tree_id]", tree.getString("id"));
        form.put("trees[0][cate_id]", "20");
        form.put("images[0][src]", "a+b.jpg");
        JSONObject post = new JSONObject(reply(NetRequestTask.put("https://appsrv.publisher.example/api/post/", form)))
                .getJSONObject("data");
        assertEquals(mum[0], post.getJSONObject("user").getString("id"));
        assertEquals("周末 & 出游", post.getString("title"));
        assertEquals("", post.getString("content"));
        assertEquals("20", post.getJSONArray("trees").getJSONObject(0).getString("cate_id"));
        assertEquals("a+b.jpg", post.getJSONArray("file_image").getJSONObject(0).getString("src"));

        AppServer.stop();
        // With the server stopped the connection fails, and the handler receives null instead of a
        // body.
        assertNull(reply(NetRequestTask.post("https://appsrv.publisher.example/api/post/" + post.getString("id"), form)));
    }
}
