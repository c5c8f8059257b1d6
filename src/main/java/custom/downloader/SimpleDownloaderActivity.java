/*
 * Runs the full-screen, landscape installer screen that downloads the main and patch expansion
 * files through DownloadService and shows their progress. The OK button clears stray files from
 * the expansion folder, checks free space, then starts the service with one bundle per file. The
 * service reports back through local broadcasts of RECEIVE_DONWLOAD_STATUS, which the receiver
 * routes to onFailed, onFinished or onProgress. Those handlers update the on-screen views and a
 * single status-bar notification. The notification is posted only while the activity is stopped;
 * onStart cancels it again.
 */
package custom.downloader;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.my.evolution.LauncherActivity;

import global.utility.AppUtility;

import java.io.File;

public class SimpleDownloaderActivity extends Activity implements
		View.OnClickListener {
	
	private static String TAG = "EvoDownloaderActivity";
	
	/**
	 * Action of the local broadcast the service sends; the receiver is registered with a filter on
	 * this action only.
	 */
	public static final String RECEIVE_DONWLOAD_STATUS = "com.my.evolution.RECEIVE_DONWLOAD_STATUS";
	private Button btnOk;
	private Button btnCancel;
	private ProgressBar progressBar;
	private TextView msgTxtView;
	private TextView networkTypeTextView;
	private TextView roamingTextView;
	private TextView mProgressTextView;
	private TextView mSpeedTextView;
	private TextView mTimeRemainingTextView;
	
	private BroadcastReceiver mReceiver;
	/**
	 * Set only by onFinished, so that onDestroy leaves the "Completed" notice in place instead of
	 * cancelling it.
	 */
	private Boolean mIsCompleted = false;
	/**
	 * True between onStop and the next onStart, so that the showNotification methods post only
	 * while the screen is not visible.
	 */
	private Boolean mIsShowNotification = false;

	//Notification
	private NotificationManager mNotificationManager;
	private NotificationCompat.Builder mNotifyBuilder;
	/**
	 * Every post and cancel uses this one id, so each update replaces the previous notification
	 * rather than adding another.
	 */
	public static final int DOWNLOADING_NOTIFY_ID = 8355;
	/** From Android 8 a notification is shown only through a channel. */
	private static final String DOWNLOADING_CHANNEL_ID = "obb_download";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		
		//Notification
		mNotificationManager =  (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		String appName = getString(AppUtility.getResourceIdentifier(this, "evo_app_name","string"));
		// Notification channels exist only from API 26; on older releases the builder's channel id
		// is ignored.
		if(Build.VERSION.SDK_INT >= 26) {
			mNotificationManager.createNotificationChannel(new NotificationChannel(DOWNLOADING_CHANNEL_ID, appName, NotificationManager.IMPORTANCE_LOW));
		}
		mNotifyBuilder = new NotificationCompat.Builder(this, DOWNLOADING_CHANNEL_ID)
			.setContentTitle(appName)
			.setContentText("Downloading...")
			.setSmallIcon(AppUtility.getResourceIdentifier(this, "ic_stat_notify","drawable"));
		
		Intent notificationIntent = new Intent(this, SimpleDownloaderActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		PendingIntent pendingIntent;
		// From API 31 a PendingIntent must state its mutability, so the mutable flag is given;
		// older releases get a one-shot intent instead.
		if(Build.VERSION.SDK_INT >= 31) {
			pendingIntent = PendingIntent.getActivity(SimpleDownloaderActivity.this, 0, notificationIntent, PendingIntent.FLAG_MUTABLE);
		} else {
			pendingIntent = PendingIntent.getActivity(SimpleDownloaderActivity.this, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT);
		}
		mNotifyBuilder.setContentIntent(pendingIntent);
		// Ongoing keeps the progress notice from being swiped away while a download runs; onFailed
		// and onFinished clear it.
		mNotifyBuilder.setOngoing(true);
				
		setupDownloaderUI();
		
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if(intent.getAction().equals(RECEIVE_DONWLOAD_STATUS)) {
					// A broadcast without a "status" extra counts as a failure because of this
					// default; any status other than the three handled values is ignored.
					int status = intent.getIntExtra("status", DownloadService.STATUS_FAILED);
					if(status == DownloadService.STATUS_FAILED) {
						onFailed();
					} else if (status == DownloadService.STATUS_COMPLETED) {
						onFinished();
					} else if (status == DownloadService.STATUS_PROGRESS) {
						onProgress(intent);
					}
				}
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, new IntentFilter(RECEIVE_DONWLOAD_STATUS));	
		// When the activity is recreated while the service is still running, this goes straight to
		// the progress view instead of the OK prompt.
		if(DownloadService.isRunning()) {
			showLoadingUI();
		}
		
	}
	
	private void onFailed() {
		// The last notice of a run can be swiped away.
		mNotifyBuilder.setOngoing(false);
		showConfirmUI(getString(AppUtility.getResourceIdentifier(this, "installer_download_failed","string")));
		showNotification("Failed");
	}

	/**
	 * Points the notification at LauncherActivity, posts it at 100% and closes this screen. The
	 * notification survives because onDestroy sees mIsCompleted.
	 */
	private void onFinished() {
		mIsCompleted = true;
		Intent notificationIntent = new Intent(this, LauncherActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		PendingIntent pendingIntent;
		if(Build.VERSION.SDK_INT >= 31) {
			pendingIntent = PendingIntent.getActivity(SimpleDownloaderActivity.this, 0, notificationIntent, PendingIntent.FLAG_MUTABLE);
		} else {
			pendingIntent = PendingIntent.getActivity(SimpleDownloaderActivity.this, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT);
		}
		mNotifyBuilder.setContentIntent(pendingIntent);
		mNotifyBuilder.setOngoing(false);
		this.showNotification("Completed", 100);
		// finish leads to onDestroy, which also calls DownloadService.stop and unregisters the
		// receiver.
		finish();
	}

	private void onProgress(Intent intent) {
		final int progress  = intent.getIntExtra("progress", 0);
		final long loadedBytes = intent.getLongExtra("loadedBytes", 0);
		final long totalBytes = intent.getLongExtra("totalBytes", 0);
		final long timeRemaining = intent.getLongExtra("timeRemaining", 0);
		final float speed = intent.getFloatExtra("speed", 0);
		
		// The extras are copied into finals first so the Runnable can read them; all view and
		// notification updates are then made on the UI thread.
		this.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				progressBar.setIndeterminate(false);
				progressBar.setProgress(progress);
				mProgressTextView.setText(Helper.bytesToHuman(loadedBytes) + "/" + Helper.bytesToHuman(totalBytes));
				// The speed extra is scaled by 1000 and given a per-second suffix; for example,
				// 512.0 becomes 512000 bytes passed to bytesToHuman.
				mSpeedTextView.setText(Helper.bytesToHuman((long)(speed * 1000)) + "/s");
				mTimeRemainingTextView.setText(Helper.timeToHuman(timeRemaining));
				showNotification("Downloading " + progress + "%", progress);
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy");
		// Leaving the screen stops the service, so a download does not outlive this activity.
		DownloadService.stop();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
		if(!mIsCompleted) {
			hideNotification();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Log.d(TAG, "onStart");
		// Runs on every return to the foreground, so the roaming and network labels reflect the
		// current connection. If the device is connected but neither Wi-Fi nor mobile, the network
		// label keeps its previous text.
		if (Connectivity.isConnectedRoaming(this)) {
			roamingTextView.setText(getString(AppUtility.getResourceIdentifier(this, "installer_roaming_on","string")));
		} else {
			roamingTextView.setText(getString(AppUtility.getResourceIdentifier(this, "installer_roaming_off","string")));
		}

		if (!Connectivity.isConnected(this)) {
			networkTypeTextView.setText(getString(AppUtility.getResourceIdentifier(this, "installer_network_type_none","string")));
		} else if (Connectivity.isConnectedWifi(this)) {
			networkTypeTextView.setText(getString(AppUtility.getResourceIdentifier(this, "installer_network_type_wifi","string")));
		} else if (Connectivity.isConnectedMobile(this)) {
			networkTypeTextView.setText(getString(AppUtility.getResourceIdentifier(this, "installer_network_type_mobile","string")));
		}		
		
		// The screen is visible again, so the progress notice is cancelled and further updates
		// stay off the status bar until onStop.
		mIsShowNotification = false;
		hideNotification();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Log.d(TAG, "onStop");
		mIsShowNotification = true;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
	}
	
	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		Log.d(TAG, "onConfigurationChanged");
	}

	/**
	 * Handles OnClick events for the buttons on the UI. The OK button starts
	 * the download; the cancel button cancels it.
	 * 
	 * @param view
	 *            The view associated with this listener (the button which was
	 *            clicked)
	 */
	@Override
	public void onClick(View view) {
		if (view == btnOk) {
			startDownload();
		} else if (view == btnCancel) {
			cancelDownload();
		}
	}
	
	/**
	 * Show Notify progress with message
	 * @param message Description of current notify
	 * @param progress progress out of 100
	 */
	private void showNotification(String message, int progress) {
		// The null checks let this run safely even when it is called before onCreate has built the
		// builder and manager.
		if (mIsShowNotification && mNotifyBuilder != null && mNotificationManager != null) {
			mNotifyBuilder.setContentText(message).setProgress(100, progress, false);
			mNotificationManager.notify(DOWNLOADING_NOTIFY_ID, mNotifyBuilder.build());		
		}
	}
	
	/**
	 * Show Notify with message
	 * @param message Description of current notify
	 */
	private void showNotification(String message) {
		if (mIsShowNotification && mNotifyBuilder != null && mNotificationManager != null) {
			mNotifyBuilder.setContentText(message);
			mNotificationManager.notify(DOWNLOADING_NOTIFY_ID, mNotifyBuilder.build());			
		}
	}
	
	private void hideNotification() {
		if(mNotificationManager != null) {
			mNotificationManager.cancel(DOWNLOADING_NOTIFY_ID);
		}
	}

	/**
	 * Sets up the UI for the downloader to show download progress and start
	 * download
	 */
	private void setupDownloaderUI() {
		// The orientation is locked to landscape before the layout is inflated. Every view is then
		// looked up by resource name through AppUtility rather than by a generated id.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		// Inflate the installer layout
		setContentView(AppUtility.getResourceIdentifier(this, "installer_main","layout"));

		btnOk = findViewById(AppUtility.getResourceIdentifier(this, "installerBtnOk","id"));
		btnCancel = findViewById(AppUtility.getResourceIdentifier(this, "installerBtnCancel","id"));
		progressBar = findViewById(AppUtility.getResourceIdentifier(this, "installerProgressBar","id"));
		msgTxtView = findViewById(AppUtility.getResourceIdentifier(this, "installerMsgTxtView","id"));
		networkTypeTextView = findViewById(AppUtility.getResourceIdentifier(this, "networkTypeTextView","id"));
		roamingTextView = findViewById(AppUtility.getResourceIdentifier(this, "roamingTextView","id"));
		mProgressTextView = findViewById(AppUtility.getResourceIdentifier(this, "progressTextView","id"));
		mSpeedTextView = findViewById(AppUtility.getResourceIdentifier(this, "speedTextView","id"));
		mTimeRemainingTextView = findViewById(AppUtility.getResourceIdentifier(this, "timeRemainingTextView","id"));

		if (btnOk != null) {
			btnOk.setOnClickListener(this);
		}

		if (btnCancel != null) {
			btnCancel.setOnClickListener(this);
		}
	}
	
	private void startDownload() {
		showLoadingUI();
		mNotifyBuilder.setOngoing(true);
		
		String expansionFileRoot = AppUtility.getExpansionFilePath(this);
		String mainObb = AppUtility.getMainObbPath(this);
		String patchObb = AppUtility.getPatchObbPath(this);
		String mainTemp  = mainObb + ".download";
		String patchTemp = patchObb + ".download";
		// Clear old and temporary files
		File expansionFileDir = new File(expansionFileRoot);
		// mkdirs makes sure the folder exists before it is listed. The loop then deletes every
		// entry except the two final files and their ".download" partial files, keeping partial
		// downloads so they count as used space below.
		expansionFileDir.mkdirs();
		if (expansionFileDir.isDirectory()) {
			String[] fileList = expansionFileDir.list();
			for (int fileIndex = 0; fileIndex < fileList.length; fileIndex++) {
				File entry = new File(expansionFileDir, fileList[fileIndex]);
				String path = entry.getPath();
				if(!path.equals(mainObb) && !path.equals(mainTemp) && !path.equals(patchObb) && !path.equals(patchTemp))
					entry.delete();
			}
		}
		    
		// Count both finished and temporary files as already used space
		long usedDiskSpace = new File(mainObb).length() + new File(patchObb).length() +new File(patchTemp).length() + new File(mainTemp).length();
		
        long freeDiskSpace = Helper.getAvailableBytes(expansionFileRoot);
        // 500 MB required in total
        long needFreeSpace =  524288000L - usedDiskSpace - freeDiskSpace;
        Log.d(TAG, "Space used: " + usedDiskSpace + " free " + freeDiskSpace);
        if(needFreeSpace > 0) {
        	showConfirmUI(String.format(getString(AppUtility.getResourceIdentifier(this, "installer_not_enough_disk_space","string")), Helper.bytesToHuman(needFreeSpace)));
        	return;
        }
		
        progressBar.setIndeterminate(true);
		// The service receives two bundles, "patch" and "main", each holding the source url, the
		// temporary path it writes to, and the final path.
		final Intent intent = new Intent(getApplicationContext(), DownloadService.class);
		
		Bundle patchObbBundle = new Bundle();
		patchObbBundle.putString("url", AppUtility.getObbPatchUrl(getApplicationContext()));
		patchObbBundle.putString("temp", patchTemp);
		patchObbBundle.putString("path", patchObb);
		intent.putExtra("patch", patchObbBundle);
		
		Bundle mainObbBundle = new Bundle();
		mainObbBundle.putString("url", AppUtility.getObbUrl(getApplicationContext()));
		mainObbBundle.putString("temp", mainTemp);
		mainObbBundle.putString("path", mainObb);
		intent.putExtra("main", mainObbBundle);
	    
		startService(intent);
	}
	
	/**
	 * After stopping the service, the OK prompt returns with the allow message, so OK starts a
	 * fresh attempt through startDownload.
	 */
	private void cancelDownload() {
		DownloadService.stop();
		showConfirmUI(getString(AppUtility.getResourceIdentifier(this, "installer_download_allow","string")));
	}
	
	/**
	 * Hides OK and shows the progress bar, the cancel button and the three detail labels. Progress
	 * is reset to 0 so a new run starts empty.
	 */
	private void showLoadingUI() {
		btnOk.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		progressBar.setProgress(0);
		btnCancel.setVisibility(View.VISIBLE);
		
		mProgressTextView.setVisibility(View.VISIBLE);
		mSpeedTextView.setVisibility(View.VISIBLE);
		mTimeRemainingTextView.setVisibility(View.VISIBLE);

		msgTxtView.setText(getString(AppUtility.getResourceIdentifier(this, "installer_download_progress","string")));
	}
	
	/**
	 * Reverses showLoadingUI and shows the given message. The progress label becomes INVISIBLE and
	 * keeps its space, while speed and time become GONE.
	 */
	private void showConfirmUI(String message) {
		btnOk.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.INVISIBLE);
		btnCancel.setVisibility(View.GONE);
		
		mProgressTextView.setVisibility(View.INVISIBLE);
		mSpeedTextView.setVisibility(View.GONE);
		mTimeRemainingTextView.setVisibility(View.GONE);

		msgTxtView.setText(message);
	}
}
