/*
 * Holds the answer to a products request in one of two forms: found and unknown items with no
 * error, or an error with two empty lists.
 */
package games.my.mrgs.billing;

import games.my.mrgs.MRGSError;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The answer to a products request: the products the store knows, and the requested ids it
 * doesn't; or the error that stopped the request.
 */
public final class BankProductsResponse implements MRGSBillingEntities.MRGSBankProductsResponse {
    private final List<MRGSBillingProduct> validItems;
    private final List<String> invalidItems;
    private final MRGSError error;

    private BankProductsResponse(List<MRGSBillingProduct> validItems, List<String> invalidItems, MRGSError error) {
        this.validItems = validItems;
        this.invalidItems = invalidItems;
        this.error = error;
    }

    public static BankProductsResponse newInstance(List<? extends MRGSBillingProduct> validItems, Collection<String> invalidItems) {
        // Both lists are copied, so later changes to the caller's collections don't show here.
        return new BankProductsResponse(new ArrayList<>(validItems), new ArrayList<>(invalidItems), null);
    }

    public static BankProductsResponse newInstance(MRGSError error) {
        // Empty lists rather than nulls, so callers can iterate without checking isError first.
        return new BankProductsResponse(Collections.emptyList(), Collections.emptyList(), error);
    }

    @Override
    public MRGSError getError() {
        return error;
    }

    @Override
    public List<String> getInvalidItems() {
        return invalidItems;
    }

    @Override
    public List<MRGSBillingProduct> getValidItems() {
        return validItems;
    }

    @Override
    public boolean isError() {
        // Depends only on error. If every requested id is invalid but no error is set, isError is
        // still false.
        return error != null;
    }

    @Override
    public String toString() {
        return "BankProductsResponse{validItems=" + validItems + ", invalidItems=" + invalidItems + ", error=" + error + '}';
    }
}
