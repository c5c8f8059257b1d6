/*
 * Runs Google Drive lookups and reads against the root folder, using the API client of a signed-in
 * GameHelper. query returns the titles that contain a prefix. read finds a file by exact title
 * through openExisting and then reads its bytes through readExisting. Every result arrives
 * asynchronously through a callback. query and read report "Not connected" through onError at once
 * when the helper is signed out.
 */
package com.my.evolution;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.google.example.games.basegameutils.GameHelper;

public class GoogleApiWrapper {

    static final String TAG = "GoogleApiWrapper";

    // interface to Google Play Services
    private GameHelper mHelper;

    public GoogleApiWrapper(Activity mainActivity, DriveChangeCallback driveChangeHandler, GameHelper helper) {
        mHelper = helper;
    }

    /**
     * The filter matches titles that contain the prefix anywhere, so "save" matches both "save1"
     * and "autosave". onSuccess receives the titles in buffer order, or an empty array when
     * nothing matches.
     */
    public void query(String prefix, QueryCallback result) {

        Log.i(TAG, "GoogleApiWrapper.query, prefix: " + prefix);
        if (!mHelper.isSignedIn()) {
            Log.e(TAG , "GoogleApiWrapper.query: not connected");
            result.onError(new Exception("Not connected"));
            return;
        }

        Query query = new Query.Builder()
                .addFilter(Filters.contains(SearchableField.TITLE, prefix))
                .build();
        // The result callback runs later, so this method returns before the caller's callback is
        // invoked.
        getFolder().queryChildren(mHelper.getApiClient(), query)
                .setResultCallback(new ResultCallback<DriveApi.MetadataBufferResult>() {
                    @Override
                    public void onResult(DriveApi.MetadataBufferResult mbresult) {
                        if (!mbresult.getStatus().isSuccess()) {
                            // problem with the query itself
                            Log.e(TAG, "GoogleApiWrapper.query, queryChildren failed: " + mbresult.getStatus().toString());
                            result.onError(new Exception(mbresult.getStatus().toString()));
                            return;
                        }

                        MetadataBuffer mbuffer = mbresult.getMetadataBuffer();
                        String[] names = new String[mbuffer.getCount()];

                        for (int ii = 0; ii < mbuffer.getCount(); ++ii) {
                            Metadata metadata = mbuffer.get(ii);
                            names[ii] = metadata.getTitle();

                            Log.i(TAG, "GoogleApiWrapper.query succeeded, fileName: " + names[ii]);
                        }

                        result.onSuccess(names);
                        // The titles were already copied into the array as Strings, so closing the
                        // buffer after onSuccess leaves the caller's data intact.
                        mbuffer.close();
                 }
                });
    }

    public void resolve(DriveId id, ResolveCallback result) {

        Log.i(TAG, "GoogleApiWrapper.resolve, id: " + id.toString());
        if (!mHelper.isSignedIn()) {
            Log.e(TAG , "GoogleApiWrapper.resolve: not connected");
            result.onError(new Exception("Not connected"));
            return;
        }

    }

    /**
     * Chains two asynchronous steps, a lookup by exact title and then a single read. Errors from
     * the lookup are passed on unchanged.
     */
    public void read(final String fileName, final int bufSize, final ReadCallback result){

        Log.i(TAG, "GoogleApiWrapper.read, fileName: " + fileName + ", bufSize: " + bufSize);
        if (!mHelper.isSignedIn()) {
            Log.e(TAG, "GoogleApiWrapper.read: not connected");
            result.onError(new Exception("Not connected"));
            return;
        }

        // look up the file by name, then read it
        openExisting(fileName, new OpenFileCallback() {
            @Override
            public void onSuccess(DriveFile file) {
                // openExisting reports a missing file as a success with null, and this is where
                // that case becomes a "File not found" error.
                if (file == null) {
                    // does not exist, yet
                    Log.e(TAG, "GoogleApiWrapper.read file not found, fileName: " + fileName );
                    result.onError(new Exception("File not found"));
                    return;
                }
                readExisting(file, bufSize, result);
            }

            @Override
            public void onError(Exception e) {
                result.onError(e);
            }
        });
    }

