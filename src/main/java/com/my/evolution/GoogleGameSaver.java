/*
 * Serves string-named save requests from a dispatcher by using Google Play Games saved games
 * (snapshots), falling back to a drive wrapper for queries and reads. createRequestsStub builds
 * the dispatcher that getRequestsStub returns, and createGoogleApiWrapper must run before any
 * drive path is used. A write or read stores a SaveGame in the shared mSaveGame field, and the
 * asynchronous snapshot tasks later report success or error through its callback. Save conflicts
 * are resolved automatically by keeping the newer snapshot. Load conflicts, and save conflicts
 * that run out of retries, go to SelectSnapshotActivity, whose result returns through
 * onActivityResult to reopen or resolve the snapshot.
 */
package com.my.evolution;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataBuffer;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;
import com.google.example.games.basegameutils.GameHelper;

import global.utility.Base64;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the shared helper, activity, drive wrapper and per-request SaveGame used by every request
 * the stub dispatches.
 */
public class GoogleGameSaver {

    final static String TAG = "GoogleGameSaver";

    /**
     * Unique snapshot name used for every open by name, and the only name newQuerySave reports,
     * whatever the snapshot buffer holds.
     */
    public final static String SAVE_FILE_NAME = "commyevolutionsavegame";
    private GameHelper mHelper;
    private Activity mActivity;
    /**
     * Null until createGoogleApiWrapper runs; oldQueryDrive and the drive branch of
     * ReadGoogleDrive dereference it.
     */
    private GoogleApiWrapper mGoogleWrapper;
    /**
     * Null until createRequestsStub runs, and getRequestsStub hands it out as is.
     */
    private UnityRequestsStub mRequestsStub;
    /**
     * Request code for startActivityForResult and processSnapshotOpenResult; it makes conflicts go
     * to the selection activity and makes onActivityResult reload the snapshot.
     */
    private static final int RC_LOAD_SNAPSHOT = 9005;
    /**
     * Request code that makes processSnapshotOpenResult resolve conflicts automatically and makes
     * onActivityResult reopen the snapshot for writing.
     */
    private static final int RC_SAVE_SNAPSHOT = 9004;

    public GoogleGameSaver(Activity activity, GameHelper helper) {
        mActivity = activity;
        mHelper = helper;
    }

    /**
     * Must run before any query or read that reaches the drive, because those paths call methods
     * on mGoogleWrapper.
     */
    public void createGoogleApiWrapper(DriveChangeCallback onChange) {
        mGoogleWrapper = new GoogleApiWrapper(mActivity, onChange, mHelper);
    }

    /**
     * Returns true once it has answered the callback, either with an error or with a file list,
     * and false when nothing was found so the caller can fall back to oldQueryDrive. The await
     * blocks the calling thread until the snapshot service replies.
     */
    private boolean newQuerySave(final ResponseCallback result) throws JSONException {

        // Passing false for forceReload lets the service answer from its cached snapshot list.
        Snapshots.LoadSnapshotsResult snapshotsResult = Games.Snapshots.load(mHelper.getApiClient(), false).await();
        int status = snapshotsResult.getStatus().getStatusCode();

        // Not found is treated as "nothing here", not as an error: the callback is left untouched
        // so the drive query can answer.
        if (status == GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND) {
            Log.i(TAG, "Error: Snapshot not found");
            return false;
        } else if (status == GamesStatusCodes.STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE) {
            Log.i(TAG, "Error: Snapshot contents unavailable");
            result.onError(new Exception("Save content unavalable"));
            return true;
        } else if (status == GamesStatusCodes.STATUS_SNAPSHOT_FOLDER_UNAVAILABLE) {
            Log.i(TAG, "Error: Snapshot folder unavailable");
            result.onError(new Exception("Save folder unavalable"));
            return true;
        }

        SnapshotMetadataBuffer buffer = snapshotsResult.getSnapshots();
        // Any snapshot at all counts as a save. The reply lists SAVE_FILE_NAME alone, for example
        // {"fileNames":[SAVE_FILE_NAME]}.
        if (buffer.getCount() > 0)
        {
            JSONObject data = new JSONObject();
            JSONArray files = new JSONArray();
            files.put(SAVE_FILE_NAME);
            data.put("fileNames", files);
            result.onSuccess(data);
            return true;
        }
        return false;
    }

