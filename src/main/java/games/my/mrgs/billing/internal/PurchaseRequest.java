/*
 * Holds the inputs for a purchase of a MyGamesBillingProduct: the product plus application, user,
 * device, locale, payload, promo and store details. Instances are made only through Builder, whose
 * chained setters collect values that build checks before copying them into an immutable request.
 * The getters return the stored values as set, with no defaults.
 */
package games.my.mrgs.billing.internal;

import games.my.mrgs.billing.internal.mygames.MyGamesBillingProduct;

@SuppressWarnings("WeakerAccess")
public final class PurchaseRequest {
    private final MyGamesBillingProduct product;

    private final String applicationId;
    private final String appBuild;
    private final String appVersion;
    private final String appsFlyerId;
    private final String country;
    private final String developerPayload;
    private final String deviceId;
    private final String language;
    private final String authToken;
    private final String userId;
    private final String promoCode;
    private final String storeTitle;

    /**
     * Each call returns a fresh builder with every field null.
     */
    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Only fields set on the builder are copied. Country, language, title and the other optional
     * fields may be null.
     */
    private PurchaseRequest(final Builder builder) {
        this.product = builder.product;
        this.applicationId = builder.applicationId;
        this.userId = builder.userId;
        this.developerPayload = builder.developerPayload;
        this.authToken = builder.authToken;
        this.deviceId = builder.deviceId;
        this.country = builder.country;
        this.language = builder.language;
        this.appVersion = builder.appVersion;
        this.appBuild = builder.appBuild;
        this.storeTitle = builder.storeTitle;
        this.appsFlyerId = builder.appsFlyerId;
        this.promoCode = builder.promoCode;
    }

    public MyGamesBillingProduct getProduct() {
        return product;
    }

    public String getPromoCode() {
        return promoCode;
    }

    public String getStoreTitle() {
        return storeTitle;
    }

    public String getUserId() {
        return userId;
    }

    public String getAuthToken() {
        return authToken;
    }

    public String getLanguage() {
        return language;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getCountry() {
        return country;
    }

    public String getAppsFlyerId() {
        return appsFlyerId;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getAppBuild() {
        return appBuild;
    }

    public String getApplicationId() {
        return applicationId;
    }

    /**
     * Build copies the fields, so later setter calls never change a request already built, and
     * calling build twice yields two requests with the same values.
     */
    public static class Builder {
        private MyGamesBillingProduct product;

        private String applicationId;
        private String appBuild;
        private String appVersion;
        private String appsFlyerId;
        private String country;
        private String developerPayload;
        private String deviceId;
        private String language;
        private String authToken;
        private String userId;
        private String promoCode;
        private String storeTitle;

        private Builder() {
        }

        /**
         * Required; build rejects null.
         */
        public Builder setProduct(final MyGamesBillingProduct product) {
            this.product = product;
            return this;
        }

        public Builder setAppBuild(final String appBuild) {
            this.appBuild = appBuild;
            return this;
        }

        public Builder setAppVersion(final String appVersion) {
            this.appVersion = appVersion;
            return this;
        }

        public Builder setAppsFlyerId(final String appsFlyerId) {
            this.appsFlyerId = appsFlyerId;
            return this;
        }

        public Builder setCountry(final String country) {
            this.country = country;
            return this;
        }

        /**
         * Optional, but build rejects values longer than 255 bytes.
         */
        public Builder setDeveloperPayload(final String developerPayload) {
            this.developerPayload = developerPayload;
            return this;
        }

        public Builder setDeviceId(final String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public Builder setLanguage(final String language) {
            this.language = language;
            return this;
        }

        public Builder setAuthToken(final String authToken) {
            this.authToken = authToken;
            return this;
        }

        public Builder setPromoCode(final String promoCode) {
            this.promoCode = promoCode;
            return this;
        }

        public Builder setStoreTitle(final String storeTitle) {
            this.storeTitle = storeTitle;
            return this;
        }

        /**
         * Required; build rejects null or empty.
         */
        public Builder setUserId(final String userId) {
            this.userId = userId;
            return this;
        }

        /**
         * Required; build rejects null or empty.
         */
        public Builder setApplicationId(final String appId) {
            this.applicationId = appId;
            return this;
        }

        /**
         * Checks run in the order product, application id, user id, payload, so the first bad
         * value decides the exception; the first three throw IllegalArgumentException, the payload
         * check IllegalStateException.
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

            // The limit counts bytes in the platform default charset, not characters: in UTF-8,
            // 127 Cyrillic letters are 254 bytes and pass, while 128 are 256 bytes and fail.
            if (developerPayload != null && developerPayload.getBytes().length > 255) {
                throw new IllegalStateException("developerPayload length exceeded (MAX 255).");
            }

            // Optional fields left unset stay null in the request.
            return new PurchaseRequest(this);
        }
    }
}
