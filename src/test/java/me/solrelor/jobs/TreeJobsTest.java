/*
 * Robolectric job tests for the tree menu on the main screen: switching, creating, joining by
 * invitation code, renaming and deleting trees against the server behind AppServer. The helpers
 * read state straight from MainActivity's static mListView and the home title view. Each test
 * therefore logs in through menu(), which waits until the list holds the expected tree count and
 * the title is filled before it opens the menu. Tests add extra trees on the server before login,
 * then drive screens with AppRun.click, type and next, and use waitFor because server answers
 * arrive later. The stored "tree_position" preference records the selected menu row and is checked
 * after picks and deletions.
 */
package me.solrelor.jobs;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.example.treeaddwritedemo.global.MyApplication;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

import me.solrelor.AppRun;
import me.solrelor.R;
import me.solrelor.activity.MainActivity;
import me.solrelor.activity.tree.AddTreeActivity;
import me.solrelor.activity.tree.DeleteTreeActivity;
import me.solrelor.activity.tree.EditTreeNameActivity;
import me.solrelor.util.PreferenceUtil;
import stubs.server.AppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TreeJobsTest {

    @Rule
    public final AppRun.Server server = new AppRun.Server();

    static String title(MainActivity main) {
        // Reads the header of the home tab. menu() treats an empty title as not loaded yet.
        return ((TextView) main.findViewById(R.id.all_home_ceter)).getText().toString();
    }

    static int rows() {
        // The list is a static field, so this counts whatever rows MainActivity last put into its
        // adapter.
        return MainActivity.mListView.getAdapter().getCount();
    }

    static String row(int i) {
        // Passing a null convertView makes the adapter build a fresh row. That works for any
        // position, unlike getChildAt in pick and pencil, which needs the row to be laid out.
        View v = MainActivity.mListView.getAdapter().getView(i, null, MainActivity.mListView);
        return ((TextView) v.findViewById(R.id.headtext)).getText().toString();
    }

    static boolean toast(String text) {
        // Only the most recent toast is compared, so waitFor polls until the expected text is the
        // latest one. Calling equals on the argument makes a missing toast (null) give false
        // rather than throw.
        return text.equals(ShadowToast.getTextOfLatestToast());
    }

    /** Logs in, waits for the user's trees in the menu and opens the menu. */
    static MainActivity menu(String mobile, int trees) throws Exception {
        final MainActivity main = AppRun.logIn(mobile);
        // Both conditions are needed because the tree list and the title can be filled at
        // different times.
        AppRun.waitFor(() -> rows() == trees && title(main).length() > 0);
        AppRun.click(main, R.id.all_title_left);
        assertTrue(MainActivity.mListView.isShown());
        return main;
    }

    /** Taps a row of the open menu: the home tab shows that tree. */
    static void pick(MainActivity main, int i) throws Exception {
        ListView list = MainActivity.mListView;
        // getChildAt(i) needs row i to be a laid-out child of the open menu. The position and the
        // id passed are both i.
        list.performItemClick(list.getChildAt(i), i, i);
        // A switch counts as done when the header text equals the row's tree name.
        AppRun.waitFor(() -> title(main).equals(row(i)));
    }

    static EditTreeNameActivity pencil(MainActivity main, int i) {
        // performClick returns true only when a click listener ran, so a row without an edit
        // handler fails here. The edit screen is then taken from the activities started by main.
        assertTrue(MainActivity.mListView.getChildAt(i).findViewById(R.id.menu_edit_img).performClick());
        return AppRun.next(main, EditTreeNameActivity.class);
    }

    /** Deletes the tree of the menu's row i through its edit and delete screens. */
    static void deleteTree(MainActivity main, int i) throws Exception {
        EditTreeNameActivity edit = pencil(main, i);
        AppRun.click(edit, R.id.delete_tree);
        AppRun.click(AppRun.next(edit, DeleteTreeActivity.class), R.id.del);
        // The edit screen finishing is the sign that the deletion has gone through.
        AppRun.waitFor(edit::isFinishing);
    }

    @Test
    public void switchTree() throws Exception {
        // Gives the user a second tree, so row 0 is the user's own tree, whose name is built from
        // the mobile number, and row 1 is the added one.
        AppServer.tree("13866000001", "读书会", "2");
        MainActivity main = menu("13866000001", 2);
        assertEquals("13866000001的家", title(main));
        // The user's own tree shows four pages in the pager. After switching to the added tree
        // only one is left, as checked below.
        assertEquals(4, ((ViewPager) main.findViewById(R.id.viewpager)).getAdapter().getCount());
        assertEquals("读书会", row(1));
        pick(main, 1);
        // The picked row index, here 1, is what gets stored as the selected position.
        assertEquals(1, PreferenceUtil.getInt("tree_position", main));
        assertTrue(!MainActivity.mListView.isShown());
        assertEquals(1, ((ViewPager) main.findViewById(R.id.viewpager)).getAdapter().getCount());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.submenu_linear).getVisibility());
    }

    @Test
    public void createTree() throws Exception {
        MainActivity main = menu("13866000002", 1);
        AppRun.click(main, R.id.btn_menu_add_new_tree);
        AddTreeActivity add = AppRun.next(main, AddTreeActivity.class);
        // The name is typed with spaces around it. Row 1 later shows it without them, so the name
        // is trimmed before it is stored or shown.
        AppRun.type(add, R.id.new_tree_name, " 旅行团 ");
        AppRun.click(add, R.id.up_confirm);
        // The add screen finishes at once on confirm, before the new row arrives, which is why the
        // row count is awaited.
        assertTrue(add.isFinishing());
        AppRun.waitFor(() -> rows() == 2);
        assertEquals("旅行团", row(1));
        // an empty name goes to the server, which refuses it
        AppRun.click(main, R.id.btn_menu_add_new_tree);
        add = AppRun.next(main, AddTreeActivity.class);
        AppRun.type(add, R.id.new_tree_name, "  ");
        AppRun.click(add, R.id.up_confirm);
        AppRun.waitFor(() -> toast("添加新树失败"));
        // The refused name leaves the count at the two rows from before.
        assertEquals(2, rows());
        // with no server to reach the screen asks for a connection
        AppServer.stop();
        AppRun.click(main, R.id.btn_menu_add_new_tree);
        add = AppRun.next(main, AddTreeActivity.class);
        AppRun.type(add, R.id.new_tree_name, "家");
        AppRun.click(add, R.id.up_confirm);
        AppRun.waitFor(() -> toast("请联网添加新树"));
        assertEquals(2, rows());
    }

    @Test
    public void joinTreeByCode() throws Exception {
        // The tree belongs to another user; the returned invitation code is what this user types
        // in.
        String code = AppServer.tree("13866000093", "外婆家", "1");
        MainActivity main = menu("13866000003", 1);
        AppRun.click(main, R.id.btn_menu_add_new_tree);
        AddTreeActivity add = AppRun.next(main, AddTreeActivity.class);
        AppRun.type(add, R.id.receiver_tree_edt, code);
        AppRun.click(add, R.id.down_confirm);
        AppRun.waitFor(() -> toast("接受邀请添加树成功"));
        // Checks the application's stored tree list, not the menu rows. Index 1 is the joined
        // tree, after the user's own.
        assertEquals(2, MyApplication.getTreeList().size());
        assertEquals("外婆家", MyApplication.getTreeList().get(1).getDisplay_name());
        AppRun.click(main, R.id.btn_menu_add_new_tree);
        add = AppRun.next(main, AddTreeActivity.class);
        // An unknown code leaves the stored list at two trees.
        AppRun.type(add, R.id.receiver_tree_edt, "NOCODE");
        AppRun.click(add, R.id.down_confirm);
        AppRun.waitFor(() -> toast("接受邀请添加树失败"));
        assertEquals(2, MyApplication.getTreeList().size());
    }

    @Test
    public void renameTree() throws Exception {
        MainActivity main = menu("13866000004", 1);
        EditTreeNameActivity edit = pencil(main, 0);
        assertEquals("13866000004的家", ((TextView) edit.findViewById(R.id.edit_show_treename)).getText().toString());
        // On the user's own row-0 tree the delete button is hidden. On a second tree it is
        // visible, as deleteTree shows.
        assertEquals(View.INVISIBLE, edit.findViewById(R.id.delete_tree).getVisibility());
        AppRun.type(edit, R.id.edit_show_treename, "我们家");
        AppRun.click(edit, R.id.edit_tree_save);
        AppRun.waitFor(edit::isFinishing);
        assertEquals("我们家", row(0));
        // Going back to main refreshes the header, which shows row 0's new name because row 0 is
        // selected.
        AppRun.back(main);
        AppRun.waitFor(() -> title(main).equals("我们家"));
        // the server no longer knows the user's key: the rename is refused and the screen stays
        AppServer.reset();
        EditTreeNameActivity again = pencil(main, 0);
        AppRun.type(again, R.id.edit_show_treename, "老家");
        AppRun.click(again, R.id.edit_tree_save);
        AppRun.waitFor(() -> toast("修改树名失败"));
        assertTrue(!again.isFinishing());
        // The refused rename leaves the row with the name from the first rename.
        assertEquals("我们家", row(0));
    }

    @Test
    public void deleteTree() throws Exception {
        AppServer.tree("13866000005", "同学会", "2");
        MainActivity main = menu("13866000005", 2);
        // pick closes the menu, so the next line opens it again before the pencil is tapped.
        pick(main, 1);
        AppRun.click(main, R.id.all_title_left);
        EditTreeNameActivity edit = pencil(main, 1);
        assertEquals(View.VISIBLE, edit.findViewById(R.id.delete_tree).getVisibility());
        AppRun.click(edit, R.id.delete_tree);
        DeleteTreeActivity del = AppRun.next(edit, DeleteTreeActivity.class);
        AppRun.click(del, R.id.del);
        AppRun.waitFor(edit::isFinishing);
        // Deleting the selected row 1 moves the selection back to position 0.
        assertEquals(0, PreferenceUtil.getInt("tree_position", main));
        assertEquals(1, rows());
        AppRun.back(main);
        // The header falls back to the user's own tree once the selected tree is gone.
        AppRun.waitFor(() -> title(main).equals("13866000005的家"));
        assertEquals(1, rows());
    }

    @Test
    public void deleteTheSelectedFirstTree() throws Exception {
        AppServer.tree("13866000007", "同学会", "2");
        // With the newest tree listed first, the added tree sits at row 0 and is selected by
        // default. Deleting it keeps position 0, and the header falls back to the user's own tree,
        // now the only row.
        AppServer.latestFirst("13866000007");
        MainActivity main = menu("13866000007", 2);
        deleteTree(main, 0);
        assertEquals(0, PreferenceUtil.getInt("tree_position", main));
        AppRun.back(main);
        AppRun.waitFor(() -> rows() == 1 && title(main).equals("13866000007的家"));
    }

    @Test
    public void selectedTreeDeletedOnAnotherPhone() throws Exception {
        // login returns an array whose element 1 is the key that the server's DELETE request
        // needs.
        String key = AppServer.login("13866000007")[1];
        AppServer.tree("13866000007", "同学会", "2");
        MainActivity main = menu("13866000007", 2);
        pick(main, 1);
        // The tree is removed on the server without going through any app screen. Only after going
        // back does main have to reload and drop the selected tree.
        AppServer.request("DELETE", "/api/tree/" + MyApplication.getTreeList().get(1).getId(), key, new HashMap<String, String>());
        AppRun.back(main);
        AppRun.waitFor(() -> rows() == 1 && title(main).equals("13866000007的家"));
    }

    @Test
    public void deleteTreeAboveTheSelectedOne() throws Exception {
        AppServer.tree("13866000006", "同学会", "2");
        AppServer.tree("13866000006", "读书会", "2");
        // Rows are 0 the own tree, 1 the first added tree and 2 the second. Row 2 is selected,
        // then row 1 is deleted.
        MainActivity main = menu("13866000006", 3);
        pick(main, 2);
        AppRun.click(main, R.id.all_title_left);
        deleteTree(main, 1);
        // The selected tree moves up one row, so position 2 becomes 1 and the same tree stays
        // selected, as the unchanged title below shows.
        assertEquals(1, PreferenceUtil.getInt("tree_position", main));
        AppRun.back(main);
        AppRun.waitFor(() -> rows() == 2 && title(main).equals("读书会"));
    }
}