    /**
     * Does the same blocking load as newQuerySave but without a callback; true sends
     * ReadGoogleDrive to loadFromSnapshot. The contents-unavailable and folder-unavailable
     * statuses also return true, so those reads go to the snapshot path and not to the drive.
     */
    private boolean checkSave() {
        Snapshots.LoadSnapshotsResult snapshotsResult = Games.Snapshots.load(mHelper.getApiClient(), false).await();
        int status = snapshotsResult.getStatus().getStatusCode();
        Log.i(TAG, "Check Save status " + status);
        if (status == GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND) {
            Log.i(TAG, "Error: Snapshot not found");
            return false;
        } else if (status == GamesStatusCodes.STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE) {
            Log.i(TAG, "Error: Snapshot contents unavailable");
            return true;
        } else if (status == GamesStatusCodes.STATUS_SNAPSHOT_FOLDER_UNAVAILABLE) {
            Log.i(TAG, "Error: Snapshot folder unavailable");
            return true;
        }
        SnapshotMetadataBuffer buffer = snapshotsResult.getSnapshots();
        if (buffer.getCount() > 0) {
            Log.i(TAG, "Check Save return true");
            return true;
        }
        return false;
    }

    /**
     * Starts an asynchronous drive query and returns true at once, before either callback runs.
     * For callers this means the request has been handed off, not that it has finished.
     */
    private boolean oldQueryDrive(String prefix, final ResponseCallback result) {
        mGoogleWrapper.query(prefix, new QueryCallback() {
            @Override
            public void onSuccess(String[] arrFileNames) {
                try {
                    JSONObject data = new JSONObject();
                    JSONArray files = new JSONArray();
                    // A null array throws inside the try and reaches onError, as any JSON failure
                    // does.
                    for (String str : arrFileNames) {
                        files.put(str);
                    }
                    data.put("fileNames", files);
                    result.onSuccess(data);
                } catch (Exception e) {
                    result.onError(e);
                }
            }

            @Override
            public void onError(Exception e) {
                result.onError(e);
            }
        });
        return true;
    }

    /**
     * Builds the dispatcher that maps the three method names onto snapshot or drive work; each
     * branch reports through the same ResponseCallback it was given.
     */
    public void createRequestsStub() {
        mRequestsStub = new UnityRequestsStub(new RequestDispatcher() {

            @Override
            public void invoke(String methodName, JSONObject data, final ResponseCallback result) {
                if (methodName.equals("WriteGoogleDrive")) {
                    try {
                        // Replaces the shared mSaveGame, so a request arriving before an earlier
                        // one finishes takes over the callback the earlier tasks will use.
                        mSaveGame = new SaveGame(result);
                        mSaveGame.name = SAVE_FILE_NAME;
                        // A missing "bytes", "size" or "level" key throws JSONException before any
                        // snapshot work starts, and the catch reports it as an error.
                        mSaveGame.data = Base64.decode(data.getString("bytes"));
                        mSaveGame.size = data.getInt("size");
                        mSaveGame.level = data.getString("level");
                        Log.d(TAG, "Write save size " + mSaveGame.size);
                        // Null metadata makes saveSnapshot open SAVE_FILE_NAME by name, creating
                        // it if it does not exist.
                        saveSnapshot(null);
                    } catch (Exception e) {
                        result.onError(e);
                    }
                } else if (methodName.equals("ReadGoogleDrive")) {
                    try {
                        // "fileName" and "bufSize" are required; "forceDrive" is optional and
                        // false when absent.
                        String fileName = data.getString("fileName");
                        int size = data.getInt("bufSize");
                        boolean forceDrive = false;
                        if (data.has("forceDrive") && data.getBoolean("forceDrive")) {
                            forceDrive = true;
                        }

                        mSaveGame = new SaveGame(result);
                        mSaveGame.size = size;

                        // checkSave blocks on the snapshot service. When forceDrive is true it is
                        // skipped by short-circuit evaluation and the read goes straight to the
                        // drive.
                        if (!forceDrive && checkSave()) {
                            loadFromSnapshot(null);
                        }
                        else {
                            // The drive reply uses the same "buf" and "read" keys as
                            // readSavedGame, so callers get one format from either source.
                            mGoogleWrapper.read(fileName, size, new ReadCallback() {
                                @Override
                                public void onSuccess(byte[] arrData, int read) {

                                    try {
                                        JSONObject retData = new JSONObject();
                                        retData.put("buf", Base64.encode(arrData));
                                        retData.put("read", read);
                                        result.onSuccess(retData);
                                    } catch (Exception e) {
                                        result.onError(e);
                                    }
                                }

                                @Override
                                public void onError(Exception e) {
                                    result.onError(e);
                                }
                            });
                        }
                    } catch (Exception e) {
                        result.onError(e);
                    }
                } else if (methodName.equals("QueryGoogleDrive")) {
                    try {
                        // With forceDrive set the snapshot list is not consulted at all.
                        if (data.has("forceDrive") &&  data.getBoolean("forceDrive")) {
                            if (oldQueryDrive(data.getString("prefix"), result))
                                Log.i(TAG, "Save complete");
                        }
                        else {
                            // Short-circuit: the drive is queried only when newQuerySave returns
                            // false, that is, when it found no snapshot and did not report an
                            // error.
                            if (newQuerySave(result) || oldQueryDrive(data.getString("prefix"), result))
                                Log.i(TAG, "Save complete");
                        }
                    } catch (Exception e) {
                        result.onError(e);
                    }
                } else {
                    // Any name other than the three above is rejected through the same callback.
                    result.onError(new Exception("Invalid method name"));
                }
            }
        });
    }

