/*
 * Builds the nested request maps for MRGSTransferManager. BankCheckReceipt gathers purchase
 * details through chained setters into two maps: top-level form fields and a "product" sub-map.
 * build() then joins them with the action, the platform name and send-at-once, secure sending
 * options. The setters can be called in any order before build, and a later call for the same key
 * replaces the earlier value.
 */
package games.my.mrgs.internal;

import games.my.mrgs.MRGSMap;

/**
 * A request to the MRGS server, built into the map that MRGSTransferManager sends: "GET" (with
 * the "action"), "POST" and "SENDING_PARAMS" ("SEND_NOW", "SECURE").
 */
public abstract class MRGSRequest {

    /**
     * Each call returns a new top-level map.
     */
    public abstract MRGSMap build();

    /** Asks the server to validate a store purchase; answered to the "BankCheckReceipt" handler. */
    public static class BankCheckReceipt extends MRGSRequest {
        public static final String ACTION = "BankCheckReceipt";

        private final boolean restore;
        /**
         * Top-level POST fields; only put() and setProductSku write here.
         */
        private final MRGSMap post = new MRGSMap();
        /**
         * Goes into the POST body as the nested "product" map.
         */
        private final MRGSMap product = new MRGSMap();

        /** restore: the purchase comes from restoring the user's purchases. */
        public BankCheckReceipt(boolean restore) {
            this.restore = restore;
        }

        public BankCheckReceipt setPrice(double price, String currency) {
            // Numeric price with its currency; the String overload writes the same "price" key, so
            // whichever setter runs last decides it.
            product.put("price", price);
            product.put("localeIdentifier", currency);
            return this;
        }

        /** The store's display price, when no amount and currency are known. */
        public BankCheckReceipt setPrice(String price) {
            // Leaves any "localeIdentifier" already set: setPrice(1.99, "USD") then
            // setPrice("$1.99") sends price "$1.99" with "USD".
            product.put("price", price);
            return this;
        }

        public BankCheckReceipt addOfferPrice(double price, String currency) {
            product.put("offerPrice", price);
            product.put("offerLocaleIdentifier", currency);
            return this;
        }

        public BankCheckReceipt addOfferPrice(String price) {
            product.put("offerPrice", price);
            return this;
        }

        public BankCheckReceipt setProductDescription(String description) {
            product.put("localizedDescription", description);
            return this;
        }

        public BankCheckReceipt setProductTitle(String title) {
            product.put("localizedTitle", title);
            return this;
        }

        public BankCheckReceipt setProductSku(String sku) {
            // The SKU fills two fields: the product's identifier, which build() also copies to the
            // GET "sq" param, and the top-level "transactionIdentifier".
            product.put("productIdentifier", sku);
            post.put("transactionIdentifier", sku);
            return this;
        }

        public BankCheckReceipt setProductType(String type) {
            product.put("type", type);
            return this;
        }

        public BankCheckReceipt setTransactionReceipt(String receipt) {
            return put("transactionReceipt", receipt);
        }

        public BankCheckReceipt setTransactionId(String transactionId) {
            return put("transactionId", transactionId);
        }

        public BankCheckReceipt setDeveloperPayload(String payload) {
            return put("developerPayload", payload);
        }

        public BankCheckReceipt setQuantity(int quantity) {
            return put("quantity", quantity);
        }

        public BankCheckReceipt setPromoCode(String promoCode) {
            return put("promocode", promoCode);
        }

        /** Marks a purchase that the store gave without an order (a redeemed promo code). */
        public BankCheckReceipt setPromoFlag(boolean promo) {
            // Sent as the integer 1 or 0, not as a boolean.
            return put("promo", promo ? 1 : 0);
        }

        public BankCheckReceipt setBilling(String billing) {
            return put("billing", billing);
        }

        public BankCheckReceipt setUserId(String userId) {
            return put("userId", userId);
        }

        public BankCheckReceipt setCarrierId(String carrierId) {
            return put("carrierId", carrierId);
        }

        public BankCheckReceipt setAnalyticsPriceMicros(String micros) {
            return put("analyticsPriceMicros", micros);
        }

        public BankCheckReceipt setAnalyticsPriceCurrency(String currency) {
            return put("analyticsPriceCurrency", currency);
        }

        /** Google Play's purchase: its original JSON, the purchase data and their signature. */
        public BankCheckReceipt setGooglePurchaseInfo(String purchaseInfo, String purchaseData, String signature) {
            // Nested under the "google" key; a second call replaces the whole sub-map.
            MRGSMap google = new MRGSMap();
            google.put("purchaseInfo", purchaseInfo);
            google.put("purchaseData", purchaseData);
            google.put("signature", signature);
            return put("google", google);
        }

        public BankCheckReceipt setHuaweiPurchaseInfo(String productId, String orderId, String type,
                                                      long priceMicros, String currency) {
            MRGSMap huawei = new MRGSMap();
            huawei.put("productId", productId);
            huawei.put("orderId", orderId);
            huawei.put("type", type);
            // Amount in micros as given: 1.99 is 1990000.
            huawei.put("price_amount_micros", priceMicros);
            huawei.put("price_currency_code", currency);
            return put("huawei", huawei);
        }

        private BankCheckReceipt put(String key, Object value) {
            // A null value is skipped, so passing null leaves any earlier value for that key in
            // place.
            if (value != null) {
                post.put(key, value);
            }
            return this;
        }

        @Override
        public MRGSMap build() {
            MRGSMap get = new MRGSMap("action", ACTION);
            // "sq" is the SKU from setProductSku, or null when it was never set.
            get.put("sq", product.get("productIdentifier"));
            MRGSMap body = new MRGSMap(post);
            body.put("product", new MRGSMap(product));
            body.put("platform", "Android");
            if (restore) {
                // The flag is sent as 1 only for restores; a normal purchase leaves "restore" out.
                body.put("restore", 1);
            }
            // SEND_NOW makes MRGSTransferManager flush its queue at once instead of waiting for
            // the delayed send.
            MRGSMap sending = new MRGSMap("SEND_NOW", true).addObject("SECURE", true);
            return new MRGSMap("GET", get).addObject("POST", body).addObject("SENDING_PARAMS", sending);
        }
    }
}
