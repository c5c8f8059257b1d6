/*
 * Callback pair for opening a Drive file: the opened file or the failure.
 */
package com.my.evolution;

import com.google.android.gms.drive.DriveFile;

abstract class OpenFileCallback {
    public abstract void onSuccess(DriveFile file);
    public abstract void onError(Exception e);
}
