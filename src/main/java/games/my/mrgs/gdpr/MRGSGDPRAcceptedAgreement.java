/*
 * Holds the three facts of an accepted agreement in final fields set once by the constructor, so
 * an instance never changes after it is built; ComplianceCenter builds one from VersionHandler's
 * stored values.
 */
package games.my.mrgs.gdpr;

/** The agreement the user accepted: its version, when (Unix seconds), and whether with advertising. */
public final class MRGSGDPRAcceptedAgreement {
    private final int version;
    private final long time;
    private final boolean withAdvertising;

    public MRGSGDPRAcceptedAgreement(int version, long time, boolean withAdvertising) {
        this.version = version;
        this.time = time;
        this.withAdvertising = withAdvertising;
    }

    public int getVersion() {
        return version;
    }

    public long getTime() {
        return time;
    }

    public boolean isWithAdvertising() {
        return withAdvertising;
    }

    @Override
    public String toString() {
        // Prints every field for logs; the time appears as the raw number.
        return "MRGSGDPRAcceptedAgreement{version=" + version + ", time=" + time + ", withAdvertising=" + withAdvertising + "}";
    }
}
