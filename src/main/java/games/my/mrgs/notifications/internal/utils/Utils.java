package games.my.mrgs.notifications.internal.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

public final class Utils {
    private Utils() {
    }

    /** JSON that came as a quoted string ("{\"a\":1}") as plain JSON ({"a":1}). */
    public static String removeJsonExtraQuotes(String json) {
        String text = json.trim();
        if (text.length() > 1 && text.startsWith("\"") && text.endsWith("\"")) {
            text = text.substring(1, text.length() - 1);
        }
        return text.replace("\\\"", "\"");
    }

    /** Whether the app may post notifications (a runtime permission from Android 13). */
    public static boolean isPostNotificationsGranted(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }
}
