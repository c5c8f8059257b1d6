package games.my.mrgs.gdpr;

/** The agreement the user is asked to accept, and the regulation it answers. */
public interface MRGSGDPRAgreement {
    MRGSGDPRRegulation getRegulation();
}
