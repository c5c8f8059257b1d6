// Stand-in for the ONE store IAP SDK (com.gaa.sdk.iap): what a purchase flow buys.
package com.gaa.sdk.iap;

public final class PurchaseFlowParams {
    final String productId;
    final String productType;
    final int quantity;
    final String developerPayload;
    final String gameUserId;

    private PurchaseFlowParams(Builder builder) {
        productId = builder.productId;
        productType = builder.productType;
        quantity = builder.quantity;
        developerPayload = builder.developerPayload;
        gameUserId = builder.gameUserId;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private String productId;
        private String productType;
        private int quantity = 1;
        private String developerPayload;
        private String gameUserId;

        public Builder setProductId(String productId) {
            this.productId = productId;
            return this;
        }

        public Builder setProductType(String productType) {
            this.productType = productType;
            return this;
        }

        public Builder setQuantity(int quantity) {
            this.quantity = quantity;
            return this;
        }

        public Builder setDeveloperPayload(String developerPayload) {
            this.developerPayload = developerPayload;
            return this;
        }

        public Builder setGameUserId(String gameUserId) {
            this.gameUserId = gameUserId;
            return this;
        }

        public PurchaseFlowParams build() {
            return new PurchaseFlowParams(this);
        }
    }
}
