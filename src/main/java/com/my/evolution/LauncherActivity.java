/*
 * Runs the launch sequence that ends in MainActivity. It first shows the MRGSGDPR agreement, and
 * acceptance creates a Didomi consent controller whose ready callback shows the notice and whose
 * consent callback calls checkPermission. On API 23 to 28, checkPermission asks for storage and
 * then accounts, one at a time. start() then checks whether the main OBB file exists unless
 * single-APK mode is set, and launches a downloader with request code 1 if it is missing.
 * onActivityResult repeats that check, and each success path starts MainActivity and then finishes
 * this launcher.
 */
package com.my.evolution;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import custom.downloader.SimpleDownloaderActivity;

import games.my.mrgs.MRGService;
import games.my.mrgs.gdpr.MRGSGDPR;

import global.utility.AppUtility;

import google.downloader.DownloaderActivity;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

public class LauncherActivity extends Activity implements MRGSGDPR.MRGSGDPRDelegate {
    private static final String TAG = "EVO_LauncherActivity";
    /**
     * The two request codes only tell the prompts apart; onRequestPermissionsResult handles both
     * identically.
     */
    private static final int READ_EXTERNAL_STORAGE_REQUEST_CODE = 100;
    private static final String READ_EXTERNAL_STORAGE = Manifest.permission.READ_EXTERNAL_STORAGE;
    private static final int GET_ACCOUNTS_REQUEST_CODE = 200;
    private static final String GET_ACCOUNTS_PERMISION = Manifest.permission.GET_ACCOUNTS;
    /**
     * Holds the shared MRGSGDPR instance set in onCreate; its delegate callbacks come back to this
     * activity.
     */
    private MRGSGDPR gdpr;

    /**
     * Picks the downloader with AppUtility.isCustomDownloader; both are started with request code
     * 1, which onActivityResult handles, and only the stock downloader gets this class name as the
     * "mainActivity" extra.
     */
    private void fetchObb() {
        if (AppUtility.isCustomDownloader(getApplicationContext())) {
            Intent launch_intent = new Intent(this, SimpleDownloaderActivity.class);
            launch_intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivityForResult(launch_intent, 1);
        } else {
            Intent launch_intent = new Intent(this, DownloaderActivity.class);
            launch_intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            launch_intent.putExtra("mainActivity", getClass().getName());
            startActivityForResult(launch_intent, 1);
        }
    }


    /**
     * A plain existence check, so a directory at the path also counts as present.
     */
    private boolean doesFileExist(String path) {
        File obb = new File(path);
        return obb.exists();
    }

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case 1:
                String expPath = AppUtility.getExpansionFilePath(this);
                // A null expansion path or an empty main OBB path ends the launcher without
                // starting the game.
                if (expPath == null) {
                    Log.e(TAG, "onActivityResult: external storage is not available.");
                    finish();
                    return;
                }
                Log.i(TAG, "expPath: " + expPath);
                String mainPath = AppUtility.getMainObbPath(this);
                if (TextUtils.isEmpty(mainPath)) {
                    Log.e(TAG, "onActivityResult: external storage is not available.");
                    finish();
                    return;
                }
                Log.i(TAG, "mainPath: " + mainPath);

                // If the file is still missing after the downloader closes, the launcher finishes
                // instead of downloading again.
                if (!doesFileExist(mainPath)) {
                    Log.w(TAG, "onActivityResult: external obb is not downloaded yet.");
                    finish();
                    break;
                }

                startMainActivity(false);

                finish();

                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");

        super.onCreate(savedInstanceState);

        gdpr = MRGSGDPR.getInstance();
        gdpr.onlyEU(false);
        // The delegate receives userHasAcceptedGDPR or errorShowingAgreement, and those drive the
        // rest of the launch.
        gdpr.setDelegate(this);

