/*
 * Pins the envelope rule of ParseUtil.onJsonData: a reply whose errCode is 0, as a number or a
 * string, yields its data member as raw JSON text, and anything else yields the literal marker
 * "errCode".
 */
package com.example.treeaddwritedemo.global;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParseUtilTest {

    @Test
    public void envelopeGivesDataOnSuccess() {
        assertEquals("{\"key\":\"n1\"}", ParseUtil.onJsonData("{\"errCode\":0,\"data\":{\"key\":\"n1\"}}"));
        assertEquals("[{\"id\":\"7\"}]", ParseUtil.onJsonData("{\"errCode\":\"0\",\"data\":[{\"id\":\"7\"}]}"));
        // A null data member on success gives an empty string, not the text "null".
        assertEquals("", ParseUtil.onJsonData("{\"errCode\":0,\"data\":null}"));
    }

    @Test
    public void envelopeGivesErrCodeOnErrorReplyAndOnBodyThatIsNotJson() {
        assertEquals("errCode", ParseUtil.onJsonData("{\"errCode\":1001,\"errMsg\":\"bad key\"}"));
        assertEquals("errCode", ParseUtil.onJsonData("<html>502 Bad Gateway</html>"));
        assertEquals("errCode", ParseUtil.onJsonData(""));
        // Non-JSON, empty and null bodies all map to the same marker, so a caller sees them
        // exactly as it sees a server error reply.
        assertEquals("errCode", ParseUtil.onJsonData(null));
    }
}
