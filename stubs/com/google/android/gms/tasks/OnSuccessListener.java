// Stand-in for Google Play services' tasks (the service can't be reached here).
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
