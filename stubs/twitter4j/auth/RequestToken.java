// Stand-in for twitter4j (Twitter's service can't be reached here): the request token of an OAuth
// 1.0a sign-in, and the page where the user authorizes it.
package twitter4j.auth;

public final class RequestToken {
    private final String token;
    private final String tokenSecret;

    public RequestToken(String token, String tokenSecret) {
        this.token = token;
        this.tokenSecret = tokenSecret;
    }

    public String getToken() {
        return token;
    }

    public String getAuthorizationURL() {
        return "https://api.twitter.com/oauth/authenticate?oauth_token=" + token;
    }
}
