// Stand-in for twitter4j (Twitter's service can't be reached here): the user's access token and
// secret that an OAuth 1.0a sign-in gives.
package twitter4j.auth;

public final class AccessToken {
    private final String token;
    private final String tokenSecret;
    private final long userId;
    private final String screenName;

    public AccessToken(String token, String tokenSecret, long userId, String screenName) {
        this.token = token;
        this.tokenSecret = tokenSecret;
        this.userId = userId;
        this.screenName = screenName;
    }

    public String getToken() {
        return token;
    }

    public String getTokenSecret() {
        return tokenSecret;
    }

    public long getUserId() {
        return userId;
    }

    public String getScreenName() {
        return screenName;
    }
}
