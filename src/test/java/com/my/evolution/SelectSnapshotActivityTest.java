/*
 * Checks that the saved-game picker, started with a conflict id and retry count but with nothing
 * to choose from, ends during setup with RESULT_RECONNECT_REQUIRED.
 */
package com.my.evolution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.google.android.gms.games.GamesActivityResultCodes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The saved-game picker; its pick is tested with the conflict it settles (GoogleGameSaverTest). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SelectSnapshotActivityTest {

    @Test
    public void nothingToPickFromAsksToReconnect() {
        // Only these two extras are supplied, so there is no snapshot list for the picker to show.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectSnapshotActivity.class)
                .putExtra("conflictId", "commyevolutionsavegame").putExtra("retrycount", 1);
        SelectSnapshotActivity picker = Robolectric.buildActivity(SelectSnapshotActivity.class, intent).setup().get();

        // It is already finishing after setup, with no user input.
        assertTrue(picker.isFinishing());
        assertEquals(GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED, shadowOf(picker).getResultCode());
    }
}
