/*
 * Checks the first steps of the app under Robolectric: login from the launch screen, the main
 * screen it leads to, and switching between the four bottom tabs. Each test uses AppRun to log in
 * or launch, then reads views and the latest toast.
 */
package me.solrelor.jobs;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import me.solrelor.AppRun;
import me.solrelor.R;
import me.solrelor.activity.MainActivity;
import me.solrelor.activity.login.FastLoginActivity;
import me.solrelor.fragment.one.FindFragment;
import me.solrelor.fragment.one.HomeFragment;
import me.solrelor.fragment.one.JiapuFragment;
import me.solrelor.fragment.one.MineFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The start: logging in from the launcher, the main screen and its tabs. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    /**
     * JUnit wraps every test in a new AppRun.Server, so AppServer answers the app's login and code
     * requests.
     */
    @Rule
    public final AppRun.Server server = new AppRun.Server();

    @Test
    public void logInShowsMainTreeWithCategoriesAndMenu() throws Exception {
        MainActivity main = AppRun.logIn("13800000001");
        // After login the title reads the phone number followed by the home suffix, the category
        // sub-menu is visible and its first entry is the parent-child one.
        assertEquals("13800000001的家", ((TextView) main.findViewById(R.id.all_home_ceter)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.submenu_linear).getVisibility());
        assertEquals("亲子", ((TextView) main.findViewById(R.id.submenu_qinzi)).getText().toString());
        // The static list on MainActivity holds one entry for an account that was just created.
        assertEquals(1, MainActivity.mListView.getAdapter().getCount());
    }

    @Test
    public void wrongCodeKeepsLoginScreen() throws Exception {
        final FastLoginActivity login = AppRun.launch();
        AppRun.type(login, R.id.phone_num_edt, "13800000002");
        AppRun.click(login, R.id.get_verification_code);
        // Asking for a code makes the app fill six characters, and the test waits for them before
        // reading the code.
        AppRun.waitFor(() -> ((EditText) login.findViewById(R.id.verification_code)).length() == 6);
        String code = ((EditText) login.findViewById(R.id.verification_code)).getText().toString();
        // Types a six-digit code that always differs from the one received: 111111 when it is
        // 000000, and 000000 otherwise.
        AppRun.type(login, R.id.verification_code, code.equals("000000") ? "111111" : "000000");
        AppRun.click(login, R.id.login);
        // The login button is enabled again once the request has finished, so the error toast can
        // then be read.
        AppRun.waitFor(() -> login.findViewById(R.id.login).isEnabled());
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());

        // A seven-digit number is rejected at once by the format check, with no request, so no
        // wait is needed.
        AppRun.type(login, R.id.phone_num_edt, "1380000");
        AppRun.click(login, R.id.login);
        assertEquals("手机号格式不正确", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bottomTabsShowEachPage() throws Exception {
        MainActivity main = AppRun.logIn("13800000003");
        int[] tabs = {R.id.main_tab_jiapu, R.id.main_tab_find, R.id.main_tab_mine, R.id.main_tab_home};
        Class<?>[] pages = {JiapuFragment.class, FindFragment.class, MineFragment.class, HomeFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            // Keeps the shown fragment, so each step can check that the old page is hidden once
            // the tab switches.
            Fragment before = main.mContent;
            AppRun.click(main, tabs[i]);
            // Each click must install a fragment of the matching class as mContent and make it
            // visible. The last tab returns to HomeFragment from MineFragment.
            assertTrue(pages[i].isInstance(main.mContent));
            assertTrue(main.mContent.isVisible());
            assertFalse(before.isVisible());
        }
    }
}
