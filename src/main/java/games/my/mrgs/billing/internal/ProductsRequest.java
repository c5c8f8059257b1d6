/*
 * Immutable request carrying a SKU list, an application id and an optional payload. Instances can
 * only come from the builder, which rejects a missing SKU list or an empty application id.
 */
package games.my.mrgs.billing.internal;

import java.util.ArrayList;
import java.util.List;

public final class ProductsRequest {

    private final List<String> skus;
    private final String appId;
    private final String payload;

    public static Builder builder() {
        return new Builder();
    }

    public String getAppId() {
        return appId;
    }

    public String getPayload() {
        return payload;
    }

    /**
     * Returns the list that the builder copied, not a fresh copy.
     */
    public List<String> getSkus() {
        return skus;
    }

    private ProductsRequest(List<String> skus, String appId, String payload) {
        this.skus = skus;
        this.appId = appId;
        this.payload = payload;
    }


    public static class Builder {

        private Builder() {
        }

        public Builder setSkus(List<String> skus) {
            // Copies the caller's list, so later changes to it do not reach the request. A null
            // argument fails here, inside the ArrayList constructor.
            this.skus = new ArrayList<>(skus);
            return this;
        }

        private List<String> skus;
        private String appId;
        private String payload;

        public Builder setPayload(String payload) {
            this.payload = payload;
            return this;
        }

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        /**
         * Only the SKU list and the application id are required. An empty SKU list is accepted,
         * and the payload may be null.
         */
        public ProductsRequest build() {
            if (skus == null) {
                throw new IllegalArgumentException("Sku cannot be null");
            }
            if (appId == null || appId.length() == 0) {
                throw new IllegalArgumentException("Application id cannot be null or empty");
            }
            return new ProductsRequest(skus, appId, payload);
        }
    }
}
