/*
 * Opens a named SharedPreferences file in MODE_PRIVATE, either from a given context or from
 * MRGService's app context.
 */
package games.my.mrgs.utils;

import android.content.Context;
import android.content.SharedPreferences;

import games.my.mrgs.MRGService;

/** The app's private preferences of this name. */
public final class MRGSSharedPreferences {
    private MRGSSharedPreferences() {
    }

    public static SharedPreferences newInstance(String name) {
        // This overload needs MRGService.getAppContext() to return a context.
        return newInstance(MRGService.getAppContext(), name);
    }

    public static SharedPreferences newInstance(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
