package me.solrelor.activity;

import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import me.solrelor.AppRun;
import me.solrelor.R;
import stubs.server.AppServer;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    @Before
    public void startServer() throws Exception {
        AppServer.start();
    }

    @After
    public void stopServer() {
        AppServer.stop();
    }

    @Test
    public void logInShowsMainTree() throws Exception {
        MainActivity main = AppRun.logIn("13800000001");
        System.out.println("title: " + ((TextView) main.findViewById(R.id.all_home_ceter)).getText());
        assertEquals(1, MainActivity.mListView.getAdapter().getCount());
    }
}
