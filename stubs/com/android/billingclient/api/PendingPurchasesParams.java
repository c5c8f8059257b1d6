// Stand-in for Play Billing Library 7 (com.android.billingclient.api), which needs the Play Store app.
package com.android.billingclient.api;

public final class PendingPurchasesParams {
    boolean oneTimeProducts;
    boolean prepaidPlans;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final PendingPurchasesParams params = new PendingPurchasesParams();

        public Builder enableOneTimeProducts() {
            params.oneTimeProducts = true;
            return this;
        }

        public Builder enablePrepaidPlans() {
            params.prepaidPlans = true;
            return this;
        }

        public PendingPurchasesParams build() {
            return params;
        }
    }
}
