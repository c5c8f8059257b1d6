// Stand-in for Google Play services' common API (the service can't be reached here).
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
