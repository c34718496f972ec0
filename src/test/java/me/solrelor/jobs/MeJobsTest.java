package me.solrelor.jobs;

import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import me.solrelor.AppRun;
import me.solrelor.R;
import me.solrelor.activity.MainActivity;
import stubs.server.AppServer;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MeJobsTest {

    @Before
    public void startServer() throws Exception {
        AppServer.start();
    }

    @After
    public void stopServer() {
        AppServer.stop();
    }

    /** Changes the account on the server as another device of the user would. */
    static void account(String key, String form) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://appsrv.example/api/account").openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("X-EL-KEY", key);
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
    }

    static TextView text(MainActivity main, int id) {
        return (TextView) main.findViewById(id);
    }

    @Test
    public void meTabShowsProfileFromServerThenStored() throws Exception {
        String key = AppServer.login("13890000001")[1];
        account(key, "display_name=%E5%B0%8F%E6%98%8E&intro=hello");
        MainActivity main = AppRun.logIn("13890000001");
        AppRun.click(main, R.id.main_tab_mine);
        AppRun.waitFor(() -> "小明".equals(text(main, R.id.person_name).getText().toString()));
        assertEquals("hello", text(main, R.id.person_intro).getText().toString());

        AppServer.stop();
        text(main, R.id.person_name).setText("");
        AppRun.comeBack(main);
        AppRun.waitFor(() -> "小明".equals(text(main, R.id.person_name).getText().toString()));
        assertEquals("hello", text(main, R.id.person_intro).getText().toString());
    }
}
