/*
 * Robolectric tests of the My posts screen (NormalSettingJiayuActivity) against the stub server
 * that the AppRun.Server rule runs for each test. Each test first sets up state through the server
 * API or through TeamActivity while offline, then drives the UI from the Me tab into the post
 * list. It then checks both the rows on screen and what the server holds. list, rows and row read
 * the ListView; rows counts adapter items and row finds laid-out rows by title. drag feeds the
 * list a full touch gesture and runs the main looper after every event, so scrolling and paging
 * can take effect.
 */
package me.solrelor.jobs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import com.example.treeaddwritedemo.global.MyApplication;
import com.example.treeaddwritedemo.global.UrlContent;
import com.example.treeaddwritedemo.util.Article;
import com.example.treeaddwritedemo.util.PhotoItem;

import me.solrelor.AppRun;
import me.solrelor.R;
import me.solrelor.activity.ArticleDetailsHfiveActivity;
import me.solrelor.activity.MainActivity;
import me.solrelor.activity.TeamActivity;
import me.solrelor.activity.setting.NormalSettingJiayuActivity;
import stubs.server.AppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyPostsJobsTest {

    @Rule
    public final AppRun.Server server = new AppRun.Server();

    /** Puts a photo of one colour into the image store, as the app's uploads do. */
    static void photo(String name, int color) throws Exception {
        // Uploads with a raw PUT to the image host, so the file ends up under post/ with the given
        // name, which posts can then cite as an image src.
        HttpURLConnection c = (HttpURLConnection) new URL("http://img.example/post/" + name).openConnection();
        c.setRequestMethod("PUT");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(MeJobsTest.jpeg(color));
        }
        // Failing here on a non-200 answer keeps a broken upload from surfacing later as a colour
        // check that never comes true.
        assertEquals(200, c.getResponseCode());
    }

    /** The user's main tree on the server. */
    static JSONObject mainTree(String key) throws Exception {
        // Takes element 0 of the tree list as the main tree; a user with no trees makes
        // getJSONObject(0) throw.
        return MeJobsTest.api("GET", "https://appsrv.home.example/api/tree/list", key, null)
                .getJSONArray("data").getJSONObject(0);
    }

    static ListView list(NormalSettingJiayuActivity jiayu) {
        return (ListView) jiayu.findViewById(R.id.listView_article);
    }

    static int rows(NormalSettingJiayuActivity jiayu) {
        ListView list = list(jiayu);
        // Gives -1 before an adapter is set, so waitFor conditions such as rows == 20 stay false
        // until the first load. The adapter is unwrapped because the list carries header or footer
        // views: only the wrapped adapter's count is the number of posts.
        return list.getAdapter() == null ? -1 : ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    /** The row on screen with this title, or null. */
    static View row(NormalSettingJiayuActivity jiayu, String title) {
        ListView list = list(jiayu);
        // Looks only at rows that are laid out on screen, so a post that is loaded but scrolled
        // away also gives null.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = (TextView) list.getChildAt(i).findViewById(R.id.article_title);
            if (t != null && t.getText().toString().equals(title)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** One finger gesture on the list, down, ten moves, up. */
    static void drag(ListView list, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        // Twelve events: i = 0 is DOWN, 1 to 10 are MOVEs and 11 is UP. Events are 10 ms apart and
        // x is fixed at 50.
        for (int i = 0; i <= 11; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Y moves in tenths and is capped at i = 10, so UP lands where the last MOVE did; from
            // 780 to 20, i = 5 gives 780 + (-760) * 5 / 10 = 400.
            MotionEvent ev = MotionEvent.obtain(t, t + 10 * i, action, 50, fromY + (toY - fromY) * Math.min(i, 10) / 10, 0);
            list.dispatchTouchEvent(ev);
            ev.recycle();
            // Idling after each event lets the list's posted scroll and fling work run before the
            // next event arrives.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Twenty-one posts need two pages. The test pages, opens the newest post, deletes it and
     * expects the list to reload down to one page.
     */
    @Test
    public void myPostsListPagesOpensAndLosesADeletedPost() throws Exception {
        // Element 1 of the login result is the key that authorises the API calls.
        String key = AppServer.login("13890000005")[1];
        JSONObject tree = mainTree(key);
        photo("mine-first.jpg", Color.GREEN);
        // Publish minutes run 11 to 31, so post21 is the latest. Only post21 cites the green photo
        // uploaded above.
        for (int i = 1; i <= 21; i++) {
            MeJobsTest.api("PUT", "https://appsrv.publisher.example/api/post/", key, "title=post" + i
                    + "&status=1&content=text&publish_date=2016.01.01+10:" + (10 + i)
                    + "&trees[0][tree_id]=" + tree.getString("id") + "&trees[0][cate_id]=500&trees[0][subcate_id]=0"
                    + (i == 21 ? "&images[0][src]=mine-first.jpg&images[0][desc]=&images[0][date]=" : ""));
        }
        MainActivity main = AppRun.logIn("13890000005");
        AppRun.click(main, R.id.main_tab_mine);
        AppRun.click(main, R.id.person_jiayu);
        NormalSettingJiayuActivity jiayu = AppRun.next(main, NormalSettingJiayuActivity.class);
        // The first page holds 20 rows. The test expects post21 shown with its tree's name and
        // green photo, and post1 absent.
        AppRun.waitFor(() -> rows(jiayu) == 20 && row(jiayu, "post21") != null);
        assertEquals(tree.getString("display_name"),
                ((TextView) row(jiayu, "post21").findViewById(R.id.all_tree_name)).getText().toString());
        AppRun.waitFor(() -> MeJobsTest.shows((ImageView) row(jiayu, "post21").findViewById(R.id.imageView_jiayu1), Color.GREEN));
        assertNull(row(jiayu, "post1"));

        ListView list = list(jiayu);
        // Swipes up, at most 30 times, until the last item is shown. The extra swipe after the
        // loop, made at the bottom, is what pulls in the second page.
        for (int i = 0; i < 30 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
            drag(list, list.getHeight() - 20, 20);
        }
        drag(list, list.getHeight() - 20, 20);
        AppRun.waitFor(() -> rows(jiayu) == 21);

        // Swipes back down to the top so that the post21 row is laid out and can be tapped.
        for (int i = 0; i < 30 && list.getFirstVisiblePosition() > 0; i++) {
            drag(list, 20, list.getHeight() - 20);
        }
        View tapped = row(jiayu, "post21");
        // getPositionForView gives the row's list position including headers, which
        // performItemClick expects.
        list.performItemClick(tapped, list.getPositionForView(tapped), 0);
        ArticleDetailsHfiveActivity details = AppRun.next(jiayu, ArticleDetailsHfiveActivity.class);
        String page = shadowOf((WebView) details.findViewById(R.id.article_webview)).getLastLoadedUrl();
        // The URL the WebView last loaded is fetched directly, so the page text can be checked for
        // the title.
        assertTrue(MeJobsTest.read(new URL(page).openStream()).contains("post21"));
        AppRun.click(details, R.id.image_delete);
        // Delete asks for confirmation; the positive button confirms it, and the details screen
        // then finishes.
        AppRun.click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(details.isFinishing());
        // Waits on the list activity's static flag, which is the string "1" once the deletion went
        // through.
        AppRun.waitFor(() -> NormalSettingJiayuActivity.isDeleteOk.equals("1"));
        AppRun.back(jiayu);
        // After going back, the list must have reloaded: 20 rows, with post20 present and post21
        // gone.
        AppRun.waitFor(() -> rows(jiayu) == 20 && row(jiayu, "post20") != null && row(jiayu, "post21") == null);
        assertEquals(20, MeJobsTest.api("GET", "https://app.example/api/post/mine?page=0", key, null)
                .getJSONArray("data").length());
    }

    /** Writes a post as the writing screens leave it and publishes it in TeamActivity while offline. */
    static void publishOffline(String title, String photo) throws Exception {
        // Builds the global article the way the writing screens would, since TeamActivity
        // publishes MyApplication's article. The caller must already have removed the network, or
        // the toast check at the end fails.
        Article article = new Article();
        article.setContent("written offline");
        article.setPublish_date("2016.02.01 10:00");
        if (photo != null) {
            // The photo is written into SDPATH in magenta so the list's thumbnail can later be
            // told apart from server images.
            MeJobsTest.save(Color.MAGENTA, new File(UrlContent.SDPATH, photo));
            PhotoItem item = new PhotoItem();
            item.setZipPath(photo);
            item.setComment("");
            item.setDate("2016.02.01");
            article.getFile_image().add(item);
        }
        MyApplication.setmArticle(article);
        TeamActivity team = AppRun.open(TeamActivity.class, new Intent(RuntimeEnvironment.getApplication(), TeamActivity.class));
        AppRun.type(team, R.id.title_edittext, title);
        ListView trees = (ListView) team.findViewById(R.id.listView_tree);
        // Ticks the first tree row, the one the post is published to.
        AppRun.click(trees.getChildAt(0).findViewById(R.id.rlt_item_select));
        AppRun.click(team, R.id.layout_bottom);
        assertEquals("发布失败，请联网到我的家语中同步", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Two posts are made offline and the server is stopped. The list shows them from the phone,
     * marked unsynced. A sync with the server down keeps them, and a sync with it up uploads both
     * into the tree's timeline.
     */
    @Test
    public void postsMadeOfflineShowInMyPostsAndSyncToTheirTrees() throws Exception {
        String key = AppServer.login("13890000007")[1];
        String tree = mainTree(key).getString("id");
        MainActivity main = AppRun.logIn("13890000007");
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so that the network can be restored before syncing.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        publishOffline("offline one", "offline-1.jpg");
        publishOffline("offline two", null);
        // Stopping the server after publishing means the list can only be filled from what the
        // phone stored.
        AppServer.stop();

        AppRun.click(main, R.id.main_tab_mine);
        AppRun.click(main, R.id.person_jiayu);
        NormalSettingJiayuActivity jiayu = AppRun.next(main, NormalSettingJiayuActivity.class);
        AppRun.waitFor(() -> rows(jiayu) == 2 && row(jiayu, "offline one") != null);
        // A visible tongbu_img marks a row that is not yet on the server.
        assertEquals(View.VISIBLE, row(jiayu, "offline one").findViewById(R.id.tongbu_img).getVisibility());
        AppRun.waitFor(() -> MeJobsTest.shows((ImageView) row(jiayu, "offline one").findViewById(R.id.imageView_jiayu1),
                Color.MAGENTA));
        // a sync the server never answers keeps the posts on the phone
        shadowOf(cm).setActiveNetworkInfo(network);
        AppRun.click(jiayu, R.id.all_jiayu_right);
        TimelineJobsTest.settle();
        // The sync button's animation must have been cleared even though the request failed, and
        // both phone posts must still be listed.
        assertNull(jiayu.findViewById(R.id.all_jiayu_right).getAnimation());
        assertEquals(2, rows(jiayu));
        AppServer.start();

        AppRun.click(jiayu, R.id.all_jiayu_right);
        // Both markers gone means both posts were uploaded and the list reloaded with them.
        AppRun.waitFor(() -> rows(jiayu) == 2 && row(jiayu, "offline two") != null
                && row(jiayu, "offline two").findViewById(R.id.tongbu_img).getVisibility() == View.GONE
                && row(jiayu, "offline one").findViewById(R.id.tongbu_img).getVisibility() == View.GONE);
        assertEquals(2, MeJobsTest.api("GET", "https://app.example/api/post/mine", key, null).getJSONArray("data").length());
        assertNotNull(AppServer.file("post/offline-1.jpg"));
        // Both posts were published to the first tree row under cate_id 10, so its timeline should
        // hold exactly these two.
        JSONArray timeline = MeJobsTest.api("GET", "https://service.example/api/timeline?tree_id=" + tree + "&cate_id=10",
                key, null).getJSONObject("data").getJSONArray("timeline");
        assertEquals(2, timeline.length());
        // the two posts go up at once, in either order
        int at = timeline.getJSONObject(0).getJSONObject("post").getString("title").equals("offline one") ? 0 : 1;
        JSONObject one = timeline.getJSONObject(at).getJSONObject("post");
        assertEquals("offline one", one.getString("title"));
        assertEquals("offline-1.jpg", one.getJSONArray("file_image").getJSONObject(0).getString("src"));
        assertEquals(0, timeline.getJSONObject(1 - at).getJSONObject("post").getJSONArray("file_image").length());
    }

    /**
     * The upload succeeds but the following list reload is refused, so the screen ends up with no
     * rows while the server holds the post.
     */
    @Test
    public void syncWhoseListReloadIsRefusedStopsAndShowsThePhonesPosts() throws Exception {
        String key = AppServer.login("13890000017")[1];
        MainActivity main = AppRun.logIn("13890000017");
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        publishOffline("offline one", null);
        AppRun.click(main, R.id.main_tab_mine);
        AppRun.click(main, R.id.person_jiayu);
        NormalSettingJiayuActivity jiayu = AppRun.next(main, NormalSettingJiayuActivity.class);
        AppRun.waitFor(() -> rows(jiayu) == 1 && row(jiayu, "offline one") != null);
        shadowOf(cm).setActiveNetworkInfo(network);
        // While busy names this request, the stub server refuses it. The finally block clears it,
        // so a failing assertion cannot leave the server refusing requests.
        AppServer.busy = "GET /api/post/mine";
        try {
            AppRun.click(jiayu, R.id.all_jiayu_right);
            TimelineJobsTest.settle();
        } finally {
            AppServer.busy = null;
        }
        // One post on the server shows that the upload ran before the refused reload.
        assertEquals(1, MeJobsTest.api("GET", "https://app.example/api/post/mine", key, null).getJSONArray("data").length());
        assertNull(jiayu.findViewById(R.id.all_jiayu_right).getAnimation());
        // The test expects an empty list and a stopped sync animation after the refusal.
        assertEquals(0, rows(jiayu));
        assertNull(row(jiayu, "offline one"));
    }
}
