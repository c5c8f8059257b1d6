/*
 * Copies the status code, message and both possible resolution targets out of an HMS Status into a
 * Parcelable, so the status can travel as an Intent extra to HuaweiBillingProxyActivity.
 * writeToParcel and the private Parcel constructor must handle the fields in the same order: int,
 * String, Intent, then PendingIntent. startResolution prefers the PendingIntent and falls back to
 * the plain Intent.
 */
package games.my.mrgs.billing.internal.huawei;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Parcel;
import android.os.Parcelable;

import com.huawei.hms.support.api.client.Result;
import com.huawei.hms.support.api.client.Status;

public final class StatusFix extends Result implements Parcelable {

    public boolean hasResolution() {
        // Either target is enough, because startResolution can launch whichever one is present.
        return pendingIntent != null || resolutionIntent != null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is read back field by field in StatusFix(Parcel); reordering one side
        // without the other corrupts every restored instance.
        dest.writeInt(statusCode);
        dest.writeString(statusMessage);
        dest.writeParcelable(resolutionIntent, flags);
        dest.writeParcelable(pendingIntent, flags);
    }

    public static final Parcelable.Creator<StatusFix> CREATOR = new Parcelable.Creator<StatusFix>() {

        @Override
        public StatusFix createFromParcel(Parcel source) {
            return new StatusFix(source);
        }

        @Override
        public StatusFix[] newArray(int size) {
            return new StatusFix[size];
        }
    };

    private final int statusCode;
    private final String statusMessage;
    private final Intent resolutionIntent;
    private final PendingIntent pendingIntent;

    public StatusFix(Status status) {
        statusCode = status.getStatusCode();
        statusMessage = status.getStatusMessage();
        resolutionIntent = status.getResolutionIntent();
        pendingIntent = status.getResolution();
    }

    public void startResolution(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        // With no target the method returns quietly, without starting anything or throwing, so the
        // caller receives no onActivityResult for this request code.
        if (!hasResolution()) {
            return;
        }

        if (pendingIntent != null) {
            // Launched through the IntentSender with no fill-in intent and zero flags; the result
            // returns to the activity's onActivityResult under requestCode.
            activity.startIntentSenderForResult(
            pendingIntent.getIntentSender(), requestCode, null, 0, 0, 0);
      } else {
          activity.startActivityForResult(resolutionIntent, requestCode);
      }
    }

    private StatusFix(Parcel in) {
        statusCode = in.readInt();
        statusMessage = in.readString();
        // Explicit class loaders let the framework rebuild the nested Parcelable types when the
        // parcel is read in the proxy activity.
        resolutionIntent = in.readParcelable(Intent.class.getClassLoader());
        pendingIntent = in.readParcelable(PendingIntent.class.getClassLoader());
    }
}
