/*
 * Runs the expansion-file download screen. onCreate checks whether a download is needed: if not,
 * it finishes at once with RESULT_OK; if so, the download service starts and a client stub is
 * created. onStart connects the stub and onStop disconnects it, so state changes reach
 * onDownloadStateChanged only while the activity is visible. That callback is the only other place
 * that finishes with RESULT_OK. The cancel button finishes without setting a result.
 */
package google.downloader;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IStub;
import com.my.evolution.R;

/**
 * Play expansion download screen, started with the extra "mainActivity": the class that the
 * download's notification brings back. It shows CustomDownloaderService's state and finishes with
 * RESULT_OK once the files are there; a failure (a refused licence) stays on screen until the user
 * closes it.
 */
public class DownloaderActivity extends Activity implements IDownloaderClient, View.OnClickListener {

	private static final String TAG = "EvoPlayDownloader";

	private IStub mDownloaderClientStub;
	private ProgressBar mProgressBar;
	private TextView mMsgTxtView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.installer_main);
		mProgressBar = findViewById(R.id.installerProgressBar);
		mMsgTxtView = findViewById(R.id.installerMsgTxtView);
		findViewById(R.id.installerBtnOk).setVisibility(View.GONE);
		View btnCancel = findViewById(R.id.installerBtnCancel);
		btnCancel.setVisibility(View.VISIBLE);
		btnCancel.setOnClickListener(this);

		// The notification targets the class named by the mainActivity extra; NEW_TASK lets it
		// start from outside an activity, and CLEAR_TOP brings an existing instance forward.
		Intent notifierIntent = new Intent().setClassName(this, getIntent().getStringExtra("mainActivity"));
		notifierIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// FLAG_IMMUTABLE is required for pending intents on recent Android versions, and
		// UPDATE_CURRENT updates the extras of an earlier pending intent that has request code 0.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notifierIntent,
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		try {
			if (DownloaderClientMarshaller.startDownloadServiceIfRequired(this, pendingIntent,
					CustomDownloaderService.class) == DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
				setResult(RESULT_OK);
				finish();
				return;
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "cannot read the package", e);
			finish();
			return;
		}
		// The stub is created only on the download path and stays null on both early-finish paths,
		// which is why onStart and onStop check it for null.
		mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, CustomDownloaderService.class);
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (mDownloaderClientStub != null) {
			mDownloaderClientStub.connect(this);
		}
	}

	@Override
	protected void onStop() {
		if (mDownloaderClientStub != null) {
			mDownloaderClientStub.disconnect(this);
		}
		super.onStop();
	}

	@Override
	public void onDownloadStateChanged(int newState) {
		Log.i(TAG, "state " + newState);
		if (newState == STATE_COMPLETED) {
			setResult(RESULT_OK);
			finish();
		} else if (newState == STATE_FAILED_UNLICENSED) {
			mProgressBar.setVisibility(View.INVISIBLE);
			mMsgTxtView.setText(R.string.installer_download_failed);
		} else {
			// Every other state shows the same indeterminate progress; the state number is only
			// logged.
			mProgressBar.setVisibility(View.VISIBLE);
			mProgressBar.setIndeterminate(true);
			mMsgTxtView.setText(R.string.installer_download_progress);
		}
	}

	/** The cancel button closes the screen; LauncherActivity then finds no OBB. */
	@Override
	public void onClick(View view) {
		finish();
	}
}
