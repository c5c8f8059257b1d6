package games.my.mrgs.coppa.internal;

/** The COPPA app secret as set up at the time of the request. */
public final class AppSecretProvider {
    private final CoppaIml coppa;

    AppSecretProvider(CoppaIml coppa) {
        this.coppa = coppa;
    }

    public String get() {
        return coppa.getAppSecret();
    }
}
