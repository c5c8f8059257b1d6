/*
 * Forwards the signed-in player's profile and session token to an optional class that is looked up
 * by name at runtime. The lookup happens once, when the lazy singleton is built. sendUserInfo then
 * packs the player, token and expiry into a Bundle and calls that class's static setUserInfo
 * through reflection. Any failure is logged and dropped.
 */
package com.my.mcgc;

import android.os.Bundle;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;

class MCGCSocialTracker {

    private static MCGCSocialTracker mInstance;
    /**
     * Null when the class lookup failed, which makes sendUserInfo return without doing anything.
     */
    private final Class mReceiver;

    private MCGCSocialTracker() {
        Class receiver;
        try {
            receiver = Class.forName("ru.mail.mrgservice.MRGSSocial");
        } catch (Exception ex) {
            MCGCLog.verbose("Fail to send social info to MRGS (Probably MRGS does not exist): %s",
                    ex.getMessage());
            receiver = null;
        }
        mReceiver = receiver;
    }

    /**
     * Synchronized, so concurrent first calls build only one tracker, and the class lookup runs
     * only once.
     */
    static synchronized MCGCSocialTracker instance() {
        if (mInstance == null) {
            mInstance = new MCGCSocialTracker();
        }
        return mInstance;
    }

    void sendUserInfo(MCGCPlayer player, String token, long expireDate) {
        if (mReceiver == null) {
            return;
        }
        try {
            Method setUserInfoMethod = mReceiver.getMethod("setUserInfo", Bundle.class);
            // The null target means setUserInfo is invoked as a static method.
            setUserInfoMethod.invoke(null, getUserInfoBundle(player, token, expireDate));
        } catch (Exception ex) {
            MCGCLog.error("Fail to send social user info to MRGS", ex);
        }

    }

    private static Bundle getUserInfoBundle(MCGCPlayer player, String token, long expireDate) {
        Bundle bundle = new Bundle();
        bundle.putString("social", "mcgc");
        // With a null player, the Bundle holds only the social tag, the token and the expiry.
        if (player != null) {
            bundle.putString("userId", String.valueOf(player.playerId));
            bundle.putString("name", player.firstName + " " + player.lastName);
            bundle.putString("nick", player.nick);
            bundle.putString("avatarUrl", player.avatarUrl);
            bundle.putString("gender", getGenderString(player.gender));
            bundle.putString("birthDate", getBirthdayString(player.birthday));
        }
        bundle.putString("accessToken", token);
        bundle.putLong("expirationDate", expireDate);
        return bundle;
    }

    private static String getBirthdayString(long secondsSince1970) {
        Calendar cal = Calendar.getInstance();
        // The argument is in seconds while Date takes milliseconds, hence the factor of 1000; a
        // birthday of 5 March 2000 in the device's zone yields 5/3/2000, with the month shifted by
        // one because Calendar.MONTH counts from zero.
        cal.setTime(new Date(secondsSince1970 * 1000));
        // Formatted as day/month/year without leading zeros
        return String.format("%d/%d/%d", cal.get(Calendar.DATE), cal.get(Calendar.MONTH) + 1,
                cal.get(Calendar.YEAR));
    }

    private static String getGenderString(MCGCPlayerGender gender) {
        switch (gender) {
            case MALE:
                return "male";
            case FEMALE:
                return "female";
        }
        return "unknown";
    }
}
