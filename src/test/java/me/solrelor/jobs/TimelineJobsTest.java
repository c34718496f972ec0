/*
 * Tests the home tab's post timeline under Robolectric. The app's screens are driven through
 * AppRun and gestures, while data is set up by calling AppServer directly over HTTP with api().
 * publish() and mainTree() create posts in a user's first tree before home() logs that user in.
 * home() and settle() then let the app's request threads and the main looper finish. list() and
 * row() find a category list and a post's row, and posts() counts posts by leaving out the header,
 * banner and footer rows. pass() moves the main looper's clock, and gesture() sends touch
 * sequences, so paging, pull-to-refresh and the view pager can be exercised without a device.
 */
package me.solrelor.jobs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.RadioButton;
import android.widget.TextView;

import com.example.treeaddwritedemo.global.MyApplication;
import com.example.treeaddwritedemo.util.Tree;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.media.BaseShareContent;

import cn.jpush.android.api.JPushInterface;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import me.solrelor.AppRun;
import me.solrelor.R;
import me.solrelor.activity.ArticleDetailsHfiveActivity;
import me.solrelor.activity.FamilyImgSwitchActivity;
import me.solrelor.activity.MainActivity;
import me.solrelor.activity.login.FastLoginActivity;
import me.solrelor.db.TimelineDao;
import me.solrelor.entity.TimeLineFourEntity.TimelineEntity;
import me.solrelor.fragment.one.HomeFragment;
import me.solrelor.view.XListView;
import stubs.server.AppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The timeline of a tree: its four category lists, paging, the offline cache, a post's screen and photos. */
@RunWith(RobolectricTestRunner.class)
public class TimelineJobsTest {

    /**
     * Base URL of the API the tests call themselves through api(), with a user's key in the
     * X-EL-KEY header.
     */
    static final String API = "https://appsrv.publisher.example/api/";

    /**
     * JUnit wraps every test in a new AppRun.Server; AppServer answers both the app and api().
     */
    @Rule
    public final AppRun.Server server = new AppRun.Server();

    /**
     * Category ids 10, 20, 30 and 500 land in the qinzi, travel, family and other lists in that
     * order. Every list's banner counts the user as its only member and shows 3 photos, because
     * the posts carry 2 + 0 + 1 + 0 images.
     */
    @Test
    public void readPostsByCategory() throws Exception {
        String key = AppServer.login("13807000001")[1];
        String tree = mainTree(key);
        // The form value is the URL-encoded path me/a.png, which must then appear in
        // HomeFragment.url after the focus change asks for the avatar.
        api("POST", API + "account", key, "avatar=me%2Fa.png");
        publish(key, tree, "10", "qinzi one", "a.jpg", "b.jpg");
        publish(key, tree, "20", "travel one");
        publish(key, tree, "30", "family one", "c.jpg");
        publish(key, tree, "500", "other one");
        MainActivity main = home("13807000001");
        main.onWindowFocusChanged(true); // as a device's window gets focus: the tree owner's avatar is asked for
        settle();
        assertEquals("http://img.home.example/user/me/a.png@1e_1c_0o_0l_55Q_100h_100w_1o.jpg", HomeFragment.url);
        int[] lists = {R.id.xListView_qinzi, R.id.xListView_travel, R.id.xListView_family, R.id.xListView_other};
        String[] titles = {"qinzi one", "travel one", "family one", "other one"};
        for (int i = 0; i < 4; i++) {
            XListView list = list(main, lists[i], 1);
            list.setSelection(0);
            pass(100);
            // Adapter position 1 is the banner, just after the refresh header; subtracting the
            // first visible position turns it into a child index.
            View banner = list.getChildAt(1 - list.getFirstVisiblePosition());
            assertEquals("1成员", text(banner, R.id.member_num));
            assertEquals("3照片", text(banner, R.id.photo_num));
            assertNotNull(row(list, titles[i]));
        }
        AdapterView<?> grid = (AdapterView<?>) row(list(main, lists[0], 1), "qinzi one").findViewById(R.id.sharedalbum_gridview);
        assertEquals(2, grid.getAdapter().getCount());

        ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
        View cursor = main.findViewById(R.id.cursor);
        // A right-to-left swipe from x 300 to 20 moves to page 1 and checks the travel button, and
        // the cursor moves one page width to the right.
        swipe(pager, 300, 20);
        assertEquals(1, pager.getCurrentItem());
        assertTrue(((RadioButton) main.findViewById(R.id.submenu_travel)).isChecked());
        float one = cursor.getTranslationX();
        assertTrue(one > 0);
        main.findViewById(R.id.submenu_other).performClick();
        pass(500);
        assertEquals(3, pager.getCurrentItem());
        // Clicking "other" jumps to page 3, so the cursor must sit at three times the first
        // offset, within half a pixel.
        assertEquals(one * 3, cursor.getTranslationX(), 0.5f);
        main.onWindowFocusChanged(false); // a dialog takes the focus: the page stays
        settle();
        assertEquals(3, pager.getCurrentItem());
    }

