/*
 * Decides whether the COPPA age and email dialog must be shown and, if so, shows it with localized
 * options. Each result goes to the registered listener and to a per-call callback. The decision
 * reads the local CoppaStorage and then GDPR agreement and compliance state. Storage is created
 * lazily, once, by the synchronized initStorageOnce. setUp must supply both credentials before
 * showCoppaFlowIfNeed, or the flow ends with an appIdNotSet error. Email creation and checks run
 * on a background thread through CoppaApi, and their results are posted to the UI thread.
 */
package games.my.mrgs.coppa.internal;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGService;
import games.my.mrgs.coppa.MRGSCOPPA;
import games.my.mrgs.coppa.MRGSCOPPAException;
import games.my.mrgs.coppa.MRGSCOPPAParameters;
import games.my.mrgs.coppa.MRGSCOPPAShowResult;
import games.my.mrgs.coppa.internal.api.Callback;
import games.my.mrgs.coppa.internal.api.CoppaApi;
import games.my.mrgs.coppa.internal.api.CoppaApiImpl;
import games.my.mrgs.coppa.internal.data.Localization;
import games.my.mrgs.coppa.internal.data.MRGSCheckEmailResult;
import games.my.mrgs.coppa.internal.data.MRGSSendEmailResult;
import games.my.mrgs.coppa.internal.data.UiLocalization;
import games.my.mrgs.coppa.internal.ui.CoppaDialog;
import games.my.mrgs.coppa.internal.ui.CoppaOptions;
import games.my.mrgs.gdpr.MRGSGDPR;
import games.my.mrgs.gdpr.MRGSGDPRAgreement;
import games.my.mrgs.gdpr.MRGSGDPRRegulation;
import games.my.mrgs.gdpr.internal.ComplianceInfo;
import games.my.mrgs.gdpr.internal.GDPR;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.utils.ThreadUtils;
import games.my.mrgs.utils.MRGSStreamUtils;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Consumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CoppaIml extends MRGSCOPPA {

    private static final String ASSETS_FILE_LOCALIZATION = "coppa/mrgscoppa_langs.json";
    private static final String KOREAN_LANGUAGE = "ko";
    private static final String DEFAULT_LANGUAGE = "en";
    /**
     * Error code attached to every MRGSError built from a failed email request.
     */
    private static final int ERROR_NETWORK_REQUEST = 4;

    private final MRGSCOPPAParameters parameters = new COPPAParameters();
    private String appId;
    private String appSecret;
    private OnShowResultListener listener;
    /**
     * volatile so that unsynchronized reads, such as the null checks in isUnderageUser and
     * shouldShowCoppaInternal, see a storage created on another thread.
     */
    private volatile CoppaStorage storage;
    private final CoppaApi api;

    public CoppaIml() {
        // The providers get this instance rather than the strings, because appId and appSecret are
        // still null here and are set only by setUp.
        AppIdProvider appIdProviderImpl = new AppIdProvider(this);
        AppSecretProvider appSecretProviderImpl = new AppSecretProvider(this);

        MRGServiceImpl service = (MRGServiceImpl) MRGService.getInstance();
        this.api = new CoppaApiImpl(appIdProviderImpl, appSecretProviderImpl, service.getHost());
    }

    private synchronized void initStorageOnce(Context context) {
        // The check runs under the lock, so concurrent first calls create one storage. The app
        // context is registered only on that first creation.
        if (storage == null) {
            MRGServiceImpl.setAppContext(context);
            storage = new CoppaStorage(context);
        }
    }

    public CoppaStorage getEmailStorage() {
        // Returns null until some method has called initStorageOnce.
        return storage;
    }

    public String getAppId() {
        return appId;
    }

    @Override
    public void setUp(String appId, String appSecret) {
        this.appId = appId;
        this.appSecret = appSecret;
    }

    @Override
    public void setOnShowResultListener(OnShowResultListener listener) {
        this.listener = listener;
    }

    public String getAppSecret() {
        return appSecret;
    }

    @Override
    public MRGSCOPPAParameters getParameters() {
        return parameters;
    }

    @Override
    public void showCoppaFlowIfNeed(Activity activity) {
        showCoppaFlowIfNeed(activity, null);
    }

    @Override
    public void showCoppaFlowIfNeed(Activity activity, OnShowResultCallback callback) {
        // The listener is captured at call time, so later calls to setOnShowResultListener do not
        // affect this flow. When both are set, both receive the result, the registered listener
        // first.
        List<OnShowResultListener> listeners = new ArrayList<>();
        if (listener != null) listeners.add(listener);
        if (callback != null) listeners.add(new OnShowResultListenerAdapter(callback));
        ResultHandler resultHandler = new ResultHandler(listeners);

        if (activity == null) {
            Log.d("COPPA", "showCoppaFlowIfNeed, failed: activity cannot be null");
            ResultHandler.sendError(resultHandler, MRGSCOPPAException.activityNotFound());
            return;
        }

        // Storage is initialized before the credential check, so it exists even when the flow
        // fails on missing credentials.
        initStorageOnce(activity.getApplicationContext());

        if (MRGSStringUtils.isEmpty(appId)
            || MRGSStringUtils.isEmpty(appSecret)) {
            Log.d("COPPA", "showCoppaFlowIfNeed, failed: appId and secret cannot be null or empty");
            ResultHandler.sendError(resultHandler, MRGSCOPPAException.appIdNotSet());
            return;
        }

        shouldShowCoppaInternal(activity, (result, reason) -> {
            if (!result) {
                // When no dialog is needed, the reason from the decision chain, such as
                // USER_OVERAGED, is reported as the result.
                ResultHandler.sendResult(resultHandler, reason);
                return;
            }

            GDPR gdpr = (GDPR) MRGSGDPR.getInstance();
            MRGSGDPRAgreement agreement = gdpr.getAgreement(activity);
            Log.d("COPPA", "agreement: " + agreement);

            Map<String, Localization> customLocalization = getSupportedLocalizations(activity);

            // English is used unless the agreement's regulation is PIPA and the assets file has a
            // "ko" entry. For example, PIPA with "ko" present gives "ko", while PIPA without it
            // gives "en".
            String language = DEFAULT_LANGUAGE;
            if (agreement.getRegulation() == MRGSGDPRRegulation.PIPA) {
                language = customLocalization.containsKey(KOREAN_LANGUAGE) ? KOREAN_LANGUAGE : DEFAULT_LANGUAGE;
            }

            // This is null if the assets file lacks the chosen language or could not be read.
            // UiLocalization is built from the language alone, independent of the file.
            Localization htmlLocalization = customLocalization.get(language);
            UiLocalization uiLocalization = UiLocalization.fromLanguage(language);

            CoppaOptions.Builder optionsBuilder = CoppaOptions.builder()
                .setAppId(appId)
                .setBirthdayFile(parameters.getBirthdayFile())
                .setEmailFile(parameters.getEmailFile())
                .setCheckFile(parameters.getCheckFile())
                .setRestrictFile(parameters.getRestrictFile())
                .setRestrictEnabled(parameters.isRestrictEnabled())
                .setHtmlLocalization(htmlLocalization)
                .setUiLocalization(uiLocalization);

            CoppaOptions options = optionsBuilder.build();

            CoppaDialog.show(activity, options, resultHandler);
        });
    }

    public boolean isUnderageUser(Context context) {
        if (storage == null) {
            initStorageOnce(context);
        }

        // True once at least one email has been accepted. The storage is initialized on demand if
        // no earlier call created it.
        return storage != null
            && storage.hasAtLeastOneAcceptedEmail();
    }

    public void isUnderCoppa(Context context, Consumer<Boolean> consumer) {
        ((GDPR) MRGSGDPR.getInstance()).checkCompliance(context, appId, (ComplianceInfo info) -> {
            // A null compliance result counts as not under COPPA.
            boolean underCoppa = info != null && info.isUnderCOPPA();
            Log.d(TAG, "isUnderCOPPA: " + underCoppa);
            consumer.accept(underCoppa);
        });
    }

    /**
     * Reads the supported localizations from the assets file.
     *
     * @return Map of key: language, value: localization data
     */
    private Map<String, Localization> getSupportedLocalizations(Context context) {
        // Returns an empty map, never null, when the file is missing, empty or not a JSON array.
        // Entries that fail to parse are skipped, and a later entry with the same language
        // replaces an earlier one.
        String data = null;
        Map<String, Localization> localizationMap = new HashMap<>();
        try {
            data = MRGSStreamUtils.streamToString(context.getAssets().open(ASSETS_FILE_LOCALIZATION));
            if (MRGSStringUtils.isEmpty(data)) {
                throw new IllegalStateException(ASSETS_FILE_LOCALIZATION + " is broken.");
            }
            JSONArray jsonArray = new JSONArray(data);
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    Localization localization = new Localization(jsonArray.getJSONObject(i));
                    localizationMap.put(localization.getLanguage(), localization);
                } catch (Exception e) {
                    Log.e(TAG, "Couldn't parse localization, cause: " + e.getMessage(), e);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Couldn't open localizations: " + ASSETS_FILE_LOCALIZATION, e);
        }
        return localizationMap;
    }

    /**
     * Allow get information about show dialog or not
     *
     * @param context  context
     * @param callback callback whether to show coppa dialog
     */
    public void shouldShowCoppa(Context context, Consumer<Boolean> callback) {
        // Unlike showCoppaFlowIfNeed, this needs no activity or credential check, and it drops the
        // reason.
        initStorageOnce(context);

        shouldShowCoppaInternal(context, (result, reason) -> callback.accept(result));
    }

    /**
     * Decision chain: no storage means no dialog; an accepted adult means no dialog; pending
     * emails mean show it; accepted emails lead to an agreement update check; an accepted
     * agreement means no dialog; otherwise the COPPA scope decides. The earlier branches call back
     * synchronously on the caller's thread; the compliance branches call back from inside the GDPR
     * callback.
     */
    private void shouldShowCoppaInternal(Context context, BiConsumer<Boolean, MRGSCOPPAShowResult.Reason> callback) {
        if (storage == null) {
            Log.d(TAG, " shouldShowCoppaInternal: WARNING!!! Storage is null");
            callback.accept(false, MRGSCOPPAShowResult.Reason.UNKNOWN);
            return;
        }

        if (storage.wasAcceptedAdultUser()) {
            callback.accept(false, MRGSCOPPAShowResult.Reason.USER_OVERAGED);
            return;
        }

        // Pending emails mean the dialog has to be shown
        if (storage.hasSavedPendingEmails()) {
            callback.accept(true, MRGSCOPPAShowResult.Reason.UNKNOWN);
            return;
        }

        GDPR gdpr = (GDPR) MRGSGDPR.getInstance();
        // If there are successfully added emails, we check for updates and show it if there are
        if (storage.hasAtLeastOneAcceptedEmail()) {
            // The compliance info passed in is not read; the decision is made from
            // hasNewAgreementVersion and hasNewPublisher, queried after the check completes.
            gdpr.checkCompliance(context, appId, info -> {
                if (gdpr.hasNewAgreementVersion(context)
                    || gdpr.hasNewPublisher(context)) {
                    callback.accept(true, MRGSCOPPAShowResult.Reason.UNKNOWN);
                } else {
                    callback.accept(false, MRGSCOPPAShowResult.Reason.NO_AGREEMENT_UPDATES);
                }
            });
            return;
        }

        // An already accepted agreement needs no dialog; otherwise it depends on the COPPA scope
        if (gdpr.hasAgreementAcceptedAtLeastOnce(context)) {
            callback.accept(false, MRGSCOPPAShowResult.Reason.AGREEMENT_ACCEPTED);
        } else {
            isUnderCoppa(context, underCoppa -> callback.accept(underCoppa, underCoppa
                ? MRGSCOPPAShowResult.Reason.UNKNOWN : MRGSCOPPAShowResult.Reason.OUTSIDE_SCOPE_COPPA));
        }
    }

    public void sendEmail(String email,
                          String birthdayPosix,
                          OnResponseCallback<MRGSSendEmailResult> callback) {
        // Returns at once, with the request made on a background thread. A null callback is
        // allowed: the request is still sent and its result is dropped.
        ThreadUtils.invokeInBackground(() -> sendEmailInternal(email, birthdayPosix, callback));
    }

    private void sendEmailInternal(String email,
                                   String birthdayPosix,
                                   OnResponseCallback<MRGSSendEmailResult> callback) {
        api.createEmail(email, birthdayPosix, new Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                if (callback != null) {
                    // The response is parsed on the API's callback thread; only delivery to the
                    // callback is posted to the UI thread.
                    MRGSSendEmailResult createEmailResult = MRGSSendEmailResult.from(result);
                    MRGSThreadUtil.runOnUiThread(() -> callback.onSuccess(createEmailResult));
                }
            }

            @Override
            public void onFailure(Exception e) {
                if (callback != null) {
                    // Only the exception message survives, wrapped with ERROR_NETWORK_REQUEST; the
                    // exception itself is not passed on.
                    MRGSError error = new MRGSError(ERROR_NETWORK_REQUEST, e.getMessage());
                    MRGSThreadUtil.runOnUiThread(() -> callback.onFailure(error));
                }
            }
        });
    }

    public void checkEmails(List<String> emails,
                            OnResponseCallback<MRGSCheckEmailResult> callback) {
        // Same threading as sendEmail: the request runs in the background, and success or failure
        // is posted to the UI thread when a callback is given.
        ThreadUtils.invokeInBackground(() -> checkResultInternal(emails, callback));
    }

    private void checkResultInternal(List<String> emails,
                                     OnResponseCallback<MRGSCheckEmailResult> callback) {
        api.checkEmail(emails, new Callback<JSONArray>() {
            @Override
            public void onSuccess(JSONArray result) {
                if (callback != null) {
                    MRGSCheckEmailResult checkEmailResult = MRGSCheckEmailResult.from(result);
                    MRGSThreadUtil.runOnUiThread(() -> callback.onSuccess(checkEmailResult));
                }
            }

            @Override
            public void onFailure(Exception e) {
                if (callback != null) {
                    MRGSError error = new MRGSError(ERROR_NETWORK_REQUEST, e.getMessage());
                    MRGSThreadUtil.runOnUiThread(() -> callback.onFailure(error));
                }
            }
        });
    }

    public void reset() {
        // Does nothing if storage was never initialized. The cleared storage object is kept, so
        // initStorageOnce will not create a new one.
        if (storage != null) {
            storage.clear();
        }
    }
}
