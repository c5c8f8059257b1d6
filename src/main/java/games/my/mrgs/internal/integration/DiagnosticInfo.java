package games.my.mrgs.internal.integration;

/**
 * What one part of the SDK reports to the integration check.
 */
public abstract class DiagnosticInfo {

    public abstract String getIntegrationResult();

    /** "" when there is nothing to recommend. */
    public abstract String getRecommendations();

    public boolean hasSettings() {
        return false;
    }

    public String getSettingsInfo() {
        return "";
    }
}
