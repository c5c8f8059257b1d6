// Stand-in for the Odnoklassniki Android SDK 1.x (its service can't be reached here): the sign-in
// screen, where the one local test user signs in at once.
package ru.ok.android.sdk;

import android.app.Activity;
import android.os.Bundle;

public class OkAuthActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Odnoklassniki.authorizing().onAuthorized(LocalOdnoklassniki.authorize(getIntent().getStringExtra(Odnoklassniki.EXTRA_APP_KEY)));
        finish();
    }
}