    /**
     * 21 posts do not fit in the first page, and the list is awaited until it shows 20. The loop
     * drags upward at most 30 times until the footer is the last visible row, and one more drag
     * starts load-more. After 2100 ms the list must hold all 21.
     */
    @Test
    public void refreshAndLoadMore() throws Exception {
        String key = AppServer.login("13807000002")[1];
        String tree = mainTree(key);
        for (int i = 1; i <= 21; i++) {
            publish(key, tree, "10", "post " + i);
        }
        MainActivity main = home("13807000002");
        final XListView list = list(main, R.id.xListView_qinzi, 20);
        for (int i = 0; i < 30 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
            drag(list, 300, 20);
        }
        drag(list, 300, 20);
        pass(2100);
        settle();
        assertEquals(21, posts(list));
        // Positions 2 to 22 are the 21 posts after the header and banner; 21 distinct ids means no
        // post was repeated between pages.
        Set<Object> shown = new HashSet<Object>();
        for (int i = 2; i < 23; i++) {
            shown.add(((TimelineEntity) list.getItemAtPosition(i)).getId());
        }
        assertEquals(21, shown.size());

        // A further load-more finds nothing new, so the count stays 21 and the header's time line
        // shows the no-data text.
        drag(list, 300, 20);
        pass(2100);
        assertEquals(21, posts(list));
        assertEquals("没有数据", ((TextView) list.findViewById(R.id.xlistview_header_time)).getText().toString());

        publish(key, tree, "10", "post new");
        TextView hint = (TextView) list.findViewById(R.id.xlistview_header_hint_textview);
        // Drags downward until the header shows the loading text, which means a refresh started;
        // the limit of 30 keeps the loop from running forever.
        for (int i = 0; i < 30 && !hint.getText().toString().equals("正在加载..."); i++) {
            drag(list, 20, 300);
        }
        pass(2100);
        settle();
        assertEquals(22, posts(list));
        // After the refresh there are 22 posts, and the new one is the first post row, at adapter
        // position 2.
        assertEquals("post new", text(list.getChildAt(2 - list.getFirstVisiblePosition()), R.id.category_show));
    }

    /**
     * The first run must load the post once so it is stored on the device. The server is then
     * stopped and the in-memory tree list emptied, and launching again must go straight to the
     * main screen. That screen shows the title and the post from local storage alone.
     */
    @Test
    public void offlineStartShowsCachedPosts() throws Exception {
        String key = AppServer.login("13807000003")[1];
        publish(key, mainTree(key), "10", "cached one");
        MainActivity main = home("13807000003");
        list(main, R.id.xListView_qinzi, 1);
        main.finish();
        AppServer.stop();
        // The app started again in a new process: no trees in memory, and no server.
        MyApplication.setTreeList(new ArrayList<Tree>());
        MainActivity again = AppRun.next(AppRun.launch(), MainActivity.class);
        settle();
        assertEquals("13807000003的家", ((TextView) again.findViewById(R.id.all_home_ceter)).getText().toString());
        assertNotNull(row(list(again, R.id.xListView_qinzi, 1), "cached one"));
    }

