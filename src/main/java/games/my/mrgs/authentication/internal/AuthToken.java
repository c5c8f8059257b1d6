/*
 * Holds one network's sign-in token and makes it parcelable. The Builder fills a token field by
 * field. writeToParcel and CREATOR carry it across a Parcel by writing and then reading the same
 * five fields in the same order.
 */
package games.my.mrgs.authentication.internal;

import android.os.Parcel;

import games.my.mrgs.authentication.MRGSAccessToken;

import java.util.ArrayList;
import java.util.List;

public final class AuthToken implements MRGSAccessToken {
    private final String socialId;
    private String accessToken;
    private String tokenSecret;
    private long expirationDate;
    /**
     * Starts as an empty list, so a token built without scopes returns an empty list rather than
     * null.
     */
    private List<String> grantedScopes = new ArrayList<>();

    /**
     * Reads the fields back in exactly the order writeToParcel writes them. Reordering either side
     * alone would shift every later value, for example putting the access token into tokenSecret.
     */
    public static final Creator<AuthToken> CREATOR = new Creator<AuthToken>() {
        @Override
        public AuthToken createFromParcel(Parcel source) {
            AuthToken token = new AuthToken(source.readString());
            token.accessToken = source.readString();
            token.tokenSecret = source.readString();
            token.expirationDate = source.readLong();
            token.grantedScopes = source.createStringArrayList();
            return token;
        }

        @Override
        public AuthToken[] newArray(int size) {
            return new AuthToken[size];
        }
    };

    /**
     * Private, so a token comes only from the Builder or from CREATOR.
     */
    private AuthToken(String socialId) {
        this.socialId = socialId;
    }

    public static Builder builder(String socialId) {
        return new Builder(socialId);
    }

    @Override
    public String getSocialId() {
        return socialId;
    }

    @Override
    public String getAccessToken() {
        return accessToken;
    }

    @Override
    public String getTokenSecret() {
        return tokenSecret;
    }

    @Override
    public long getExpirationDate() {
        return expirationDate;
    }

    @Override
    public List<String> getGrantedScopes() {
        // Returns the stored list itself, not a copy.
        return grantedScopes;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(socialId);
        dest.writeString(accessToken);
        dest.writeString(tokenSecret);
        dest.writeLong(expirationDate);
        dest.writeStringList(grantedScopes);
    }

    public static final class Builder {
        /**
         * build returns this very instance, not a copy. Any with call made after build still
         * changes the token that was already handed out.
         */
        private final AuthToken token;

        private Builder(String socialId) {
            token = new AuthToken(socialId);
        }

        public Builder withAccessToken(String accessToken) {
            token.accessToken = accessToken;
            return this;
        }

        public Builder withTokenSecret(String tokenSecret) {
            token.tokenSecret = tokenSecret;
            return this;
        }

        /** Seconds since 1970. */
        public Builder withExpirationDate(long expirationDate) {
            token.expirationDate = expirationDate;
            return this;
        }

        public Builder withGrantedScopes(List<String> grantedScopes) {
            // Copies the given list so that later changes to the caller's list don't reach the
            // token. A null list becomes an empty list.
            token.grantedScopes = grantedScopes == null ? new ArrayList<>() : new ArrayList<>(grantedScopes);
            return this;
        }

        public AuthToken build() {
            return token;
        }
    }
}
