/*
 * Serves expansion zip contents through a provider whose authority is built from the static
 * packageName field.
 */
package global.utility;

import com.android.vending.expansion.zipfile.APEZProvider;

public class ZipFileContentProvider extends APEZProvider {
    public static String packageName = "";
    @Override
    public String getAuthority() {
        return packageName+".provider.ZipFileContentProvider";
    }
}
