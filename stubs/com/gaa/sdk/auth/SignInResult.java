// Stand-in for the ONE store sign-in SDK (com.gaa.sdk.auth): the result of the sign-in flow.
package com.gaa.sdk.auth;

public final class SignInResult {
    private final int code;
    private final String message;

    public SignInResult(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public boolean isSuccessful() {
        return code == 0;
    }

    public String getMessage() {
        return message;
    }
}
