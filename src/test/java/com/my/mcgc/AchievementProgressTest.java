/*
 * Checks how MCGCAchievementProgress keeps reported progress in the local mcgc.db database by
 * querying its achievement_progress and entity_history tables directly. MCGC is initialised with
 * write permissions before each test. The tests cover a single report, repeated completions of one
 * achievement, loading with no session, and a read-only init that stores nothing.
 */
package com.my.mcgc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

/** The game centre's local achievement progress, as MyComStorage.ReportAchievement reports it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AchievementProgressTest {
    private Application app;

    @Before
    public void init() {
        app = RuntimeEnvironment.getApplication();
        MCGC.initWithWritePermissions(5, "YOUR_MCGC_SECRET", app);
    }

    private Cursor query(String sql) {
        // A separate read-only connection sees only rows the game centre has already written.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("mcgc.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        return db.rawQuery(sql, null);
    }

    @Test
    public void reportedProgressIsStoredAndQueuedForSync() {
        MCGCAchievementProgress.createForAchievement("first_steps").report(100);

        Cursor progress = query("SELECT progress, count, unlock_time FROM achievement_progress WHERE _id='first_steps'");
        progress.moveToFirst();
        assertEquals(100, progress.getInt(0));
        assertEquals(1, progress.getInt(1));
        // Reaching 100 sets a nonzero unlock time.
        assertEquals(true, progress.getLong(2) > 0);

        Cursor history = query("SELECT player_id, entity_id, entity_value FROM entity_history");
        assertEquals(1, history.getCount());
        history.moveToFirst();
        // In this test, where no player is linked, the queued history row carries player id -1.
        assertEquals(-1, history.getLong(0));
        assertEquals("first_steps", history.getString(1));
        assertEquals(100, history.getInt(2));
    }

    @Test
    public void repeatableAchievementCountsEachCompletion() {
        MCGCAchievementProgress.createForAchievement("daily_player").report(100);
        // Trace: the first 100 sets count 1, the 40 changes neither progress nor count, and the
        // second 100 raises count to 2.
        MCGCAchievementProgress.createForAchievement("daily_player").report(40);
        MCGCAchievementProgress.createForAchievement("daily_player").report(100);

        Cursor progress = query("SELECT progress, count FROM achievement_progress WHERE _id='daily_player'");
        progress.moveToFirst();
        assertEquals(100, progress.getInt(0));
        assertEquals(2, progress.getInt(1));
    }

    @Test
    public void loadWithoutSessionReportsError() throws Exception {
        // The current session is cleared through reflection, because the test needs the case with
        // no session.
        Field current = MCGCSession.class.getDeclaredField("mCurrentSession");
        current.setAccessible(true);
        current.set(null, null); // as on a first start, before any session
        MCGCException[] error = new MCGCException[1];
        MCGCAchievementProgress.load(true, (list, ex) -> error[0] = ex);
        // The callback's error is read only after the main looper idles.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MCGCException.ERROR_NOT_VALID_SESSION, error[0].getCode());
    }

    @Test
    public void readOnlyModeStoresNothing() {
        // Re-initialising with read permissions replaces the write init done in setup.
        MCGC.initWithReadPermissions(5, "YOUR_MCGC_SECRET", app);
        MCGCAchievementProgress.createForAchievement("first_steps").report(100);

        // Reporting in read-only mode adds no row to achievement_progress.
        assertEquals(0, query("SELECT * FROM achievement_progress").getCount());
    }
}
