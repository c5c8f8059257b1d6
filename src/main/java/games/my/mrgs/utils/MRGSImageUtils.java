package games.my.mrgs.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

public final class MRGSImageUtils {
    private MRGSImageUtils() {
    }

    /** The image's size; empty when the file isn't an image. */
    public static Rect getBitmapSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return new Rect(0, 0, Math.max(options.outWidth, 0), Math.max(options.outHeight, 0));
    }

    /**
     * Decodes the image (of srcWidth x srcHeight) at the smallest power-of-two reduction that
     * still covers dstWidth x dstHeight, so that a big image doesn't fill the memory.
     */
    public static Bitmap loadScaledBitmapFromFilePath(String path, int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
        int sample = 1;
        while (srcWidth / (sample * 2) >= dstWidth && srcHeight / (sample * 2) >= dstHeight) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }
}
