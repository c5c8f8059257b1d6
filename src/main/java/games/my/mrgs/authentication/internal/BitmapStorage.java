/*
 * Saves the current user's avatar as a PNG file in the auth directory through a chain of
 * asynchronous steps. The public saveAvatarToFile asks the given MRGSAuthentication for the
 * current user, the private overload requests that user's avatar at the requested size, and the
 * bitmap is then written on a background thread. Errors from any stage end in the caller's
 * onError, success reports the absolute file path, and each call overwrites the same avatar.png.
 */
package games.my.mrgs.authentication.internal;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.internal.utils.ThreadUtils;
import games.my.mrgs.utils.MRGSFileManager;
import games.my.mrgs.utils.MRGSStringUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapStorage {

    public interface BitmapStorageCallback {

        /**
         * Called when bitmap was successfully saved to file
         */
        void onSuccess(String filePath);

        /**
         * Called when MRGSEngine was unable to retrive bitmap
         *
         * @param error error
         */
        void onError(@NonNull MRGSError error);
    }

    /**
     * Width and height are passed untouched to getUserAvatar; that implementation sets their
     * limits.
     */
    public void saveAvatarToFile(final MRGSAuthentication authentication, final int width, final int height, final BitmapStorageCallback callback) {
        authentication.getCurrentUser(new MRGSAuthentication.UserCallback() {
            @Override
            public void onSuccess(@NonNull MRGSUser user) {
                saveAvatarToFile(authentication, user, width, height, callback);
            }

            @Override
            public void onError(@NonNull MRGSError error) {
                callback.onError(error);
            }
        });
    }

    private void saveAvatarToFile(MRGSAuthentication authentication, MRGSUser user, int width, int height, final BitmapStorageCallback callback) {
        authentication.getUserAvatar(user, width, height, new MRGSAvatarCallback() {
            @Override
            public void onSuccess(@NonNull Bitmap bitmap) {
                saveBitmapToFileAsync(bitmap, callback);
            }

            @Override
            public void onError(@NonNull MRGSError error) {
                callback.onError(error);
            }
        });
    }

    private void saveBitmapToFileAsync(final Bitmap image, final BitmapStorageCallback callback) {
        // The write and both callbacks below run inside the task handed to
        // ThreadUtils.invokeInBackground, not on the thread that started the request.
        ThreadUtils.invokeInBackground(() -> {
            File dir = new File(MRGSFileManager.getAuthPath());
            File avatarFile = new File(dir, "avatar" + ".png");

            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try {
                // PNG is lossless, so the quality value 0 does not change the output.
                image.compress(Bitmap.CompressFormat.PNG, 0, output);
                byte[] array = output.toByteArray();
                // try-with-resources closes the stream even when write fails; such an IOException
                // is reported through onError.
                try (FileOutputStream fos = new FileOutputStream(avatarFile)) {
                    fos.write(array);
                    fos.flush();
                }
                callback.onSuccess(avatarFile.getAbsolutePath());
            } catch (IOException e) {
                String errorMessage = e.getMessage();
                // Falls back to a fixed message because the exception message may be null or
                // empty.
                if (MRGSStringUtils.isEmpty(errorMessage)) {
                    errorMessage = "Unknown error.";
                }
                callback.onError(AuthErrors.apiError(errorMessage));
            }
        });
    }
}
