// Stand-in for Google+ (the service can't be reached here): the account calls.
package com.google.android.gms.plus;

public final class Plus {
    public static final Account AccountApi = new Account();

    private Plus() {
    }
}
