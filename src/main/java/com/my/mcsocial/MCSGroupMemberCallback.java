package com.my.mcsocial;

/**
 * Answer to MCSocial.isGroupMember; no network here answers it yet.
 */
public interface MCSGroupMemberCallback {
}
