package games.my.mrgs.internal;

/**
 * MRGS keys. The SDK hides them from a reader; here they are placeholders, and
 * show_encript_string hands back what it is given.
 */
public final class MRGSDefine {
    /** Key of the stored sign-in tokens. */
    public static final String PASTEBOARD_ENCRYPT_APPLICATIONS = "YOUR_MRGS_PASTEBOARD_KEY";
    /** Key that signs what is sent to the MRGS server, beside the app's secret. */
    public static final String SERVER_ENCRYPT = "YOUR_MRGS_SERVER_KEY";

    private MRGSDefine() {
    }

    public static String show_encript_string(String value) {
        return value;
    }
}
