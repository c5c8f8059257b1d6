/*
 * Streams a zip into a folder. Each entry's name is resolved under dir, folder entries are
 * created, and each file's bytes are copied out of the one ZipInputStream.
 */
package games.my.mrgs.advertising.internal;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.MRGSStreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Unpacks a playable campaign's zip into a folder. */
final class ZipExtractor {
    private ZipExtractor() {
    }

    /** Whether every entry was written. */
    static boolean unpackZip(String dir, File zip) {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            // Stays false for a zip with no entries, so an empty zip fails like a read error.
            boolean any = false;
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                File file = new File(dir, entry.getName());
                any = true;
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Parent folders are made here because an entry may come before the entry for its
                // folder.
                file.getParentFile().mkdirs();
                // Only the output is closed per entry; the zip input stays open for the next
                // entry.
                try (OutputStream out = new FileOutputStream(file)) {
                    MRGSStreamUtils.copy(in, out);
                }
            }
            return any;
        } catch (IOException e) {
            MRGSLog.error("ZipExtractor can't unpack " + zip, e);
            return false;
        }
    }
}
