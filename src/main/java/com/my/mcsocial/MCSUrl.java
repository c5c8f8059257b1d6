/*
 * Builds a URL string from a base URL through chained addParam calls.
 */
package com.my.mcsocial;

import android.net.Uri;

/**
 * Builds a URL with query parameters, each encoded.
 */
class MCSUrl {

    private final Uri.Builder mBuilder;

    MCSUrl(String url) {
        mBuilder = Uri.parse(url).buildUpon();
    }

    MCSUrl addParam(String name, String value) {
        // Appends after any query the base URL has; a repeated name is added again, not replaced.
        mBuilder.appendQueryParameter(name, value);
        return this;
    }

    String build() {
        return mBuilder.build().toString();
    }
}
