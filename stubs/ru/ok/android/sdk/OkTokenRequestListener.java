// Stand-in for the Odnoklassniki Android SDK 1.x (its service can't be reached here): how a sign-in
// or a token refresh ends.
package ru.ok.android.sdk;

public interface OkTokenRequestListener {
    void onSuccess(String accessToken);

    void onError();

    void onCancel();
}
