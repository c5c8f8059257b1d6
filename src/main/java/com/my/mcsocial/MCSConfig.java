package com.my.mcsocial;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * The social library's settings: each network that has some reads its own XML tag.
 */
class MCSConfig {

    interface ExternalSDK {
        /**
         * Reads the settings from the parser, which stands on the start tag named getSdkName().
         */
        void readSettings(XmlPullParser xpp) throws XmlPullParserException, IOException;

        String getSdkName();
    }
}