    /**
     * Per-request state shared between the dispatcher and the snapshot tasks. For writes, data
     * comes from the request; for reads, readSavedGame fills it from the snapshot. level starts as
     * "unknown" and only the write path sets it.
     */
    private class SaveGame {
        String name;
        byte data[];
        int size;
        /**
         * Final so that each request's replies go to the callback it was created with.
         */
        final ResponseCallback callback;
        String level = "unknown";

        SaveGame(ResponseCallback callback) {
            this.callback = callback;
        }
    }


    /**
     * Shared by every asynchronous step; each write or read replaces it.
     */
    private GoogleGameSaver.SaveGame mSaveGame;

    /**
     * Freezes each snapshot's metadata into an immutable parcelable copy so it can travel in the
     * intent. The extras "conflictId" and "retrycount" are what onActivityResult reads back when
     * the activity returns.
     */
    private void selectSnapshotItem(int req, ArrayList<Snapshot> snapshots, String conflictId, int retries) {

        ArrayList<SnapshotMetadata> metaList = new ArrayList<SnapshotMetadata>(snapshots.size());
        for (Snapshot snapshot : snapshots) {
            metaList.add(snapshot.getMetadata().freeze());
        }
        Intent i = new Intent(mActivity, SelectSnapshotActivity.class);
        i.putParcelableArrayListExtra("snapshotmetaList", metaList);
        i.putExtra("conflictId", conflictId);
        i.putExtra("retrycount", retries);
        mActivity.startActivityForResult(i, req);
    }

