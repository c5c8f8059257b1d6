/*
 * Groups the billing data types shared between the public API and the store implementations: two
 * request classes the caller fills in, and three read-only result interfaces.
 * MRGSBankProductsRequest collects product ids, each paired with a developer payload, for
 * requestProductsInfo, while MRGSBankPurchaseRequest carries one product id and its purchase
 * options for buyItem.
 */
package games.my.mrgs.billing;

import games.my.mrgs.MRGSError;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.optional.Optional;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class MRGSBillingEntities {

    /**
     * Private so the class serves only as a holder of the nested types.
     */
    private MRGSBillingEntities() {
    }

    public interface MRGSBankPurchaseResult {

        String getDeveloperPayload();
        MRGSError getError();
        String getProductId();
        MRGSBillingProduct getPurchaseItem();
        MRGSBankTransaction getTransaction();
        boolean isError();

    }

    public static class MRGSBankProductsRequest {
        /**
         * A HashSet, so pairs come back in no set order and a pair equal by MRGSPair's equals to
         * one already present is kept once; the same id with two different payloads gives two
         * entries.
         */
        private final Set<MRGSPair<String, String>> items = new HashSet<>();

        public MRGSBankProductsRequest() {
        }

        public MRGSBankProductsRequest(String itemId, String developerPayload) {
            add(itemId, developerPayload);
        }

        public void add(String itemId, String developerPayload) {
            add(Collections.singletonList(itemId), developerPayload);
        }

        /**
         * Every id in the collection gets the same payload; an empty collection adds nothing.
         */
        public void add(Collection<String> itemIds, String developerPayload) {
            for (String item: itemIds) {
                items.add(new MRGSPair<>(item, developerPayload));
            }
        }

        /**
         * Returns the live set, not a copy, so changes made through it change the request.
         */
        public Set<MRGSPair<String, String>> getItems() {
            return items;
        }

        public boolean isEmpty() {
            return items.isEmpty();
        }

        @Override
        public String toString() {
            return "MRGSBankProductsRequest{" +
                    "items=" + items +
                    '}';
        }
    }

    public static class MRGSBankPurchaseRequest {

        private static final int DEFAULT_QUANTITY = 1;
        /**
         * Final and set only by the constructors; the one-argument form leaves it empty.
         */
        private final Optional<String> developerPayload;
        private final String productId;
        private Optional<String> oldSubscriptionId = Optional.empty();
        private String obfuscatedAccountId;
        private String obfuscatedProfileId;
        private String promoCode;
        /**
         * Always at least 1: the constructors and setQuantity replace any value of 0 or below with
         * DEFAULT_QUANTITY, so 0 or -3 become 1 while 5 stays 5.
         */
        private int quantity;

        public MRGSBankPurchaseRequest(String productId) {
            this.productId = productId;
            this.developerPayload = Optional.empty();
            this.quantity = DEFAULT_QUANTITY;
        }

        public MRGSBankPurchaseRequest(String productId, String developerPayload) {
            this.productId = productId;
            this.developerPayload = Optional.of(developerPayload);
            this.quantity = DEFAULT_QUANTITY;
        }

        public MRGSBankPurchaseRequest(String productId, String developerPayload, int quantity) {
            this.productId = productId;
            this.developerPayload = Optional.of(developerPayload);
            if (quantity <= 0) {
                this.quantity = DEFAULT_QUANTITY;
            } else {
                this.quantity = quantity;
            }
        }

        public Optional<String> getDeveloperPayload() {
            return developerPayload;
        }

        public String getObfuscatedAccountId() {
            return obfuscatedAccountId;
        }

        public String getObfuscatedProfileId() {
            return obfuscatedProfileId;
        }

        /**
         * Unwraps the optional, so null comes back until setOldSubscriptionId has been called.
         */
        public String getOldSubscriptionId() {
            return oldSubscriptionId.orElse(null);
        }

        public String getProductId() {
            return productId;
        }

        public String getPromoCode() {
            return promoCode;
        }

        public int getQuantity() {
            return quantity;
        }

        public boolean hasDeveloperPayload() {
            return developerPayload.isPresent();
        }

        public void setObfuscatedAccountId(String obfuscatedAccountId) {
            this.obfuscatedAccountId = obfuscatedAccountId;
        }

        public void setObfuscatedProfileId(String obfuscatedProfileId) {
            this.obfuscatedProfileId = obfuscatedProfileId;
        }

        public void setOldSubscriptionId(String oldSubscriptionId) {
            this.oldSubscriptionId = Optional.of(oldSubscriptionId);
        }

        public void setPromoCode(String promoCode) {
            this.promoCode = promoCode;
        }

        public void setQuantity(int quantity) {
            if (quantity <= 0) {
                this.quantity = DEFAULT_QUANTITY;
            } else {
                this.quantity = quantity;
            }
        }

        @Override
        public String toString() {
            // Quantity is printed inside quotes like the string fields, for example quantity='2'.
            return "MRGSBankPurchaseRequest{" +
                    "productId='" + productId + '\'' +
                    ", developerPayload=" + developerPayload +
                    ", oldSubscriptionId=" + oldSubscriptionId +
                    ", obfuscatedAccountId='" + obfuscatedAccountId + '\'' +
                    ", obfuscatedProfileId='" + obfuscatedProfileId + '\'' +
                    ", promoCode='" + promoCode + '\'' +
                    ", quantity='" + quantity + '\'' +
                    '}';
        }
    }

    public interface MRGSBankProductsResponse {

        MRGSError getError();
        List<String> getInvalidItems();
        List<MRGSBillingProduct> getValidItems();
        boolean isError();

    }

    /**
     * Implemented by BankTransaction, whose factories leave USD, sandbox and the first-purchase
     * flags unset until their setters run.
     */
    public interface MRGSBankTransaction {

        long getOriginalPurchaseTime();
        int getQuantity();
        String getRawPurchaseResult();
        String getSignature();
        String getTransactionId();
        double getUsd();
        boolean isFirstForApplication();
        boolean isFirstForDevice();
        boolean isFirstForUser();
        boolean isSandbox();

    }

}