        String language = Locale.getDefault().getLanguage();
        String[] supported_languages = {"ru", "en", "zh", "fr", "de", "it", "ja", "ko", "pt", "es", "tr"};
        // A device language outside the list falls back to English, e.g. "pl" becomes "en".
        if (!Arrays.asList(supported_languages).contains(language)) {
            language = "en";
        }
        // An agreed version above zero selects the update page: a returning German user gets
        // gdpr/gdpr_update_de.html and a first-time one gets gdpr/gdpr_de.html.
        String file_name = String.format("gdpr/gdpr%s_%s.html", gdpr.getAgreedVersion(this) > 0 ? "_update" : "", language);
        gdpr.showAgreementAtActivity(this, "YOUR_MRGS_APP_ID", file_name);
    }

    @Override
    public void userHasAcceptedGDPR(boolean withAdvertising) {
        // Each acceptance builds a new controller; its ready callback shows the consent notice and
        // its consent callback continues to the permission check.
        MRGSDidomiController ctrl = new MRGSDidomiController();
        ctrl.onCreate(getApplicationContext(), this, () -> {ctrl.showNotice();}, () -> checkPermission());
    }

    private void checkPermission() {
        // Permissions are requested only on API 23 through 28, and other versions go straight to
        // start. Storage is asked before accounts, and each grant re-enters this method until both
        // are held.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (!checkPermissions(new String[]{READ_EXTERNAL_STORAGE})) {
                requestPermissions(new String[]{READ_EXTERNAL_STORAGE}, READ_EXTERNAL_STORAGE_REQUEST_CODE);
                Log.d(TAG, "request permissions");
            } else {
                if (!checkPermissions(new String[]{GET_ACCOUNTS_PERMISION})) {
                    requestPermissions(new String[]{GET_ACCOUNTS_PERMISION}, GET_ACCOUNTS_REQUEST_CODE);
                    Log.d(TAG, "request permissions");
                } else {
                    Log.d(TAG, "all permissions are allowed");
                    start();
                }
            }
        } else {
            start();
        }
    }

    /**
     * Checks against MRGService's application context, not this activity. It returns false at the
     * first denied permission, and an empty array yields true.
     */
    private static boolean checkPermissions(String[] permissions) {
        Context context = MRGService.getAppContext();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case READ_EXTERNAL_STORAGE_REQUEST_CODE:
            case GET_ACCOUNTS_REQUEST_CODE: {
                // Only the first result is read because each request asks for a single permission;
                // an empty result array counts as denial and finishes the launcher.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkPermission();
                } else {
                    Log.d(TAG, "permission denied.");
                    finish();
                }
            }
        }
    }

    private void start() {
        // Clears the notification that SimpleDownloaderActivity posts under DOWNLOADING_NOTIFY_ID.
        final NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationManager != null) {
            mNotificationManager.cancel(SimpleDownloaderActivity.DOWNLOADING_NOTIFY_ID);
        }

        // If MainActivity is already running, the launcher finishes instead of starting it again.
        if (MainActivity.isRunning()) {
            Log.e(TAG, "onCreate: MainActivity already running.");
            finish();
            return;
        }

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        // In single-APK mode the OBB checks are skipped and the game starts at once.
        boolean useSingleApk = AppUtility.useSingleApk(this);

        if (!useSingleApk) {
            String expPath = AppUtility.getExpansionFilePath(this);
            if (expPath == null) {
                Log.e(TAG, "onCreate: external storage is not available.");
                finish();
                return;
            }
            Log.i(TAG, "expPath: " + expPath);
            String mainPath = AppUtility.getMainObbPath(this);
            if (TextUtils.isEmpty(mainPath)) {
                Log.e(TAG, "onCreate: external storage is not available.");
                finish();
                return;
            }
            Log.i(TAG, "mainPath: " + mainPath);

            // A missing main OBB starts a download and keeps this activity open; the launch
            // resumes in onActivityResult.
            if (!doesFileExist(mainPath)) {
                Log.w(TAG, "onCreate: external obb is not downloaded yet.");
                fetchObb();
                return;
            }
        }

        startMainActivity(useSingleApk);

        finish();
    }

    @Override
    public void errorShowingAgreement() {
        finish();
    }


    /**
     * Copies the build flags from AppUtility into extras on the MainActivity intent; callers
     * finish the launcher afterwards.
     */
    private void startMainActivity(boolean useSingleApk) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        intent.putExtra("useSingleApk", useSingleApk);
        intent.putExtra("useAmazonServices", AppUtility.useAmazonServices(this));
        intent.putExtra("useGoogleServices", AppUtility.useGoogleServices(this));
        intent.putExtra("useIDreamSky", AppUtility.useIDreamSky(this));
        intent.putExtra("useGameClub", AppUtility.useGameClub(this));
        intent.putExtra("billingType", AppUtility.billingType(this));

        startActivity(intent);
    }
}
