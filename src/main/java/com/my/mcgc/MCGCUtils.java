/*
 * Static helpers for the package: joining list items, hashing text to a lowercase hex MD5, reading
 * the Unix time in seconds, checking for the main thread, and loading an asset file as one string.
 * md5 and asset loading log failures and return null.
 */
package com.my.mcgc;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.util.List;

class MCGCUtils {
    static String listToString(List list, String separator) {
        StringBuilder result = new StringBuilder();
        // The separator goes before every item but the first, so [a, b] with "," gives "a,b" and
        // an empty list gives an empty string.
        String prefix = "";
        for (Object item : list) {
            result.append(prefix).append(item);
            prefix = separator;
        }
        return result.toString();
    }

    static String md5(String text) {
        String md5 = null;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("md5");
            byte[] buffer = text.getBytes();
            messageDigest.update(buffer);
            byte[] digest = messageDigest.digest();
            StringBuilder hexString = new StringBuilder();
            // Each of the 16 digest bytes becomes two hex digits, which gives a 32-character
            // result.
            for (byte aDigest : digest) hexString.append(String.format("%02X", aDigest));
            md5 = hexString.toString().toLowerCase();
        } catch (Exception e) {
            MCGCLog.error(String.format("Fail to calculate md5 for '%s'", text), e);
        }
        return md5;
    }

    static long unixTimestamp() {
        return System.currentTimeMillis() / 1000L;
    }

    static boolean isUIThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    static String getAssetsFile(String fileName) {
        StringBuilder contents = new StringBuilder();
        try (InputStream inputStream = MCGC.appContext().getAssets().open(fileName)) {
            BufferedReader input = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            while ((line = input.readLine()) != null) {
                // readLine drops line breaks and none are added back, so lines "a" and "b" give
                // "ab".
                contents.append(line);
            }
        } catch (IOException e) {
            MCGCLog.verbose("Fail to load file '%s' from assets: %s", fileName, e);
            return null;
        }
        return contents.toString();
    }
}
