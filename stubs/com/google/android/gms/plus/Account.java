// Stand-in for Google+ account calls (the service can't be reached here): the account of the one
// local test player; clearing or revoking it signs the player out.
package com.google.android.gms.plus;

import com.google.android.gms.common.LocalPlayer;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class Account {

    public String getAccountName(GoogleApiClient client) {
        client.connectedContext();
        return LocalPlayer.ACCOUNT_NAME;
    }

    public void clearDefaultAccount(GoogleApiClient client) {
        LocalPlayer.setSignedIn(client.connectedContext(), false);
    }

    public PendingResult<Status> revokeAccessAndDisconnect(GoogleApiClient client) {
        LocalPlayer.setSignedIn(client.connectedContext(), false);
        client.disconnect();
        return new PendingResult<>(new Status(Status.SUCCESS, null));
    }
}
