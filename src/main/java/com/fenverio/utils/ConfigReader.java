package com.fenverio.utils;

import android.content.Context;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads the values of a config xml resource made of {@code <item key="..." value="..."/>}
 * (res/xml/start_activity.xml).
 */
public class ConfigReader {

    /** The value of the item with that key, or null where there is none. */
    public static String readString(Context context, int xmlRes, String key) {
        XmlResourceParser parser = context.getResources().getXml(xmlRes);
        try {
            // The first item with the key wins; later ones are not read.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "item".equals(parser.getName())
                        && key.equals(parser.getAttributeValue(null, "key"))) {
                    return parser.getAttributeValue(null, "value");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on the early return too.
            parser.close();
        }
        return null;
    }
}
