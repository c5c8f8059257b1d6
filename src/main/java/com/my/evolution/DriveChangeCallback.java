package com.my.evolution;

/**
 * Abstract callback whose subclasses receive a file name through onFileChanged.
 */
abstract class DriveChangeCallback {
    public abstract void onFileChanged(String fileName);
}
