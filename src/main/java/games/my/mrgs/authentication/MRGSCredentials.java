package games.my.mrgs.authentication;

/**
 * What a login gives: the access token and, when known, the user.
 */
public interface MRGSCredentials {

    String getSocialId();

    MRGSAccessToken getAccessToken();

    /** The user, or null when the login didn't bring it (ask getCurrentUser). */
    MRGSUser getUser();
}
