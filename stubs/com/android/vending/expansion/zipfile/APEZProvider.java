// Stand-in for the APK expansion zip library's APEZProvider (com.android.vending.expansion.zipfile):
// serves the entries of the main and patch OBB zips, the patch's first.
package com.android.vending.expansion.zipfile;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public abstract class APEZProvider extends ContentProvider {

    public abstract String getAuthority();

    @Override
    public boolean onCreate() {
        return true;
    }

    /** Opens the entry named by the uri's path, e.g. content://authority/video/intro.mp4. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String name = uri.getPath().substring(1);
        for (String kind : new String[] {"patch", "main"}) {
            File obb = obbFile(getContext(), kind);
            if (!obb.exists()) {
                continue;
            }
            try (ZipFile zip = new ZipFile(obb)) {
                ZipEntry entry = zip.getEntry(name);
                if (entry == null) {
                    continue;
                }
                // Entries are unpacked once into the cache; a newer OBB unpacks them again.
                File out = new File(getContext().getCacheDir(), "apez/" + kind + "/" + name);
                // The library serves entries straight out of the zip; this stub copies each entry
                // into the cache first and serves the copy.
                if (out.length() != entry.getSize() || out.lastModified() < obb.lastModified()) {
                    out.getParentFile().mkdirs();
                    try (InputStream in = zip.getInputStream(entry)) {
                        Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                }
                return ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (IOException e) {
                throw new FileNotFoundException(obb + ": " + e);
            }
        }
        throw new FileNotFoundException(name);
    }

    /** Where the store puts the OBB: <external storage>/Android/obb/<package>/<kind>.<versionCode>.<package>.obb */
    private static File obbFile(Context context, String kind) throws FileNotFoundException {
        String pkg = context.getPackageName();
        try {
            int version = context.getPackageManager().getPackageInfo(pkg, 0).versionCode;
            return new File(Environment.getExternalStorageDirectory(),
                    "Android/obb/" + pkg + "/" + kind + "." + version + "." + pkg + ".obb");
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            throw new FileNotFoundException(pkg);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Returns null, where the library's APEZProvider answers a query with a cursor that
        // describes the zip's entries.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        // The library's provider gives its entries a MIME type; this stub gives null.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }
}
