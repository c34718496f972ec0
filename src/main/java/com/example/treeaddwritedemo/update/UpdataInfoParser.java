/*
 * Pull-parses an XML stream into a new UpdataInfo. It takes the text of every version and url
 * element, however deeply they are nested, and ignores all other elements.
 */
package com.example.treeaddwritedemo.update;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;

/**
 * Reads the update document the server publishes:
 * {@code <info><version>1.1</version><url>http://.../app.apk</url></info>}.
 */
public class UpdataInfoParser {

    public static UpdataInfo getUpdataInfo(InputStream is) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(is, "utf-8");
        UpdataInfo info = new UpdataInfo();
        int type = parser.getEventType();
        while (type != XmlPullParser.END_DOCUMENT) {
            if (type == XmlPullParser.START_TAG) {
                if ("version".equals(parser.getName())) {
                    // nextText leaves the parser on the element's end tag, so the next() below
                    // continues after it. If the element repeats, the later value overwrites the
                    // earlier one.
                    info.setVersion(parser.nextText());
                } else if ("url".equals(parser.getName())) {
                    info.setUrl(parser.nextText());
                }
            }
            type = parser.next();
        }
        // A document with neither element still returns an object, with both fields null.
        return info;
    }
}
