/*
 * Receives a loaded avatar bitmap, or the error that stopped the loading.
 */
package games.my.mrgs.authentication;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;

public interface MRGSAvatarCallback {

    void onSuccess(@NonNull Bitmap bitmap);

    void onError(@NonNull MRGSError error);
}
