/*
 * Maps achievement progress to a SQLite table that holds one row per achievement id. Writes update
 * or insert, and reads rebuild MCGCAchievementProgress objects. The table has no player column.
 * MCGCDatabaseHelper supplies the open database for each call.
 */
package com.my.mcgc;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

class MCGCAchievementProgressDbHelper {
    static final String COLUMN_ID = "_id";
    static final String COLUMN_PROGRESS = "progress";
    static final String COLUMN_COUNT = "count";
    static final String COLUMN_UNLOCK_TIME = "unlock_time";

    static final String TABLE_NAME = "achievement_progress";
    static final String[] COLUMNS_ALL = new String[]{COLUMN_ID, COLUMN_PROGRESS, COLUMN_COUNT, COLUMN_UNLOCK_TIME};

    static void onCreate(SQLiteDatabase db) {
        // A TEXT primary key on the id allows at most one row per achievement.
        String sql = String.format("CREATE TABLE %s (%s TEXT PRIMARY KEY,%s INTEGER NOT NULL,%s INTEGER NOT NULL,%s INTEGER NOT NULL);",
                TABLE_NAME,
                COLUMN_ID,
                COLUMN_PROGRESS,
                COLUMN_COUNT,
                COLUMN_UNLOCK_TIME);
        db.execSQL(sql);
    }

    /**
     * All rows are written in one transaction. If any write throws, endTransaction runs without
     * the success mark, so every row rolls back and the exception reaches the caller.
     */
    static void writeAchievementProgressList(List<MCGCAchievementProgress> progressList, SQLiteDatabase db) {
        db.beginTransaction();
        try {
            for(MCGCAchievementProgress progress : progressList)
                writeAchievementProgress(progress, db);

            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * Updates by id first and inserts only when no row matched. Example: for a new id, update
     * returns 0, so insert runs. A null id is bound as the string "null" by String.valueOf.
     */
    static void writeAchievementProgress(MCGCAchievementProgress progress, SQLiteDatabase db) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_ID, progress.achievementId());
        contentValues.put(COLUMN_PROGRESS, progress.progress());
        contentValues.put(COLUMN_COUNT, progress.count());
        contentValues.put(COLUMN_UNLOCK_TIME, progress.unlockTime());

        int rows = db.update(TABLE_NAME, contentValues, "_id=?", new String[]{String.valueOf(progress.achievementId())});
        if(rows == 0) {
            db.insert(TABLE_NAME, "", contentValues);
        }
    }

    /**
     * An empty table gives an empty list, never null; callers test isEmpty().
     */
    static List<MCGCAchievementProgress> readAchievementProgressList(SQLiteDatabase db) {
        Cursor cursor = db.query(TABLE_NAME, COLUMNS_ALL, null, null, null, null, null);
        List<MCGCAchievementProgress> progressList = new ArrayList<MCGCAchievementProgress>(cursor.getCount());
        while(cursor.moveToNext()) {
            progressList.add(readAchievementProgressFromCursor(cursor));
        }
        cursor.close();

        return progressList;
    }

    /**
     * Returns null when no row has this id.
     */
    static MCGCAchievementProgress readAchievementProgress(String achievementId, SQLiteDatabase db) {
        Cursor cursor = db.query(TABLE_NAME, COLUMNS_ALL, "_id=?", new String[]{achievementId}, null, null, null);

        MCGCAchievementProgress progress = null;
        if(cursor.moveToFirst()) {
            progress = readAchievementProgressFromCursor(cursor);
        }

        cursor.close();

        return progress;
    }

    private static MCGCAchievementProgress readAchievementProgressFromCursor(Cursor cursor) {
        MCGCAchievementProgress progress = new MCGCAchievementProgress();
        progress.setAchievementId(cursor.getString(cursor.getColumnIndex(COLUMN_ID)));
        // Going through setProgress clamps any stored value outside 0..100.
        progress.setProgress(cursor.getInt(cursor.getColumnIndex(COLUMN_PROGRESS)));
        progress.setCount(cursor.getInt(cursor.getColumnIndex(COLUMN_COUNT)));
        progress.setUnlockTime(cursor.getLong(cursor.getColumnIndex(COLUMN_UNLOCK_TIME)));

        return progress;
    }
}
