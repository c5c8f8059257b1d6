package games.my.mrgs.internal;

/**
 * The MRGS modules, one line each: its name and the class that MRGService.service creates when
 * the build holds it (a class absent from the build is skipped). Modules are started in this order.
 */
public enum MRGSModules {
    GDPR("MRGSGDPR", "games.my.mrgs.gdpr.internal.MRGSGDPRModule"),
    CCPA("MRGSCCPA", "games.my.mrgs.ccpa.internal.MRGSCCPAModule"),
    COPPA("MRGSCOPPA", "games.my.mrgs.coppa.internal.MRGSCOPPAModule"),
    SERVER_DATA("MRGSServerData", "games.my.mrgs.internal.serverdata.MRGSServerDataModule"),
    BILLING("MRGSBilling", "games.my.mrgs.billing.internal.MRGSBillingModule"),
    NOTIFICATIONS("MRGSNotifications", "games.my.mrgs.notifications.internal.MRGSNotificationsModule"),
    ADVERTISING("MRGSAdvertising", "games.my.mrgs.advertising.internal.MRGSAdvertisingModule"),
    SHOWCASE("MRGSShowcase", "games.my.mrgs.showcase.internal.MRGSShowcaseModule"),
    SUPPORT("MRGSMyGamesSupport", "games.my.mrgs.support.internal.MRGSMyGamesSupportModule"),
    AUTHENTICATION("MRGSAuthentication", "games.my.mrgs.authentication.internal.MRGSAuthenticationModule"),
    AUTHENTICATION_GOOGLE_SIGN_IN("MRGSGoogleSignIn", "games.my.mrgs.authentication.google.signin.internal.MRGSGoogleSignInModule");

    public final String moduleName;
    public final String className;

    MRGSModules(String moduleName, String className) {
        this.moduleName = moduleName;
        this.className = className;
    }
}