    @Test
    public void slowTreeListAndLeavingEarly() throws Exception {
        // The first login only prepares the account and its local data; the rest runs with every
        // answer delayed by 1000 ms.
        home("13807000014");
        // A new process on a slow network: the rebuild due at 400ms comes before the tree list.
        MyApplication.setTreeList(new ArrayList<Tree>());
        AppServer.delay = 1000;
        MainActivity again = AppRun.next(AppRun.launch(), MainActivity.class);
        settle();
        assertEquals("13807000014的家", ((TextView) again.findViewById(R.id.all_home_ceter)).getText().toString());
        // The user leaves while a family-photo refresh waits, and then before the tree list comes.
        again.findViewById(R.id.submenu_family).performClick();
        XListView list = list(again, R.id.xListView_family, 0);
        TextView hint = (TextView) list.findViewById(R.id.xlistview_header_hint_textview);
        for (int i = 0; i < 30 && !hint.getText().toString().equals("正在加载..."); i++) {
            drag(list, 20, 300);
        }
        // Leaves the screen while the refresh is pending, then lets the answers arrive, and then
        // launches and leaves a second screen the same way. The test passes if none of this
        // throws, including in settle().
        AppRun.leave(again);
        pass(2100);
        AppRun.leave(AppRun.next(AppRun.launch(), MainActivity.class));
        settle();
    }

    /**
     * The second user joins the first user's tree with the invite code from that user's tree list,
     * so both can post to one tree.
     */
    @Test
    public void openPostOffersDeleteOnlyToItsAuthor() throws Exception {
        String key = AppServer.login("13807000004")[1];
        String tree = mainTree(key);
        String other = AppServer.login("13807000005")[1];
        api("POST", API + "tree/accept", other, "invite_code=" + new JSONObject(api("GET", API + "tree/list", key, ""))
                .getJSONArray("data").getJSONObject(0).getString("code"));
        String mine = publish(key, tree, "10", "mine");
        String theirs = publish(other, tree, "10", "theirs", "t.jpg");
        MainActivity main = home("13807000004");
        XListView list = list(main, R.id.xListView_qinzi, 2);

        // The imageless post opens from its no_pic area, and the post with a photo opens from a
        // grid item.
        row(list, "mine").findViewById(R.id.no_pic).performClick();
        ArticleDetailsHfiveActivity post = AppRun.next(main, ArticleDetailsHfiveActivity.class);
        // The detail URL carries the viewer's key, the post's social token, the post id and the
        // tree id. Edit and delete show only when the viewer wrote the post.
        assertEquals("https://appsrv.example/html/post-detail.php?token=" + key + "&k=" + token(key, mine)
                + "&post_id=" + mine + "&tree_id=" + tree, shadowOf((WebView) post.findViewById(R.id.article_webview)).getLastLoadedUrl());
        assertEquals(View.VISIBLE, post.findViewById(R.id.image_delete).getVisibility());
        assertEquals(View.VISIBLE, post.findViewById(R.id.image_edit).getVisibility());

        AdapterView<?> grid = (AdapterView<?>) row(list, "theirs").findViewById(R.id.sharedalbum_gridview);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        post = AppRun.next(main, ArticleDetailsHfiveActivity.class);
        assertTrue(shadowOf((WebView) post.findViewById(R.id.article_webview)).getLastLoadedUrl().contains("&post_id=" + theirs + "&"));
        assertEquals(View.GONE, post.findViewById(R.id.image_delete).getVisibility());
        assertEquals(View.GONE, post.findViewById(R.id.image_edit).getVisibility());
        // The back key is sent as a down and up pair, and the screen must finish after it.
        post.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        post.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(post.isFinishing());
    }

