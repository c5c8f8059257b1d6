package games.my.mrgs.gdpr;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import games.my.mrgs.ccpa.MRGSCCPA;
import games.my.mrgs.coppa.MRGSCOPPA;
import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.server.MRGSServer;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the privacy tests share: the server, a fresh process state, waiting, and finding views. */
public final class PrivacyTests {
    public static final String APP_ID = "YOUR_MRGS_APP_ID";

    private PrivacyTests() {
    }

    /** Starts the MRGS server stand-in and forgets the singletons that an earlier test's app made. */
    public static void setUp() throws Exception {
        MRGSServer.start();
        System.setProperty(MRGSHost.HOST_PROPERTY, MRGSServer.url());
        setStatic(MRGSGDPR.class, "instance", null);
        setStatic(MRGSCCPA.class, "instance", null);
        setStatic(MRGSCOPPA.class, "instance", null);
        ((List<?>) field(io.didomi.sdk.Didomi.getInstance(), "listeners")).clear();
        Field forwarding = games.my.mrgs.didomi.MRGSDidomi.class.getDeclaredField("forwarding");
        forwarding.setAccessible(true);
        forwarding.set(games.my.mrgs.didomi.MRGSDidomi.getInstance(), false);
    }

    public static void tearDown() {
        System.clearProperty(MRGSHost.HOST_PROPERTY);
        MRGSServer.stop();
    }

    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("no answer in time", condition.getAsBoolean());
    }

    /** The first view of this type (and text, when given) in the tree. */
    public static <T extends View> T find(View root, Class<T> type, String text) {
        if (type.isInstance(root) && (text == null || text.equals(((TextView) root).getText().toString()))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A field of an object, or a static one of a class, that the stand-in keeps to itself. */
    public static Object field(Object owner, String name) throws Exception {
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner instanceof Class ? null : owner);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
