package games.my.mrgs.internal.utils;

/** The colour of a system bar drawn over the app. */
public final class SystemBarStyle {
    final int scrim;

    private SystemBarStyle(int scrim) {
        this.scrim = scrim;
    }

    /** A bar with light icons over this (dark) colour. */
    public static SystemBarStyle dark(int scrim) {
        return new SystemBarStyle(scrim);
    }
}
