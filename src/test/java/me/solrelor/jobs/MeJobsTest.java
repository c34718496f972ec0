/*
 * Runs the Me tab and profile flows end to end under Robolectric against the AppServer that the
 * AppRun.Server rule provides, comparing what the screens show with what the server holds. Static
 * helpers play the outside world. api and account act as another device of the same user. answer
 * and crop act as the host's gallery, camera and crop apps. HostMedia acts as the media provider.
 * jpeg, save and shows make and recognise one-colour photos. Each test uses its own mobile number,
 * takes the key that AppServer.login returns for these helpers, and drives the app with AppRun.
 */
package me.solrelor.jobs;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Scanner;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.net.ssl.HttpsURLConnection;

import me.solrelor.AppRun;
import me.solrelor.R;
import me.solrelor.activity.MainActivity;
import me.solrelor.activity.setting.OwnMoneyActivity;
import me.solrelor.activity.setting.PersonInfoActivity;
import me.solrelor.activity.setting.PersonInfoNameActivity;
import me.solrelor.activity.setting.PersonInfoSignActivity;
import stubs.server.AppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MeJobsTest {

    /**
     * JUnit makes a new instance of a field rule for each test, so each test gets its own run of
     * the server.
     */
    @Rule
    public final AppRun.Server server = new AppRun.Server();

    /** A request to the server as another device of the user makes it; the reply's JSON. */
    static JSONObject api(String method, String url, String key, String form) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        // The key from AppServer.login picks the account; it is the same account the app logs in
        // to.
        c.setRequestProperty("X-EL-KEY", key);
        if (form != null) {
            // Only a form turns on output; a GET passes null and sends no body.
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        // For a GET this is what sends the request; the whole reply must parse as one JSON object.
        return new JSONObject(read(c.getInputStream()));
    }

    static String read(InputStream in) throws Exception {
        try (Scanner text = new Scanner(in, "UTF-8")) {
            // The \A delimiter matches only at the input's start, so next() returns the whole
            // stream as one token; an empty reply makes next() throw.
            return text.useDelimiter("\\A").next();
        }
    }

    /** The account on the server, first changed by the form (if any). */
    static JSONObject account(String key, String form) throws Exception {
        if (form != null) {
            // The POST's reply is ignored; the GET after it reads the account as the server now
            // holds it.
            api("POST", "https://appsrv.example/api/account", key, form);
        }
        return api("GET", "https://appsrv.example/api/account", key, null).getJSONObject("data");
    }

    static TextView text(MainActivity main, int id) {
        return (TextView) main.findViewById(id);
    }

    @Test
    public void meTabShowsProfileFromServerThenStored() throws Exception {
        String key = AppServer.login("13890000001")[1];
        // Sets the name, URL-encoded, and the intro on the server before the app logs in, so Me
        // can show them only by loading the account.
        account(key, "display_name=%E5%B0%8F%E6%98%8E&intro=hello");
        MainActivity main = AppRun.logIn("13890000001");
        AppRun.click(main, R.id.main_tab_mine);
        AppRun.waitFor(() -> "小明".equals(text(main, R.id.person_name).getText().toString()));
        assertEquals("hello", text(main, R.id.person_intro).getText().toString());

        // With the server stopped and the name blanked, returning to Me must refill both fields
        // from what the app stored earlier.
        AppServer.stop();
        text(main, R.id.person_name).setText("");
        AppRun.back(main);
        AppRun.waitFor(() -> "小明".equals(text(main, R.id.person_name).getText().toString()));
        assertEquals("hello", text(main, R.id.person_intro).getText().toString());
    }

    /** Taps the choice of the action sheet showing now. */
    static void sheet(String choice) {
        // Finds the choice by its visible text among the children of the latest dialog's content
        // layout; the cast requires each child to be a TextView.
        ViewGroup items = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.lLayout_content);
        for (int i = 0; i < items.getChildCount(); i++) {
            if (((TextView) items.getChildAt(i)).getText().toString().equals(choice)) {
                AppRun.click(items.getChildAt(i));
                return;
            }
        }
        // Fails the test, rather than tapping nothing, when no child has that text.
        throw new AssertionError("no choice " + choice);
    }

    /** The host's app answering the activity's last request for a result. */
    static Intent answer(Activity activity, Intent result) {
        // Takes the oldest queued request for a result off the queue and feeds RESULT_OK with the
        // given data back to the activity. The request is returned so that the caller can check
        // what was asked for.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, result);
        return asked.intent;
    }

    /** A photo of one colour as a JPEG file's bytes. */
    static byte[] jpeg(int color) {
        // A 400x300 bitmap of one colour, so the centre pixel stays that colour after any scaling
        // or cropping.
        Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG at quality 90 shifts colours slightly, which is why shows() compares with a
        // tolerance.
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Whether the image view shows a picture of about this colour at its centre. */
    static boolean shows(ImageView view, int color) {
        // Anything other than a bitmap, such as a placeholder or no image, counts as not showing
        // the colour.
        if (!(view.getDrawable() instanceof BitmapDrawable)) {
            return false;
        }
        Bitmap b = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int c = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
        // Sums the absolute red, green and blue differences at the centre pixel; under 40 is a
        // match. For example, (250, 3, 2) against pure red (255, 0, 0) gives 5 + 3 + 2 = 10.
        return Math.abs(Color.red(c) - Color.red(color)) + Math.abs(Color.green(c) - Color.green(color))
                + Math.abs(Color.blue(c) - Color.blue(color)) < 40;
    }

    /** Crops the photo the crop app is asked for (the request's data) as the host's crop app does. */
    static Intent crop(PersonInfoActivity info, Uri from) {
        // The crop app's reply carries a 250x250 bitmap in the data extra, not a file.
        Bitmap photo = BitmapFactory.decodeFile(from.getPath());
        Intent asked = answer(info, new Intent().putExtra("data", Bitmap.createScaledBitmap(photo, 250, 250, true)));
        // The app must have asked to crop exactly the photo that was picked or taken.
        assertEquals(from, asked.getData());
        return asked;
    }

    static void save(int color, File to) throws Exception {
        // Creates the folders first, since the path given to the camera may point where no
        // directory exists yet.
        to.getParentFile().mkdirs();
        Files.write(to.toPath(), jpeg(color));
    }

    /** The host's media provider: the framework has it scan the file a camera is asked to write to. */
    public static class HostMedia extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            return null;
        }

        public String getType(Uri u) {
            return null;
        }

        public Uri insert(Uri u, ContentValues v) {
            return null;
        }

        public int delete(Uri u, String s, String[] a) {
            return 0;
        }

        public int update(Uri u, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    @Test
    public void avatarFromGalleryOrCameraIsCroppedUploadedAndShown() throws Exception {
        // Marks external storage as mounted, because the avatar is later checked as a file saved
        // there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers HostMedia under the authority media.
        Robolectric.setupContentProvider(HostMedia.class, "media");
        String key = AppServer.login("13890000002")[1];
        MainActivity main = AppRun.logIn("13890000002");
        AppRun.click(main, R.id.main_tab_mine);
        AppRun.click(main, R.id.person_info);
        PersonInfoActivity info = AppRun.next(main, PersonInfoActivity.class);
        ImageView shown = (ImageView) info.findViewById(R.id.circleImageView_headshow);

        AppRun.click(info, R.id.head_img_select);
        sheet("从手机选取");
        File picked = new File(info.getCacheDir(), "picked.jpg");
        save(Color.RED, picked);
        // The gallery replies with the picked file's Uri; the app then asks the crop app for that
        // same photo.
        answer(info, new Intent().setData(Uri.fromFile(picked)));
        crop(info, Uri.fromFile(picked));
        AppRun.waitFor(() -> shows(shown, Color.RED));
        String avatar = account(key, null).getString("avatar");
        // The server's avatar path, cut after its last slash, names the file the app kept in
        // external storage, and that file must decode as an image.
        assertTrue(BitmapFactory.decodeFile(new File(Environment.getExternalStorageDirectory(),
                avatar.replaceAll(".*/", "")).getPath()) != null);
        // The upload must be held by the server under user/ followed by the avatar path.
        assertNotNull(AppServer.file("user/" + avatar));

        AppRun.click(info, R.id.all_title_left);
        AppRun.back(main);
        ImageView me = (ImageView) main.findViewById(R.id.circleImageView_person);
        // Me's own avatar must update after coming back from the profile.
        AppRun.waitFor(() -> shows(me, Color.RED));

        AppRun.click(main, R.id.person_info);
        PersonInfoActivity again = AppRun.next(main, PersonInfoActivity.class);
        ImageView shownAgain = (ImageView) again.findViewById(R.id.circleImageView_headshow);
        // Reopening the profile must show the red avatar already stored before the camera is
        // tried.
        AppRun.waitFor(() -> shows(shownAgain, Color.RED));
        AppRun.click(again, R.id.head_img_select);
        sheet("拍照");
        // Peeking leaves the camera request queued, so answer() below can still take it.
        Intent camera = shadowOf(again).peekNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The app picks the file the camera writes to, and the test writes a blue photo there as
        // the camera would.
        Uri taken = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        save(Color.BLUE, new File(taken.getPath()));
        // The camera answers with an empty intent; the photo is in the output file, not in the
        // reply.
        answer(again, new Intent());
        crop(again, taken);
        AppRun.waitFor(() -> shows(shownAgain, Color.BLUE));
        // Opening and closing the intro editor makes the profile resume. Once the image loader has
        // nothing pending for the view, the view must still be blue rather than an older avatar.
        AppRun.click(again, R.id.person_sign);
        AppRun.next(again, PersonInfoSignActivity.class).finish();
        AppRun.back(again);
        AppRun.waitFor(() -> ImageLoader.getInstance().getLoadingUriForView(shownAgain) == null);
        assertTrue(shows(shownAgain, Color.BLUE));
        AppRun.click(again, R.id.all_title_left);
        AppRun.back(main);
        AppRun.waitFor(() -> shows(me, Color.BLUE));
        // The second upload must have changed the avatar path on the server.
        assertTrue(!avatar.equals(account(key, null).getString("avatar")));
    }

    /** Opens the profile from Me, once Me shows the account. */
    static PersonInfoActivity profile(MainActivity main, String name) throws Exception {
        AppRun.click(main, R.id.main_tab_mine);
        // Waiting for the name ensures that Me has loaded the account before the profile opens.
        AppRun.waitFor(() -> name.equals(text(main, R.id.person_name).getText().toString()));
        AppRun.click(main, R.id.person_info);
        return AppRun.next(main, PersonInfoActivity.class);
    }

    /** Edits one field of the profile in its editor and comes back to the profile. */
    static void edit(PersonInfoActivity info, int row, Class<? extends Activity> editor, int field, String value,
            int save) {
        AppRun.click(info, row);
        Activity open = AppRun.next(info, editor);
        AppRun.type(open, field, value);
        AppRun.click(open, save);
        // Saving must close the editor by itself.
        assertTrue(open.isFinishing());
        AppRun.back(info);
    }

    /** Goes back from the profile to Me, which then shows this name and intro. */
    static void backToMe(PersonInfoActivity info, MainActivity main, String name, String intro) throws Exception {
        AppRun.click(info, R.id.all_title_left);
        AppRun.back(main);
        // Both fields are awaited together, so that a name shown before the intro arrives does not
        // pass early.
        AppRun.waitFor(() -> name.equals(text(main, R.id.person_name).getText().toString())
                && intro.equals(text(main, R.id.person_intro).getText().toString()));
    }

    @Test
    public void nameIsStoredSentWithTheProfileAndShownOnMe() throws Exception {
        String key = AppServer.login("13890000003")[1];
        // Sets an intro first, so the name edit can be shown to leave it alone.
        account(key, "intro=hi");
        MainActivity main = AppRun.logIn("13890000003");
        // A fresh account shows its mobile number as the name.
        PersonInfoActivity info = profile(main, "13890000003");
        // The name is typed with spaces around it; the profile and the server both get it trimmed.
        edit(info, R.id.person_name, PersonInfoNameActivity.class, R.id.edit_personname, " 小红 ", R.id.all_right_save);
        assertEquals("小红", ((TextView) info.findViewById(R.id.person_name_txt)).getText().toString());
        AppRun.waitFor(() -> account(key, null).getString("display_name").equals("小红"));
        assertEquals("hi", account(key, null).getString("intro"));
        backToMe(info, main, "小红", "hi");

        info = profile(main, "小红");
        // An empty name is saved as empty, and Me then shows it empty instead of the mobile
        // number.
        edit(info, R.id.person_name, PersonInfoNameActivity.class, R.id.edit_personname, "", R.id.all_right_save);
        AppRun.waitFor(() -> account(key, null).getString("display_name").isEmpty());
        backToMe(info, main, "", "hi");
    }

    @Test
    public void introIsStoredSentWithTheProfileAndShownOnMe() throws Exception {
        String key = AppServer.login("13890000004")[1];
        MainActivity main = AppRun.logIn("13890000004");
        PersonInfoActivity info = profile(main, "13890000004");
        // A trailing space is typed and trimmed; this editor saves with a different button id from
        // the name editor.
        edit(info, R.id.person_sign, PersonInfoSignActivity.class, R.id.edit_signname, "一家人 ", R.id.all_right_ok);
        assertEquals("一家人", ((TextView) info.findViewById(R.id.person_intro)).getText().toString());
        AppRun.waitFor(() -> account(key, null).getString("intro").equals("一家人"));
        // Editing the intro leaves the name at its default.
        assertEquals("13890000004", account(key, null).getString("display_name"));
        backToMe(info, main, "13890000004", "一家人");
    }

    @Test
    public void editingTheProfileAfterAnotherUserKeepsTheAvatar() throws Exception {
        // A first user with avatar a.jpg logs in and out, so anything the app kept from that user
        // is still around while the second user edits.
        String other = AppServer.login("13890000007")[1];
        account(other, "avatar=a.jpg");
        MainActivity first = AppRun.logIn("13890000007");
        profile(first, "13890000007");
        AppRun.click(SettingsJobsTest.settings(first), R.id.exit);
        AppRun.leave(first); // the host destroys the screens that logging out finished
        String key = AppServer.login("13890000008")[1];
        // The second user's avatar as the server stores it, compared at the end.
        String avatar = account(key, "avatar=b.jpg").getString("avatar");
        MainActivity main = AppRun.logIn("13890000008");
        PersonInfoActivity info = profile(main, "13890000008");
        AppRun.click(info, R.id.head_img_select);
        sheet("从手机选取");
        // The gallery returns a file that was never written in this test.
        answer(info, new Intent().setData(Uri.fromFile(new File(info.getCacheDir(), "picked.jpg"))));
        answer(info, new Intent()); // the crop app returns no picture
        edit(info, R.id.person_name, PersonInfoNameActivity.class, R.id.edit_personname, "小刚", R.id.all_right_save);
        // The test takes PersonInfoActivity.isSign turning false as the sign that the profile save
        // has finished.
        AppRun.waitFor(() -> !PersonInfoActivity.isSign);
        // After the failed crop and the name save, the server still holds the second user's own
        // avatar.
        assertEquals(avatar, account(key, null).getString("avatar"));
    }

    @Test
    public void leavingTheAppBeforeMeLoads() throws Exception {
        MainActivity main = AppRun.logIn("13890000009");
        AppRun.click(main, R.id.main_tab_mine);
        // Leaves the app right after tapping Me, before the profile reply can arrive.
        AppRun.leave(main);
        long end = System.currentTimeMillis() + 2000; // the profile's reply comes in the meantime
        // Passes as long as nothing fails during two seconds in which the late reply reaches the
        // screens that were left.
        AppRun.waitFor(() -> System.currentTimeMillis() > end);
    }

    @Test
    public void privateMoneyOpensItsPageAndBackCloses() throws Exception {
        String key = AppServer.login("13890000006")[1];
        // Sets the URL-encoded name that the money page is expected to show.
        account(key, "display_name=%E9%98%BF%E5%BC%BA");
        MainActivity main = AppRun.logIn("13890000006");
        AppRun.click(main, R.id.main_tab_mine);
        AppRun.click(main, R.id.own_money);
        OwnMoneyActivity money = AppRun.next(main, OwnMoneyActivity.class);
        assertEquals("私房钱", ((TextView) money.findViewById(R.id.all_title_ceter)).getText().toString());
        String page = shadowOf((WebView) money.findViewById(R.id.ownmoney_webview)).getLastLoadedUrl();
        // The page URL carries the login key as its token.
        assertEquals("https://appsrv.familytree.example/html/own-money.html?token=" + key, page);
        // Fetches the page from the server and checks that its text includes the name set above.
        assertTrue(read(new URL(page).openStream()).contains("阿强的私房钱"));
        AppRun.click(money, R.id.all_title_left);
        assertTrue(money.isFinishing());
    }
}
