/*
 * Drives the settings screen end to end under Robolectric. Each test logs in a different phone
 * number through AppRun, then reaches settings through settings() (Me tab, wait for the profile,
 * settings button). It clicks views and checks what the user would see: toasts, dialogs and
 * WebView URLs. It also checks what was stored: preferences, the static key and phone fields, the
 * UserInfoDao row and AppServer's own answers. Tests that change AppServer's static fields (busy,
 * updateVersion, updateUrl) put the defaults back in finally blocks, so a failing assertion cannot
 * leak the change into later tests.
 */
package me.solrelor.jobs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.example.treeaddwritedemo.global.UrlContent;
import com.nostra13.universalimageloader.utils.StorageUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import me.solrelor.AppRun;
import me.solrelor.R;
import me.solrelor.activity.AboutActivity;
import me.solrelor.activity.MainActivity;
import me.solrelor.activity.QuestionActivity;
import me.solrelor.activity.login.FastLoginActivity;
import me.solrelor.activity.setting.NormalSettingActivity;
import me.solrelor.activity.setting.NormalSettingBindActivity;
import me.solrelor.activity.setting.NormalSettingChangeCodeActivity;
import me.solrelor.db.UserInfoDao;
import me.solrelor.util.PreferenceUtil;
import stubs.server.AppServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /**
     * JUnit applies a new AppRun.Server around every test of this class; all direct AppServer
     * calls below run while it is in place.
     */
    @Rule
    public final AppRun.Server server = new AppRun.Server();

    /** Me, then settings. */
    static NormalSettingActivity settings(MainActivity main) throws Exception {
        AppRun.click(main, R.id.main_tab_mine);
        // the user sees the Me page with the profile loaded before going on
        AppRun.waitFor(() -> ((TextView) main.findViewById(R.id.person_name)).length() > 0);
        AppRun.click(main, R.id.btn_setting);
        // Returns the activity the click started, so callers can click on it and use it as the
        // parent for further AppRun.next calls.
        return AppRun.next(main, NormalSettingActivity.class);
    }

    static String text(Activity screen, int id) {
        // Throws ClassCastException if the view is not a TextView, and NullPointerException if the
        // id is not in the screen's layout.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    static String toast() {
        // Robolectric keeps the last toast shown, so this returns null before any toast, and an
        // old text until a newer toast replaces it.
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void settingsKnowsBoundPhone() throws Exception {
        settings(AppRun.logIn("13810000001"));
        // phoneNum is a static field that opening settings fills from the logged-in account, so it
        // equals the number used at login.
        assertEquals("13810000001", NormalSettingActivity.phoneNum);
    }

    @Test
    public void bindingAPhoneAllowsPasswordChangeAndLogout() throws Exception {
        MainActivity main = AppRun.logIn("13810000002");
        UserInfoDao dao = new UserInfoDao(main);
        dao.updateMobile("", FastLoginActivity.UserKey); // an account with no phone, as a WeChat login leaves it
        NormalSettingActivity set = settings(main);
        AppRun.click(set, R.id.setting_changecode);
        // With the mobile cleared, both password change and exit are refused with toasts, and the
        // login flag in preferences stays true.
        assertEquals("请先绑定手机号", toast());
        AppRun.click(set, R.id.exit);
        assertEquals("请先绑定手机号再退出", toast());
        assertTrue(PreferenceUtil.getBoolean("login", set));

        AppRun.click(set, R.id.setting_bind);
        final NormalSettingBindActivity bind = AppRun.next(set, NormalSettingBindActivity.class);
        assertEquals("未绑定", text(bind, R.id.phonebindtxt));
        assertEquals("未绑定", text(bind, R.id.wxbindtxt));
        // The first bind uses a made-up five-digit code before any code was asked for, so the
        // server refuses it and the failure toast is awaited.
        AppRun.click(bind, R.id.setting_phone_bind);
        AppRun.type(bind, R.id.bind_phonenum, "13810000012");
        AppRun.type(bind, R.id.bind_verification, "12345");
        AppRun.click(bind, R.id.btn_bind_phone);
        AppRun.waitFor(() -> "绑定失败".equals(toast()));
        // Asking for a code makes the app fill the six-character field itself, and the wait ends
        // only once that has happened; the second bind then succeeds.
        AppRun.click(bind, R.id.get_verification);
        AppRun.waitFor(() -> ((EditText) bind.findViewById(R.id.bind_verification)).length() == 6);
        AppRun.click(bind, R.id.btn_bind_phone);
        AppRun.waitFor(() -> "绑定成功".equals(toast()));
        // The success must show both on screen and in the local database row for the current key.
        assertEquals("13810000012", text(bind, R.id.phonebindtxt));
        assertEquals("13810000012", dao.showUserInfo(FastLoginActivity.UserKey).getMobile());

        // With a phone bound, the same click now opens the change screen instead of showing the
        // refusal toast.
        AppRun.click(set, R.id.setting_changecode);
        AppRun.next(set, NormalSettingChangeCodeActivity.class);
    }

    /** Opens the change screen, asks for a code, enters the given one (or the sent one) and the password. */
    static NormalSettingChangeCodeActivity changePassword(NormalSettingActivity set, String code, String password) throws Exception {
        AppRun.click(set, R.id.setting_changecode);
        final NormalSettingChangeCodeActivity change = AppRun.next(set, NormalSettingChangeCodeActivity.class);
        assertEquals(NormalSettingActivity.phoneNum, text(change, R.id.changecode_phonenum));
        AppRun.click(change, R.id.get_verificationcode);
        assertTrue(text(change, R.id.get_verificationcode).startsWith("重新发送"));
        assertFalse(change.findViewById(R.id.get_verificationcode).isClickable());
        AppRun.waitFor(() -> ((EditText) change.findViewById(R.id.verificationcode_edt)).length() == 6);
        if (code != null) {
            AppRun.type(change, R.id.verificationcode_edt, code);
        }
        AppRun.type(change, R.id.new_password, password);
        AppRun.click(change, R.id.btn_changecode_ok);
        return change;
    }

    /**
     * The wrong code "12345" fails and leaves both the screen and the server key as they were. The
     * auto-filled code then succeeds, and the new key must reach the static UserKey, preferences
     * and the database row. AppServer.login(...)[1] is read as the account's current key.
     */
    @Test
    public void changingThePasswordStoresTheNewKey() throws Exception {
        MainActivity main = AppRun.logIn("13810000003");
        String oldKey = FastLoginActivity.UserKey;
        NormalSettingActivity set = settings(main);
        NormalSettingChangeCodeActivity change = changePassword(set, "12345", "secret1");
        AppRun.waitFor(() -> "修改密码失败".equals(toast()));
        assertFalse(change.isFinishing()); // kept for another try
        assertEquals(oldKey, AppServer.login("13810000003")[1]);

        change = changePassword(set, null, "secret2");
        AppRun.waitFor(() -> "修改密码成功".equals(toast()));
        assertTrue(change.isFinishing());
        String key = AppServer.login("13810000003")[1];
        assertNotEquals(oldKey, key);
        assertEquals(key, FastLoginActivity.UserKey);
        assertEquals(key, PreferenceUtil.getString("key", set));
        assertEquals("13810000003", new UserInfoDao(set).showUserInfo(key).getMobile());
        // Going through Me to settings again reloads phoneNum from the account that now sits under
        // the new key.
        settings(main);
        assertEquals("13810000003", NormalSettingActivity.phoneNum);

        // While busy holds a request's method and path, the test expects that request to fail;
        // clearing it in finally keeps the failure out of later tests.
        AppServer.busy = "POST /api/user/request_mobile_code";
        try {
            AppRun.click(set, R.id.setting_changecode);
            change = AppRun.next(set, NormalSettingChangeCodeActivity.class);
            AppRun.click(change, R.id.get_verificationcode);
            AppRun.waitFor(() -> "获取验证码失败".equals(toast()));
            // The code request failed, so the field holds no sent code and a six-digit one is
            // typed by hand before the reset request is made to fail.
            AppServer.busy = "POST /api/account/password_reset";
            AppRun.type(change, R.id.verificationcode_edt, "123456");
            AppRun.type(change, R.id.new_password, "secret3");
            AppRun.click(change, R.id.btn_changecode_ok);
            AppRun.waitFor(() -> "修改密码失败".equals(toast()));
        } finally {
            AppServer.busy = null;
        }
    }

    @Test
    public void clearingTheCacheOnlyWhenConfirmed() throws Exception {
        NormalSettingActivity set = settings(AppRun.logIn("13810000004"));
        File picture = new File(UrlContent.SDPATH, "a.jpg");
        File cached = new File(StorageUtils.getCacheDirectory(set), "b.jpg");
        // The parent folder is made first because createNewFile fails without it, and the
        // assertion needs both files to exist before the dialogs.
        picture.getParentFile().mkdirs();
        assertTrue(picture.createNewFile() && cached.createNewFile());
        AppRun.click(set, R.id.setting_clear);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The check waits until the dialog is gone before looking at the files, so it does not
        // race the clearing.
        AppRun.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(picture.exists() && cached.exists());
        AppRun.click(set, R.id.setting_clear);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // Confirming removes both the picture folder file and the image loader's cache file, then
        // shows the done toast.
        assertFalse(picture.exists() || cached.exists());
        assertEquals("清除完成", toast());
    }

    static String checkUpdate(NormalSettingActivity set) throws Exception {
        // Keeps the dialog shown before the click, so the wait ends only when a new one appears;
        // if none was ever shown, before is null and any dialog ends it.
        final Dialog before = ShadowDialog.getLatestDialog();
        AppRun.click(set, R.id.setting_update);
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog() != before);
        return text(ShadowDialog.getLatestDialog(), R.id.mydialog_content);
    }

    @Test
    public void checkingForUpdates() throws Exception {
        NormalSettingActivity set = settings(AppRun.logIn("13810000005"));
        AppServer.updateVersion = "1.0";
        assertEquals("已经是最新版本了", checkUpdate(set));

        // The bytes are uploaded to the image host with a PUT, so the update offer can point at a
        // file with known content; 200 means AppServer stored it.
        byte[] apk = Files.readAllBytes(Paths.get("target/resources.ap_"));
        HttpURLConnection put = (HttpURLConnection) new URL("http://img.example/post/jiayu-1.1.apk").openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        try (OutputStream out = put.getOutputStream()) {
            out.write(apk);
        }
        assertEquals(200, put.getResponseCode());
        AppServer.updateVersion = "1.1";
        AppServer.updateUrl = "http://img.example/post/jiayu-1.1.apk";
        try {
            assertEquals("现在有新版本，是否要更新？", checkUpdate(set));
            final Dialog offer = ShadowDialog.getLatestDialog();
            offer.findViewById(R.id.textview_yes_mydialog).performClick();
            // The wait ignores dialogs without mydialog_content and the offer itself, so it ends
            // on the next message dialog.
            AppRun.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.mydialog_content) != null
                    && ShadowDialog.getLatestDialog() != offer);
            assertEquals("下载新版本失败,请重试", text(ShadowDialog.getLatestDialog(), R.id.mydialog_content));
            File got = new File(Environment.getExternalStorageDirectory(), "update.apk");
            // The file saved to external storage must hold exactly the uploaded bytes, and no
            // activity may have been started from settings.
            assertArrayEquals(apk, Files.readAllBytes(got.toPath()));
            assertNull(shadowOf(set).getNextStartedActivity());
        } finally {
            // These are the values the other tests start from.
            AppServer.updateVersion = "1.0";
            AppServer.updateUrl = "http://appsrv.example/jiayu.apk";
        }
    }

    @Test
    public void faqAndAboutOpenTheirPages() throws Exception {
        NormalSettingActivity set = settings(AppRun.logIn("13810000006"));
        AppRun.click(set, R.id.setting_ques);
        QuestionActivity ques = AppRun.next(set, QuestionActivity.class);
        // FAQ and About each load a fixed page into their WebView; the title's left button and the
        // back key both finish the screen.
        assertEquals("https://appsrv.familytree.example/html/faq.html",
                shadowOf((WebView) ques.findViewById(R.id.ques_webview)).getLastLoadedUrl());
        AppRun.click(ques, R.id.all_title_left);
        assertTrue(ques.isFinishing());
        AppRun.click(set, R.id.setting_about);
        AboutActivity about = AppRun.next(set, AboutActivity.class);
        assertEquals("https://appsrv.familytree.example/html/about.html",
                shadowOf((WebView) about.findViewById(R.id.about_webview)).getLastLoadedUrl());
        about.onBackPressed();
        assertTrue(about.isFinishing());
    }

    @Test
    public void loggingOutForgetsTheUserAndTellsTheServer() throws Exception {
        MainActivity main = AppRun.logIn("13810000007");
        String key = FastLoginActivity.UserKey;
        NormalSettingActivity set = settings(main);
        AppRun.click(set, R.id.exit);
        // Exit with a bound phone finishes settings and opens the login screen.
        assertTrue(set.isFinishing());
        AppRun.next(set, FastLoginActivity.class);
        // The static key, the stored key, the login flag and the database mobile for the old key
        // are all cleared.
        assertNull(FastLoginActivity.UserKey);
        assertNull(PreferenceUtil.getString("key", set));
        assertFalse(PreferenceUtil.getBoolean("login", set));
        assertNull(new UserInfoDao(set).showUserInfo(key).getMobile());
        // The wait ends when AppServer.push no longer reports the number, which is how the test
        // sees that the server was told.
        AppRun.waitFor(() -> !AppServer.push("13810000007"));
        // A fresh launch must stay on the login screen with the phone field showing, rather than
        // skipping to the main screen.
        FastLoginActivity login = AppRun.launch();
        assertFalse(login.isFinishing());
        assertTrue(login.findViewById(R.id.phone_num_edt).isShown());
    }
}
