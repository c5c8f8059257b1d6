package games.my.mrgs.gdpr;

/** The privacy law an agreement answers: the EU's GDPR, or Korea's PIPA. */
public enum MRGSGDPRRegulation {
    GDPR,
    PIPA
}
