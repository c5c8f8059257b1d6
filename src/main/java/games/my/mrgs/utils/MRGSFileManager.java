package games.my.mrgs.utils;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/** The SDK's files in the app's private storage. */
public final class MRGSFileManager {
    private MRGSFileManager() {
    }

    /** The folder of the sign-in files (made when missing). */
    public static String getAuthPath() {
        File dir = new File(MRGService.getAppContext().getFilesDir(), "mrgs/auth");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            MRGSLog.error("MRGSFileManager can't make " + dir);
        }
        return dir.getAbsolutePath();
    }

    public static void writeFile(byte[] data, File file) throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("can't make " + parent);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    /** The file's bytes, or null when it is missing or can't be read. */
    public static byte[] readFile(File file) {
        if (!file.isFile()) {
            return null;
        }
        try (FileInputStream in = new FileInputStream(file)) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            MRGSStreamUtils.copy(in, out);
            return out.toByteArray();
        } catch (IOException e) {
            MRGSLog.error("MRGSFileManager can't read " + file, e);
            return null;
        }
    }
}
