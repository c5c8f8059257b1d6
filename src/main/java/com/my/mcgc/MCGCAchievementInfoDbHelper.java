/*
 * SQLite storage for achievement info, one row per achievement keyed by its id. Flags and points
 * are stored as integers, and all localized descriptions are packed into one JSON text column.
 * Callers pass in the SQLiteDatabase: onCreate makes the table, writeAchievementInfoList upserts a
 * whole list in one transaction, and the read methods rebuild MCGCAchievementInfo objects,
 * descriptions included, from the rows. Writes never delete rows, so achievements missing from a
 * newer list stay stored.
 */
package com.my.mcgc;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class MCGCAchievementInfoDbHelper {

    final static String TABLE_NAME = "achievement_info";

    final static String COLUMN_ID = "_id";
    final static String COLUMN_HIDDEN = "hidden";
    final static String COLUMN_REPEATABLE = "repeatable";
    final static String COLUMN_POINTS = "points";
    final static String COLUMN_DESCRIPTION = "description";

    final static String[] COLUMNS_ALL = new String[] {
            COLUMN_ID,
            COLUMN_HIDDEN,
            COLUMN_REPEATABLE,
            COLUMN_POINTS,
            COLUMN_DESCRIPTION
    };

    static void onCreate(SQLiteDatabase db) {
        // Produces "CREATE TABLE achievement_info (_id TEXT PRIMARY KEY NOT NULL,hidden INTEGER,
        // repeatable INTEGER,points INTEGER, description TEXT);".
        final String script = String.format("CREATE TABLE %s (" +
                        "%s TEXT PRIMARY KEY NOT NULL," +
                        "%s INTEGER, " +
                        "%s INTEGER," +
                        "%s INTEGER, " +
                        "%s TEXT);",
                TABLE_NAME,
                COLUMN_ID,
                COLUMN_HIDDEN,
                COLUMN_REPEATABLE,
                COLUMN_POINTS,
                COLUMN_DESCRIPTION);
        db.execSQL(script);
    }

    static void writeAchievementInfoList(List<MCGCAchievementInfo> list, SQLiteDatabase db) {
        // All rows commit together; if any write throws, setTransactionSuccessful is skipped, and
        // endTransaction rolls back the whole list.
        db.beginTransaction();
        try {
            for (MCGCAchievementInfo info : list) {
                writeAchievementInfo(info, db);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    static void writeAchievementInfo(MCGCAchievementInfo info, SQLiteDatabase db) {
        final ContentValues values = new ContentValues();
        values.put(COLUMN_ID, info.achievementId());
        values.put(COLUMN_HIDDEN, info.isHidden() ? 1 : 0);
        values.put(COLUMN_REPEATABLE, info.isRepeatable() ? 1 : 0);
        values.put(COLUMN_POINTS, info.points());
        // Descriptions are stored as one object keyed by language, e.g.
        // {"en":{"title":"...","icon":"..."}}; an entry that fails to serialize is logged and left
        // out while the rest are kept.
        final JSONObject descriptions = new JSONObject();
        for (Map.Entry<String, MCGCAchievementInfo.Description> entry : info.description().entrySet()) {
            try {
                final JSONObject description = entry.getValue().toJsonObject();
                descriptions.put(entry.getKey(), description);
            } catch (JSONException e) {
                MCGCLog.error("Fail to serialize achievement's description to JSON", e);
            }
        }
        values.put(COLUMN_DESCRIPTION, descriptions.toString());
        // Acts as an upsert: the row with this id is updated, and a new row is inserted only when
        // the update matched nothing.
        if (db.update(TABLE_NAME, values, COLUMN_ID+"=?", new String[] { String.valueOf(info.achievementId()) }) == 0) {
            db.insert(TABLE_NAME, "", values);
        }
    }

    static List<MCGCAchievementInfo> readAchievementList(SQLiteDatabase db) {
        final Cursor cursor = db.query(TABLE_NAME, COLUMNS_ALL, null, null, null, null, null);
        final List<MCGCAchievementInfo> result = new ArrayList<>(cursor.getCount());
        while(cursor.moveToNext()) {
            result.add(readAchievementInfoFromCursor(cursor));
        }
        cursor.close();
        return result;
    }

    static MCGCAchievementInfo readAchievementInfo(String achievementId, SQLiteDatabase db) {
        final Cursor cursor = db.query(TABLE_NAME, COLUMNS_ALL, COLUMN_ID + "=?", new String[] { achievementId }, null, null, null);
        // Returns null when no row has this id.
        final MCGCAchievementInfo result = cursor.moveToFirst() ? readAchievementInfoFromCursor(cursor) : null;
        cursor.close();
        return result;
    }

    static boolean hasInfo(SQLiteDatabase db) {
        // Answers whether the table holds at least one row, which MCGC uses to decide on seeding
        // from the asset.
        final Cursor cursor = db.rawQuery("SELECT count(" + COLUMN_ID + ") FROM " + TABLE_NAME + ";", null);
        try {
            if (cursor.moveToFirst()) {
                return cursor.getInt(0) > 0;
            }
            return false;
        } finally {
            cursor.close();
        }
    }

    private static MCGCAchievementInfo readAchievementInfoFromCursor(Cursor cursor) {
        final MCGCAchievementInfo info = new MCGCAchievementInfo();
        info.setAchievementId(cursor.getString(cursor.getColumnIndex(COLUMN_ID)));
        // Flags are written as 1 or 0 and read back as true only for 1.
        info.setHidden(cursor.getInt(cursor.getColumnIndex(COLUMN_HIDDEN)) == 1);
        info.setRepeatable(cursor.getInt(cursor.getColumnIndex(COLUMN_REPEATABLE)) == 1);
        info.setPoints(cursor.getInt(cursor.getColumnIndex(COLUMN_POINTS)));
        final String descriptionJson = cursor.getString(cursor.getColumnIndex(COLUMN_DESCRIPTION));
        if (descriptionJson != null && descriptionJson.length() > 0) {
            try {
                final JSONObject descriptionsObj = new JSONObject(descriptionJson);
                final Iterator<String> iter = descriptionsObj.keys();
                while (iter.hasNext()) {
                    final String key = iter.next();
                    // getJSONObject throws if a value is not an object; the catch then stops the
                    // loop but keeps the languages already added.
                    info.putDescription(key,
                            MCGCAchievementInfo.Description.fromJsonObject(descriptionsObj.getJSONObject(key)));
                }
            } catch (JSONException e) {
                MCGCLog.error("Fail to deserialize achievement's description from JSON", e);
            }
        }
        return info;
    }
}
