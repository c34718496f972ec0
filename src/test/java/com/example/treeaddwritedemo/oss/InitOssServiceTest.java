/*
 * Checks InitOssService's uploads through the stub AppServer, which keeps uploaded objects and
 * serves them back over HTTP. Each test writes random bytes to device files, starts an upload with
 * a completion callback, waits on a latch, and compares what the server holds or serves with the
 * bytes written. The server is reset and started before each test and stopped after it, so objects
 * never carry over between tests.
 */
package com.example.treeaddwritedemo.oss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.example.treeaddwritedemo.global.MyApplication;
import com.example.treeaddwritedemo.global.UrlContent;
import com.example.treeaddwritedemo.util.Article;
import com.example.treeaddwritedemo.util.PhotoItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class InitOssServiceTest {

    @Before
    public void startServer() throws Exception {
        AppServer.reset();
        AppServer.start();
    }

    @After
    public void stopServer() {
        AppServer.stop();
    }

    @Test
    public void uploadHeadStoresTheAvatarThatItsUrlThenShows() throws Exception {
        byte[] avatar = bytes(3000);
        // The local file name and the object key given to UploadHead are separate arguments, so
        // the upload goes from the path to the key.
        File file = write(new File(Environment.getExternalStorageDirectory(), "user1400000000000headimage.jpg"), avatar);
        CountDownLatch done = new CountDownLatch(1);
        new InitOssService(RuntimeEnvironment.getApplication()).UploadHead(done::countDown,
                "user/0a1b2c/user1400000000000headimage.jpg", file.getPath());
        // The latch lets the test wait for the callback on whatever thread it runs; after 20
        // seconds await returns false and the assertion fails.
        assertTrue(done.await(20, TimeUnit.SECONDS));
        // The URL is the object key followed by the shown suffix, and it must serve exactly the
        // uploaded bytes back.
        assertArrayEquals(avatar, get("http://img.familytree.example/user/0a1b2c/"
                + "user1400000000000headimage.jpg@1e_1c_0o_0l_55Q_100h_100w_1o.jpg"));
    }

    @Test
    public void uploadImagesSendsEachLocalImageOfTheArticleThenCompletes() throws Exception {
        Article article = new Article();
        byte[][] images = {bytes(1000), bytes(2000)};
        // Three photos, of which only the first two get a file under UrlContent.SDPATH, so the
        // upload has to skip the third.
        for (int i = 0; i < 3; i++) {
            PhotoItem photo = new PhotoItem();
            photo.setZipPath("photo" + i + ".jpg");
            if (i < 2) {
                write(new File(UrlContent.SDPATH + photo.getZipPath()), images[i]);
            }
            // the third has no file on the device: it is one already on the server
            article.getFile_image().add(photo);
        }
        // UploadImages takes no article argument; it works on the one set here on MyApplication,
        // so this must come first.
        MyApplication.setmArticle(article);
        final List<byte[]> stored = new ArrayList<byte[]>();
        final CountDownLatch done = new CountDownLatch(1);
        new InitOssService(RuntimeEnvironment.getApplication()).UploadImages(() -> {
            // Objects are read inside the callback, under "post/" plus each zip path, so the check
            // sees what was stored at completion.
            for (int i = 0; i < 3; i++) {
                stored.add(AppServer.file("post/photo" + i + ".jpg"));
            }
            done.countDown();
        });
        assertTrue(done.await(20, TimeUnit.SECONDS));
        assertArrayEquals(images[0], stored.get(0));
        assertArrayEquals(images[1], stored.get(1));
        // No object exists for the photo that had no local file.
        assertNull(stored.get(2));
        // The post image is served under a different host from the avatar, with its own size
        // suffix.
        assertArrayEquals(images[1], get("http://img.example/post/photo1.jpg@1e_1c_0o_0l_55Q_200h_200w_1o.jpg"));
    }

    private static byte[] bytes(int n) {
        byte[] b = new byte[n];
        // Seeding with n makes each size give the same bytes on every run, so the two images
        // differ in both length and content.
        new Random(n).nextBytes(b);
        return b;
    }

    private static File write(File file, byte[] content) throws Exception {
        // The parent directory may not exist yet on the test device, so it is created before
        // writing.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        return file;
    }

    private static byte[] get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Any status other than 200 fails before the body is read.
        assertEquals(200, connection.getResponseCode());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[4096];
            // read returns -1 at the end of the stream, which stops the copy loop.
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
        }
        return out.toByteArray();
    }
}
