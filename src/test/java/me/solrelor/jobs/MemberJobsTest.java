/*
 * Drives the member screen of a tree end to end against AppServer. It covers opening the screen
 * from the timeline header, the owner removing a member with long-press then delete, a removal the
 * server refuses, the owner leaving a tree, what a non-owner may do, and the invite share popup.
 * members() is the shared path and builds on TreeJobsTest's menu and pick. grid() and cell() reach
 * into the member GridView's cells, which exist only once the grid has laid them out.
 */
package me.solrelor.jobs;

import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.example.treeaddwritedemo.global.MyApplication;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.media.BaseShareContent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import me.solrelor.AppRun;
import me.solrelor.R;
import me.solrelor.activity.MainActivity;
import me.solrelor.activity.MemberManagerActivity;
import me.solrelor.util.PreferenceUtil;
import stubs.server.AppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MemberJobsTest {

    @Rule
    public final AppRun.Server server = new AppRun.Server();

    /** The member of the user's second tree opens its member screen from the timeline's header. */
    static MemberManagerActivity members(String mobile) throws Exception {
        MainActivity main = TreeJobsTest.menu(mobile, 2);
        // Index 1 is the user's second tree; the header's member count appears only once that
        // tree's timeline has been shown.
        TreeJobsTest.pick(main, 1);
        AppRun.waitFor(() -> main.findViewById(R.id.member_num) != null);
        AppRun.click(main, R.id.member_num);
        MemberManagerActivity page = AppRun.next(main, MemberManagerActivity.class);
        // An adapter alone is not enough: the cells must be laid out before cell() can find views
        // in them.
        AppRun.waitFor(() -> grid(page).getAdapter() != null && grid(page).getChildCount() > 0);
        // Both the title and the adapter count two: the owner and one joined member.
        assertEquals("成员列表(2)", ((TextView) page.findViewById(R.id.member_text)).getText().toString());
        assertEquals(2, grid(page).getAdapter().getCount());
        return page;
    }

    static GridView grid(MemberManagerActivity page) {
        return (GridView) page.findViewById(R.id.memberListGV);
    }

    static View cell(MemberManagerActivity page, int i, int id) {
        // Child i is the i-th visible cell, which matches member i only while every cell fits on
        // screen.
        return grid(page).getChildAt(i).findViewById(id);
    }

    /** Long-presses a member's avatar and waits for the grid to show the mode it gives. */
    static void longPress(MemberManagerActivity page, int i) throws Exception {
        assertTrue(cell(page, i, R.id.item_icon).performLongClick());
        // No pending layout means the grid has redrawn its cells in the long-press mode.
        AppRun.waitFor(() -> !grid(page).isLayoutRequested());
    }

    @Test
    public void ownerRemovesMember() throws Exception {
        // AppServer.tree makes the owner's tree, and join adds one more member to it.
        AppServer.join("13877000091", AppServer.tree("13877000001", "家族群", "2"));
        MemberManagerActivity page = members("13877000001");
        assertEquals("13877000091", ((TextView) cell(page, 1, R.id.member_name)).getText().toString());
        longPress(page, 0);
        // The owner sees a delete button on the other member.
        assertEquals(View.VISIBLE, cell(page, 1, R.id.item_del).getVisibility());
        // Keeps the current adapter, so the wait below can tell a fresh member list from the old
        // one.
        ListAdapter shown = grid(page).getAdapter();
        assertTrue(cell(page, 1, R.id.item_del).performClick());
        // the page asks the server for the members again once it has removed one
        AppRun.waitFor(() -> grid(page).getAdapter() != shown && grid(page).getChildCount() == 1);
        assertEquals(1, grid(page).getAdapter().getCount());
        assertEquals("13877000001", ((TextView) cell(page, 0, R.id.member_name)).getText().toString());
    }

    @Test
    public void removalTheServerRefusesKeepsTheMember() throws Exception {
        AppServer.join("13877000094", AppServer.tree("13877000004", "球友群", "2"));
        MemberManagerActivity page = members("13877000004");
        longPress(page, 0);
        // Makes the server refuse this request; finally clears the setting so that later requests
        // and tests are not affected.
        AppServer.busy = "DELETE /api/tree/user";
        try {
            assertTrue(cell(page, 1, R.id.item_del).performClick());
            AppRun.waitFor(() -> "没有网络，删除失败".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            AppServer.busy = null;
        }
        // After the refusal both members are still shown, and the joined one is still second.
        AppRun.waitFor(() -> grid(page).getChildCount() == 2);
        assertEquals("13877000094", ((TextView) cell(page, 1, R.id.member_name)).getText().toString());
    }

    @Test
    public void ownerLeavesTheFirstTree() throws Exception {
        AppServer.tree("13877000005", "驴友群", "2");
        AppServer.latestFirst("13877000005");
        MainActivity main = TreeJobsTest.menu("13877000005", 2);
        // The user is the only member of the tree at index 0, so the grid shows one cell.
        TreeJobsTest.pick(main, 0);
        AppRun.waitFor(() -> main.findViewById(R.id.member_num) != null);
        AppRun.click(main, R.id.member_num);
        MemberManagerActivity page = AppRun.next(main, MemberManagerActivity.class);
        AppRun.waitFor(() -> grid(page).getChildCount() == 1);
        longPress(page, 0);
        // Deleting oneself as the only member closes the screen and resets the stored tree
        // position to 0.
        assertTrue(cell(page, 0, R.id.item_del).performClick());
        AppRun.waitFor(page::isFinishing);
        assertEquals(0, PreferenceUtil.getInt("tree_position", main));
        AppRun.back(main);
        // Back on the main screen, the header shows the title of the user's other tree.
        AppRun.waitFor(() -> TreeJobsTest.title(main).equals("13877000005的家"));
    }

    @Test
    public void memberCannotRemoveOthers() throws Exception {
        AppServer.join("13877000002", AppServer.tree("13877000092", "同事群", "2"));
        MemberManagerActivity page = members("13877000002");
        longPress(page, 0);
        // A non-owner in the long-press mode gets no delete button on any member, including
        // themself.
        assertEquals(View.GONE, cell(page, 0, R.id.item_del).getVisibility());
        assertEquals(View.GONE, cell(page, 1, R.id.item_del).getVisibility());
    }

    @Test
    public void inviteByShare() throws Exception {
        MainActivity main = AppRun.logIn("13877000003");
        AppRun.waitFor(() -> TreeJobsTest.title(main).length() > 0);
        // The invite code of the user's first tree, which must appear in the share link.
        String code = MyApplication.getTreeList().get(0).getCode();
        for (int id : new int[] {R.id.weixin, R.id.weixin_circle}) {
            // The title's right button opens the share popup again on each round.
            AppRun.click(main, R.id.all_title_right);
            PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            assertTrue(pop.isShowing());
            assertTrue(pop.getContentView().findViewById(id).performClick());
            // Each share reports success with a toast and closes the popup; the toast is reset so
            // the second round checks its own toast.
            assertEquals("分享成功.", ShadowToast.getTextOfLatestToast());
            assertTrue(!pop.isShowing());
            ShadowToast.reset();
        }
        for (SHARE_MEDIA to : new SHARE_MEDIA[] {SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE}) {
            // After both shares, each target's content holds the invite text with the user's name
            // and the link carrying the code.
            BaseShareContent sent = UMServiceFactory.getUMSocialService("com.umeng.share").getShareContent(to);
            assertEquals("\"13877000003\"邀请你加入【13877000003的家】，一起分享我们的欢乐时光！", sent.getShareContent());
            assertEquals("http://appsrv.home.example/wx/user/invite?invite_code=" + code, sent.getTargetUrl());
        }
    }
}
