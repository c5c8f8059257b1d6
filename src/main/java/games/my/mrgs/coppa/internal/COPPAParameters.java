/*
 * Returns fixed values: the same four page paths under a coppa folder on every call, and
 * isRestrictEnabled always false, so a restricted user is not shown the restrict page.
 */
package games.my.mrgs.coppa.internal;

import games.my.mrgs.coppa.MRGSCOPPAParameters;

/** The COPPA pages in the app's assets, and the restrict page off. */
final class COPPAParameters implements MRGSCOPPAParameters {

    @Override
    public String getBirthdayFile() {
        return "coppa/coppa_birthday.html";
    }

    @Override
    public String getEmailFile() {
        return "coppa/coppa_email.html";
    }

    @Override
    public String getCheckFile() {
        return "coppa/coppa_check.html";
    }

    @Override
    public String getRestrictFile() {
        return "coppa/coppa_restrict.html";
    }

    @Override
    public boolean isRestrictEnabled() {
        return false;
    }
}
