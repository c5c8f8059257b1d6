package com.my.mcsocial;

/**
 * Answer to MCSocial.joinGroup and leaveGroup; no network here answers them yet.
 */
public interface MCSOperationCallback {
}
