/*
 * Hosts a Huawei IAP resolution flow so that its result comes back through an activity. start()
 * packs a StatusFix into the launch intent. onCreate unpacks it on first creation and fires its
 * resolution with REQUEST_CODE. onActivityResult parses the response code and PurchaseResultInfo,
 * hands both to the HuaweiBilling instance behind MRGSBilling, and then finishes. The StatusFix is
 * saved and restored across recreation, so a restored activity waits for the pending result
 * without launching a second flow.
 */
package games.my.mrgs.billing.internal.huawei;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.iap.util.IapClientHelper;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.billing.BillingWrapper;
import games.my.mrgs.billing.HuaweiBilling;
import games.my.mrgs.billing.MRGSBilling;

public class HuaweiBillingProxyActivity extends Activity {

    private static final String EXTRA_RESOLUTION = "resolution";

    private static final String TAG = "HuaweiBillingProxyActivity";

    private static final int REQUEST_CODE = 100;
    private static final int SUCCESS_CODE = 0;

    /**
     * Kept as a field only so onSaveInstanceState can write it back out; a recreated activity
     * restores it instead of reading the intent again.
     */
    private StatusFix resolution;

    public static void start(Context context, StatusFix resolution) {
        Intent intent = new Intent(context, HuaweiBillingProxyActivity.class);
        intent.putExtra(EXTRA_RESOLUTION, resolution);
        context.startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE) {
            int responseCode = IapClientHelper.parseRespCodeFromIntent(data);
            // A non-success result is only logged here; the parsed code is still forwarded below,
            // so HuaweiBilling decides what a failure means.
            if (resultCode != RESULT_OK || responseCode != SUCCESS_CODE) {
                MRGSLog.vp(TAG + " Activity finished with resultCode " + resultCode +
                        " and billing's responseCode: " + responseCode);
            }
            PurchaseResultInfo purchaseResultInfo =
                    Iap.getIapClient(this).parsePurchaseResultInfoFromIntent(data);
            // The casts require the MRGSBilling instance to be a BillingWrapper whose base is
            // HuaweiBilling; any other setup throws ClassCastException here.
            HuaweiBilling base = (HuaweiBilling)((BillingWrapper)MRGSBilling.getInstance()).getBase();
            base.onPurchaseResult(responseCode, purchaseResultInfo);
        } else {
            MRGSLog.vp(TAG + " Got onActivityResult with wrong requestCode: "
                + requestCode + "; skipping...");
        }
        // Runs for matching and non-matching request codes alike, so the proxy never outlives one
        // result callback.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a fresh creation launches the flow; with saved state the earlier flow is still
        // pending and its result will arrive in onActivityResult.
        if (savedInstanceState == null) {
            MRGSLog.vp(TAG + " Launching Huawei Store billing flow");
            resolution = getIntent().getParcelableExtra(EXTRA_RESOLUTION);
            try {
                resolution.startResolution(HuaweiBillingProxyActivity.this, REQUEST_CODE);
            } catch (IntentSender.SendIntentException e) {
                MRGSLog.vp(TAG + " Got exception while trying to start a purchase flow: " + e);
                HuaweiBilling base = (HuaweiBilling)((BillingWrapper)MRGSBilling.getInstance()).getBase();
                // A response code of -1 with null info is how the billing layer learns that the
                // flow could not be started at all.
                base.onPurchaseResult(-1, null);
                finish();
            }
        } else {
            MRGSLog.vp(TAG + " Launching Play Store billing flow from savedInstanceState");
            resolution = savedInstanceState.getParcelable(EXTRA_RESOLUTION);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putParcelable(EXTRA_RESOLUTION, resolution);
    }
}