    /**
     * Opens the snapshot in the background, then on the main thread runs processSnapshotOpenResult
     * and, if a snapshot comes back, writeSnapshot. A non-null argument comes from
     * onActivityResult after a conflict was resolved or a snapshot was picked.
     */
    void saveSnapshot(final SnapshotMetadata snapshotMetadata) {
        // Calls processSnapshotOpenResult()
        AsyncTask<Void, Void, Snapshots.OpenSnapshotResult> task =
                new AsyncTask<Void, Void, Snapshots.OpenSnapshotResult>() {
                    @Override
                    protected Snapshots.OpenSnapshotResult doInBackground(Void... params) {
                        try {
                            if (snapshotMetadata == null) {
                                Log.i(TAG, "Save Opening snapshot by name: " + SAVE_FILE_NAME);
                                return Games.Snapshots.open(mHelper.getApiClient(),
                                        SAVE_FILE_NAME, true).await();
                            } else {
                                Log.i(TAG, "Save Opening snapshot by metadata: " + snapshotMetadata);
                                return Games.Snapshots.open(mHelper.getApiClient(), snapshotMetadata).await();
                            }
                        }
                        catch(Exception e) {
                            Log.e(TAG, "Exception on Save", e);
                            // An exception during open is reported here. Returning null makes
                            // onPostExecute skip all further work, so the callback is not called
                            // twice.
                            mSaveGame.callback.onError(e);
                            return null;
                        }
                    }

                    @Override
                    protected void onPostExecute(Snapshots.OpenSnapshotResult result) {
                        if (result != null) {
                            try {
                                // Starts the retry count at 0; a conflict here leads to
                                // resolveSnapshotConflict with a count of 1.
                                Snapshot snapshot = processSnapshotOpenResult(RC_SAVE_SNAPSHOT, result, 0);
                                // writeSnapshot returns "null" when a conflict is being resolved
                                // in the background or the error was already reported; in both
                                // cases nothing is written on this pass.
                                Log.i(TAG, "Save - " + writeSnapshot(snapshot));
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                mSaveGame.callback.onError(ex);
                            }
                        }
                    }
                };

        task.execute();
    }

    /**
     * Increments retryCount before branching and returns a usable snapshot or null. Null means
     * either that resolution has started asynchronously or that the error has already been sent to
     * mSaveGame's callback.
     */
    Snapshot processSnapshotOpenResult(int req, Snapshots.OpenSnapshotResult result, int retryCount) {

        retryCount++;

        int status = result.getStatus().getStatusCode();
        Log.i(TAG, "Save Result status: " + status + " is  - " + result.getStatus().getStatusMessage());
        if (status == GamesStatusCodes.STATUS_OK) {
            return result.getSnapshot();
        }
        else if (status == GamesStatusCodes.STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE && result.getSnapshot() != null) {
            return result.getSnapshot();
        }
        else if (status ==  GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT){
            Snapshot snapshot = result.getSnapshot();
            Snapshot conflictSnapshot = result.getConflictingSnapshot();

            // Save conflicts are resolved without the user; every other request code shows both
            // snapshots for manual selection.
            if (RC_SAVE_SNAPSHOT == req) {
                resolveSnapshotConflict(req, result.getConflictId(), retryCount, snapshot, conflictSnapshot);
            }
            else {
                ArrayList<Snapshot> snapshots = new ArrayList<Snapshot>(2);
                snapshots.add(snapshot);
                snapshots.add(conflictSnapshot);
                selectSnapshotItem(req, snapshots, result.getConflictId(), retryCount);
            }
            return null;
        }

        // Any status not handled above ends the request with the readable status string.
        mSaveGame.callback.onError(new Exception("Error save! Status - " + GamesStatusCodes.getStatusString(status)));
        return null;
    }

