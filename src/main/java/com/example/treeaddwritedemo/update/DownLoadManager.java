/*
 * Downloads a URL over HTTP into update.apk at the root of external storage and returns that file.
 * The response length becomes the ProgressDialog's maximum before the body is read. Each 1 KB
 * chunk is written and the dialog shows the running byte total. It blocks, so callers run it off
 * the main thread, and any network or file error reaches the caller.
 */
package com.example.treeaddwritedemo.update;

import android.app.ProgressDialog;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the new version's package on the calling (worker) thread.
 */
public class DownLoadManager {

    /**
     * Saves the file at path as update.apk on external storage, moving pd's horizontal bar as the
     * bytes arrive (its maximum is the response's length), and returns the file.
     */
    public static File getFileFromServer(String path, ProgressDialog pd) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
        conn.setConnectTimeout(5000);
        // Reading the length opens the connection if needed. A response that sends no length gives
        // -1 here.
        pd.setMax(conn.getContentLength());
        File file = new File(Environment.getExternalStorageDirectory(), "update.apk");
        InputStream is = conn.getInputStream();
        FileOutputStream fos = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[1024];
            int len;
            int total = 0;
            while ((len = is.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
                total += len;
                // Progress is the total number of bytes so far, in the same units as the maximum;
                // after three full reads it is 3072.
                pd.setProgress(total);
            }
        } finally {
            // The finally block closes both streams even when a read or write throws. Bytes
            // already written stay in update.apk.
            fos.close();
            is.close();
        }
        return file;
    }
}
