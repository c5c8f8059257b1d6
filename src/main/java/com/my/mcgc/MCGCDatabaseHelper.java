/*
 * Opens the SDK's SQLite database and wraps each table helper call in a static method. Each such
 * method builds a fresh helper, opens the database, runs one call and closes the helper. onCreate
 * builds four tables in one transaction. onUpgrade passes the version change only to the player
 * table helper. changeAchievement writes a progress row and its history entry together, so both
 * persist or neither does.
 */
package com.my.mcgc;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

class MCGCDatabaseHelper extends SQLiteOpenHelper {

    static final String DB_NAME = "mcgc.db";
    /**
     * Raising this triggers onUpgrade on existing installs, which touches only the player table.
     */
    static final int DB_VERSION = 2;

    private MCGCDatabaseHelper() {
        super(MCGC.appContext(), DB_NAME, null, DB_VERSION);
    }

    /**
     * A failure in any table is logged, not rethrown. Because setTransactionSuccessful is then
     * skipped, the tables created so far in this transaction roll back together.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            MCGCDbPlayerTableHelper.onCreate(db);
            MCGCAchievementInfoDbHelper.onCreate(db);
            MCGCAchievementProgressDbHelper.onCreate(db);
            MCGCDbHistoryTableHelper.onCreate(db);

            db.setTransactionSuccessful();
        }
        catch (Exception e) {
            MCGCLog.error("Fail to create database scheme", e);
        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * Achievement and history tables get no upgrade steps here.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        MCGCDbPlayerTableHelper.onUpgrade(db, oldVersion, newVersion);
    }

    // Player methods

    static void writePlayer(MCGCPlayer player) {
        // Same pattern as every accessor below: open, one call, close. Results are plain objects
        // or lists already built from the cursor, so they outlive the close.
        MCGCDatabaseHelper dbHelper = new MCGCDatabaseHelper();
        MCGCDbPlayerTableHelper.writePlayer(player, dbHelper.getWritableDatabase());
        dbHelper.close();
    }

    static MCGCPlayer readPlayer(long playerId) {
        MCGCDatabaseHelper dbHelper = new MCGCDatabaseHelper();
        MCGCPlayer player = MCGCDbPlayerTableHelper.readPlayer(playerId, dbHelper.getReadableDatabase());
        dbHelper.close();

        return player;
    }

    // Achievement Info methods

    static void writeAchievementInfoList(List<MCGCAchievementInfo> achievementInfoList) {
        MCGCDatabaseHelper dbHelper = new MCGCDatabaseHelper();
        MCGCAchievementInfoDbHelper.writeAchievementInfoList(achievementInfoList, dbHelper.getWritableDatabase());
        dbHelper.close();
    }

    static List<MCGCAchievementInfo> readAchievementInfoList() {
        MCGCDatabaseHelper dbHelper = new MCGCDatabaseHelper();
        List<MCGCAchievementInfo> list = MCGCAchievementInfoDbHelper.readAchievementList(dbHelper.getReadableDatabase());
        dbHelper.close();

        return list;
    }

    static MCGCAchievementInfo readAchievementInfo(String achievementId) {
        MCGCDatabaseHelper dbHelper = new MCGCDatabaseHelper();
        MCGCAchievementInfo info = MCGCAchievementInfoDbHelper.readAchievementInfo(achievementId, dbHelper.getReadableDatabase());
        dbHelper.close();

        return info;
    }

    static boolean hasAchievementInfoList() {
        MCGCDatabaseHelper dbHelper = new MCGCDatabaseHelper();
        boolean hasInfo = MCGCAchievementInfoDbHelper.hasInfo(dbHelper.getReadableDatabase());
        dbHelper.close();

        return hasInfo;
    }

    // Achievement Progress methods

    static void writeAchievementProgressList(List<MCGCAchievementProgress> achievementProgressList) {
        MCGCDatabaseHelper dbHelper = new MCGCDatabaseHelper();
        MCGCAchievementProgressDbHelper.writeAchievementProgressList(achievementProgressList, dbHelper.getWritableDatabase());
        dbHelper.close();
    }

    static List<MCGCAchievementProgress> readAchievementProgressList() {
        MCGCDatabaseHelper dbHelper = new MCGCDatabaseHelper();
        List<MCGCAchievementProgress> progressList = MCGCAchievementProgressDbHelper.readAchievementProgressList(dbHelper.getReadableDatabase());
        dbHelper.close();

        return progressList;
    }

    static MCGCAchievementProgress readAchievementProgress(String achievementId) {
        MCGCDatabaseHelper dbHelper = new MCGCDatabaseHelper();
        MCGCAchievementProgress progress = MCGCAchievementProgressDbHelper.readAchievementProgress(achievementId, dbHelper.getReadableDatabase());
        dbHelper.close();

        return progress;
    }

    /**
     * The progress row and the history row share one transaction. On any exception, both roll back
     * and the error is logged rather than passed to report(), so a failed report leaves no trace
     * in either table.
     */
    static void changeAchievement(MCGCAchievementProgress progress, long playerId) {
        MCGCDatabaseHelper dbHelper = new MCGCDatabaseHelper();
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        db.beginTransaction();
        try {
            MCGCAchievementProgressDbHelper.writeAchievementProgress(progress, db);
            MCGCDbHistoryTableHelper.writeChange(MCGCDbHistoryTableHelper.Change.fromProgress(progress, playerId), db);

            db.setTransactionSuccessful();
        }
        catch (Exception e) {
            MCGCLog.error("Fail to write change to database", e);
        }
        finally {
            db.endTransaction();
        }

        dbHelper.close();
    }

    /**
     * A single history insert with no explicit transaction.
     */
    static void writeReportedScore(MCGCLeaderboardScore score) {
        MCGCDatabaseHelper dbHelper = new MCGCDatabaseHelper();
        MCGCDbHistoryTableHelper.writeChange(MCGCDbHistoryTableHelper.Change.fromScore(score), dbHelper.getWritableDatabase());
        dbHelper.close();
    }

    // History methods

    static List<MCGCDbHistoryTableHelper.Change> getAchievementChanges(long playerId) {
        return getChanges(MCGCDbHistoryTableHelper.ENTITY_TYPE_ACHIEVEMENT, playerId);
    }

    static List<MCGCDbHistoryTableHelper.Change> getLeaderboardChanges(long playerId) {
        return getChanges(MCGCDbHistoryTableHelper.ENTITY_TYPE_LEADERBOARD, playerId);
    }

    /**
     * Matches the row by the id the Change got on insert or read.
     */
    static void deleteChange(MCGCDbHistoryTableHelper.Change change) {
        MCGCDatabaseHelper dbHelper = new MCGCDatabaseHelper();
        MCGCDbHistoryTableHelper.deleteChange(change, dbHelper.getWritableDatabase());
        dbHelper.close();
    }

    /**
     * Filters by both entity type and player, so changes from other players stay untouched.
     */
    private static List<MCGCDbHistoryTableHelper.Change> getChanges(int entityType, long playerId) {
        MCGCDatabaseHelper dbHelper = new MCGCDatabaseHelper();
        List<MCGCDbHistoryTableHelper.Change> changeList = MCGCDbHistoryTableHelper.getChanges(playerId, entityType, dbHelper.getReadableDatabase());
        dbHelper.close();

        return changeList;
    }
}
