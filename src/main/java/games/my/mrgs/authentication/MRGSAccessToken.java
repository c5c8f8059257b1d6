package games.my.mrgs.authentication;

import android.os.Parcelable;

import java.util.List;

/**
 * A social network's access token: the token, its refresh token (token secret), the expiry in
 * seconds since 1970 and the granted scopes.
 */
public interface MRGSAccessToken extends Parcelable {

    String getSocialId();

    String getAccessToken();

    /** The refresh token (MyGames). */
    String getTokenSecret();

    long getExpirationDate();

    List<String> getGrantedScopes();
}
