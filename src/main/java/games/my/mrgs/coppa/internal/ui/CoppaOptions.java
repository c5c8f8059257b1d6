/*
 * Carries the COPPA dialog's settings to CoppaDialog, which reads them as it moves between pages.
 * Values are written only through Builder, whose setters may come in any order and each return the
 * builder for chaining. A field that is never set keeps the Java default, null or false.
 */
package games.my.mrgs.coppa.internal.ui;

import games.my.mrgs.coppa.internal.data.Localization;
import games.my.mrgs.coppa.internal.data.UiLocalization;

/** What the COPPA dialog shows: the pages (asset paths), the restrict page switch and the texts. */
public final class CoppaOptions {
    private String appId;
    private String birthdayFile;
    private String emailFile;
    private String checkFile;
    private String restrictFile;
    /**
     * Defaults to false, so unless it is set, a check that finds no accepted email runs the page's
     * notConfirmed() instead of loading the restrict page.
     */
    private boolean restrictEnabled;
    private Localization htmlLocalization;
    /**
     * Must be set before the dialog is built: CoppaDialog reads its title in the constructor
     * without a null check.
     */
    private UiLocalization uiLocalization;

    private CoppaOptions() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getAppId() {
        return appId;
    }

    public String getBirthdayFile() {
        return birthdayFile;
    }

    public String getEmailFile() {
        return emailFile;
    }

    public String getCheckFile() {
        return checkFile;
    }

    public String getRestrictFile() {
        return restrictFile;
    }

    public boolean isRestrictEnabled() {
        return restrictEnabled;
    }

    /** The pages' texts; null when the asset has none. */
    public Localization getHtmlLocalization() {
        return htmlLocalization;
    }

    public UiLocalization getUiLocalization() {
        return uiLocalization;
    }

    public static final class Builder {
        /**
         * One instance, filled in place by every setter.
         */
        private final CoppaOptions options = new CoppaOptions();

        public Builder setAppId(String value) {
            options.appId = value;
            return this;
        }

        public Builder setBirthdayFile(String value) {
            options.birthdayFile = value;
            return this;
        }

        public Builder setEmailFile(String value) {
            options.emailFile = value;
            return this;
        }

        public Builder setCheckFile(String value) {
            options.checkFile = value;
            return this;
        }

        public Builder setRestrictFile(String value) {
            options.restrictFile = value;
            return this;
        }

        public Builder setRestrictEnabled(boolean value) {
            options.restrictEnabled = value;
            return this;
        }

        public Builder setHtmlLocalization(Localization value) {
            options.htmlLocalization = value;
            return this;
        }

        public Builder setUiLocalization(UiLocalization value) {
            options.uiLocalization = value;
            return this;
        }

        /**
         * Hands out that very instance rather than a copy, so later setter calls on the same
         * builder still change options already built.
         */
        public CoppaOptions build() {
            return options;
        }
    }
}
