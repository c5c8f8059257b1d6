package com.my.mcsocial;

import android.content.Context;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * The social library's settings: each network that has some reads its own XML tag.
 */
class MCSConfig {

    /**
     * The settings file in the app's assets, named like the game centre's achievements.mcgc: an
     * MCSocial root holding one tag per network, e.g. &lt;GoogleGames ClientId="..."/&gt;.
     */
    static final String FILE_NAME = "settings.mcsocial";

    interface ExternalSDK {
        /**
         * Reads the settings from the parser, which stands on the start tag named getSdkName().
         */
        void readSettings(XmlPullParser xpp) throws XmlPullParserException, IOException;

        String getSdkName();
    }

    /**
     * Hands each network the tag named after it. Without the file the settings stay as they are
     * (a network's own setters may give them); a malformed file is logged.
     */
    static void read(Context context, ExternalSDK... sdks) {
        try {
            InputStream in = context.getAssets().open(FILE_NAME);
            try {
                XmlPullParser xpp = Xml.newPullParser();
                xpp.setInput(in, "UTF-8");
                for (int type = xpp.getEventType(); type != XmlPullParser.END_DOCUMENT; type = xpp.next()) {
                    if (type != XmlPullParser.START_TAG) continue;
                    for (ExternalSDK sdk : sdks) {
                        if (sdk.getSdkName().equals(xpp.getName())) sdk.readSettings(xpp);
                    }
                }
            } finally {
                in.close();
            }
        } catch (FileNotFoundException e) {
            MCSLog.w("No MCSocial settings in assets/" + FILE_NAME);
        } catch (IOException | XmlPullParserException e) {
            MCSLog.error("Fail to read MCSocial settings from assets/" + FILE_NAME, e);
        }
    }
}
