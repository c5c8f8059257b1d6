/*
 * Holds an immutable-field HTTP request built through Builder: a required URL, an optional body
 * and ordered headers. The method is not stored: it follows from whether a body was set. Body
 * pairs the content with its media type.
 */
package games.my.mrgs.internal.api;

import games.my.mrgs.internal.utils.Preconditions;

import java.util.LinkedHashMap;
import java.util.Map;

/** An HTTP request: GET, or POST with a body. */
public final class HttpRequest {
    private final String url;
    private final Body body;
    private final Map<String, String> headers;

    private HttpRequest(Builder builder) {
        this.url = builder.url;
        this.body = builder.body;
        // The builder's own header map is used, not a copy, so header() calls on the builder after
        // build() also show in this request.
        this.headers = builder.headers;
    }

    public String url() {
        return url;
    }

    /** "POST" with a body, else "GET". */
    public String method() {
        // A POST with empty content is still "POST", since only a null body means GET.
        return body != null ? "POST" : "GET";
    }

    public Body body() {
        return body;
    }

    public Map<String, String> headers() {
        return headers;
    }

    public static final class Builder {
        private final Map<String, String> headers = new LinkedHashMap<>();
        private String url;
        private Body body;

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder post(Body body) {
            // A null body is rejected, so post() can't be used to switch back to GET.
            this.body = Preconditions.checkNotNull(body, "Body cannot be null.");
            return this;
        }

        public Builder header(String name, String value) {
            headers.put(name, value);
            return this;
        }

        public HttpRequest build() {
            // The URL is the only required part; build() fails without it.
            Preconditions.checkNotNull(url, "Url cannot be null.");
            return new HttpRequest(this);
        }
    }

    public static final class Body {
        private final MediaType contentType;
        private final String content;

        private Body(MediaType contentType, String content) {
            this.contentType = contentType;
            // Null content becomes "", so content() never returns null.
            this.content = content == null ? "" : content;
        }

        public static Body create(MediaType contentType, String content) {
            return new Body(contentType, content);
        }

        public MediaType contentType() {
            return contentType;
        }

        public String content() {
            return content;
        }
    }
}
