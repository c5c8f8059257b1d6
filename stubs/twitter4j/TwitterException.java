// Stand-in for twitter4j (Twitter's service can't be reached here): a failed call, with the HTTP
// status (-1 when the service wasn't reached).
package twitter4j;

public class TwitterException extends Exception {
    private final int statusCode;

    public TwitterException(String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
