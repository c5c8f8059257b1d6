/*
 * Reads the names of the device's "com.google" accounts through AccountManager, using the context
 * held by MCSocial.
 */
package com.my.mcsocial;

import android.accounts.Account;
import android.accounts.AccountManager;

/**
 * Google Account Helper
 */

@SuppressWarnings( { "WeakerAccess", "unused" })
public class MCSGoogleAccount {

    /**
     * Method to get available system Google Accounts
     * @return array of system Google Accounts
     */
    @SuppressWarnings("MissingPermission")
    public static String[] getAvailableAccounts() {
        // Null is returned when no context is set, no AccountManager is found, or the lookup
        // throws; an empty array means there are no such accounts.
        if(MCSocial.getAppContext() == null){
            return null;
        }
        AccountManager am = AccountManager.get(MCSocial.getAppContext());
        if(am == null) {
            return null;
        }
        try {
            Account[] accounts = am.getAccountsByType("com.google");
            String[] result = new String[accounts.length];
            for (int i = 0, n = accounts.length; i < n; i++) {
                result[i] = accounts[i].name;
            }
            return result;
        }catch (Throwable ignored){
        }
        return null;
    }
}
