/*
 * Keeps a history table of achievement and leaderboard changes per player, one auto-numbered row
 * per change. Change objects record their row id when written or read. Callers can list a player's
 * changes by type and delete each one by that id.
 */
package com.my.mcgc;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

class MCGCDbHistoryTableHelper {
    static final String COLUMN_ID = "_id";
    static final String COLUMN_PLAYER_ID = "player_id";
    static final String COLUMN_ENTITY_TYPE = "entity_type";
    static final String COLUMN_ENTITY_ID = "entity_id";
    static final String COLUMN_ENTITY_VALUE = "entity_value";

    /**
     * Stored in entity_type to tell the two kinds of change apart; getChanges filters on them.
     */
    static final int ENTITY_TYPE_ACHIEVEMENT = 3585;
    static final int ENTITY_TYPE_LEADERBOARD = 3586;

    static final String TABLE_NAME = "entity_history";
    static final String[] COLUMNS_ALL = new String[]{COLUMN_ID, COLUMN_PLAYER_ID, COLUMN_ENTITY_TYPE, COLUMN_ENTITY_ID, COLUMN_ENTITY_VALUE};

    static void onCreate(SQLiteDatabase db) {
        // entity_id holds an achievement or leaderboard id as text; entity_value holds the
        // progress percent or the score value.
        String sql = String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY AUTOINCREMENT,%s INTEGER NOT NULL,%s INTEGER NOT NULL,%s TEXT NOT NULL,%s INTEGER NOT NULL);",
                TABLE_NAME,
                COLUMN_ID,
                COLUMN_PLAYER_ID,
                COLUMN_ENTITY_TYPE,
                COLUMN_ENTITY_ID,
                COLUMN_ENTITY_VALUE);
        db.execSQL(sql);
    }

    static void writeChange(Change change, SQLiteDatabase db) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_PLAYER_ID, change.playerId);
        contentValues.put(COLUMN_ENTITY_TYPE, change.entityType);
        contentValues.put(COLUMN_ENTITY_ID, change.entityId);
        contentValues.put(COLUMN_ENTITY_VALUE, change.entityValue);

        // SQLiteDatabase.insert returns the new row id, or -1 on failure, and that is stored in
        // the Change.
        change.id = db.insert(TABLE_NAME, "", contentValues);
    }

    /**
     * No ordering clause is given, so rows come back in the database's own order. The player id
     * comes from the argument, which matches the filter.
     */
    static List<Change> getChanges(long playerId, int entityType, SQLiteDatabase db) {
        Cursor cursor = db.query(TABLE_NAME, COLUMNS_ALL, "entity_type=? AND player_id=?", new String[]{String.valueOf(entityType), String.valueOf(playerId)}, null, null, null);

        List<Change> changeList = new ArrayList<Change>(cursor.getCount());
        while(cursor.moveToNext()) {
            Change change = new Change(
                    playerId,
                    cursor.getInt(cursor.getColumnIndex(COLUMN_ENTITY_TYPE)),
                    cursor.getString(cursor.getColumnIndex(COLUMN_ENTITY_ID)),
                    cursor.getLong(cursor.getColumnIndex(COLUMN_ENTITY_VALUE)));
            change.id = cursor.getLong(cursor.getColumnIndex(COLUMN_ID));
            changeList.add(change);
        }
        cursor.close();

        return changeList;
    }

    /**
     * Deletes by row id. A Change that was never inserted or read still has id 0, which
     * AUTOINCREMENT never assigns, so nothing is deleted.
     */
    static void deleteChange(Change change, SQLiteDatabase db) {
        db.delete(TABLE_NAME, "_id=?", new String[]{String.valueOf(change.id)});
    }

    /**
     * Entity fields are set only through the factories below; id stays private to this file's
     * classes.
     */
    static class Change {
        long playerId;
        int entityType;
        String entityId;
        long entityValue;

        private long id;

        private Change(long playerId, int entityType, String entityId, long entityValue) {
            this.playerId = playerId;
            this.entityType = entityType;
            this.entityId = entityId;
            this.entityValue = entityValue;
        }

        static Change fromProgress(MCGCAchievementProgress progress, long playerId) {
            // entityValue is the progress percent, 0..100 after clamping.
            return new Change(playerId, MCGCDbHistoryTableHelper.ENTITY_TYPE_ACHIEVEMENT, progress.achievementId(), progress.progress());
        }

        static Change fromScore(MCGCLeaderboardScore score) {
            return new Change(score.playerId(), MCGCDbHistoryTableHelper.ENTITY_TYPE_LEADERBOARD, score.leaderboardId(), score.value());
        }
    }
}
