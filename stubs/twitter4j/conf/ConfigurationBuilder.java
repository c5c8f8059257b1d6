// Stand-in for twitter4j (Twitter's service can't be reached here): builds a Configuration; the
// stand-in signs no requests, so the consumer secret goes unused.
package twitter4j.conf;

public final class ConfigurationBuilder {
    private String consumerKey;

    public ConfigurationBuilder setDebugEnabled(boolean enabled) {
        return this;
    }

    public ConfigurationBuilder setOAuthConsumerKey(String key) {
        consumerKey = key;
        return this;
    }

    public ConfigurationBuilder setOAuthConsumerSecret(String secret) {
        return this;
    }

    public Configuration build() {
        return new Configuration(consumerKey);
    }
}