    /**
     * Uses an exact title match. When several files share the title, only the first entry in the
     * buffer is opened. Zero matches are reported as onSuccess(null), not as an error.
     */
    private void openExisting(final String fileName, final OpenFileCallback result) {

        Log.i(TAG , "GoogleApiWrapper.openExisting, fileName: " + fileName);

        Query query = new Query.Builder()
                .addFilter(Filters.eq(SearchableField.TITLE, fileName))
                .build();
        getFolder().queryChildren(mHelper.getApiClient(), query)
                .setResultCallback(new ResultCallback<DriveApi.MetadataBufferResult>() {
                    @Override
                    public void onResult(DriveApi.MetadataBufferResult mbresult) {
                        if (!mbresult.getStatus().isSuccess()) {
                            // problem with the query itself
                            Log.e(TAG, "GoogleApiWrapper.openExisting, queryChildren failed: " + mbresult.getStatus().toString());
                            result.onError(new Exception(mbresult.getStatus().toString()));
                            return;
                        }

                        MetadataBuffer mbuffer = mbresult.getMetadataBuffer();
                        if (mbuffer == null) {
                            Log.e(TAG , "GoogleApiWrapper.openExisting: null MetadataBuffer");
                            result.onError(new Exception("null MetadataBuffer"));
                            return;
                        }
                        if (mbuffer.getCount() == 0) {
                            // nothing found, which is not an error
                            Log.i(TAG, "GoogleApiWrapper.openExisting not found, fileName: " + fileName);
                            result.onSuccess(null);
                            mbuffer.close();
                            return;
                        }

                        Metadata metadata = mbuffer.get(0);
                        // The DriveId is read before the buffer is closed, because the metadata
                        // entry is backed by that buffer.
                        DriveId id = metadata.getDriveId();

                        Log.i(TAG, "GoogleApiWrapper.openExisting succeeded, fileName: " + fileName + ", id: " + id);
                        mbuffer.close();
                        result.onSuccess(id.asDriveFile());
                    }
                });

    }

    /**
     * Opens the file read-only and issues one read of up to bufSize bytes. The caller gets the
     * whole array plus the count, so only the first nRead bytes are file data. For a 100-byte file
     * with bufSize 4096, the array has 4096 bytes and at most the first 100 come from the file.
     * Per the InputStream contract, a single read may stop short, and it returns -1 at end of
     * stream.
     */
    private void readExisting(DriveFile file, final int bufSize, final ReadCallback result) {

        Log.i(TAG, "GoogleApiWrapper.readExisting, id: " + file.getDriveId());

        file.open(mHelper.getApiClient(), DriveFile.MODE_READ_ONLY, null)
                .setResultCallback(new ResultCallback<DriveApi.DriveContentsResult>() {
                    @Override
                    public void onResult(DriveApi.DriveContentsResult dresult) {
                        if (!dresult.getStatus().isSuccess()) {
                            Log.e(TAG , "GoogleApiWrapper.readExisting, id: " + file.getDriveId() + ", openContents failed: " + dresult.getStatus().toString());
                            result.onError(new Exception(dresult.getStatus().toString()));
                            return;
                        }

                        // DriveContents object contains pointers to the actual byte stream
                        DriveContents dcontents = dresult.getDriveContents();

                        // A negative bufSize throws here, outside the try, so the error never
                        // reaches the callback.
                        byte[] buf = new byte[bufSize];
                        int nRead = 0;
                        try {
                            nRead = dcontents.getInputStream().read(buf, 0, bufSize);
                        } catch (Exception e) {
                            Log.e(TAG, "GoogleApiWrapper.readExisting, id: " + file.getDriveId() + ", exception: " + e.toString());
                            // Any read failure goes to onError, and onSuccess is then skipped.
                            result.onError(e);
                            return;
                        }

                        Log.i(TAG, "GoogleApiWrapper.readExisting succeeded, id: " + file.getDriveId() + ", read: " + nRead);
                        result.onSuccess(buf, nRead);
                    }
                });

    }

    /**
     * Queries run only over the root folder's direct children, so files in subfolders are not
     * found by query or read.
     */
    private DriveFolder getFolder() {

        return Drive.DriveApi.getRootFolder(mHelper.getApiClient());
    }

}
