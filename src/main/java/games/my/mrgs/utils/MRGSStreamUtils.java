/*
 * Copies streams in 8192-byte chunks and reads a whole stream into a UTF-8 string.
 */
package games.my.mrgs.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class MRGSStreamUtils {
    private MRGSStreamUtils() {
    }

    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // The loop ends once read returns -1 or 0. copy closes neither stream, so the caller owns
        // both.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
    }

    /** Reads the stream to its end as UTF-8 text and closes it. */
    public static String streamToString(InputStream in) throws IOException {
        // try-with-resources closes the input even when copying or decoding throws.
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(input, out);
            return out.toString("UTF-8");
        }
    }
}
