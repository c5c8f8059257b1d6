/*
 * Downloads advertising resources on an AsyncTask, reuses a local file when it already exists and
 * matches its hash, and reports the outcome for one campaign. Each Job pairs a link with a target
 * file and an expected hash. LoadingTask walks the jobs in order: it first calls exists, which
 * compares the local MD5 with the server ETag or the job hash, and falls back to downloadFile. The
 * first failed download stops the loop, and onPostExecute hands the final LoadingStatus to the
 * FileLoadingDelegate on the main thread. ZipLoadingTask adds unpacking of .zip files after all
 * downloads succeed.
 */
package games.my.mrgs.advertising.internal;

import android.os.AsyncTask;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGServiceImpl;

import games.my.mrgs.utils.MRGSStreamUtils;
import games.my.mrgs.utils.MRGSStringUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class FileLoader {

    /**
     * Immutable description of one resource: where to fetch it, where to store it, and the hash to
     * compare against when the server sends no usable ETag.
     */
    public static class Job {

        final String link;
        final File data;
        final String hash;
        final boolean isHashCheckDisabled;

        /**
         * Hash checking stays on with this constructor.
         */
        public Job(String link, File data, String hash) {
            this.link = link;
            this.data = data;
            this.hash = hash;
            this.isHashCheckDisabled = false;
        }

        /**
         * When isHashCheckDisabled is true, an existing file is accepted without any network
         * request, and a download is accepted without comparing hashes.
         */
        public Job(String link, File data, String hash, boolean isHashCheckDisabled) {
            this.link = link;
            this.data = data;
            this.hash = hash;
            this.isHashCheckDisabled = isHashCheckDisabled;
        }
    }

    /**
     * Called from onPostExecute, so on the main thread, with the campaign id given to the task;
     * with a null delegate nobody is told.
     */
    public interface FileLoadingDelegate {
        void onContentLoaded(String campaignId);
        void onContentLoadingFailed(String campaignId, LoadingStatus status);
    }

    /**
     * Only OK leads to onContentLoaded; every other value reaches onContentLoadingFailed.
     */
    public enum LoadingStatus {
        OK,
        INCORRECT_PARAMS,
        STORAGE_ERROR,
        NO_CONNECTION,
        INVALID_REQUEST,
        SERVER_ERROR,
        BROKEN_FILE,
        INVALID_LINK
    }

    public static class LoadingTask extends AsyncTask<Void, Void, FileLoader.LoadingStatus> {

        private static final String TAG = "LoadingTask";
        private static final String E_TAG = "ETag";

        /**
         * Iterated again by ZipLoadingTask after the downloads, so the list must not change while
         * the task runs.
         */
        protected final List<Job> _data;
        protected final String _campaignId;
        private final FileLoadingDelegate _delegate;

        public LoadingTask(@NonNull String campaignId, @NonNull List<Job> data, FileLoadingDelegate delegate) {
            _data = data;
            _campaignId = campaignId;
            _delegate = delegate;
        }

        @Override
        protected FileLoader.LoadingStatus doInBackground(Void... params) {
            // Starts as OK, so an empty job list finishes successfully without any request.
            LoadingStatus result = LoadingStatus.OK;

            for (Job job : _data) {
                LoadingStatus ret = exists(job.link, job.data, job.hash, job.isHashCheckDisabled);

                // A job whose file is present and verified is skipped; any other exists result,
                // including NO_CONNECTION, leads to a full download attempt.
                if (ret == LoadingStatus.OK) {
                    result = ret;
                    continue;
                }

                result = downloadFile(job.link, job.data, job.hash, job.isHashCheckDisabled);
                // The first failed download ends the loop and leaves later jobs unloaded; its
                // status becomes the task result.
                if (result != LoadingStatus.OK) {
                    break;
                }
            }

            return result;
        }

        private HttpURLConnection openConnection(final String link) throws IOException {
            MRGServiceImpl mrgs = (MRGServiceImpl) MRGService.getInstance();

            HttpURLConnection connection;

            // A link accepted by validateLink is opened as given; any other link is appended to
            // the host string from the service, e.g. a link "/a.png" becomes host + "/a.png".
            if (MRGSAdvertisingUtils.validateLink(link)) {
                connection = (HttpURLConnection) (new URL(link)).openConnection();
            } else {
                String mrgsHost = mrgs.getHost().getMRGSHost();
                connection = (HttpURLConnection)(new URL(mrgsHost + link)).openConnection();
            }

            return connection;
        }

        private LoadingStatus exists(final String link, final File data, final String hash, final boolean isHashCheckDisabled) {
            try {
                // A missing file counts as BROKEN_FILE, so the caller downloads it.
                if (!data.exists()) {
                    String failCause = "file is not exist for link: " + link + " at path " + data.getAbsolutePath();
                    MRGSLog.d(TAG + "#exists failed, cause: " + failCause);

                    return LoadingStatus.BROKEN_FILE;
                }

                if (isHashCheckDisabled) {
                    MRGSLog.d(TAG + "#exists - checking hashes is disabled. Consider that file is correct.");
                    return LoadingStatus.OK;
                }

                HttpURLConnection connection = openConnection(link);

                // HEAD fetches only the headers, which is enough to read the ETag without the
                // body.
                connection.setRequestMethod("HEAD");

                String serverHash;

                MRGSLog.d(TAG + "#exists request hash by url: " + connection.getURL());
                int code = connection.getResponseCode();

                if (code == 200) {
                    serverHash = extractHash(connection);

                    if (checkFileHash(data, hash, serverHash)) {
                        MRGSLog.d(TAG + "#exists skip downloading cause, file is already downloaded and hashes are equals.");
                        return LoadingStatus.OK;
                    }
                    // The mismatching local copy stays on disk here; the caller's download then
                    // overwrites it.
                    AdvertisingMetrics.localHashCheckingError(_campaignId);
                    String failCause = "file is broken, hashes are not equals.";
                    MRGSLog.d(TAG + "#exists failed, cause: " + failCause);

                    return LoadingStatus.BROKEN_FILE;
                }

                String errMsg = connection.getResponseMessage();
                MRGSLog.d(TAG + "#exists failed, cause: http error - " + errMsg);

                return LoadingStatus.INVALID_REQUEST;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return LoadingStatus.STORAGE_ERROR;
            } catch (IOException e) {
                e.printStackTrace();
            }
            return LoadingStatus.NO_CONNECTION;
        }

        @NonNull
        protected LoadingStatus downloadFile(final String link, final File data, final String hash, final boolean isHashCheckDisabled) {

            try {
                MRGSLog.d(TAG + "#dowload - loading content from url: " + link + " at path " + data.getAbsolutePath());

                HttpURLConnection connection = openConnection(link);

                int code = connection.getResponseCode();

                if (code == 200) {

                    // The ETag is read from the response headers before the body is written to
                    // disk; it stays null when hash checking is disabled.
                    String serverHash = null;
                    if (!isHashCheckDisabled) {
                        serverHash = extractHash(connection);
                    }

                    extractFile(connection, data);
                    MRGSLog.d(TAG + " saved content from url: " + connection.getURL() + " at path " + data.getAbsolutePath());

                    // With checking enabled, a mismatch leaves the freshly written file in place
                    // and reports BROKEN_FILE.
                    if (isHashCheckDisabled || checkFileHash(data, hash, serverHash)) {
                        MRGSLog.d(TAG + "#dowload success: file has been downloaded successfully.");
                        return LoadingStatus.OK;
                    }
                    AdvertisingMetrics.hashCheckingError(_campaignId);
                    String failCause = "hashes are not equals.";
                    MRGSLog.d(TAG + "#dowload failed, cause: " + failCause);
                    return LoadingStatus.BROKEN_FILE;
                }

                String failCause = connection.getResponseMessage();
                MRGSLog.d(TAG + " cannot download file cause: " + failCause);
                return LoadingStatus.INVALID_REQUEST;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return LoadingStatus.STORAGE_ERROR;
            } catch (IOException e) {
                e.printStackTrace();
            }
            return LoadingStatus.NO_CONNECTION;
        }

        @Nullable
        private String extractHash(HttpURLConnection connection) {
            // An absent or empty header gives null, and checkFileHash then falls back to the job
            // hash.
            String serverHash = connection.getHeaderField(E_TAG);
            if (MRGSStringUtils.isEmpty(serverHash)) {
                MRGSLog.d(TAG + " cannot extract hash cause ETag is null");
                return null;
            }
            MRGSLog.d(TAG + " ETag: " + serverHash);

            int etagSize = serverHash.length();
            // Strips one double quote from each end, so a quoted value becomes the bare value; a
            // lone quote character gives start 1 and end 0, so substring throws and null is
            // returned.
            int start = serverHash.startsWith("\"") ? 1 : 0;
            int end = serverHash.endsWith("\"") ? etagSize - 1 : etagSize;
            try {
                serverHash = serverHash.substring(start, end);
            } catch (IndexOutOfBoundsException e) {
                MRGSLog.d(TAG + " hash substring failed: " + serverHash);
                return null;
            }

            // Only values that pass isMd5Hash are used; any other ETag format gives null, so the
            // job hash is used instead.
            if (MRGS.isMd5Hash(serverHash)) {
                MRGSLog.d(TAG + " hash from ETag: " + serverHash);
                return serverHash;
            }
            MRGSLog.d(TAG + " ETag is broken: " + serverHash);
            return null;
        }

        private void extractFile(HttpURLConnection connection, File data) throws IOException {
            // Creates missing parent directories; FileOutputStream then truncates any earlier file
            // at the path.
            data.getParentFile().mkdirs();

            // Both streams close when the block exits, including when the copy fails.
            try (OutputStream os = new BufferedOutputStream(new FileOutputStream(data));
                 InputStream is = connection.getInputStream()) {
                MRGSStreamUtils.copy(is, os);

                os.flush();
            }
        }

        private boolean checkFileHash(final File data, final String hashFromServer, final String etag) {
            String localHash = MRGS.md5File(data.getAbsolutePath());
            // A usable ETag takes precedence over the job hash; if neither is set, the equality
            // check fails and the file counts as broken.
            String checkHash = MRGSStringUtils.isNotEmpty(etag) ? etag : hashFromServer;
            return localHash.equals(checkHash);
        }

        @Override
        protected void onPostExecute(LoadingStatus status) {
            if (_delegate != null) {
                if (status == LoadingStatus.OK) {
                    _delegate.onContentLoaded(_campaignId);
                } else {
                    _delegate.onContentLoadingFailed(_campaignId, status);
                }
            }
        }
    }

    /**
     * Runs the base downloads, then unpacks every job whose file name ends with lowercase .zip
     * into that file's own directory.
     */
    public static class ZipLoadingTask extends LoadingTask {

        private static final String ZIP_EXT = ".zip";

        public ZipLoadingTask(@NonNull String campaignId, @NonNull List<Job> data, FileLoadingDelegate delegate) {
            super(campaignId, data, delegate);
        }

        @Override
        protected LoadingStatus doInBackground(Void... params) {
            LoadingStatus status = super.doInBackground(params);

            // Nothing is unpacked unless every download succeeded.
            if (status != LoadingStatus.OK) {
                return status;
            }

            boolean isOk = true;
            for (Job job : _data) {
                if (!job.data.getName().endsWith(ZIP_EXT)) {
                    continue;
                }
                // The compound &= still evaluates unpackZip for later archives after one fails, so
                // each archive is attempted; any false makes the whole result BROKEN_FILE.
                isOk &= ZipExtractor.unpackZip(job.data.getParentFile().getAbsolutePath(), job.data);
            }

            if (isOk) {
                return LoadingStatus.OK;
            }

            AdvertisingMetrics.zipExtractError(_campaignId);

            return LoadingStatus.BROKEN_FILE;
        }
    }


}
