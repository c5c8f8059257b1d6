package games.my.mrgs.coppa.internal;

/** The COPPA app id as set up at the time of the request. */
public final class AppIdProvider {
    private final CoppaIml coppa;

    AppIdProvider(CoppaIml coppa) {
        this.coppa = coppa;
    }

    public String get() {
        return coppa.getAppId();
    }
}