    /**
     * Automatic resolution for the save path: keeps whichever snapshot has the later last-modified
     * timestamp and passes that to resolveConflict in the background.
     */
    private void resolveSnapshotConflict(final int req, final String conflictId, final int retryCount, final Snapshot snapshot, final Snapshot conflictSnapshot) {
        Log.i(TAG, "Resolving conflict retry count = " + retryCount);
        AsyncTask<Void, Void, Snapshots.OpenSnapshotResult> task =
                new AsyncTask<Void, Void, Snapshots.OpenSnapshotResult>() {
                    @Override
                    protected Snapshots.OpenSnapshotResult doInBackground(Void... arg0) {
                        // Keep the most recently modified of the two snapshots.
                        Snapshot resolvedSnapshot = snapshot.getMetadata().getLastModifiedTimestamp()
                                            < conflictSnapshot.getMetadata().getLastModifiedTimestamp()
                                            ? conflictSnapshot : snapshot;
                        // Blocks the worker thread; the result may itself report another conflict,
                        // which onPostExecute sends back through processSnapshotOpenResult.
                        return Games.Snapshots.resolveConflict(mHelper.getApiClient(), conflictId, resolvedSnapshot).await();
                    }

                    @Override
                    protected void onPostExecute(Snapshots.OpenSnapshotResult result) {
                        // Bounds automatic retries. Trace: a first conflict gives count 1, 1 < 3
                        // retries and gives 2, 2 < 3 retries and gives 3, and at 3 the user is
                        // shown both snapshots. That allows at most three resolveConflict calls.
                        if (retryCount < GoogleGameSaver.MAX_SNAPSHOT_RESOLVE_RETRIES) {
                            Snapshot resolvedSnapshot= processSnapshotOpenResult(req, result, retryCount);
                            Log.d(TAG, "resolved snapshot conflict - snapshot is " + snapshot);
                            if (resolvedSnapshot != null) {
                                // The intent carries no conflictId, so onActivityResult takes the
                                // plain reopen branch; for a save request that calls saveSnapshot
                                // with this metadata and writes the data.
                                Intent i = new Intent("");
                                i.putExtra("snapshotmeta", resolvedSnapshot.getMetadata().freeze());
                                onActivityResult(req, Activity.RESULT_OK, i);
                            }
                        }
                        else {
                            // Fail, return control to user.
                            ArrayList<Snapshot> snapshots = new ArrayList<Snapshot>(2);
                            snapshots.add(snapshot);
                            snapshots.add(conflictSnapshot);
                            selectSnapshotItem(req, snapshots, conflictId, retryCount);
                        }
                    }
                };

        task.execute();
    }

    /**
     * Writes the bytes held in mSaveGame into the opened snapshot and commits it with a
     * description built from the level. The commit's pending result is not awaited: the callback
     * receives an empty JSON object right after commitAndClose is called.
     */
    private String writeSnapshot(Snapshot snapshot) {

        // Set the data payload for the snapshot.
        if (null == snapshot)
            return "null";

        snapshot.getSnapshotContents().writeBytes(mSaveGame.data);

        // Save the snapshot.
        SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder()
                .setDescription("Save of Evolution, Level: " + mSaveGame.level)
                .build();
        Games.Snapshots.commitAndClose(mHelper.getApiClient(), snapshot, metadataChange);
        mSaveGame.callback.onSuccess(new JSONObject());
        return snapshot.toString();
    }

    /**
     * Limit compared in the timestamp-based resolveSnapshotConflict, and the default retry count
     * in onActivityResult when the intent lacks "retrycount".
     */
    static final int MAX_SNAPSHOT_RESOLVE_RETRIES = 3;



    /**
     * Resolution using metadata chosen in SelectSnapshotActivity. It reopens that snapshot and
     * then resolves the conflict with it. This overload performs no retry-limit check.
     */
    private void resolveSnapshotConflict(int req, final String conflictId,
                                         final int retryCount, final SnapshotMetadata snapshotMetadata) {
        Log.i(TAG, "Resolving conflict retry count = " + retryCount);

        AsyncTask<Void, Void, Snapshots.OpenSnapshotResult> task =
                new AsyncTask<Void, Void, Snapshots.OpenSnapshotResult>() {
                    @Override
                    protected Snapshots.OpenSnapshotResult doInBackground(Void... params) {

                        Snapshots.OpenSnapshotResult resultFromSnapshotList = null;
                        // Metadata without a unique name cannot be opened directly, so the fixed
                        // save name is opened instead, with create set to true.
                        if (snapshotMetadata.getUniqueName() != null) {
                            resultFromSnapshotList = Games.Snapshots.open(
                                    mHelper.getApiClient(), snapshotMetadata).await();
                        }
                        else {
                            resultFromSnapshotList = Games.Snapshots.open(
                                    mHelper.getApiClient(), SAVE_FILE_NAME, true).await();
                        }
                        Log.d(TAG, "opening from metadata - tesult is " + resultFromSnapshotList.getStatus());
                        // A failed reopen gives no snapshot; its result is reported in onPostExecute.
                        if (resultFromSnapshotList.getSnapshot() == null) {
                            return resultFromSnapshotList;
                        }

                        return Games.Snapshots.resolveConflict(mHelper.getApiClient(), conflictId,
                                resultFromSnapshotList.getSnapshot()).await();
                    }

                    @Override
                    protected void onPostExecute(Snapshots.OpenSnapshotResult result) {
                        // The result may be another conflict, which processSnapshotOpenResult
                        // routes again by request code.
                        Snapshot resolvedSnapshot = processSnapshotOpenResult(req, result, retryCount);
                        Log.d(TAG, "resolved snapshot conflict - snapshot is " + resolvedSnapshot);
                        if (resolvedSnapshot != null) {
                            // The same hand-off as in the timestamp-based resolver: with no
                            // conflictId, onActivityResult reopens the resolved snapshot for a
                            // load or a save.
                            Intent i = new Intent("");
                            i.putExtra("snapshotmeta", resolvedSnapshot.getMetadata().freeze());
                            onActivityResult(req, Activity.RESULT_OK, i);
                        }
                    }
                };

        task.execute();
    }

