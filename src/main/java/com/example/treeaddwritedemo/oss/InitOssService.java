/*
 * Each public method builds a list of object keys, then a new thread PUTs each matching file in
 * turn and calls the listener once at the end. The calls share no state, so several may run at
 * once. Post uploads take their names either from the shared article in MyApplication or from the
 * photos passed in.
 */
package com.example.treeaddwritedemo.oss;

import android.content.Context;

import com.example.treeaddwritedemo.global.MyApplication;
import com.example.treeaddwritedemo.global.UrlContent;
import com.example.treeaddwritedemo.util.Article;
import com.example.treeaddwritedemo.util.PhotoItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Puts the app's files into the image store over http: post images (and a recorded voice) under
 * "post/<zipPath>" from the local folder UrlContent.SDPATH, the avatar under the key it is given.
 * The images are later shown from http://img.example/post/<zipPath> and http://img.example/user/...
 * Each call works on its own thread and then tells its listener, whether or not every file went up,
 * so that the screen goes on to send the post (which reports a lost connection itself). A photo with
 * no local file is one already on the server and is not sent again.
 */
public class InitOssService {

    private static final String STORE = "http://img.example/";

    public InitOssService(Context context) {
    }

    /** The images (and the voice, if one was recorded) of the article being written. */
    public void UploadImages(ImageUploadListener listener) {
        // Read at call time, so the shared article must already hold the post's images.
        Article article = MyApplication.getmArticle();
        List<String> keys = new ArrayList<String>();
        for (PhotoItem image : article.getFile_image()) {
            keys.add(image.getZipPath());
        }
        // Both must hold; with recordVoice false, the article's audio name is left out.
        if (MyApplication.isRecordVoice() && article.getFile_audio() != null) {
            keys.add(article.getFile_audio());
        }
        uploadPostFiles(listener, keys);
    }

    /** The images of a post kept on the device while it was offline. */
    public void UploadImage(ImageUploadListener listener, List<Article> articles, List<PhotoItem> images) {
        List<String> keys = new ArrayList<String>();
        for (PhotoItem image : images) {
            keys.add(image.getZipPath());
        }
        uploadPostFiles(listener, keys);
    }

    /** The avatar file at localPath, stored under objectKey ("user/<dir>/<file>"). */
    public void UploadHead(final ImageUploadListener listener, final String objectKey, final String localPath) {
        new Thread() {
            @Override
            public void run() {
                upload(objectKey, new File(localPath));
                // Runs on the worker thread, so the listener must post to the UI thread itself
                // before touching views.
                listener.CompeleteUpLoad();
            }
        }.start();
    }

    private void uploadPostFiles(final ImageUploadListener listener, final List<String> names) {
        new Thread() {
            @Override
            public void run() {
                for (String name : names) {
                    // Both paths use the same name: the object key appends it to HTTP_PIC_PUT and
                    // the local file appends it to SDPATH.
                    upload(UrlContent.HTTP_PIC_PUT + name, new File(UrlContent.SDPATH + name));
                }
                // Reached even when some files failed, because upload catches its own errors.
                listener.CompeleteUpLoad();
            }
        }.start();
    }

    private static void upload(String objectKey, File file) {
        // Covers a missing file and a directory alike.
        if (!file.isFile()) {
            return;
        }
        try {
            // The object key is appended to STORE as it is, without escaping.
            HttpURLConnection connection = (HttpURLConnection) new URL(STORE + objectKey).openConnection();
            connection.setRequestMethod("PUT");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setDoOutput(true);
            InputStream in = new FileInputStream(file);
            OutputStream out = connection.getOutputStream();
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the file, which ends the copy.
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
            in.close();
            out.close();
            // Reading the status is what completes the request.
            connection.getResponseCode();
        } catch (Exception e) {
            // A failed file is only logged, and the caller's loop goes on to the next one.
            e.printStackTrace();
        }
    }
}
