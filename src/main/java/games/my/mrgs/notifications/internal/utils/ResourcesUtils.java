package games.my.mrgs.notifications.internal.utils;

import android.content.Context;
import android.content.res.Resources;

import games.my.mrgs.utils.MRGSResources;

/** The app's resources by name (0 when it has none of that name), and names by id. */
public final class ResourcesUtils {
    private ResourcesUtils() {
    }

    public static int getDrawableOrMipmapId(Context context, String name) {
        int id = getDrawableId(context, name);
        return id != 0 ? id : context.getResources().getIdentifier(name, "mipmap", context.getPackageName());
    }

    public static int getDrawableId(Context context, String name) {
        return MRGSResources.getDrawableIdByName(context, name);
    }

    public static int getViewId(Context context, String name) {
        return MRGSResources.getViewIdByName(context, name);
    }

    public static int getLayoutId(Context context, String name) {
        return MRGSResources.getLayoutByName(context, name);
    }

    public static int getStringId(Context context, String name) {
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }

    /** The name of the resource, or null for 0 or an unknown id. */
    public static String getResourceEntryName(Context context, int id) {
        try {
            return id == 0 ? null : context.getResources().getResourceEntryName(id);
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }
}