    /**
     * Opens the snapshot, reads it and reports to mSaveGame's callback, all inside doInBackground,
     * so those callbacks run on the worker thread. onPostExecute only logs and shows toasts.
     */
    void loadFromSnapshot(final SnapshotMetadata metadata) {
        // Load a snapshot.
        // Calls processSnapshotOpenResult()
        AsyncTask<Void, Void, Integer> task =
                new AsyncTask<Void, Void, Integer>() {
                    @Override
                    protected Integer doInBackground(Void... params) {
                        int status = GamesStatusCodes.STATUS_OK;
                        Snapshots.OpenSnapshotResult result;
                        // Opening by name uses create set to false, so a missing save gives
                        // STATUS_SNAPSHOT_NOT_FOUND rather than an empty new snapshot.
                        if (metadata == null || metadata.getUniqueName() == null) {
                            Log.i(TAG, "Opening snapshot by name: " + SAVE_FILE_NAME);
                            result = Games.Snapshots.open(mHelper
                                    .getApiClient(), SAVE_FILE_NAME, false)
                                    .await();
                        } else {
                            Log.i(TAG, "Opening snapshot by metadata: " + metadata);
                            result = Games.Snapshots.open(mHelper
                                    .getApiClient(), metadata).await();
                        }

                        status = result.getStatus().getStatusCode();

                        Snapshot snapshot = null;

                        if (status == GamesStatusCodes.STATUS_OK) {
                            snapshot = result.getSnapshot();
                        } else if (status == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT) {
                            // A load conflict is sent to the selection activity, so this returns
                            // null and the read finishes later through onActivityResult.
                            snapshot = processSnapshotOpenResult(RC_LOAD_SNAPSHOT, result, 0);
                            if (snapshot == null) {
                                Log.w(TAG, "Conflict was not resolved automatically");
                            }
                        } else {
                            Log.e(TAG, "Error while loading: " + status);
                            // Every status other than OK or conflict reaches the callback here.
                            // For the three statuses checked in onPostExecute, a toast is shown as
                            // well.
                            mSaveGame.callback.onError(new Exception("Error load! Status - " + GamesStatusCodes.getStatusString(status)));
                        }

                        // readSavedGame runs only when a snapshot was obtained; failure statuses
                        // are reported above and shown as a toast.
                        if (snapshot != null) {
                            readSavedGame(snapshot);
                        }

                        // The status is returned so onPostExecute can choose a toast on the main
                        // thread.
                        return status;
                    }

                    @Override
                    protected void onPostExecute(Integer status) {
                        Log.i(TAG, "Snapshot loaded: " + status);
                        if (status == GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND) {
                            Log.i(TAG, "Error: Snapshot not found");
                            Toast.makeText(mActivity.getBaseContext(), "Error: Snapshot not found", Toast.LENGTH_SHORT).show();

                        } else if (status == GamesStatusCodes.STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE) {
                            Log.i(TAG, "Error: Snapshot contents unavailable");
                            Toast.makeText(mActivity.getBaseContext(), "Error: Snapshot contents unavailable", Toast.LENGTH_SHORT).show();

                        } else if (status == GamesStatusCodes.STATUS_SNAPSHOT_FOLDER_UNAVAILABLE) {
                            Log.i(TAG, "Error: Snapshot folder unavailable");
                            Toast.makeText(mActivity.getBaseContext(), "Error: Snapshot folder unavailable.", Toast.LENGTH_SHORT).show();

                        }
                    }
                };

        task.execute();
    }

