package games.my.mrgs.coppa.internal.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.coppa.MRGSCOPPA;
import games.my.mrgs.coppa.MRGSCOPPAShowResult;
import games.my.mrgs.coppa.internal.CoppaIml;
import games.my.mrgs.coppa.internal.CoppaStorage;
import games.my.mrgs.coppa.internal.ResultHandler;
import games.my.mrgs.coppa.internal.data.MRGSCheckEmailResult;
import games.my.mrgs.coppa.internal.data.MRGSSendEmailResult;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The COPPA pages in a web view. The pages answer through the "MRGSCOPPA" JavaScript interface:
 * birthday(unix seconds) ends the flow for an adult (USER_OVERAGED) or leads a child to the email
 * page; email(address) sends the parent's email and leads to the check page; check() asks whether
 * a parent accepted (AGREEMENT_ACCEPTED) or, with the restrict page on, shows it; close() ends the
 * flow while the parent's answer is awaited (UNKNOWN). A flow with pending emails opens at the
 * check page. localization() gives the pages their texts; a refused email calls the page's
 * emailFailed() and an unconfirmed check its notConfirmed().
 */
public final class CoppaDialog extends Dialog {
    private static final int ADULT_AGE = 13;

    private final CoppaOptions options;
    private final ResultHandler resultHandler;
    private final CoppaIml coppa = (CoppaIml) MRGSCOPPA.getInstance();
    private final WebView page;
    private String birthday;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private CoppaDialog(Activity activity, CoppaOptions options, ResultHandler resultHandler) {
        super(activity, android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen);
        this.options = options;
        this.resultHandler = resultHandler;
        setTitle(options.getUiLocalization().getTitle());
        setCancelable(false);
        page = new WebView(activity);
        page.getSettings().setJavaScriptEnabled(true);
        page.addJavascriptInterface(this, "MRGSCOPPA");
        setContentView(page);
        load(storage().hasSavedPendingEmails() ? options.getCheckFile() : options.getBirthdayFile());
    }

    public static void show(Activity activity, CoppaOptions options, ResultHandler resultHandler) {
        new CoppaDialog(activity, options, resultHandler).show();
    }

    @JavascriptInterface
    public void birthday(String unixSeconds) {
        MRGSThreadUtil.runOnUiThread(() -> {
            Calendar adult = Calendar.getInstance();
            adult.add(Calendar.YEAR, -ADULT_AGE);
            birthday = unixSeconds;
            if (Long.parseLong(unixSeconds) * 1000 <= adult.getTimeInMillis()) {
                storage().setAcceptedAdultUser();
                finish(MRGSCOPPAShowResult.Reason.USER_OVERAGED);
            } else {
                load(options.getEmailFile());
            }
        });
    }

    @JavascriptInterface
    public void email(String email) {
        coppa.sendEmail(email, birthday, new MRGSCOPPA.OnResponseCallback<MRGSSendEmailResult>() {
            @Override
            public void onSuccess(MRGSSendEmailResult result) {
                storage().addPendingEmail(email);
                load(options.getCheckFile());
            }

            @Override
            public void onFailure(MRGSError error) {
                MRGSLog.d("COPPA email not sent: " + error);
                page.evaluateJavascript("emailFailed()", null);
            }
        });
    }

    @JavascriptInterface
    public void check() {
        coppa.checkEmails(new ArrayList<>(storage().getPendingEmails()), new MRGSCOPPA.OnResponseCallback<MRGSCheckEmailResult>() {
            @Override
            public void onSuccess(MRGSCheckEmailResult result) {
                if (!result.getAcceptedEmails().isEmpty()) {
                    storage().acceptEmails(result.getAcceptedEmails());
                    finish(MRGSCOPPAShowResult.Reason.AGREEMENT_ACCEPTED);
                } else if (options.isRestrictEnabled()) {
                    load(options.getRestrictFile());
                } else {
                    page.evaluateJavascript("notConfirmed()", null);
                }
            }

            @Override
            public void onFailure(MRGSError error) {
                MRGSLog.d("COPPA emails not checked: " + error);
            }
        });
    }

    /** The pages' texts in the user's language, as a JSON object ("{}" when the asset has none). */
    @JavascriptInterface
    public String localization() {
        return options.getHtmlLocalization() == null ? "{}" : options.getHtmlLocalization().toJson().toString();
    }

    @JavascriptInterface
    public void close() {
        MRGSThreadUtil.runOnUiThread(() -> finish(MRGSCOPPAShowResult.Reason.UNKNOWN));
    }

    private void load(String file) {
        page.loadUrl("file:///android_asset/" + file);
    }

    private CoppaStorage storage() {
        return coppa.getEmailStorage();
    }

    private void finish(MRGSCOPPAShowResult.Reason reason) {
        dismiss();
        ResultHandler.sendResult(resultHandler, reason);
    }
}
