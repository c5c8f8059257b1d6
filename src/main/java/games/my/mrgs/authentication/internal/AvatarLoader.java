/*
 * Downloads an avatar URL into a Bitmap on a background thread. It optionally scales the image and
 * reports the result through MRGSAvatarCallback. Only a missing or empty URL is reported before
 * any background work starts.
 */
package games.my.mrgs.authentication.internal;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.internal.utils.ThreadUtils;
import games.my.mrgs.utils.MRGSStreamUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a user's avatar picture; the callback comes on the main thread.
 */
public final class AvatarLoader {
    private AvatarLoader() {
    }

    /** Loads the picture, scaled to width x height when both are above 0. */
    public static void load(final String url, final int width, final int height, final MRGSAvatarCallback callback) {
        // This error is delivered at once on the caller's thread, not posted like the background
        // result.
        if (url == null || url.isEmpty()) {
            callback.onError(AuthErrors.apiError("The user has no avatar"));
            return;
        }
        ThreadUtils.invokeInBackground(() -> {
            // Disconnected in the finally block whether reading and decoding succeed or throw.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                MRGSStreamUtils.copy(in, out);
                Bitmap bitmap = BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size());
                // Scales only when width and height are both above 0, with filtering on. For
                // example, 128x128 gives a scaled copy, while 128x0 or 0x0 keeps the decoded size.
                // A null result from decoding bytes that are not an image is passed on as is.
                return bitmap == null || width <= 0 || height <= 0 ? bitmap : Bitmap.createScaledBitmap(bitmap, width, height, true);
            } finally {
                connection.disconnect();
            }
        }, bitmap -> {
            // The second lambda gets the first one's result wrapped, and isPresent tells whether a
            // bitmap came back. Otherwise the error names the URL that failed.
            if (bitmap.isPresent()) {
                callback.onSuccess(bitmap.get());
            } else {
                callback.onError(new MRGSError(AuthErrors.API_ERROR, "Couldn't load the avatar from " + url));
            }
        });
    }
}
