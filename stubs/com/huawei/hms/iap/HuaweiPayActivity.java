// Stand-in for HMS Core's payment screen: started for a result with a purchase intent's
// resolution, it answers at once as the AppGallery stand-in (HuaweiStore) decides: unpaid, unless
// a test set paid.
package com.huawei.hms.iap;

import android.app.Activity;
import android.os.Bundle;

public final class HuaweiPayActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK, HuaweiStore.pay(this, getIntent().getStringExtra("productId"),
                getIntent().getStringExtra("developerPayload")));
        finish();
    }
}
