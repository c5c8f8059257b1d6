/*
 * Fetches the user's compliance answer from the MRGS server, caches it as JSON, and answers the
 * agreement questions from that cache together with the version, time, publisher and advertising
 * choice kept by VersionHandler. update starts an asynchronous request and retries on failure as
 * many times as asked. The other queries read the cached answer and VersionHandler rather than the
 * network, so they reflect the last successful update, or defaults when none has succeeded.
 * Accepting an agreement stores it through VersionHandler and then reports it through
 * GDPREventManager.
 */
package games.my.mrgs.gdpr.internal;

import android.content.Context;
import android.net.Uri;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.gdpr.MRGSGDPRAcceptedAgreement;
import games.my.mrgs.gdpr.MRGSGDPRAgreement;
import games.my.mrgs.gdpr.internal.statistics.GDPREventManager;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.TransferManager;
import games.my.mrgs.internal.api.Call;
import games.my.mrgs.internal.api.Callback;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.BiConsumer;

import java.io.IOException;
import java.util.Locale;

/**
 * The user's compliance (asked of the MRGS server, the last answer kept in the "mrgsgdpr"
 * preferences, with MRGS_gdprApplies for the ad adapters) and the accepted agreement.
 */
public class ComplianceCenter {
    /**
     * KEY_COMPLIANCE holds the whole answer as JSON; KEY_GDPR_APPLIES holds 1 or 0.
     */
    private static final String KEY_COMPLIANCE = "compliance";
    private static final String KEY_GDPR_APPLIES = "MRGS_gdprApplies";

    private final VersionHandler versionHandler;
    private final GDPREventManager eventManager;

    ComplianceCenter(VersionHandler versionHandler, GDPREventManager eventManager) {
        this.versionHandler = versionHandler;
        this.eventManager = eventManager;
    }

    /**
     * One attempt and no callback, so the result is only cached.
     */
    public void update(Context context, String projectId) {
        update(context, projectId, 1, null);
    }

    /** Asks the server; the callback gets the answer, or null and the error, on the main thread. */
    public void update(Context context, String projectId, BiConsumer<ComplianceInfo, Throwable> callback) {
        update(context, projectId, 1, callback);
    }

    /** Asks the server, up to this many times while the request fails. */
    public void update(Context context, String projectId, int attempts) {
        update(context, projectId, attempts, null);
    }

    private void update(Context context, String projectId, int attempts, BiConsumer<ComplianceInfo, Throwable> callback) {
        // The asynchronous callback and any retries hold this context rather than the given one,
        // which is used only when no application context is returned.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // The project id and the device locale's country go in the query, each URL-encoded; the
        // country is not taken from the cached answer.
        String url = MRGServiceImpl.getInstance().getHost().getMRGSHost() + "gdpr/compliance/?project_id="
                + Uri.encode(projectId) + "&country=" + Uri.encode(Locale.getDefault().getCountry());
        TransferManager.requestAsync(new HttpRequest.Builder().url(url).build(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                failed(e);
            }

            @Override
            public void onResponse(Call call, HttpResponse response) {
                try {
                    // A non-success status becomes an IOException so it takes the same retry path
                    // as a network failure.
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code() + " " + response.body());
                    }
                    // If parsing throws, nothing is saved, the previous cached answer stays in
                    // place, and the attempt counts as failed.
                    ComplianceInfo info = ComplianceInfo.fromJson(response.body());
                    // The answer and the GDPR flag go in one editor and one apply, so they are
                    // committed together.
                    VersionHandler.prefs(appContext).edit()
                            .putString(KEY_COMPLIANCE, info.toJson())
                            .putInt(KEY_GDPR_APPLIES, info.isUnderGDPR() ? 1 : 0)
                            .apply();
                    // On success the callback runs once on the main thread; earlier failed
                    // attempts never reach it, since they call update again instead.
                    if (callback != null) {
                        MRGSThreadUtil.runOnUiThread(() -> callback.accept(info, null));
                    }
                } catch (Exception e) {
                    failed(e);
                }
            }

