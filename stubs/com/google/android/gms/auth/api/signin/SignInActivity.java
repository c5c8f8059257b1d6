// Part of the Google Sign-In stand-in (the service can't be reached here): the sign-in screen. The
// one local test player signs in at once, and the screen hands the result back to its caller.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SignInActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        GoogleSignIn.signIn(this, request.getStringExtra(GoogleSignIn.EXTRA_ID_TOKEN_CLIENT),
                request.getStringExtra(GoogleSignIn.EXTRA_SERVER_AUTH_CLIENT));
        setResult(RESULT_OK, new Intent(request).setComponent(null).putExtra(GoogleSignIn.EXTRA_SIGNED_IN, true));
        finish();
    }
}
