package games.my.mrgs.gdpr;

/** Why the agreement must be shown, or NONE. */
public enum MRGSGDPRShowReason {
    NONE,
    INITIAL,
    PUBLISHER_UPDATE,
    VERSION_UPDATE
}
