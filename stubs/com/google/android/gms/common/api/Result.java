// Stand-in for Google Play services' common API (the service can't be reached here): what a
// pending call hands back.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
