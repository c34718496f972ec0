/*
 * Checks that UpdataInfoParser reads the version and download URL from the update document served
 * by AppServer. The test sets the server's static update fields before starting it. tearDown stops
 * the server and restores those fields from values captured when the instance was built, so later
 * tests see the defaults again.
 */
package com.example.treeaddwritedemo.update;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.net.URL;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class UpdataInfoParserTest {

    /**
     * Field initialisers run when JUnit creates the instance, so both values are captured before
     * the test changes them.
     */
    private final String version = AppServer.updateVersion;
    private final String url = AppServer.updateUrl;

    @After
    public void tearDown() {
        AppServer.stop();
        AppServer.updateVersion = version;
        AppServer.updateUrl = url;
    }

    @Test
    public void readsVersionAndUrlOfTheServersUpdateDocument() throws Exception {
        AppServer.updateVersion = "2.1";
        // The "&" in the query checks that the URL survives being written into the document and
        // parsed back out.
        AppServer.updateUrl = "http://appsrv.example/jiayu-2.1.apk?a=1&b=2";
        AppServer.start();
        InputStream is = new URL("http://appsrv.example/update.xml").openStream();
        try {
            UpdataInfo info = UpdataInfoParser.getUpdataInfo(is);
            assertEquals("2.1", info.getVersion());
            assertEquals("http://appsrv.example/jiayu-2.1.apk?a=1&b=2", info.getUrl());
        } finally {
            is.close();
        }
    }
}
