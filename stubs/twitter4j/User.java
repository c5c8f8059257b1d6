// Stand-in for twitter4j (Twitter's service can't be reached here): a Twitter user.
package twitter4j;

public interface User {
    long getId();

    String getScreenName();

    String getName();

    String getLocation();

    String getOriginalProfileImageURL();
}