    @Test
    public void deleteOwnPostLeavesTimelineAndCache() throws Exception {
        String key = AppServer.login("13807000006")[1];
        String tree = mainTree(key);
        publish(key, tree, "10", "keep");
        String gone = publish(key, tree, "10", "gone");
        MainActivity main = home("13807000006");
        final XListView list = list(main, R.id.xListView_qinzi, 2);
        row(list, "gone").findViewById(R.id.no_pic).performClick();
        ArticleDetailsHfiveActivity post = AppRun.next(main, ArticleDetailsHfiveActivity.class);

        AppRun.click(post, R.id.image_delete);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Cancelling closes the dialog and keeps the post open; confirming finishes the screen.
        // The server must then stop listing the post, with the wait polling post/mine.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        pass(0);
        assertFalse(post.isFinishing() || confirm.isShowing());
        AppRun.click(post, R.id.image_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pass(0);
        assertTrue(post.isFinishing());
        AppRun.waitFor(() -> !api("GET", API + "post/mine", key, "").contains("\"gone\""));

        AppRun.back(main);
        settle();
        // The list is found again after going back, and it must show only the kept post once
        // refreshed, while TimelineDao must no longer hold the deleted id.
        XListView now = (XListView) main.findViewById(R.id.xListView_qinzi);
        assertEquals(1, posts(now));
        assertNotNull(row(now, "keep"));
        assertFalse(new TimelineDao(main).isExist(gone));
    }

    @Test
    public void sharePostToWeChatAndMoments() throws Exception {
        String key = AppServer.login("13807000007")[1];
        String id = publish(key, mainTree(key), "10", "share me", "s.jpg");
        MainActivity main = home("13807000007");
        AdapterView<?> grid = (AdapterView<?>) row(list(main, R.id.xListView_qinzi, 1), "share me")
                .findViewById(R.id.sharedalbum_gridview);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        ArticleDetailsHfiveActivity post = AppRun.next(main, ArticleDetailsHfiveActivity.class);
        String link = "http://appsrv.example/html/post-social.php?k=" + token(key, id);
        for (int i = 0; i < 2; i++) {
            // The toast is reset each round, so the check sees this round's toast and not the one
            // from the round before.
            ShadowToast.reset();
            AppRun.click(post, R.id.image_share);
            // Dialog item i is taken to share to SHARE_MEDIA.values()[i], so items 0 and 1 are
            // checked against the first two values.
            shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(i);
            assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
            BaseShareContent sent = UMServiceFactory.getUMSocialService("com.umeng.share")
                    .getShareContent(SHARE_MEDIA.values()[i]);
            assertEquals("share me", sent.getTitle());
            assertEquals(link, sent.getTargetUrl());
            assertEquals("http://img.appsrv.example/post/s.jpg@1e_1c_0o_0l_55Q_200h_200w_1o.jpg", sent.getShareMedia().getUrl());
        }
        // The share link, fetched directly, must serve a page that contains the post's title.
        assertTrue(api("GET", link, key, "").contains("share me"));
    }

    @Test
    public void lookThroughFamilyPhotos() throws Exception {
        String key = AppServer.login("13807000008")[1];
        publish(key, mainTree(key), "30", "photos", "p1.jpg", "p2.jpg", "p3.jpg");
        MainActivity main = home("13807000008");
        main.findViewById(R.id.submenu_family).performClick();
        View row = row(list(main, R.id.xListView_family, 1), "photos");
        ViewGroup strip = (ViewGroup) ((ViewGroup) row.findViewById(R.id.id_horizontalScrollView)).getChildAt(0);
        assertEquals(3, strip.getChildCount());
        // Clicking the second thumbnail and then the row's content opens the photo screen at index
        // 1, which shows "2/3".
        assertTrue(strip.getChildAt(1).performClick());
        assertTrue(row.findViewById(R.id.id_content).performClick());
        FamilyImgSwitchActivity photos = AppRun.next(main, FamilyImgSwitchActivity.class);
        TextView count = (TextView) photos.findViewById(R.id.imageview_count);
        Gallery gallery = (Gallery) photos.findViewById(R.id.myGallery);
        assertEquals("2/3", count.getText().toString());
        assertEquals(1, gallery.getSelectedItemPosition());
        // The gallery's own fling runs on animation frames the host does not give: its result, the next photo.
        gallery.setSelection(2);
        pass(100);
        assertEquals("3/3", count.getText().toString());
    }

    /**
     * "four" is published last and so sits directly above "pair". Picking the fourth photo in
     * "four" must not carry over: "pair" opens at its first photo, "1/2".
     */
    @Test
    public void eachFamilyPostOpensItsOwnPhoto() throws Exception {
        String key = AppServer.login("13807000009")[1];
        publish(key, mainTree(key), "30", "pair", "q1.jpg", "q2.jpg");
        publish(key, mainTree(key), "30", "four", "p1.jpg", "p2.jpg", "p3.jpg", "p4.jpg");
        MainActivity main = home("13807000009");
        main.findViewById(R.id.submenu_family).performClick();
        XListView list = list(main, R.id.xListView_family, 2);
        View four = row(list, "four");
        View pair = list.getChildAt(list.indexOfChild(four) + 1);
        assertEquals("pair", text(pair, R.id.category_show));
        assertTrue(((ViewGroup) ((ViewGroup) four.findViewById(R.id.id_horizontalScrollView)).getChildAt(0)).getChildAt(3).performClick());
        assertTrue(pair.findViewById(R.id.id_content).performClick());
        FamilyImgSwitchActivity photos = AppRun.next(main, FamilyImgSwitchActivity.class);
        assertEquals("1/2", text(photos.getWindow().getDecorView(), R.id.imageview_count));
    }

    @Test
    public void openPostFromPushNotification() throws Exception {
        // With no user key, an opened notification leads to the login screen whatever its extras.
        FastLoginActivity.UserKey = null;
        assertEquals(FastLoginActivity.class.getName(), pushOpened("{}").getComponent().getClassName());
        String[] me = AppServer.login("13807000012");
        String tree = mainTree(me[1]);
        String other = AppServer.login("13807000013")[1];
        api("POST", API + "tree/accept", other, "invite_code=" + new JSONObject(api("GET", API + "tree/list", me[1], ""))
                .getJSONArray("data").getJSONObject(0).getString("code"));
        String mine = publish(me[1], tree, "10", "pushed", "s.jpg");
        String theirs = publish(other, tree, "10", "theirs");
        home("13807000012");
        // The extras name the post, its social token, its author's user id
        // (AppServer.login(...)[0]) and the tree, plus the text, title and image to share.
        JSONObject extras = new JSONObject().put("post_id", mine).put("social_token", token(me[1], mine))
                .put("user_id", me[0]).put("tree_id", tree).put("wx_title", "新家语").put("wx_content", "来看看")
                .put("wx_img", "http://img.appsrv.example/post/s.jpg");
        ArticleDetailsHfiveActivity post = AppRun.open(ArticleDetailsHfiveActivity.class, pushOpened(extras.toString()));
        assertEquals("https://appsrv.example/html/post-detail.php?token=" + me[1] + "&k=" + token(me[1], mine)
                + "&post_id=" + mine + "&tree_id=" + tree, shadowOf((WebView) post.findViewById(R.id.article_webview)).getLastLoadedUrl());
        assertEquals(View.VISIBLE, post.findViewById(R.id.image_edit).getVisibility());
        assertEquals(View.VISIBLE, post.findViewById(R.id.image_delete).getVisibility());
        AppRun.click(post, R.id.image_share);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        BaseShareContent sent = UMServiceFactory.getUMSocialService("com.umeng.share").getShareContent(SHARE_MEDIA.WEIXIN);
        // Sharing a post opened from a push uses the push's title, content and image, not the
        // post's own.
        assertEquals("新家语", sent.getTitle());
        assertEquals("来看看", sent.getShareContent());
        assertEquals("http://img.appsrv.example/post/s.jpg", sent.getShareMedia().getUrl());

        // With the other user's post and id, the same push opens the post without edit and delete.
        extras.put("post_id", theirs).put("user_id", AppServer.login("13807000013")[0]);
        post = AppRun.open(ArticleDetailsHfiveActivity.class, pushOpened(extras.toString()));
        assertEquals(View.GONE, post.findViewById(R.id.image_edit).getVisibility());
        assertEquals(View.GONE, post.findViewById(R.id.image_delete).getVisibility());
    }

    /** The push service's broadcast for an opened notification with the push's extras; returns what the app started. */
    static Intent pushOpened(String extras) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED)
                .addCategory("me.solrelor").putExtra(JPushInterface.EXTRA_EXTRA, extras));
        pass(0);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        return started;
    }

    /** Logs in and lets the home tab build its category pages. */
    static MainActivity home(String mobile) throws Exception {
        MainActivity main = AppRun.logIn(mobile);
        settle();
        return main;
    }

    /** The category list (as now on screen) once it shows at least the given number of posts. */
    static XListView list(MainActivity main, final int id, final int posts) throws Exception {
        AppRun.waitFor(() -> posts((XListView) main.findViewById(id)) >= posts);
        return (XListView) main.findViewById(id);
    }

    /** Lets time pass until none of the app's own threads (its requests) is running and their answers, with what they start, are handled. */
    static void settle() throws Exception {
        long end = System.currentTimeMillis() + 15000;
        for (boolean busy = true; busy; Thread.sleep(20)) {
            pass(500);
            busy = false;
            for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
                for (StackTraceElement e : t.getValue()) {
                    busy |= t.getKey() != Thread.currentThread() && (e.getClassName().startsWith("me.solrelor.")
                            || e.getClassName().startsWith("com.example.treeaddwritedemo."));
                }
            }
            busy |= !shadowOf(Looper.getMainLooper()).isIdle();
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
        pass(500);
    }

    /** Posts in a list: all rows but the refresh header, the banner and the load-more footer. */
    static int posts(XListView list) {
        return list == null || list.getAdapter() == null ? -1 : list.getAdapter().getCount() - 3;
    }

    /** The row of the post with the given title, scrolled to the top of the list. */
    static View row(XListView list, String title) {
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof TimelineEntity && title.equals(((TimelineEntity) item).getPost().getTitle())) {
                list.setSelection(i);
                pass(100);
                return list.getChildAt(i - list.getFirstVisiblePosition());
            }
        }
        return null;
    }

    static String text(View in, int id) {
        return ((TextView) in.findViewById(id)).getText().toString();
    }

    /**
     * Advances the main looper's clock by ms and runs every task due by then; pass(0) runs only
     * what is due now.
     */
    static void pass(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** One finger gesture, vertical on the list: down, ten moves, up. */
    static void drag(View list, float fromY, float toY) {
        gesture(list, 50, fromY, 50, toY);
    }

    /** One quick sideways finger gesture. */
    static void swipe(View view, float fromX, float toX) {
        // After the swipe, 1000 ms lets the pager finish its settling scroll.
        gesture(view, fromX, 100, toX, 100);
        pass(1000);
    }

    /**
     * Sends twelve events 10 ms apart: DOWN at the start point, ten MOVEs at 0.1 to 1.0 of the
     * way, and UP at the end point. At i = 11 the fraction is min(11, 10) / 10 = 1, so UP lands on
     * the end point. The main looper is idled after each event so handlers can react before the
     * next one, and each event is recycled once dispatched.
     */
    static void gesture(View view, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= 11; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            float f = Math.min(i, 10) / 10f;
            MotionEvent ev = MotionEvent.obtain(t, t + 10 * i, action, x0 + (x1 - x0) * f, y0 + (y1 - y0) * f, 0);
            view.dispatchTouchEvent(ev);
            ev.recycle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The id of the user's main tree. */
    static String mainTree(String key) throws Exception {
        // Takes the first tree in the user's tree list as the main tree; throws if the list is
        // empty.
        return new JSONObject(api("GET", API + "tree/list", key, "")).getJSONArray("data").getJSONObject(0).getString("id");
    }

    /** The social token of one of the user's posts. */
    static String token(String key, String post) throws Exception {
        // Finds the post among the user's own posts; returns null if it is not there.
        org.json.JSONArray mine = new JSONObject(api("GET", API + "post/mine", key, "")).getJSONArray("data");
        for (int i = 0; i < mine.length(); i++) {
            if (mine.getJSONObject(i).getString("id").equals(post)) {
                return mine.getJSONObject(i).getString("social_token");
            }
        }
        return null;
    }

    /** Publishes a post to one category of a tree as the post editor does (PUT /api/post/); returns its id. */
    static String publish(String key, String tree, String cate, String title, String... images) throws Exception {
        // Form keys use percent-encoded brackets, such as trees[0][tree_id] and images[i][src].
        // Only the title is URL-encoded, and content is always "c" with subcategory 0.
        StringBuilder form = new StringBuilder("title=" + URLEncoder.encode(title, "UTF-8") + "&content=c"
                + "&trees%5B0%5D%5Btree_id%5D=" + tree + "&trees%5B0%5D%5Bcate_id%5D=" + cate
                + "&trees%5B0%5D%5Bsubcate_id%5D=0");
        for (int i = 0; i < images.length; i++) {
            form.append("&images%5B").append(i).append("%5D%5Bsrc%5D=").append(images[i]);
        }
        // The new post's id is read from the answer's data object.
        return new JSONObject(api("PUT", API + "post/", key, form.toString())).getJSONObject("data").getString("id");
    }

    static String api(String method, String url, String key, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        // An empty form sends no body at all, which GET calls need.
        c.setRequestProperty("X-EL-KEY", key);
        if (!form.isEmpty()) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        StringBuilder b = new StringBuilder();
        // The whole answer is read into one string with line breaks dropped; an error status makes
        // getInputStream throw, so failed calls end the test.
        try (BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))) {
            for (String l; (l = r.readLine()) != null;) {
                b.append(l);
            }
        }
        return b.toString();
    }
}
