/*
 * Wraps the answer to the integration check. MRGSIntegrationCheck builds it from the "response"
 * entry, or from the whole answer when that entry is not a map.
 */
package games.my.mrgs.internal.integration;

import games.my.mrgs.MRGSMap;

/** The server's answer to the integration check. */
public final class CheckIntegrationResult {
    private final MRGSMap originalResponse;

    CheckIntegrationResult(MRGSMap originalResponse) {
        this.originalResponse = originalResponse;
    }

    public MRGSMap getOriginalResponse() {
        return originalResponse;
    }
}
