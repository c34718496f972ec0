/*
 * Robolectric tests of making a post: picking photos in SelectedImgActivity, writing in
 * RecordActivity, then choosing trees and publishing in TeamActivity. Further tests cover
 * publishing offline, drafts, and editing a published post. Photos answers MediaStore queries from
 * a static file list that the @Before method clears and photo fills, so the picker grid shows
 * exactly the files a test created. write and team chain the screens up to RecordActivity or
 * TeamActivity, and choose, publish, saveDraft and resume are the later steps. Server state is
 * read back through AppServer.request, which returns maps and lists.
 */
package me.solrelor.jobs;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.example.treeaddwritedemo.global.MyApplication;
import com.example.treeaddwritedemo.global.UrlContent;
import com.example.treeaddwritedemo.util.Article;
import com.example.treeaddwritedemo.util.ArticleTree;
import com.example.treeaddwritedemo.util.PhotoItem;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import me.solrelor.AppRun;
import me.solrelor.R;
import me.solrelor.activity.AllCloudImgSwitchActivity;
import me.solrelor.activity.AllLocalImgSwitchActivity;
import me.solrelor.activity.ArticleDetailsActivity;
import me.solrelor.activity.MainActivity;
import me.solrelor.activity.RecordActivity;
import me.solrelor.activity.SelectedImgActivity;
import me.solrelor.activity.TeamActivity;
import me.solrelor.activity.login.FastLoginActivity;
import me.solrelor.activity.setting.NormalSettingCaogaoActivity;
import me.solrelor.db.ArticleTreeDao;
import me.solrelor.db.CaogaoDao;
import me.solrelor.db.MineImageDao;
import me.solrelor.db.MineJiaYuDao;
import stubs.server.AppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PostingJobsTest {

    /** The device's photo store as SelectedImgActivity reads it: file path and date of each photo. */
    public static class Photos extends ContentProvider {
        static final List<File> files = new ArrayList<File>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // Only the path and modified-date columns are offered, and every query gets all files
            // in insertion order, whatever the uri, selection or sort order.
            MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.DATE_MODIFIED});
            for (File f : files) {
                // DATE_MODIFIED is in seconds, so the millisecond time is divided by 1000;
                // 1454320800123 becomes 1454320800.
                c.addRow(new Object[] {f.getPath(), f.lastModified() / 1000});
            }
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not supported: insert returns null, and delete and update report 0 rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Rule
    public final AppRun.Server server = new AppRun.Server();

    @Before
    public void devicePhotos() {
        Photos.files.clear();
        // Registering under MediaStore.AUTHORITY routes the app's content-resolver image queries
        // to Photos.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new Photos());
    }

    /** A photo taken on the device: a JPEG file in the camera folder, listed in the photo store. */
    static File photo(String name) throws Exception {
        // The files go under a DCIM folder in the app's external files directory; mkdirs gives
        // false if the folder already exists, which is fine.
        File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "DCIM");
        dir.mkdirs();
        File f = new File(dir, name);
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        // A 40 by 30 solid red bitmap, saved as a JPEG at quality 90.
        b.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The order of photo calls is the order of the picker's grid cells.
        Photos.files.add(f);
        return f;
    }

    static Map<String, String> form(String... kv) {
        Map<String, String> m = new LinkedHashMap<String, String>();
        // Arguments are read as key, value pairs. An odd count throws on kv[i + 1], and a repeated
        // key keeps its last value. form() gives an empty map.
        for (int i = 0; i < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1]);
        }
        return m;
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> list(Object o) {
        // The cast is unchecked; a wrong shape only fails when an element is used.
        return (List<Map<String, Object>>) o;
    }

    /** The server's trees of the user of the key. */
    static List<Map<String, Object>> trees(String key) throws Exception {
        return list(AppServer.request("GET", "/api/tree/list", key, form()));
    }

    /** The posts in one category of a tree, as the timeline sends them. */
    static List<Map<String, Object>> timeline(String key, Object tree, String cate) throws Exception {
        Map<?, ?> data = (Map<?, ?>) AppServer.request("GET", "/api/timeline?tree_id=" + tree + "&cate_id=" + cate,
                key, form());
        // The timeline call answers with a map whose timeline entry is the list of entries, each
        // holding a post map.
        return list(data.get("timeline"));
    }

    static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static View cell(AdapterView<?> list, int i, int id) {
        // Index i counts laid-out children, not adapter positions, so it only matches the position
        // while the list is scrolled to the top.
        return list.getChildAt(i).findViewById(id);
    }

    static void tap(View v) {
        v.performClick();
        // Idling after the click runs anything the click posted to the main thread before the test
        // looks again.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs in, starts a post from the bottom bar and goes on with the first device photo chosen. */
    static RecordActivity write(String mobile) throws Exception {
        // Creates a.jpg first so that grid cell 0 exists to be ticked.
        photo("a.jpg");
        MainActivity main = AppRun.logIn(mobile);
        AppRun.click(main, R.id.main_tab_camera);
        final SelectedImgActivity pick = AppRun.next(main, SelectedImgActivity.class);
        tap(cell((GridView) pick.findViewById(R.id.photo_gridview), 0, R.id.rlt_item_select));
        AppRun.click(pick, R.id.okbtn);
        // The next screen is started only after asynchronous work, so the test waits for the start
        // before taking it.
        AppRun.waitFor(() -> shadowOf(pick).peekNextStartedActivity() != null);
        return AppRun.next(pick, RecordActivity.class);
    }

    static TeamActivity team(String mobile, String content) throws Exception {
        RecordActivity record = write(mobile);
        AppRun.type(record, R.id.contribution_edittext, content);
        AppRun.click(record, R.id.okbtn);
        return AppRun.next(record, TeamActivity.class);
    }

    @Test
    public void pickPhotos() throws Exception {
        String key = AppServer.login("13808000001")[1];
        Object tree = trees(key).get(0).get("id");
        // A post on the user's first tree citing old.jpg gives the tree's shared album one image.
        AppServer.request("PUT", "/api/post/", key, form("title", "旧的", "trees[0][tree_id]", tree.toString(),
                "trees[0][cate_id]", "10", "images[0][src]", "old.jpg"));
        photo("a.jpg");
        photo("b.jpg");
        MainActivity main = AppRun.logIn("13808000001");
        AppRun.click(main, R.id.main_tab_camera);
        final SelectedImgActivity pick = AppRun.next(main, SelectedImgActivity.class);
        GridView grid = (GridView) pick.findViewById(R.id.photo_gridview);
        assertEquals(2, grid.getChildCount());
        tap(cell(grid, 0, R.id.rlt_item_select));
        tap(cell(grid, 1, R.id.rlt_item_select));
        // The button counts the chosen photos, local and shared together.
        assertEquals("下一步(2)", text(pick, R.id.okbtn));
        // full size: the second photo of two, unchosen there
        tap(cell(grid, 1, R.id.id_item_image));
        AllLocalImgSwitchActivity big = AppRun.next(pick, AllLocalImgSwitchActivity.class);
        // Opening the second cell shows it as 2 of 2. Unticking it there and coming back leaves
        // one photo chosen.
        assertEquals("2/2", text(big, R.id.imageview_count));
        AppRun.click(big, R.id.rlt_item_select);
        AppRun.click(big, R.id.RelativeLayout_back);
        AppRun.back(pick);
        assertEquals("下一步(1)", text(pick, R.id.okbtn));

        // the tree's shared album
        AppRun.click(pick, R.id.sharedalbum);
        // The shared album loads asynchronously into MyApplication; one image matches the single
        // post above.
        AppRun.waitFor(() -> MyApplication.getmAllSharedImage().size() == 1);
        ListView album = (ListView) pick.findViewById(R.id.sharedalbum_listview);
        tap(cell((GridView) cell(album, 0, R.id.sharedalbum_gridview), 0, R.id.rlt_item_select));
        assertEquals("下一步(2)", text(pick, R.id.okbtn));
        tap(cell((GridView) cell(album, 0, R.id.sharedalbum_gridview), 0, R.id.id_item_image));
        AllCloudImgSwitchActivity cloud = AppRun.next(pick, AllCloudImgSwitchActivity.class);
        // The cloud viewer works like the local one: unticking there drops the count to 1, and
        // ticking the cell again restores 2.
        assertEquals("1/1", text(cloud, R.id.imageview_count));
        AppRun.click(cloud, R.id.rlt_item_select);
        AppRun.click(cloud, R.id.RelativeLayout_back);
        AppRun.back(pick);
        assertEquals("下一步(1)", text(pick, R.id.okbtn));
        tap(cell((GridView) cell(album, 0, R.id.sharedalbum_gridview), 0, R.id.rlt_item_select));
        assertEquals("下一步(2)", text(pick, R.id.okbtn));

        AppRun.click(pick, R.id.okbtn);
        AppRun.waitFor(() -> shadowOf(pick).peekNextStartedActivity() != null);
        AppRun.next(pick, RecordActivity.class);
        List<PhotoItem> images = MyApplication.getmArticle().getFile_image();
        assertEquals(2, images.size());
        // Local picks come first and are copied under SDPATH; the shared pick keeps its server
        // name, old.jpg.
        assertTrue(new File(UrlContent.SDPATH + images.get(0).getZipPath()).isFile());
        assertEquals("old.jpg", images.get(1).getZipPath());
    }

    @Test
    public void writeIt() throws Exception {
        RecordActivity record = write("13808000002");
        AppRun.type(record, R.id.contribution_edittext, "今天去公园");
        // the device knows where it is (no geocoder here: the place is its coordinates)
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(31.2);
        here.setLongitude(121.5);
        here.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) record.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(here);
        AppRun.click(record, R.id.imageview_location);
        AppRun.waitFor(() -> text(record, R.id.edittext_location).equals("31.2,121.5"));
        // hold to record two seconds
        View voice = record.findViewById(R.id.imageview_voice);
        // Holding the voice button for two seconds of looper time records a clip, which makes the
        // play button visible and sets an .amr audio file.
        voice.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        voice.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals(View.VISIBLE, record.findViewById(R.id.imageview_play).getVisibility());
        AppRun.click(record, R.id.okbtn);
        AppRun.next(record, TeamActivity.class);
        Article a = MyApplication.getmArticle();
        assertEquals("今天去公园", a.getContent());
        assertEquals("31.2,121.5", a.getLocation());
        assertEquals("31.2", a.getLat());
        assertTrue(a.getFile_audio().endsWith(".amr"));
    }

    @Test
    public void publishToTrees() throws Exception {
        String key = AppServer.login("13808000003")[1];
        AppServer.tree("13808000003", "老同学", "2");
        final TeamActivity team = team("13808000003", "全家去爬山");
        ListView list = (ListView) team.findViewById(R.id.listView_tree);
        View publish = team.findViewById(R.id.layout_bottom);
        // no tree chosen: publish does nothing
        assertFalse(publish.isEnabled());
        tap(publish);
        assertNull(shadowOf(team).peekNextStartedActivity());
        // the family tree (type 1) with category 全家福, and the other tree
        tap(cell(list, 0, R.id.rlt_item_select));
        Spinner cate = (Spinner) cell(list, 0, R.id.tree_spinner);
        // Ticking the first tree shows its category spinner; position 2 is the one whose posts
        // appear under cate_id 30 below.
        assertEquals(View.VISIBLE, cate.getVisibility());
        cate.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        tap(cell(list, 1, R.id.rlt_item_select));
        assertTrue(publish.isEnabled());
        EditText title = (EditText) team.findViewById(R.id.title_edittext);
        title.setText("一二三四五六七八九十一二三四");
        // A key press on a 14-character title must raise the title-limit toast.
        title.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        assertEquals("标题字数已达上线", ShadowToast.getTextOfLatestToast());
        title.setText("爬山");
        tap(publish);
        AppRun.waitFor(() -> shadowOf(team).peekNextStartedActivity() != null);
        ArticleDetailsActivity details = AppRun.next(team, ArticleDetailsActivity.class);
        WebView page = (WebView) details.findViewById(R.id.article_webview);
        List<Map<String, Object>> trees = trees(key);
        List<Map<String, Object>> family = timeline(key, trees.get(0).get("id"), "30");
        assertEquals(1, family.size());
        Map<?, ?> post = (Map<?, ?>) family.get(0).get("post");
        assertEquals("爬山", post.get("title"));
        assertEquals("全家去爬山", post.get("content"));
        // The page URL must end with the post's social_token and na=1, tying the opened page to
        // the stored post.
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("k=" + post.get("social_token") + "&na=1"));
        List<Map<String, Object>> images = list(post.get("file_image"));
        assertEquals(1, images.size());
        assertNotNull(AppServer.file("post/" + images.get(0).get("src")));
        // The second tree was given no category, and the post is expected under cate_id 500 there.
        assertEquals(1, timeline(key, trees.get(1).get("id"), "500").size());
    }

    /** Chooses the tree of the row (a type "1" tree with the category at that place) and gives the title. */
    static void choose(TeamActivity team, int row, int category, String title) {
        ListView list = (ListView) team.findViewById(R.id.listView_tree);
        tap(cell(list, row, R.id.rlt_item_select));
        // A negative category leaves the spinner alone.
        if (category >= 0) {
            ((Spinner) cell(list, row, R.id.tree_spinner)).setSelection(category);
            shadowOf(Looper.getMainLooper()).idle();
        }
        AppRun.type(team, R.id.title_edittext, title);
    }

    /** Publishes and returns the post's page the app opens. */
    static ArticleDetailsActivity publish(final TeamActivity team) throws Exception {
        AppRun.click(team, R.id.layout_bottom);
        // Waits because the details screen starts only after the server answers.
        AppRun.waitFor(() -> shadowOf(team).peekNextStartedActivity() != null);
        return AppRun.next(team, ArticleDetailsActivity.class);
    }

    @Test
    public void publishOffline() throws Exception {
        TeamActivity team = team("13808000004", "山里没有信号");
        choose(team, 0, 0, "山顶");
        // the phone loses its network, the server is out of reach
        ConnectivityManager cm = (ConnectivityManager) team.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both are cut: no network for the app's check, and no server for any request that still
        // goes out.
        shadowOf(cm).setActiveNetworkInfo(null);
        AppServer.stop();
        AppRun.click(team, R.id.layout_bottom);
        assertEquals("发布失败，请联网到我的家语中同步", ShadowToast.getTextOfLatestToast());
        // After the failure toast the app goes back to MainActivity.
        AppRun.next(team, MainActivity.class);
        // kept on the device, not yet uploaded (state 0), for My posts to sync
        List<Article> kept = new MineJiaYuDao(team).showUnUpload("0", FastLoginActivity.UserId);
        assertEquals(1, kept.size());
        assertEquals("山顶", kept.get(0).getTitle());
        assertEquals("山里没有信号", kept.get(0).getContent());
        List<ArticleTree> trees = new ArticleTreeDao(team).showTrees(kept.get(0).getId());
        assertEquals(1, trees.size());
        // Category position 0 is stored with cate_id 10, and the photo is kept as a file under
        // SDPATH.
        assertEquals("10", trees.get(0).getCate_id());
        List<PhotoItem> images = new MineImageDao(team).showAritcleImage(kept.get(0).getId());
        assertEquals(1, images.size());
        assertTrue(new File(UrlContent.SDPATH + images.get(0).getZipPath()).isFile());
    }

    static NormalSettingCaogaoActivity saveDraft(TeamActivity team, int drafts) {
        // Saving a draft finishes TeamActivity and opens the draft list, whose row count must
        // equal drafts.
        AppRun.click(team, R.id.textview_draft);
        assertTrue(team.isFinishing());
        NormalSettingCaogaoActivity list = AppRun.next(team, NormalSettingCaogaoActivity.class);
        assertEquals(drafts, ((ListView) list.findViewById(R.id.caogao_list)).getCount());
        return list;
    }

    static TeamActivity resume(NormalSettingCaogaoActivity list, int row) {
        ListView drafts = (ListView) list.findViewById(R.id.caogao_list);
        // The row index serves as both position and id, which holds only while the list is not
        // scrolled.
        drafts.performItemClick(drafts.getChildAt(row), row, row);
        RecordActivity record = AppRun.next(list, RecordActivity.class);
        // A resumed draft passes through RecordActivity again before reaching TeamActivity.
        AppRun.click(record, R.id.okbtn);
        return AppRun.next(record, TeamActivity.class);
    }

    @Test
    public void saveDraftAndResume() throws Exception {
        RecordActivity record = write("13808000005");
        // The static instance is taken now, so its finishing can be checked after the draft is
        // saved.
        SelectedImgActivity pick = SelectedImgActivity.instance;
        AppRun.type(record, R.id.contribution_edittext, "还没写完");
        AppRun.click(record, R.id.okbtn);
        TeamActivity team = AppRun.next(record, TeamActivity.class);
        choose(team, 0, 1, "旅行记");
        NormalSettingCaogaoActivity list = saveDraft(team, 1);
        assertTrue(record.isFinishing() && pick.isFinishing());
        assertEquals("旅行记", text(((ListView) list.findViewById(R.id.caogao_list)).getChildAt(0), R.id.caogao_name));

        // Me → 草稿 shows it too; opening it brings back its title, photo and tree
        MainActivity main = MainActivity.instance;
        AppRun.click(main, R.id.main_tab_mine);
        AppRun.click(main, R.id.person_caogao);
        team = resume(AppRun.next(main, NormalSettingCaogaoActivity.class), 0);
        assertEquals("旅行记", text(team, R.id.title_edittext));
        assertEquals("还没写完", MyApplication.getmArticle().getContent());
        assertEquals(1, MyApplication.getmArticle().getFile_image().size());
        ListView trees = (ListView) team.findViewById(R.id.listView_tree);
        // Spinner position 1, chosen before saving, comes back with the draft, and publish is
        // enabled again.
        assertEquals(1, ((Spinner) cell(trees, 0, R.id.tree_spinner)).getSelectedItemPosition());
        assertTrue(team.findViewById(R.id.layout_bottom).isEnabled());

        // changed and saved again, it replaces the draft; publishing it removes it
        AppRun.type(team, R.id.title_edittext, "杂记一则");
        ((Spinner) cell(trees, 0, R.id.tree_spinner)).setSelection(3);
        shadowOf(Looper.getMainLooper()).idle();
        // The count staying at 1 shows that the second save replaced the first draft.
        team = resume(saveDraft(team, 1), 0);
        // a publish the server never answers keeps the draft
        AppServer.stop();
        AppRun.click(team, R.id.layout_bottom);
        // With the server stopped, the publish fails and the draft must still be stored.
        AppRun.waitFor(() -> "发布失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, new CaogaoDao(team).showAllDraft(FastLoginActivity.UserId).size());
        AppServer.start();
        publish(team);
        // After a successful publish the draft is gone; position 3 is expected to publish under
        // cate_id 500.
        assertEquals(0, new CaogaoDao(team).showAllDraft(FastLoginActivity.UserId).size());
        String key = FastLoginActivity.UserKey;
        List<Map<String, Object>> other = timeline(key, trees(key).get(0).get("id"), "500");
        assertEquals("杂记一则", ((Map<?, ?>) other.get(0).get("post")).get("title"));
        assertEquals(1, list(((Map<?, ?>) other.get(0).get("post")).get("file_image")).size());
    }

    @Test
    public void editPublishedPost() throws Exception {
        RecordActivity first = write("13808000006");
        AppRun.type(first, R.id.contribution_edittext, "第一稿");
        AppRun.type(first, R.id.edittext_location, "西湖");
        AppRun.click(first, R.id.okbtn);
        TeamActivity team = AppRun.next(first, TeamActivity.class);
        choose(team, 0, 3, "初稿");
        ArticleDetailsActivity details = publish(team);
        String key = FastLoginActivity.UserKey;
        Object tree = trees(key).get(0).get("id");
        Map<?, ?> before = (Map<?, ?>) timeline(key, tree, "500").get(0).get("post");
        assertEquals(View.VISIBLE, details.findViewById(R.id.image_edit).getVisibility());
        AppRun.click(details, R.id.image_edit);
        RecordActivity record = AppRun.next(details, RecordActivity.class);
        assertEquals("编辑家语", text(record, R.id.all_title_ceter));
        // The text is loaded asynchronously, so the test waits for it; the location and the one
        // photo are checked right after.
        AppRun.waitFor(() -> text(record, R.id.contribution_edittext).equals("第一稿"));
        assertEquals("西湖", text(record, R.id.edittext_location));
        assertEquals(1, ((GridView) record.findViewById(R.id.gridView)).getCount());
        AppRun.type(record, R.id.contribution_edittext, "第二稿");
        AppRun.click(record, R.id.okbtn);
        team = AppRun.next(record, TeamActivity.class);
        assertEquals("初稿", text(team, R.id.title_edittext));
        // TeamActivity comes back with the published title and category position 3.
        assertEquals(3, ((Spinner) cell((ListView) team.findViewById(R.id.listView_tree), 0, R.id.tree_spinner)).getSelectedItemPosition());
        AppRun.type(team, R.id.title_edittext, "改过的");
        publish(team);
        List<Map<String, Object>> other = timeline(key, tree, "500");
        assertEquals(1, other.size());
        Map<?, ?> post = (Map<?, ?>) other.get(0).get("post");
        // The same id shows the edit updated the post instead of adding one; the image src is
        // unchanged and the file is still on the server.
        assertEquals(before.get("id"), post.get("id"));
        assertEquals("改过的", post.get("title"));
        assertEquals("第二稿", post.get("content"));
        assertEquals("西湖", post.get("location"));
        assertEquals(list(before.get("file_image")).get(0).get("src"), list(post.get("file_image")).get(0).get("src"));
        assertNotNull(AppServer.file("post/" + list(post.get("file_image")).get(0).get("src")));
    }
}