    /**
     * Reads the whole snapshot into mSaveGame.data and replies with the Base64 text and the byte
     * count; for example, a 3-byte snapshot gives "read": 3. A read or JSON failure becomes an
     * error reply.
     */
    private void readSavedGame(Snapshot snapshot) {
        try {
            mSaveGame.data = snapshot.getSnapshotContents().readFully();
            JSONObject retData = new JSONObject();
            retData.put("buf", Base64.encode(mSaveGame.data));
            retData.put("read", mSaveGame.data.length);
            mSaveGame.callback.onSuccess(retData);
        } catch (Exception e) {
            // failed to read data.
            Log.e(TAG, "readSavedGame exception ", e);
            mSaveGame.callback.onError(e);
        }
    }

    /**
     * Handles the result of SelectSnapshotActivity and the hand-offs from the conflict resolvers.
     * A "snapshotmeta" extra is required; without it nothing happens and the pending callback
     * stays unanswered.
     */
    public void onActivityResult(int requestCode, int responseCode,
                                  Intent intent) {

        if (requestCode == GoogleGameSaver.RC_LOAD_SNAPSHOT) {
            Log.d(TAG, "Loading a snapshot resultCode = " + responseCode);

            if (responseCode == Activity.RESULT_OK) {
                if (null != intent) {
                    if (intent.hasExtra("snapshotmeta")) {
                        String conflictId = intent.getStringExtra("conflictId");
                        // If the extra is absent the count defaults to
                        // MAX_SNAPSHOT_RESOLVE_RETRIES, which the metadata-based resolver passes
                        // on without checking.
                        int retryCount = intent.getIntExtra("retrycount", GoogleGameSaver.MAX_SNAPSHOT_RESOLVE_RETRIES);
                        SnapshotMetadata metadata = intent.getParcelableExtra("snapshotmeta");
                        // With no conflictId the chosen metadata is simply reopened for reading;
                        // with one, the conflict is resolved first and then comes back here
                        // without an id.
                        if (conflictId == null) {
                            loadFromSnapshot(metadata);
                        } else {
                            Log.d(TAG, "resolving " + metadata);
                            resolveSnapshotConflict(requestCode, conflictId, retryCount, metadata);
                        }
                    }
                }
            } else if (responseCode
                    == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) {
                Log.d(TAG, "LOAD: Resolution was RECONNECT_REQUIRED, so reconnecting.");
                mHelper.reconnectClient();
            }
        }
        else if (requestCode == GoogleGameSaver.RC_SAVE_SNAPSHOT) {
            if (responseCode == Activity.RESULT_OK) {
                if (null != intent) {
                    if (intent.hasExtra("snapshotmeta")) {
                        String conflictId = intent.getStringExtra("conflictId");
                        int retryCount = intent.getIntExtra("retrycount", GoogleGameSaver.MAX_SNAPSHOT_RESOLVE_RETRIES);
                        SnapshotMetadata metadata = intent.getParcelableExtra("snapshotmeta");
                        // The save branch mirrors the load branch, with saveSnapshot in place of
                        // loadFromSnapshot so the pending bytes are written to the chosen
                        // snapshot.
                        if (conflictId == null) {
                            saveSnapshot(metadata);
                        } else {
                            Log.d(TAG, "resolving " + metadata);
                            resolveSnapshotConflict(requestCode, conflictId, retryCount, metadata);
                        }
                    }
                }
            } else if (responseCode
                    == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) {
                Log.d(TAG, "SAVE: Resolution was RECONNECT_REQUIRED, so reconnecting.");
                mHelper.reconnectClient();
            }
        }
    }

    /**
     * Returns null if createRequestsStub has not been called yet.
     */
    public UnityRequestsStub getRequestsStub() {
        return mRequestsStub;
    }

}
