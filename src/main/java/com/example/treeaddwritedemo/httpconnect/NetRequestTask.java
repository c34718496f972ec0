/*
 * Each factory call makes a new task and starts its request at once on a fresh thread. request
 * does the blocking HTTP exchange, and its text, or null after any exception, is posted through a
 * main-looper Handler. The reply always arrives in a later main-thread message, so a handler set
 * with setOnCompleteHandler on the main thread right after the factory returns is in place in
 * time.
 */
package com.example.treeaddwritedemo.httpconnect;

import android.os.Handler;
import android.os.Looper;

import com.example.treeaddwritedemo.global.UrlContent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import me.solrelor.activity.login.FastLoginActivity;

/**
 * 异步网络请求：get 的参数作为请求头发送，post/put 的参数作为表单发送并带上登录用户的key。
 * 请求立即开始，结果（失败时为null）在UI线程交给OnCompleteHandler
 */
public class NetRequestTask {

    public interface OnCompleteHandler {
        void onComplete(String json);
    }

    /**
     * Bound to the main looper, so results reach the UI thread even when the task is started from
     * another thread.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private OnCompleteHandler onCompleteHandler;

    /**
     * The map entries become request headers; a GET sends no body and no user key.
     */
    public static NetRequestTask get(String url, Map<String, String> headers) {
        return new NetRequestTask().start("GET", url, headers, null);
    }

    public static NetRequestTask post(String url, Map<String, String> params) {
        return new NetRequestTask().start("POST", url, null, params);
    }

    public static NetRequestTask put(String url, Map<String, String> params) {
        return new NetRequestTask().start("PUT", url, null, params);
    }

    public void setOnCompleteHandler(OnCompleteHandler handler) {
        onCompleteHandler = handler;
    }

    private NetRequestTask start(final String method, final String url,
                                 final Map<String, String> headers, final Map<String, String> form) {
        new Thread() {
            public void run() {
                String result = null;
                try {
                    result = request(method, url, headers, form);
                } catch (Exception e) {
                    // Any failure, including a timeout or an error status, leaves result null.
                    e.printStackTrace();
                }
                final String json = result;
                uiHandler.post(new Runnable() {
                    public void run() {
                        // Without a handler the reply is dropped.
                        if (onCompleteHandler != null) {
                            onCompleteHandler.onComplete(json);
                        }
                    }
                });
            }
        }.start();
        return this;
    }

    private static String request(String method, String url, Map<String, String> headers,
                                  Map<String, String> form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        // Connecting and each read may each wait up to 5000 ms before throwing.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        if (form != null) {
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> field : form.entrySet()) {
                // Fields are joined with '&' in the map's iteration order.
                if (body.length() > 0) {
                    body.append('&');
                }
                // URLEncoder uses form encoding, so field a with value "x y&z" becomes a=x+y%26z,
                // and a null value is sent as a=.
                body.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(field.getValue() == null ? "" : field.getValue(), "UTF-8"));
            }
            byte[] data = body.toString().getBytes("UTF-8");
            // The user key header is sent only with form requests.
            connection.setRequestProperty(UrlContent.HTTP_HEADER_NAME, FastLoginActivity.UserKey);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Required before getOutputStream, which otherwise throws.
            connection.setDoOutput(true);
            OutputStream os = connection.getOutputStream();
            os.write(data);
            os.close();
        }
        StringBuilder sb = new StringBuilder();
        // HttpURLConnection throws here for a status of 400 or more, so such replies arrive as
        // null.
        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
        String line;
        while ((line = reader.readLine()) != null) {
            // readLine drops line breaks, so a multi-line reply is joined into one line.
            sb.append(line);
        }
        reader.close();
        connection.disconnect();
        return sb.toString();
    }
}
