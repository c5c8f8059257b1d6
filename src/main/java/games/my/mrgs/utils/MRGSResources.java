/*
 * Looks up resource ids by name in the app's own package; each public method only chooses the
 * resource type that is passed to getIdentifier.
 */
package games.my.mrgs.utils;

import android.content.Context;

/** Resource ids by name (0 when the app has none of that name). */
public final class MRGSResources {
    private MRGSResources() {
    }

    public static int getLayoutByName(Context context, String name) {
        return id(context, name, "layout");
    }

    public static int getViewIdByName(Context context, String name) {
        return id(context, name, "id");
    }

    public static int getDrawableIdByName(Context context, String name) {
        return id(context, name, "drawable");
    }

    private static int id(Context context, String name, String type) {
        // A null name returns 0 at once, the same value getIdentifier returns when nothing
        // matches.
        return name == null ? 0 : context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
