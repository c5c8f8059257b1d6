/*
 * String helpers for redirect URLs: splitting a URI's query and fragment into a Bundle, reading a
 * long from a Bundle, and URL-encoding or decoding text as UTF-8. parseResponseUri merges both
 * parts into one Bundle, with fragment values replacing query values under the same key.
 */
package games.my.mrgs.authentication.internal;

import android.net.Uri;
import android.os.Bundle;

import games.my.mrgs.utils.MRGSStringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utility {

    public static Bundle parseResponseUri(String url) {
        Uri uri = Uri.parse(url);
        Bundle params = parseUrlQueryString(uri.getQuery());
        Bundle fragmentParams = parseUrlQueryString(uri.getFragment());
        // putAll runs after the query is parsed, so on key clashes the fragment wins: for
        // ?code=1#code=2 the bundle holds code=2.
        params.putAll(fragmentParams);
        return params;
    }

    private static Bundle parseUrlQueryString(String queryString) {
        Bundle bundle = new Bundle();
        if (!MRGSStringUtils.isEmpty(queryString)) {
            // Values are stored as they appear; no percent-decoding is done here.
            String[] parameters = queryString.split("&");

            final HashMap<String, ArrayList<String>> arrayMap = new HashMap<>();

            for (String parameter : parameters) {
                // A pair must split into exactly two parts: a value containing another = gives
                // three parts and is dropped, while a= splits into one part and is stored as an
                // empty string.
                String[] parts = parameter.split("=");
                if (parts.length == 2) {
                    final String name = parts[0];
                    final String value = parts[1];

                    Matcher arrayMatcher = arrayPattern.matcher(name);
                    // Names like ids[0] are collected into a list under ids in input order,
                    // ignoring the index, so ids[1]=a&ids[0]=b gives [a, b].
                    if (arrayMatcher.matches()) {
                        final String nameWithoutIndex = arrayMatcher.group(1);

                        ArrayList<String> existingList = arrayMap.get(nameWithoutIndex);
                        if (existingList == null) {
                            existingList = new ArrayList<>();
                        }
                        existingList.add(value);
                        arrayMap.put(nameWithoutIndex, existingList);
                    } else {
                        bundle.putString(name, value);
//								TODO: Revisit: This can cause issues if multiple values with the same
//								name are passed in
                    }
                } else if (parts.length == 1) {
                    bundle.putString(parts[0], "");
                }
            }

            // Lists are added after all plain values, so a list replaces a plain value under the
            // same key: ids=x&ids[0]=y leaves ids as [y].
            if (!arrayMap.isEmpty()) {
                for (Map.Entry<String, ArrayList<String>> entry : arrayMap.entrySet()) {
                    bundle.putStringArrayList(entry.getKey(), entry.getValue());
                }
            }
        }

        return bundle;
    }

    /**
     * Accepts a Long or a numeric String; a null bundle, a missing key, an Integer value or
     * unparsable text all give 0.
     */
    public static long getBundleLong(Bundle bundle, String key) {
        if (bundle == null) {
            return 0;
        }

        Object value = bundle.get(key);
        if (value instanceof Long) {
            return (Long) value;
        } else if (value instanceof String) {
            try {
                return Long.parseLong((String)value);
            } catch (NumberFormatException ignored) {
                // Not a number, fall back to 0.
            }
        }
        return 0;
    }

    /**
     * UTF-8 support is guaranteed by the Java platform, so the fallback to the raw input does not
     * run in practice.
     */
    public static String encodeUrl(String url) {
        String enUrl;
        try {
            enUrl = URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            enUrl = url;
        }
        return enUrl;
    }

    public static String decodeUrl(String url) {
        String decodeUrl;
        try {
            decodeUrl = URLDecoder.decode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            decodeUrl = url;
        }
        return decodeUrl;
    }

    /**
     * Matches a word followed by a single-digit index in brackets: ids[3] matches, while ids[12]
     * does not and is stored as a plain string under its full name.
     */
    private static final Pattern arrayPattern = Pattern.compile("(\\w+)(\\[\\d\\])");
}
