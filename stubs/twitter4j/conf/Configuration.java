// Stand-in for twitter4j (Twitter's service can't be reached here): the app's consumer key.
package twitter4j.conf;

public final class Configuration {
    private final String consumerKey;

    Configuration(String consumerKey) {
        this.consumerKey = consumerKey;
    }

    public String getOAuthConsumerKey() {
        return consumerKey;
    }
}