            private void failed(Exception e) {
                MRGSLog.d("MRGSGDPR compliance request failed: " + e);
                // Worked count: attempts 3 makes the request up to three times, 3 then 2 then 1,
                // and only when the attempt with 1 fails does the callback get null and the error;
                // retries start at once, with no delay.
                if (attempts > 1) {
                    update(appContext, projectId, attempts - 1, callback);
                } else if (callback != null) {
                    MRGSThreadUtil.runOnUiThread(() -> callback.accept(null, e));
                }
            }
        });
    }

    /** The last answer of the server, or null. */
    public ComplianceInfo getLatestComplianceInfo(Context context) {
        String json = VersionHandler.prefs(context).getString(KEY_COMPLIANCE, null);
        // A stored value that no longer parses counts as no answer and is not thrown to the
        // caller.
        try {
            return json == null ? null : ComplianceInfo.fromJson(json);
        } catch (Exception e) {
            return null;
        }
    }

    public boolean hasAgreementAcceptedAtLeastOnce(Context context) {
        // Only a positive agreed version counts as accepted.
        return versionHandler.getAgreedVersion(context) > 0;
    }

    public boolean hasNewAgreementVersion(Context context) {
        // Reported only after a first acceptance; for example, accepted version 2 with the cached
        // answer at 3 gives true, while a user who never accepted gives false.
        return hasAgreementAcceptedAtLeastOnce(context)
                && getAgreementVersion(context) > versionHandler.getAgreedVersion(context);
    }

    /** The server names a publisher other than the one in the accepted agreement. */
    public boolean hasNewPublisher(Context context) {
        ComplianceInfo info = getLatestComplianceInfo(context);
        String publisher = info == null ? null : info.getPublisher();
        // A null or empty publisher in the answer never counts as new; a stored null against a
        // named publisher "X" does.
        return hasAgreementAcceptedAtLeastOnce(context) && publisher != null && !publisher.isEmpty()
                && !publisher.equals(versionHandler.getPublisher(context));
    }

    /** The version of the agreement in force (from the last answer; 1 without one). */
    public int getAgreementVersion(Context context) {
        ComplianceInfo info = getLatestComplianceInfo(context);
        return info == null ? 1 : info.getAgreementVersion();
    }

    public MRGSGDPRAgreement getAgreement(Context context) {
        // Built fresh on each call from the cached answer; with no answer, Agreement falls back to
        // GDPR.
        return new Agreement(getLatestComplianceInfo(context));
    }

    public long getAgreementTime(Context context) {
        return versionHandler.getAgreementTime(context);
    }

    public int getAgreedVersion(Context context) {
        return versionHandler.getAgreedVersion(context);
    }

    public boolean isAdvertisingAccepted(Context context) {
        return versionHandler.isAdvertisingAccepted(context);
    }

    /** Null until an agreement is accepted. */
    public MRGSGDPRAcceptedAgreement getAcceptedAgreement(Context context) {
        if (!hasAgreementAcceptedAtLeastOnce(context)) {
            return null;
        }
        return new MRGSGDPRAcceptedAgreement(versionHandler.getAgreedVersion(context),
                versionHandler.getAgreementTime(context), versionHandler.isAdvertisingAccepted(context));
    }

    public void setAgreedVersion(Context context, int version, String publisher, boolean advertising) {
        versionHandler.setAgreedVersion(context, version, publisher, advertising);
    }

    /** Records the agreement in force as accepted (outside the dialog) and tells the server. */
    public void acceptCurrentAgreement(Context context, String projectId, boolean advertising) {
        // With no cached answer, the version is 1, the publisher is null and the country is the
        // device locale's.
        ComplianceInfo info = getLatestComplianceInfo(context);
        int version = getAgreementVersion(context);
        setAgreedVersion(context, version, info == null ? null : info.getPublisher(), advertising);
        String country = info == null || info.getCountry() == null ? Locale.getDefault().getCountry() : info.getCountry();
        // Sent after the local record is written, so the stored acceptance is in place before the
        // event goes out.
        eventManager.sendAcceptAgreementEvent(projectId, version, country, advertising);
    }

    public void reset(Context context) {
        // Clears every key in the preferences file, including the cached answer and
        // MRGS_gdprApplies.
        VersionHandler.prefs(context).edit().clear().apply();
    }
}
