package games.my.mrgs;

import android.util.Base64;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/**
 * MRGS helpers: time, hashes, ids, the keyed byte encoding of stored files and HTTP forms.
 */
public final class MRGS {
    private static final Random RANDOM = new Random();

    private MRGS() {
    }

    /** Seconds since 1970. */
    public static int timeUnix() {
        return (int) (System.currentTimeMillis() / 1000L);
    }

    /** Lower-case hex MD5 of the UTF-8 text. */
    public static String md5(String text) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lower-case hex MD5 of a file, or null when it can't be read. */
    public static String md5File(String path) {
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                digest.update(buffer, 0, n);
            }
            return hex(digest.digest());
        } catch (Exception e) {
            MRGSLog.error("MRGS.md5File failed for " + path, e);
            return null;
        }
    }

    public static boolean isMd5Hash(String text) {
        return text != null && text.matches("[0-9a-fA-F]{32}");
    }

    /** A random number from min to max, both included. */
    public static int random(int min, int max) {
        return (int) (min + (RANDOM.nextLong() & Long.MAX_VALUE) % ((long) max - min + 1));
    }

    public static String generateUniqueId() {
        return UUID.randomUUID().toString();
    }

    /** Whether the platform trusts the ISRG (Let's Encrypt) root: Android 7.1.1 and later. */
    public static boolean isISRGSupported() {
        return android.os.Build.VERSION.SDK_INT >= 25;
    }

    /** Mixes the data with the key, byte by byte; decode undoes it. */
    public static byte[] encode(byte[] data, byte[] key) {
        return xor(data, key);
    }

    /**
     * Undoes encode. With base64 the data is the Base64 text of the encoded bytes. Null when the
     * data can't be read.
     */
    public static byte[] decode(byte[] data, byte[] key, boolean base64) {
        try {
            return xor(base64 ? Base64.decode(data, Base64.NO_WRAP) : data, key);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * The params as an HTTP form ("a=1&b=2"), sorted by key. A nested map becomes
     * "name[key]=value" and a list "name[]=value"; prefix names the enclosing map, null at the top.
     */
    public static String formatForHTTP(Map<?, ?> params, String prefix) {
        List<String> keys = new ArrayList<>();
        for (Object key : params.keySet()) {
            keys.add(String.valueOf(key));
        }
        java.util.Collections.sort(keys);
        StringBuilder form = new StringBuilder();
        for (String key : keys) {
            Object value = params.get(key);
            String name = prefix == null ? key : prefix + "[" + key + "]";
            appendForm(form, name, value);
        }
        return form.toString();
    }

    private static void appendForm(StringBuilder form, String name, Object value) {
        if (value instanceof Map) {
            String nested = formatForHTTP((Map<?, ?>) value, name);
            if (!nested.isEmpty()) {
                form.append(form.length() > 0 ? "&" : "").append(nested);
            }
        } else if (value instanceof Collection) {
            for (Object item : (Collection<?>) value) {
                appendForm(form, name + "[]", item);
            }
        } else {
            form.append(form.length() > 0 ? "&" : "").append(urlEncode(name)).append('=')
                    .append(urlEncode(value == null ? "" : String.valueOf(value)));
        }
    }

    private static String urlEncode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] xor(byte[] data, byte[] key) {
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            out[i] = key.length == 0 ? data[i] : (byte) (data[i] ^ key[i % key.length]);
        }
        return out;
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
