/*
 * Checks the consent map that UtilsKt.createAdsSettings passes to its callback, first with nothing
 * stored and then after values are written to two preference files.
 */
package com.ironsource.adapters.custom.mrgs;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UtilsTest {

    @Test
    public void consentMapHoldsTheStoredValuesAndLeavesOutTheAbsent() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // With nothing stored only attConsent=unknown is present; absent values are left out
        // rather than added as null.
        assertEquals("{attConsent=unknown}", adsSettings(context).toString());

        // The TCF and US privacy values go to the default shared preferences, while the MRGS gdpr
        // flag goes to the "mrgsgdpr" file; commit() writes at once, so the next read sees them.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("IABTCF_TCString", "tcf-consent").putInt("IABTCF_gdprApplies", 1)
                .putString("IABUSPrivacy_String", "1YNN").commit();
        context.getSharedPreferences("mrgsgdpr", Context.MODE_PRIVATE).edit().putInt("MRGS_gdprApplies", 0).commit();
        // The expected string fixes both the keys and their iteration order, so a map with another
        // order fails this check.
        assertEquals("{attConsent=unknown, tcfGdprApplies=1, mrgsGdprApplies=0, tcfString=tcf-consent, usPrivacyString=1YNN}",
                adsSettings(context).toString());
    }

    private static Map<String, Object> adsSettings(Context context) throws Exception {
        CompletableFuture<Map<String, Object>> settings = new CompletableFuture<>();
        // The Kotlin callback returns Unit.INSTANCE; the future carries the map back to the test,
        // and get waits at most 5 seconds.
        UtilsKt.createAdsSettings(context, map -> {
            settings.complete(map);
            return Unit.INSTANCE;
        });
        return settings.get(5, TimeUnit.SECONDS);
    }
}
