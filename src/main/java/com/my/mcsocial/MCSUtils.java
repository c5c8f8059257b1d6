/*
 * Static helpers used across the package: joining strings with a delimiter, a lowercase hex MD5
 * digest, the size of a display, and a WebView password setting.
 */
package com.my.mcsocial;

import android.annotation.SuppressLint;
import android.graphics.Point;
import android.view.Display;
import android.webkit.WebView;

import java.security.MessageDigest;
import java.util.List;

class MCSUtils {

    static String listToString(List<String> list, String delimeter) {
        StringBuilder result = new StringBuilder();
        String prefix = "";
        // The delimeter goes only between items: ["a","b","c"] with "," gives "a,b,c", and an
        // empty list gives "".
        for(String v : list) {
            result.append(prefix);
            result.append(v);
            prefix = delimeter;
        }
        return result.toString();
    }

    @SuppressLint("DefaultLocale")
    static String md5(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("md5");
            digest.update(s.getBytes("UTF-8"));
            byte[] result = digest.digest();
            StringBuilder sb = new StringBuilder();
            // Each byte becomes two hex digits, so the 16-byte digest turns into 32 lowercase
            // characters.
            for(byte r : result) {
                sb.append(String.format("%02X", r));
            }
            return sb.toString().toLowerCase();
        }
        catch (Exception ex) {
            MCSLog.error(String.format("Fail to calculate md5 for '%s'", s), ex);
            return null;
        }
    }

    static Point getDisplaySize(Display display) {
        Point result = new Point();
        display.getSize(result);
        return result;
    }

    static void setWebViewSavePassword(WebView webView, boolean savePassword) {
        // Intentionally does nothing.
    }
}
