/*
 * Checks that the ZIP content provider serves entries from the patch OBB ahead of the main OBB,
 * and that a name in neither file is reported as not found. setUp writes both OBB files with
 * ObbFiles, sets the provider's package, registers the provider under its authority and keeps the
 * content resolver that read uses.
 */
package global.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.ContentResolver;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ZipFileContentProviderTest {
    private ContentResolver resolver;

    @Before
    public void setUp() throws Exception {
        // The main OBB holds intro and end; the patch OBB holds only intro, with different text,
        // so the results show which file each entry was read from.
        Files.write(ObbFiles.obb("main").toPath(), ObbFiles.zip("video/intro.mp4", "main intro", "video/end.mp4", "main end"));
        Files.write(ObbFiles.obb("patch").toPath(), ObbFiles.zip("video/intro.mp4", "patched intro"));
        // The provider finds the OBB directory through this static package name, so it must be set
        // before the provider is registered.
        ZipFileContentProvider.packageName = ObbFiles.PACKAGE;
        // Registers the provider under the authority that it reports itself, which read's URIs
        // must match.
        Robolectric.setupContentProvider(ZipFileContentProvider.class, new ZipFileContentProvider().getAuthority());
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    private String read(String path) throws Exception {
        // The authority is the package name followed by ".provider.ZipFileContentProvider", and
        // the URI's path is the entry's name inside the zip.
        try (InputStream in = resolver.openInputStream(Uri.parse("content://" + ObbFiles.PACKAGE + ".provider.ZipFileContentProvider/" + path))) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    @Test
    public void servesEntriesOfPatchBeforeMain() throws Exception {
        assertEquals("patched intro", read("video/intro.mp4"));
        // End is only in the main OBB, so entries the patch lacks still come from main.
        assertEquals("main end", read("video/end.mp4"));
    }

    @Test
    public void missingEntryIsNotFound() throws Exception {
        // Reaching fail means the read returned; the test passes only on a FileNotFoundException.
        try {
            read("video/none.mp4");
            fail();
        } catch (FileNotFoundException expected) {
        }
    }
}
