package games.my.mrgs.coppa;

/** The COPPA pages (asset paths) and whether a restricted user is shown the restrict page. */
public interface MRGSCOPPAParameters {
    String getBirthdayFile();

    String getEmailFile();

    String getCheckFile();

    String getRestrictFile();

    boolean isRestrictEnabled();
}
