/*
 * Picks the dialog title once from a language code: exactly "ko" gives the Korean title, and any
 * other code, null included, gives "Age check".
 */
package games.my.mrgs.coppa.internal.data;

/** The COPPA dialog's own texts: Korean or English. */
public final class UiLocalization {
    private final String title;

    private UiLocalization(String title) {
        this.title = title;
    }

    public static UiLocalization fromLanguage(String language) {
        return new UiLocalization("ko".equals(language) ? "연령 확인" : "Age check");
    }

    public String getTitle() {
        return title;
    }
}
