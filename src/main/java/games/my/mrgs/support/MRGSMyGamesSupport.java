/*
 * Builds the support page address for the current app and adds the device id, plus the user id
 * when one is signed in. The finished URL is signed through HostProvider and handed to
 * MRGSMyGamesSupportActivity in an extra, and that activity loads it.
 */
package games.my.mrgs.support;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.api.HostProvider;
import games.my.mrgs.internal.utils.DeviceUtils;
import games.my.mrgs.support.internal.MRGSMyGamesSupportActivity;

/** The MyGames support screen: the app's support page on the MRGS server, for this user and device. */
public final class MRGSMyGamesSupport {
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static final MRGSMyGamesSupport INSTANCE = new MRGSMyGamesSupport();

    private MRGSMyGamesSupport() {
    }

    public static MRGSMyGamesSupport getInstance() {
        return INSTANCE;
    }

    /** Opens the support page over the activity. */
    public void show(Activity activity) {
        // Null when no user is signed in; the userId parameter is then left out.
        String userId = MRGSUsers.getInstance().getCurrentUserId();
        // The deviceId parameter is always added, and the user id, when there is one, follows it.
        Uri.Builder page = Uri.parse(MRGServiceImpl.getInstance().getHost().support(MRGSApplication.getInstance().getAppId()))
                .buildUpon().appendQueryParameter("deviceId", DeviceUtils.getDeviceIdBlocking());
        if (userId != null) {
            page.appendQueryParameter("userId", userId);
        }
        Intent intent = new Intent(activity, MRGSMyGamesSupportActivity.class);
        // sign receives the finished URL, including both query parameters.
        intent.putExtra(MRGSMyGamesSupportActivity.EXTRA_URL, HostProvider.getInstance().sign(page.build().toString(), null));
        activity.startActivity(intent);
    }
}
