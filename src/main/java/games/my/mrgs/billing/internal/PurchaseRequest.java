package games.my.mrgs.billing.internal;

import games.my.mrgs.billing.internal.mygames.MyGamesBillingProduct;

/**
 * Immutable purchase parameters for a MyGames product. It can only be built through Builder, which
 * checks the required fields.
 */
@SuppressWarnings("WeakerAccess")
public final class PurchaseRequest {
    private final MyGamesBillingProduct product;

    private final String applicationId;
    private final String currency;
    private final String region;
    private final String productTitle;
    private final String purchaseToken;
    private final String developerPayload;
    private final String signature;
    private final String orderId;
    private final String transactionId;
    private final String userId;
    private final String serverId;
    private final String extra;

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Only fields set on the builder are copied. Region, currency, title and the other optional
     * fields may be null.
     */
    private PurchaseRequest(final Builder builder) {
        this.product = builder.product;
        this.applicationId = builder.applicationId;
        this.userId = builder.userId;
        this.developerPayload = builder.developerPayload;
        this.transactionId = builder.transactionId;
        this.signature = builder.signature;
        this.purchaseToken = builder.purchaseToken;
        this.orderId = builder.orderId;
        this.region = builder.region;
        this.currency = builder.currency;
        this.extra = builder.extra;
        this.productTitle = builder.productTitle;
        this.serverId = builder.serverId;
    }

    public MyGamesBillingProduct getProduct() {
        return product;
    }

    public String getServerId() {
        return serverId;
    }

    public String getExtra() {
        return extra;
    }

    public String getUserId() {
        return userId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSignature() {
        return signature;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getProductTitle() {
        return productTitle;
    }

    public String getRegion() {
        return region;
    }

    public String getCurrency() {
        return currency;
    }

    public String getApplicationId() {
        return applicationId;
    }

    /**
     * A mutable builder that is not thread-safe. Setters accept null, and validation happens only
     * in build().
     */
    public static class Builder {
        private MyGamesBillingProduct product;

        private String applicationId;
        private String currency;
        private String region;
        private String productTitle;
        private String purchaseToken;
        private String developerPayload;
        private String signature;
        private String orderId;
        private String transactionId;
        private String userId;
        private String serverId;
        private String extra;

        private Builder() {
        }

        public Builder setProduct(final MyGamesBillingProduct product) {
            this.product = product;
            return this;
        }

        public Builder setCurrency(final String currency) {
            this.currency = currency;
            return this;
        }

        public Builder setRegion(final String region) {
            this.region = region;
            return this;
        }

        public Builder setProductTitle(final String productTitle) {
            this.productTitle = productTitle;
            return this;
        }

        public Builder setPurchaseToken(final String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        public Builder setDeveloperPayload(final String developerPayload) {
            this.developerPayload = developerPayload;
            return this;
        }

        public Builder setSignature(final String signature) {
            this.signature = signature;
            return this;
        }

        public Builder setOrderId(final String orderId) {
            this.orderId = orderId;
            return this;
        }

        public Builder setTransactionId(final String transactionId) {
            this.transactionId = transactionId;
            return this;
        }

        public Builder setServerId(final String serverId) {
            this.serverId = serverId;
            return this;
        }

        public Builder setExtra(final String extra) {
            this.extra = extra;
            return this;
        }

        public Builder setUserId(final String userId) {
            this.userId = userId;
            return this;
        }

        public Builder setApplicationId(final String appId) {
            this.applicationId = appId;
            return this;
        }

        /**
         * Requires a product, a non-empty application id and a non-empty user id, otherwise it
         * throws IllegalArgumentException. The payload limit violation throws
         * IllegalStateException instead.
         */
        public PurchaseRequest build() {
            if (product == null) {
                throw new IllegalArgumentException("Product cannot be null.");
            }

            if (applicationId == null || applicationId.length() == 0) {
                throw new IllegalArgumentException("Application id cannot be null or empty");
            }

            if (userId == null || userId.length() == 0) {
                throw new IllegalArgumentException("UserId cannot be null or empty.");
            }

            // The limit counts bytes in the platform charset, not characters. For example, 100
            // three-byte characters equal 300 bytes and are rejected.
            if (developerPayload != null && developerPayload.getBytes().length > 255) {
                throw new IllegalStateException("developerPayload length exceeded (MAX 255).");
            }

            return new PurchaseRequest(this);
        }
    }
}
