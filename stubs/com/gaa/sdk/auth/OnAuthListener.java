// Stand-in for the ONE store sign-in SDK (com.gaa.sdk.auth): hears the end of the sign-in flow.
package com.gaa.sdk.auth;

public interface OnAuthListener {
    void onResponse(SignInResult signInResult);
}
