/*
 * Stores one player per row in the "players" SQLite table and reads it back by id. writePlayer and
 * readPlayer map MCGCPlayer fields to columns in both directions. The socials map is turned into a
 * single text column through socialsToString and stringToSocials. onCreate builds the current
 * schema for a new database, and onUpgrade adds the socials column to databases created at version
 * 1.
 */
package com.my.mcgc;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Helper to operate with "players" table in MCGC local database
 */
class MCGCDbPlayerTableHelper {
    static final String TABLE_NAME = "players";

    static final String COLUMN_ID = "_id";
    static final String COLUMN_FIRST_NAME = "first_name";
    static final String COLUMN_LAST_NAME = "last_name";
    static final String COLUMN_NICK = "nick";
    static final String COLUMN_EMAIL = "email";
    static final String COLUMN_LOCALE = "locale";
    static final String COLUMN_GENDER = "gender";
    static final String COLUMN_BIRTHDAY = "birthday";
    static final String COLUMN_AVATAR_URL = "avatar_url";
    static final String COLUMN_SOCIALS = "socials";

    /**
     * Projection used by readPlayer; every column it reads by name must be listed here, or
     * getColumnIndex cannot find it.
     */
    static final String[] COLUMNS_ALL = {
            COLUMN_ID, COLUMN_FIRST_NAME, COLUMN_LAST_NAME, COLUMN_NICK, COLUMN_EMAIL,
            COLUMN_LOCALE, COLUMN_GENDER, COLUMN_BIRTHDAY, COLUMN_AVATAR_URL, COLUMN_SOCIALS
    };

    static void onCreate(SQLiteDatabase db) {
        // Placeholders are filled in order, so the ten column names after TABLE_NAME must line up
        // with the ten %s slots. Gender and birthday are the only INTEGER columns besides the id,
        // matching the int and long written in writePlayer.
        final String createQuery = String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY NOT NULL," +
                "%s TEXT, %s TEXT, %s TEXT," +
                "%s TEXT, %s TEXT," +
                "%s INTEGER, %s INTEGER," +
                "%s TEXT, %s TEXT);", TABLE_NAME, COLUMN_ID,
                        COLUMN_FIRST_NAME, COLUMN_LAST_NAME, COLUMN_NICK,
                        COLUMN_EMAIL, COLUMN_LOCALE,
                        COLUMN_GENDER, COLUMN_BIRTHDAY,
                        COLUMN_AVATAR_URL, COLUMN_SOCIALS);

        db.execSQL(createQuery);
    }

    static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only oldVersion 1 is handled and newVersion is ignored, so any other old version leaves
        // the table unchanged and a later schema change needs its own case.
        switch (oldVersion) {
            case 1:
                final String alterQuery = String.format("ALTER TABLE %s ADD COLUMN %s TEXT;",
                        TABLE_NAME, COLUMN_SOCIALS);
                db.execSQL(alterQuery);
                break;
        }
    }

    static void writePlayer(MCGCPlayer p, SQLiteDatabase db) {
        final ContentValues cv = new ContentValues();
        cv.put(COLUMN_ID, p.playerId);
        cv.put(COLUMN_FIRST_NAME, p.firstName);
        cv.put(COLUMN_LAST_NAME, p.lastName);
        cv.put(COLUMN_NICK, p.nick);
        cv.put(COLUMN_EMAIL, p.email);
        cv.put(COLUMN_LOCALE, p.locale);
        // Gender is stored as its int code and rebuilt with MCGCPlayerGender.fromInt in
        // readPlayer; p.gender must be non-null here or toInt throws.
        cv.put(COLUMN_GENDER, p.gender.toInt());
        cv.put(COLUMN_BIRTHDAY, p.birthday);
        cv.put(COLUMN_AVATAR_URL, p.avatarUrl);
        // A null socials map is stored as SQL NULL, which readPlayer turns back into an empty map
        // rather than null.
        cv.put(COLUMN_SOCIALS, socialsToString(p.getSocials()));

        // An update keyed on the id runs first, and a new row is inserted only when that update
        // changes no row, so writing the same player twice leaves a single row.
        if (db.update(TABLE_NAME, cv, COLUMN_ID + "=?",
                new String[]{String.valueOf(p.playerId)}) == 0) {
            db.insert(TABLE_NAME, "", cv);
        }
    }

    static MCGCPlayer readPlayer(long id, SQLiteDatabase db) {
        MCGCPlayer player = null;
        final Cursor c = db.query(TABLE_NAME, COLUMNS_ALL, COLUMN_ID + "=?",
                new String[]{String.valueOf(id)}, null, null, null);
        // When no row matches, player stays null and the method returns null.
        if (c.moveToFirst()) {
            player = new MCGCPlayer();
            player.playerId = c.getLong(c.getColumnIndex(COLUMN_ID));
            player.firstName = c.getString(c.getColumnIndex(COLUMN_FIRST_NAME));
            player.lastName = c.getString(c.getColumnIndex(COLUMN_LAST_NAME));
            player.nick = c.getString(c.getColumnIndex(COLUMN_NICK));
            player.email = c.getString(c.getColumnIndex(COLUMN_EMAIL));
            player.locale = c.getString(c.getColumnIndex(COLUMN_LOCALE));
            player.gender = MCGCPlayerGender.fromInt(c.getInt(c.getColumnIndex(COLUMN_GENDER)));
            player.birthday = c.getLong(c.getColumnIndex(COLUMN_BIRTHDAY));
            player.avatarUrl = c.getString(c.getColumnIndex(COLUMN_AVATAR_URL));
            player.setSocials(stringToSocials(c.getString(c.getColumnIndex(COLUMN_SOCIALS))));
        }
        // The cursor is closed on both the found and not-found paths before returning.
        c.close();
        return player;
    }

    /**
     * Encodes the map as name=values pairs joined by "&", with each value list passed through
     * MCGCUtils.listToString with a "," separator; pairs follow the map's iteration order.
     */
    private static String socialsToString(Map<MCGCSocial, List<String>> socials) {
        if (socials == null) {
            return null;
        }

        final StringBuilder sb = new StringBuilder();
        for (Map.Entry<MCGCSocial, List<String>> social : socials.entrySet()) {
            // The "&" is added before every pair but the first, so the string has no leading or
            // trailing separator.
            if (sb.length() > 0) {
                sb.append("&");
            }
            sb.append(social.getKey().getSocialName());
            sb.append("=");
            sb.append(MCGCUtils.listToString(social.getValue(), ","));
        }
        return sb.toString();
    }

    /**
     * Inverse of socialsToString; a pair with nothing after "=" reads back as an empty list.
     */
    private static Map<MCGCSocial, List<String>> stringToSocials(String socials) {
        // Always returns a map, never null; a null or empty string gives an empty map.
        final Map<MCGCSocial, List<String>> map = new Hashtable<MCGCSocial, List<String>>();
        if (socials == null || socials.length() == 0) {
            return map;
        }

        final String[] array = socials.split("&");
        for (String s : array) {
            // For example "x=1,2" splits into "x" and "1,2", giving the list [1, 2] under the key
            // for "x". A pair with no "=" at all also has one element here and gets an empty list.
            final String[] param =  s.split("=");
            final List<String> list = new ArrayList<String>();
            if (param.length > 1) {
                Collections.addAll(list, param[1].split(","));
            }
            // A pair whose name maps to a key already in the map replaces the earlier list.
            map.put(MCGCSocial.fromString(param[0]), list);
        }

        return map;
    }
}
