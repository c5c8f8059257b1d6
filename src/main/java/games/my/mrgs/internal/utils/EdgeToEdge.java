/*
 * Lets the window draw behind the system bars on API 30 and up, and paints the status and
 * navigation bars with the scrim colours of the given styles.
 */
package games.my.mrgs.internal.utils;

import android.app.Activity;
import android.graphics.Color;
import android.view.Window;

/** Lets the activity's content run under the system bars, which take the given colours. */
public final class EdgeToEdge {
    private EdgeToEdge() {
    }

    public static int getDefaultDarkScrim() {
        // Dark grey at alpha 0x80 out of 0xFF, about half transparent.
        return Color.argb(0x80, 0x1b, 0x1b, 0x1b);
    }

    public static void enable(Activity activity, SystemBarStyle statusBar, SystemBarStyle navigationBar) {
        Window window = activity.getWindow();
        // setDecorFitsSystemWindows exists only from API 30; on older devices only the bar colours
        // change.
        if (android.os.Build.VERSION.SDK_INT >= 30) {
            window.setDecorFitsSystemWindows(false);
        }
        window.setStatusBarColor(statusBar.scrim);
        window.setNavigationBarColor(navigationBar.scrim);
    }
}
