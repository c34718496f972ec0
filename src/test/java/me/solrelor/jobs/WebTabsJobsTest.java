/*
 * Robolectric job tests for the two web tabs of the main screen. The family tree tab loads a page
 * built from the selected tree's id and the user's id and token, switches trees through a popup
 * list, shares an invitation and answers the page's file input from the camera or the gallery. The
 * explore tab injects the JavaScript bridge and fills the share content from a message the page
 * queues. popup() and shared() read back what the app showed or set. ask() and pick() drive the
 * WebChromeClient's file chooser and hand the result to MainActivity through receiveResult, so a
 * callback fires only after that result. DeviceMediaStore is registered under the media store
 * authority so that the camera path can scan and query its file.
 */
package me.solrelor.jobs;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.example.treeaddwritedemo.global.MyApplication;
import com.example.treeaddwritedemo.util.Tree;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.media.BaseShareContent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.solrelor.AppRun;
import me.solrelor.R;
import me.solrelor.activity.MainActivity;
import me.solrelor.activity.login.FastLoginActivity;
import me.solrelor.util.webphoto.ImageUtil;
import stubs.server.AppServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebTabsJobsTest {

    /**
     * Wraps every test in the same server rule that the tree jobs use.
     */
    @Rule
    public final AppRun.Server server = new AppRun.Server();

    static BaseShareContent shared(SHARE_MEDIA to) {
        // Reads what the app last set as share content for one platform on the social service it
        // shares through.
        return UMServiceFactory.getUMSocialService("com.umeng.share").getShareContent(to);
    }

    static PopupWindow popup() {
        // The tree list and the share panel are both popups, so this must be called right after
        // the click that shows the wanted one.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void familyTreeTab() throws Exception {
        String code = AppServer.tree("13810000098", "王家", "1");
        // Joining by the other user's code gives this user two trees before logging in, the own
        // tree at index 0 and the joined tree at index 1.
        AppServer.join("13810000008", code);
        // Element 0 is the user id and element 1 the token; both must appear in the page address.
        String[] me = AppServer.login("13810000008");
        MainActivity main = AppRun.logIn("13810000008");
        List<Tree> stored = MyApplication.getTreeList();
        assertEquals(code, stored.get(1).getCode());
        AppRun.click(main, R.id.main_tab_jiapu);
        WebView web = (WebView) main.findViewById(R.id.jiapu_webview);
        String page = "https://appsrv.familytree.example/html/family.php?tree_id=";
        // Right after login the page is built from tree 0's id.
        assertEquals(page + stored.get(0).getId() + "&user_id=" + me[0] + "&token=" + me[1],
                shadowOf(web).getLastLoadedUrl());
        assertEquals("13810000008的家", ((TextView) main.findViewById(R.id.jiapu_title_ceter)).getText());

        AppRun.click(main, R.id.jiapu_left);
        PopupWindow trees = popup();
        ListView list = (ListView) trees.getContentView().findViewById(R.id.jiapu_treelist);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("王家", ((TextView) row.findViewById(R.id.familyTree)).getText());
        // Choosing row 1 reloads the page with tree 1's id, renames the header and closes the
        // popup.
        list.performItemClick(row, 1, 1);
        assertEquals(page + stored.get(1).getId() + "&user_id=" + me[0] + "&token=" + me[1],
                shadowOf(web).getLastLoadedUrl());
        assertEquals("王家", ((TextView) main.findViewById(R.id.jiapu_title_ceter)).getText());
        assertFalse(trees.isShowing());

        AppRun.click(main, R.id.all_right_jiapu);
        popup().getContentView().findViewById(R.id.weixin).performClick();
        assertEquals("分享成功.", ShadowToast.getTextOfLatestToast());
        BaseShareContent invite = shared(SHARE_MEDIA.WEIXIN);
        // The invitation link carries the code of the tree now selected, the joined one.
        assertEquals("http://appsrv.familytree.example/wx/user/invite?invite_code=" + code,
                invite.getTargetUrl());
        assertEquals("\"13810000008\"邀请你加入【王家】，一起分享我们的欢乐时光！", invite.getShareContent());

        Uri photo = Uri.fromFile(new File(RuntimeEnvironment.getApplication().getFilesDir(), "p.jpg"));
        // A file Uri from the gallery comes back to the page unchanged as a one-element array.
        assertArrayEquals(new Uri[] {photo}, (Uri[]) pick(main, web, photo));
        // a gallery answer whose file can't be found frees the page's input with null
        assertNull(pick(main, web, Uri.parse("content://media/external/images/media/404")));
    }

    @Test
    public void familyTreeTabTakesACameraPhoto() throws Exception {
        // Registering under MediaStore.AUTHORITY sends the app's media store calls to this
        // provider. Its files list shows what was scanned.
        DeviceMediaStore media = Robolectric.setupContentProvider(DeviceMediaStore.class, MediaStore.AUTHORITY);
        MainActivity main = AppRun.logIn("13810000010");
        AppRun.click(main, R.id.main_tab_jiapu);
        // The sentinel tells apart a callback that never ran from one that answered null.
        final Object[] answer = {"no answer"};
        // Item 0 of the chooser dialog is the camera.
        ShadowActivity.IntentForResult camera = ask(main, (WebView) main.findViewById(R.id.jiapu_webview), 0, answer);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The result carries no data intent, so the app has to find the photo through the file it
        // set up and the media store.
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // Exactly one call() means the app scanned one photo file, in the directory checked next.
        assertEquals(1, media.files.size());
        assertTrue(media.files.get(0).startsWith(ImageUtil.getDirPath()));
        assertArrayEquals(new Uri[] {Uri.fromFile(new File(media.files.get(0)))}, (Uri[]) answer[0]);
    }

    /** The device's media store (the host's, which Robolectric lacks): a scanned file gets a row holding its path. */
    public static class DeviceMediaStore extends PostingJobsTest.Photos {
        /**
         * Paths in call order. A path's index plus one is the number at the end of the Uri that
         * call() returned for it.
         */
        final List<String> files = new ArrayList<>();

        @Override
        public Bundle call(String method, String path, Bundle extras) {
            files.add(path);
            Bundle out = new Bundle();
            // Numbers are 1-based: the first scanned path gets a Uri ending in 1, the second in 2.
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/" + files.size()));
            return out;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor row = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            // Turns the Uri's last segment back into a list index; for example, a segment of 1
            // gives files.get(0). Each query returns a single row holding that path.
            row.addRow(new Object[] {files.get(Integer.parseInt(uri.getLastPathSegment()) - 1)});
            return row;
        }
    }

    /** The page's file input asks; the user picks from the gallery, which returns the given Uri. */
    static Object pick(MainActivity main, WebView web, Uri result) {
        // Starts with the sentinel so that the return value shows whether the page's callback ran,
        // and with what.
        final Object[] answer = {"no answer"};
        // Item 1 of the chooser dialog is the gallery, which the app starts with ACTION_PICK.
        ShadowActivity.IntentForResult gallery = ask(main, web, 1, answer);
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        // The picked Uri goes in the result intent's data, the way a gallery answers.
        shadowOf(main).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(result));
        return answer[0];
    }

    /** The page's file input asks and the user taps the given item of the chooser; returns what the app started. */
    static ShadowActivity.IntentForResult ask(MainActivity main, WebView web, int item, final Object[] answer) {
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        // onShowFileChooser must return true, meaning the app has taken the callback. The callback
        // stores whatever the app later hands back in answer[0].
        assertTrue(chrome.onShowFileChooser(web, uris -> answer[0] = uris, new WebChromeClient.FileChooserParams() {
            public int getMode() {
                return MODE_OPEN;
            }

            public String[] getAcceptTypes() {
                return new String[] {"image/*"};
            }

            public boolean isCaptureEnabled() {
                return false;
            }

            public CharSequence getTitle() {
                return null;
            }

            public String getFilenameHint() {
                return null;
            }

            public Intent createIntent() {
                return null;
            }
        }));
        // Showing an AlertDialog with camera and gallery items is how the app answers the page.
        // The test taps one item by index.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        // Returns the intent the app started for a result after the tap, which the caller answers
        // through receiveResult.
        return shadowOf(main).getNextStartedActivityForResult();
    }

    @Test
    public void exploreTabSharesWhatThePageAsks() throws Exception {
        MainActivity main = AppRun.logIn("13810000009");
        AppRun.click(main, R.id.main_tab_find);
        WebView web = (WebView) main.findViewById(R.id.find_webview);
        // The explore page address carries the token kept in FastLoginActivity.UserKey.
        assertEquals("https://appsrv.sample-site.example/html/explore.php?token=" + FastLoginActivity.UserKey,
                shadowOf(web).getLastLoadedUrl());
        // The shadow WebView only records loads and never calls its client, so the page's end is
        // signalled here to make the client inject the bridge.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("window.WebViewJavascriptBridge="));

        // A queued bridge message names the handler, a callback id and the share fields as its
        // data.
        String msg = "{\"handlerName\":\"testObjcCallback\",\"callbackId\":\"cb_1\",\"data\":{"
                + "\"wx_url\":\"http://appsrv.example/html/post-social.php?k=abc\",\"wx_title\":\"春游\","
                + "\"wx_content\":\"一家人去春游\",\"wx_img\":\"http://img.example/post/a.jpg\"}}";
        // The page sends a message by loading this scheme with the URL-encoded JSON. A true result
        // means the client took the URL instead of loading it.
        assertTrue(shadowOf(web).getWebViewClient()
                .shouldOverrideUrlLoading(web, "wvjbscheme://__WVJB_QUEUE_MESSAGE__/" + Uri.encode(msg)));
        // The share panel appears later, so the test waits for the dialog.
        AppRun.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog panel = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(2, panel.getItems().length);
        // Every platform gets the same title, text, image and link from the message.
        for (SHARE_MEDIA to : SHARE_MEDIA.values()) {
            BaseShareContent share = shared(to);
            assertEquals("春游", share.getTitle());
            assertEquals("一家人去春游", share.getShareContent());
            assertEquals("http://img.example/post/a.jpg", share.getShareMedia().getUrl());
            assertEquals("http://appsrv.example/html/post-social.php?k=abc", share.getTargetUrl());
        }
        String answer = shadowOf(web).getLastEvaluatedJavascript();
        // The reply to the page must name the callback id, so the page can match it to its
        // request.
        assertTrue(answer, answer.contains("cb_1") && answer.contains("Response from testObjcCallback!"));
    }
}
