// Stand-in for the ONE store IAP SDK (com.gaa.sdk.iap): the products asked about and their type ("all").
package com.gaa.sdk.iap;

import java.util.ArrayList;
import java.util.List;

public final class ProductDetailsParams {
    final List<String> productIds;
    final String productType;

    private ProductDetailsParams(Builder builder) {
        this.productIds = builder.productIds;
        this.productType = builder.productType;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private List<String> productIds = new ArrayList<>();
        private String productType;

        public Builder setProductIdList(List<String> productIds) {
            this.productIds = new ArrayList<>(productIds);
            return this;
        }

        public Builder setProductType(String productType) {
            this.productType = productType;
            return this;
        }

        public ProductDetailsParams build() {
            return new ProductDetailsParams(this);
        }
    }
}
