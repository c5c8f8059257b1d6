// Stand-in for twitter4j (Twitter's service can't be reached here): makes a Twitter client.
package twitter4j;

import twitter4j.conf.Configuration;

public final class TwitterFactory {
    private final Configuration configuration;

    public TwitterFactory(Configuration configuration) {
        this.configuration = configuration;
    }

    public Twitter getInstance() {
        return new Twitter(configuration);
    }
}
