/*
 * A mutable holder for one sign-in result: the network's social id, which is fixed at
 * construction, plus a token and a user. The token and the user stay null until their setters are
 * called.
 */
package games.my.mrgs.authentication.internal;

import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSCredentials;
import games.my.mrgs.authentication.MRGSUser;

/**
 * The setters replace the values outright and do not merge them; a later set simply overwrites the
 * earlier one.
 */
public final class Credentials implements MRGSCredentials {
    private final String socialId;
    private MRGSAccessToken accessToken;
    private MRGSUser user;

    public Credentials(String socialId) {
        this.socialId = socialId;
    }

    public void setAccessToken(MRGSAccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public void setUser(MRGSUser user) {
        this.user = user;
    }

    @Override
    public String getSocialId() {
        return socialId;
    }

    @Override
    public MRGSAccessToken getAccessToken() {
        return accessToken;
    }

    @Override
    public MRGSUser getUser() {
        return user;
    }
}
