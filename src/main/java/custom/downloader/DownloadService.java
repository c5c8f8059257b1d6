package custom.downloader;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Downloads the OBB files named by the start extras "main" and "patch" (bundles of "url", "temp"
 * and "path"; the patch url may be empty) one after the other over HTTP. Each goes to its temp
 * file, resumed where an earlier run stopped, and is renamed to its path when complete. The state
 * goes out as the local broadcast RECEIVE_DONWLOAD_STATUS: status 8345 with progress (0-100),
 * loadedBytes, totalBytes, timeRemaining (ms) and speed (bytes per ms), then 8344 when both are
 * done or 8346 when one fails. A stopped download sends nothing more and keeps its temp file.
 */
public class DownloadService extends Service {

	private static final String TAG = "EvoDownloadService";
	private static final String RECEIVE_DONWLOAD_STATUS = "com.my.evolution.RECEIVE_DONWLOAD_STATUS";
	static final int STATUS_COMPLETED = 8344;
	static final int STATUS_PROGRESS = 8345;
	static final int STATUS_FAILED = 8346;
	private static final long PROGRESS_INTERVAL_MS = 250;

	/** The stop flag of the download that runs now, null when none runs. */
	private static volatile AtomicBoolean sStopped;

	public static boolean isRunning() {
		return sStopped != null;
	}

	/** Stops the download that runs now; a start after this begins a new one at once. */
	public static void stop() {
		AtomicBoolean stopped = sStopped;
		if (stopped != null) {
			stopped.set(true);
			sStopped = null;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		if (sStopped != null || intent == null) {
			return START_NOT_STICKY;
		}
		final AtomicBoolean stopped = new AtomicBoolean();
		sStopped = stopped;
		final Bundle main = intent.getBundleExtra("main");
		final Bundle patch = intent.getBundleExtra("patch");
		new Thread(new Runnable() {
			@Override
			public void run() {
				int status = STATUS_COMPLETED;
				try {
					download(main, stopped);
					if (patch != null && !TextUtils.isEmpty(patch.getString("url"))) {
						download(patch, stopped);
					}
				} catch (IOException e) {
					Log.e(TAG, "download failed", e);
					status = STATUS_FAILED;
				}
				if (!stopped.get()) {
					sendStatus(new Intent(RECEIVE_DONWLOAD_STATUS).putExtra("status", status));
				}
				if (sStopped == stopped) {
					sStopped = null;
				}
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						stopSelf(startId);
					}
				});
			}
		}, TAG).start();
		return START_NOT_STICKY;
	}

	private void download(Bundle file, AtomicBoolean stopped) throws IOException {
		File path = new File(file.getString("path"));
		File temp = new File(file.getString("temp"));
		long loaded = temp.length();
		HttpURLConnection connection = (HttpURLConnection) new URL(file.getString("url")).openConnection();
		if (loaded > 0) {
			connection.setRequestProperty("Range", "bytes=" + loaded + "-");
		}
		int code = connection.getResponseCode();
		if (code == HttpURLConnection.HTTP_OK) {
			loaded = 0;
		} else if (code != HttpURLConnection.HTTP_PARTIAL) {
			connection.disconnect();
			throw new IOException("HTTP " + code + " for " + file.getString("url"));
		}
		long total = loaded + connection.getContentLengthLong();
		long startLoaded = loaded;
		long start = SystemClock.elapsedRealtime();
		long lastReport = 0;
		try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp, loaded > 0)) {
			byte[] buffer = new byte[64 * 1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				if (stopped.get()) {
					throw new IOException("stopped");
				}
				out.write(buffer, 0, read);
				loaded += read;
				long now = SystemClock.elapsedRealtime();
				if (now - lastReport >= PROGRESS_INTERVAL_MS || loaded == total) {
					lastReport = now;
					float speed = (loaded - startLoaded) / (float) Math.max(1, now - start);
					sendStatus(new Intent(RECEIVE_DONWLOAD_STATUS)
							.putExtra("status", STATUS_PROGRESS)
							.putExtra("progress", total > 0 ? (int) (loaded * 100 / total) : 0)
							.putExtra("loadedBytes", loaded)
							.putExtra("totalBytes", total)
							.putExtra("timeRemaining", speed > 0 ? (long) ((total - loaded) / speed) : 0)
							.putExtra("speed", speed));
				}
			}
		} finally {
			connection.disconnect();
		}
		if (!temp.renameTo(path)) {
			throw new IOException("cannot move " + temp + " to " + path);
		}
	}

	private void sendStatus(Intent status) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(status);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
