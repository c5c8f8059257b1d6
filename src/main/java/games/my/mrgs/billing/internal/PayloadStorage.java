package games.my.mrgs.billing.internal;

import games.my.mrgs.MRGSUsers;
import games.my.mrgs.utils.optional.Optional;

/**
 * The developer payload of each sku with the user who bought it, for the stores that keep no
 * promo code (a PayloadStorageV2 under the names they call).
 */
public final class PayloadStorage {
    private final PayloadStorageV2 storage = new PayloadStorageV2();

    public void putPayload(String sku, String developerPayload) {
        storage.save(sku, MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(""), developerPayload, null);
    }

    public Optional<String> getPayload(String sku) {
        return Optional.ofNullable(sku == null ? null : storage.getDeveloperPayload(sku, null));
    }

    public Optional<String> retrieveUserFromPayload(String sku) {
        return Optional.ofNullable(sku == null ? null : storage.getUserId(sku, null));
    }
}
