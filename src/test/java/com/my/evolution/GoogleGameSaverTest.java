/*
 * Drives GoogleGameSaver end to end under Robolectric through UnityRequestsStub. Each makeRequest
 * gets an increasing request id, and replies arrive as UnityPlayer messages to
 * CloudSave.OnResponse whose JSON carries that requestId. signIn() creates the requests stub
 * before GameHelper setup and creates the API wrapper only once sign-in succeeds. Writes send
 * Base64 bytes, and reads return Base64 in data.buf with the valid byte count in data.read. The
 * conflict tests let a second handle commit over the game's write, then follow the picker path or
 * the write path.
 */
package com.my.evolution;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.google.android.gms.common.LocalPlayer;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.example.games.basegameutils.GameHelper;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import global.utility.Base64;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** Cloud save (J13): the game's requests through UnityRequestsStub, joined as MainActivity joins them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GoogleGameSaverTest {
    private Activity activity;
    private GameHelper helper;
    private GoogleGameSaver saver;
    private UnityRequestsStub stub;
    private long lastRequest;

    @Before
    public void signIn() {
        // The saver and helper take UnityPlayer.currentActivity, so the activity is built first;
        // clearing the messages keeps earlier replies out of reply().
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        UnityPlayer.clearMessages();
        helper = new GameHelper(UnityPlayer.currentActivity, 11);
        helper.setConnectOnStart(true);
        saver = new GoogleGameSaver(UnityPlayer.currentActivity, helper);
        saver.createRequestsStub();
        helper.setup(new GameHelper.GameHelperListener() {
            @Override
            public void onSignInFailed(boolean forgetLastUser) {
            }

            @Override
            public void onSignInSucceeded() {
                // The API wrapper is created only after a successful sign-in.
                saver.createGoogleApiWrapper(new DriveChangeCallback() {
                    @Override
                    public void onFileChanged(String fileName) {
                    }
                });
            }
        });
        stub = saver.getRequestsStub();
        stub.setCallbackHandler("CloudSave", "OnResponse");
        // Idling the main looper here lets sign-in finish before any test sends a request.
        helper.beginUserInitiatedSignIn();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private long send(String method, JSONObject args) {
        // Request ids start at 1 in each test, because lastRequest is an instance field and JUnit
        // creates a new instance for each test.
        stub.makeRequest(method, ++lastRequest, args.toString());
        return lastRequest;
    }

    private JSONObject reply(long requestId) throws Exception {
        // Polls up to 500 times, about five seconds, idling the looper and scanning all messages;
        // the first CloudSave.OnResponse with a matching requestId wins, so replies to other
        // requests are skipped.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String[] message : UnityPlayer.getMessages()) {
                JSONObject reply = new JSONObject(message[2]);
                if (message[0].equals("CloudSave") && message[1].equals("OnResponse") && reply.getLong("requestId") == requestId)
                    return reply;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no reply to request " + requestId);
    }

    private JSONObject request(String method, JSONObject args) throws Exception {
        return reply(send(method, args));
    }

    private JSONObject write(String text) throws Exception {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        // size is the UTF-8 byte length, not the character count, and the level is sent as the
        // string "7".
        return request("WriteGoogleDrive", new JSONObject().put("bytes", Base64.encode(bytes)).put("size", bytes.length).put("level", "7"));
    }

    private JSONObject read() throws Exception {
        return read(false);
    }

    private JSONObject read(boolean forceDrive) throws Exception {
        return request("ReadGoogleDrive", readArgs(forceDrive));
    }

    private static JSONObject readArgs(boolean forceDrive) throws Exception {
        // Reads always use the saver's save file name and a 4096-byte buffer; forceDrive chooses
        // the Drive file over the saved game.
        return new JSONObject().put("fileName", GoogleGameSaver.SAVE_FILE_NAME).put("bufSize", 4096).put("forceDrive", forceDrive);
    }

    private static String text(JSONObject reply) throws Exception {
        JSONObject data = reply.getJSONObject("data");
        byte[] buf = Base64.decode(data.getString("buf"));
        // Only the first data.read bytes are the text; the decoded buffer may be longer.
        return new String(buf, 0, data.getInt("read"), StandardCharsets.UTF_8);
    }

    /** Another device opens the save, the game writes, then the other device commits its own. */
    private void conflictWithAnotherDevice(String gameText, String otherText) throws Exception {
        // The second handle is opened before the game writes and committed after, so the two
        // versions conflict.
        Snapshot other = Games.Snapshots.open(helper.getApiClient(), GoogleGameSaver.SAVE_FILE_NAME, false).await().getSnapshot();
        write(gameText);
        other.getSnapshotContents().writeBytes(otherText.getBytes(StandardCharsets.UTF_8));
        // This description is what the picker shows for the other version, and
        // readConflictIsSettledByThePlayersPick checks it.
        Games.Snapshots.commitAndClose(helper.getApiClient(), other,
                new SnapshotMetadataChange.Builder().setDescription("Save of Evolution, Level: 9").build());
    }

    @Test
    public void writtenSaveIsReadBackAndListed() throws Exception {
        // A successful write answers with an empty data object.
        assertEquals("{}", write("level 7 state").getJSONObject("data").toString());

        JSONObject read = read();
        assertEquals("level 7 state", text(read));
        // 13 is the UTF-8 byte length of "level 7 state": 5 + 1 + 1 + 1 + 5.
        assertEquals(13, read.getJSONObject("data").getInt("read"));

        JSONObject query = request("QueryGoogleDrive", new JSONObject().put("prefix", "commy"));
        // The query returns the one save file for the prefix "commy".
        assertEquals("[\"commyevolutionsavegame\"]", query.getJSONObject("data").getJSONArray("fileNames").toString());
    }

    @Test
    public void readConflictIsSettledByThePlayersPick() throws Exception {
        write("first");
        // After this the stored save conflicts between "mine" and "theirs".
        conflictWithAnotherDevice("mine", "theirs");

        // The read is sent without waiting, because its reply comes only after the player picks a
        // version.
        long requestId = send("ReadGoogleDrive", readArgs(false));
        SelectSnapshotActivity select = picker();
        ListView list = (ListView) select.findViewById(R.id.snapshot_list);
        // The picker lists two versions, and item 1 is the other device's, recognised by its
        // description.
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(list.getAdapter().getItem(1).toString().startsWith("Save of Evolution, Level: 9"));
        // Clicking item 1 picks "theirs" and finishes the picker with a result.
        list.performItemClick(null, 1, 1);

        assertTrue(select.isFinishing());
        // The picker's result is passed to the saver by hand with request code 9005, the code it
        // was started with.
        saver.onActivityResult(9005, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        // Both the pending read and a later read return "theirs", and no second picker starts, so
        // the pick settled the conflict.
        assertEquals("theirs", text(reply(requestId)));
        assertEquals("theirs", text(read()));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void aPickedVersionThatCannotBeReopenedIsAnError() throws Exception {
        write("first");
        conflictWithAnotherDevice("mine", "theirs");

        long requestId = send("ReadGoogleDrive", readArgs(false));
        SelectSnapshotActivity select = picker();
        ((ListView) select.findViewById(R.id.snapshot_list)).performItemClick(null, 1, 1);
        // the picked version's contents are gone before it is reopened
        assertTrue(new File(LocalPlayer.folder(activity, "snapshots"), GoogleGameSaver.SAVE_FILE_NAME + "/conflict.bin").delete());
        // Reopening the picked version then fails, and the pending read is answered with an error
        // naming STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE instead of data.
        saver.onActivityResult(9005, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        assertTrue(reply(requestId).getString("error").contains("STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE"));
    }

    /** Waits for the load's version picker and opens it. */
    private SelectSnapshotActivity picker() throws Exception {
        ShadowActivity.IntentForResult picker = null;
        // Waits up to about five seconds for the activity to start something for a result, then
        // builds and sets up the picker from that intent so that its list is filled.
        for (int i = 0; i < 500 && picker == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            picker = shadowOf(activity).getNextStartedActivityForResult();
            Thread.sleep(10);
        }
        assertNotNull("the picker was not started", picker);
        // 9005 is checked here and passed again when the result goes back to the saver.
        assertEquals(9005, picker.requestCode);
        return Robolectric.buildActivity(SelectSnapshotActivity.class, picker.intent).setup().get();
    }

    @Test
    public void saveConflictKeepsTheNewerSideThenWrites() throws Exception {
        write("first");
        conflictWithAnotherDevice("mine", "theirs");

        // A write over a conflict answers with data and starts no picker, and a later read returns
        // the new text.
        assertTrue(write("newest").has("data"));
        assertEquals("newest", text(read()));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void driveFilesAreReadAndListedWhenAsked() throws Exception {
        File drive = LocalPlayer.folder(activity, "drive");
        drive.mkdirs();
        // The Drive save is a file named like the save in LocalPlayer's drive folder.
        Files.write(new File(drive, "commyevolutionsavegame").toPath(), "old drive save".getBytes(StandardCharsets.UTF_8));

        assertEquals("old drive save", text(read(true)));
        // With forceDrive and the text "evolution", the query still returns
        // commyevolutionsavegame, so on this path the given text does not have to begin the name.
        JSONObject query = request("QueryGoogleDrive", new JSONObject().put("prefix", "evolution").put("forceDrive", true));
        assertEquals("[\"commyevolutionsavegame\"]", query.getJSONObject("data").getJSONArray("fileNames").toString());
    }

    @Test
    public void failedRequestsAreAnsweredWithTheError() throws Exception {
        // An unknown method name is answered with an error rather than ignored.
        assertEquals("Invalid method name", request("DeleteGoogleDrive", new JSONObject()).getString("error"));
        // no saved game and no Drive file
        assertEquals("File not found", read().getString("error"));

        // After disconnect, reads report the client's error text and writes answer without data.
        helper.disconnect();
        assertEquals("GoogleApiClient is not connected yet.", read().getString("error"));
        assertFalse(write("lost").has("data"));
    }

    @Test
    public void unavailableSaveFolderIsAnError() throws Exception {
        File folder = LocalPlayer.folder(activity, "snapshots");
        folder.getParentFile().mkdirs();
        // An empty file where the snapshots folder should be makes the folder unusable, so read
        // and write report STATUS_SNAPSHOT_FOLDER_UNAVAILABLE and the query returns its own
        // message.
        Files.write(folder.toPath(), new byte[0]);

        assertTrue(read().getString("error").contains("STATUS_SNAPSHOT_FOLDER_UNAVAILABLE"));
        assertEquals("Save folder unavalable", request("QueryGoogleDrive", new JSONObject().put("prefix", "commy")).getString("error"));
        assertTrue(write("lost").getString("error").contains("STATUS_SNAPSHOT_FOLDER_UNAVAILABLE"));
    }
}
