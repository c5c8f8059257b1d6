/*
 * Runs the Unity game on Android and connects it to platform services. Unity calls public methods
 * such as buyProduct, showAchievements or getSocialUserId, and results go back as named
 * "IOSCall..." messages through unitySendMessage. Those messages wait in mPendingCallbacks until
 * setUnityCallbackClassName names the receiving Unity object, then they are flushed in order.
 * onCreate must run first: it checks expansion files, starts MRGS with this activity as its
 * delegates, and shows a splash screen that onPresentationInitialized removes later. It sets up
 * Google Play Games only when the billing backend is "google", and sign-in callbacks replay
 * deferred achievement and leaderboard screens. Server data is held in mServerDataList until
 * setIsReadyServerData is called.
 */
package com.my.evolution;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.internal.WebDialog;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.plus.Plus;
import com.google.example.games.basegameutils.GameHelper;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.integration.IntegrationHelper;
import com.my.mcsocial.MCSAuthInfo;
import com.my.mcsocial.MCSFacebook;
import com.my.mcsocial.MCSGoogleGames;
import com.my.mcsocial.MCSInvite;
import com.my.mcsocial.MCSLifecycle;
import com.my.mcsocial.MCSPost;
import com.my.mcsocial.MCSUser;
import com.my.mcsocial.MCSocial;
import com.my.mcsocial.MCSocialException;
import com.unity3d.player.UnityPlayer;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSMetrics;
import games.my.mrgs.MRGSServerData;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.advertising.MRGSAdvert;
import games.my.mrgs.advertising.MRGSAdvertisingFactory;
import games.my.mrgs.billing.MRGSBilling;
import games.my.mrgs.billing.MRGSBillingDelegate;
import games.my.mrgs.billing.MRGSBillingEntities;
import games.my.mrgs.billing.MRGSBillingProduct;
import games.my.mrgs.gdpr.MRGSGDPR;
import games.my.mrgs.notifications.MRGSNotificationCenter;
import games.my.mrgs.notifications.MRGSPushNotification;
import games.my.mrgs.notifications.MRGSPushNotificationHandler;
import games.my.mrgs.showcase.MRGSShowcase;
import games.my.mrgs.support.MRGSMyGamesSupport;
import games.my.mrgs.utils.MRGSJson;

import global.utility.AppUtility;
import global.utility.ZipFileContentProvider;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One activity both hosts the Unity player, through UnityPlayerActivity, and implements the MRGS,
 * GameHelper, advertising and showcase callback interfaces. Each SDK therefore reports straight
 * into this object, which turns the event into a Unity message.
 */
public class MainActivity
    extends com.unity3d.player.UnityPlayerActivity
        implements MRGSServerData.MRGSServerDataDelegate,
                   MRGSBillingDelegate,
				   MRGSPushNotificationHandler.MRGSPushNotificationDelegate,
                   GameHelper.GameHelperListener,
                   MRGSAdvert.LoadDelegate,
                   MRGSShowcase.OnNewContentListener
{

	/**
	 * Non-null exactly while the splash dialog is up. showSplashScreen creates it once,
	 * removeSplashScreen dismisses and clears it, and onRetainNonConfigurationInstance uses its
	 * nullness to decide whether the splash must come back after a configuration change.
	 */
	private Dialog mSplashDialog;
	/**
	 * Full wake lock held while the splash is visible and released in removeSplashScreen. Null
	 * means no lock is held, which keeps the acquire and the release from running twice.
	 */
	private PowerManager.WakeLock mSplashWakeLock;
	/**
	 * Name of the Unity object that receives every message. It stays null until
	 * setUnityCallbackClassName runs, and while it is null unitySendMessage queues messages
	 * instead of sending them.
	 */
	private String mUnityCallbackClassName;
	/**
	 * Non-null while an in-game video dialog is shown. onPause and onResume check it to pause or
	 * resume the video instead of the Unity player.
	 */
	private VideoDialog mVideoDialog;
	/**
	 * Wake lock that keeps the screen on while a video plays. showVideoScreen acquires it and
	 * removeVideoScreen releases it.
	 */
	private PowerManager.WakeLock mVideoWakeLock;	
	/**
	 * Filled asynchronously by the MRGSDevice callback registered in initMRGS. getUDID returns the
	 * empty string until that callback has run.
	 */
	private String udid = "";

	/**
	 * Messages produced before the Unity callback object is known, kept in arrival order. All
	 * access happens inside methods synchronized on this activity.
	 */
	private ArrayList<CallbackData> mPendingCallbacks = new ArrayList<CallbackData>(); 
		
    private boolean mStartupHackDone = false;
    private Bundle mSavedInstanceState = null;    
    /**
     * Read from the launch intent. When true, the game data sits inside the APK, so the OBB checks
     * are skipped and videos are read from the APK.
     */
    private boolean mUseSingleApk = false;
    /**
     * Set by checkObbFiles. In OBB mode, playVideo uses it to skip videos entirely when there is
     * no patch file.
     */
    private boolean mPatchExists = false;

    // Social
    private HashMap<String, MCSUser> mSocialUser = new HashMap<String, MCSUser>();
    /**
     * Status codes sent to Unity as text such as "gplus=2" when connected or "gplus=0" when not.
     */
    public static int SOCIAL_SIGNIN_STATUS_CONNECTED = 2;
    public static int SOCIAL_SIGNIN_STATUS_NOT_CONNECTED = 0;
    
    //Server Data
    private ArrayList<String> mServerDataList = new ArrayList<String>();
    /**
     * Set once by setIsReadyServerData and never reset. After that, newly arriving server data is
     * forwarded at once instead of being held.
     */
    private boolean mIsReadyServerData = false;
    
    //Google play games services.
	final static String TAG = "EvolutionMainActivity" ;
	/**
	 * Stays null unless the billing backend is "google". Every Play Games entry point checks it
	 * before use.
	 */
	private GameHelper mHelper;
	/**
	 * Set when Unity asks for the achievements screen while signed out. A successful sign-in
	 * consumes it, and onChangeUser clears it when the account switches.
	 */
	private boolean mPendingShowAchievements = false;
	/**
	 * Leaderboard counterpart of mPendingShowAchievements, with the same set, consume and clear
	 * rules.
	 */
	private boolean mPendingShowLeaderboard = false;
	/**
	 * Achievement operations replayed and cleared by doPendingAchOperations after sign-in.
	 */
	private ArrayList<AchOperationData> mPendingAchOps = new ArrayList<AchOperationData>();
	/**
	 * Time in milliseconds of the most recent buyProduct call.
	 */
	private long mBuyTiming = 0;

	/**
	 * Google save-game helper built on mHelper. It exists only when mHelper does.
	 */
	private GoogleGameSaver mGoogleSaver;
	private static final String EVOLITION_SHARED_PREFS = "evolution_shared_pref";	
	/**
	 * Shared-preferences key under which the last signed-in Google account name is stored.
	 */
	private static final String KEY_LAST_USERNAME = "last_user_account";
	/**
	 * Current Google account name, or "" when there is none. onChangeUser compares new sign-ins
	 * against it to detect an account switch.
	 */
	private String mAccountName = "";
	/**
	 * True until the first sign-in result arrives. While it is true, onChangeUser never reports an
	 * account change, so the first sign-in does not restart the game.
	 */
	private boolean mFirstRun = true;
	/**
	 * Last window focus state. onConfigurationChanged uses it to re-hide the system bars only
	 * while the window is focused.
	 */
	private boolean mHasFocus = true;
	private static final String LEADERBOARD_ID = "CgkIv4_droAZEAIQCA";
	/**
	 * Request code for the achievements and leaderboard screens. onActivityResult handles this
	 * code itself and hands every other code to mGoogleSaver.
	 */
	private static final int REQUEST_CONNECTED_OP = 2001;
	/**
	 * Values for the "status" key in Facebook request replies, for example {"status":"cancel"} or
	 * {"status":"error"}.
	 */
	private static final String REQUEST_CANCEL = "cancel";
	private static final String REQUEST_ERROR = "error";        
        private static final String REQUEST_STATUS = "status";
        /**
         * Registered in onCreate and unregistered in onDestroy. It receives phone-state change
         * broadcasts.
         */
        private CallInfoReceiver mCallInfoReceiver = new CallInfoReceiver();

        /**
         * IronSource rewarded-video listener, created in onCreate. It reports ad results through
         * the callback given there and answers availability queries.
         */
        private SupersonicRewardedVideoListener mRewardVideoListener;

    /**
     * Static, so isRunning can be asked without an instance. It is true from onCreate until
     * onDestroy.
     */
    static private boolean mRunning = false;
    static public boolean isRunning() {
        return mRunning;
    }
    
    private final Charset Utf8Charset = Charset.forName("UTF-8");
	
    public String getMainObbPath() {
        return AppUtility.getMainObbPath(this);
    }
    
    public String getPatchObbPath() {
        return AppUtility.getPatchObbPath(this);
    }
    
    /**
     * May return "" if called before the asynchronous open-UDID callback from initMRGS has fired.
     */
    public String getUDID()
    {
    	return(udid);
    }

    public String getCountry() {
        return java.util.Locale.getDefault().getCountry();
    }

    public String getLanguage() {
        return java.util.Locale.getDefault().getLanguage();
    }

    /**
     * MRGS clock. showLocalPush adds a delay in seconds to this same value.
     */
    public int getServerTime()
    {
        return MRGS.timeUnix();
    }

    public String getServerUrlFromPlatform() {
        return "http://server.example/";
    }

    private static final String ACCOUNT_URL = "http://server.example/";

	private static final String SUPERSONIC_APP_KEY = "YOUR_IRONSOURCE_APP_KEY";
    
    public void registerCloud()
    {
    	Log.i(TAG, "registerCloud");
    	//TODO Not realised.
    }

    public void completeAdManLazyInit()
    {
    	Log.i(TAG, "completeAdManLazyInit");
    }

    /**
     * Returns the cached account name kept by onChangeUser and onSignInFailed, which is "" when no
     * account is known.
     */
    public String getAccountName()
    {
        try {
            Log.d(TAG, "getAccount name returns " + mAccountName);
            return mAccountName;
        }
        catch(Throwable tr)
        {
            Log.e(TAG, "getAccountName exception", tr);
            return "";
        }
    }

    /**
     * Returns the storage object created in onCreate, or null if onCreate has not reached that
     * step.
     */
    public MyComStorage getStorage()
    {
        return mMyComStorage;
    }

    private MyComStorage mMyComStorage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
      // The bundle is kept before super.onCreate so later steps can see it.
      mSavedInstanceState = savedInstanceState;
      super.onCreate(mSavedInstanceState);
        // Locks the game to landscape while still allowing either landscape side according to the
        // sensor.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
      Log.i(TAG, "setRequestOrientation");

        Log.i(TAG, "onCreate, android.os.Build.MANUFACTURER: " + Build.MANUFACTURER);
        Log.i(TAG, "onCreate, android.os.Build.MODEL: " + Build.MODEL);
        Log.i(TAG, "onCreate, android.os.Build.SDK_INT: " + Build.VERSION.SDK_INT);
        
        // The launching intent must carry an extras bundle, or this line throws. A missing
        // "useSingleApk" key reads as false, which means OBB mode.
        mUseSingleApk = getIntent().getExtras().getBoolean("useSingleApk");
        
        // Set before the OBB checks so the zip content provider knows which package's expansion
        // files to serve.
        ZipFileContentProvider.packageName = getPackageName();
        
        Log.i(TAG, "onCreate, mUseSingleApk: " + mUseSingleApk);
     	// checkObbFiles may call finish(), but that does not stop this method: the rest of
     	// onCreate still runs and the activity closes afterwards.
     	checkObbFiles();

        mRunning = true;
      	// MRGS is initialized here, before the billing backend is queried and before the
      	// advertising load below.
      	initMRGS();

        MCSLifecycle.onCreate(this);

      // Reports one MRGS metric each time onCreate runs.
      addMetric(362, 1, 0, 1);

      // After a configuration change, this returns the MyStateSaver from
      // onRetainNonConfigurationInstance, and the splash comes back only if it was showing. A
      // fresh start has no saver, so the splash is always shown.
      MyStateSaver myStateSaver = (MyStateSaver) getLastNonConfigurationInstance();
      if (myStateSaver != null) {
          if (myStateSaver.showSplashScreen) {
              showSplashScreen();
          }
      } else {
          showSplashScreen();
      }

      mMyComStorage = new MyComStorage();

      // The billing backend name decides whether Google Play Games is set up. For any other
      // backend, mHelper and mGoogleSaver stay null and every Play Games method does nothing.
      String billingName = MRGSBilling.getInstance().getBillingName();
      if (billingName.equals("google")) {
          // Create the Google Api Client with access to Plus and Games
          mHelper = createGameHelper();

          mHelper.setup(this);
          mGoogleSaver = new GoogleGameSaver(UnityPlayer.currentActivity, mHelper);
          // The requests stub is created right away so getRequestsStub has something to return
          // before sign-in completes.
          mGoogleSaver.createRequestsStub();
      }

      // Registered as not exported, so only system broadcasts of phone-state changes reach the
      // receiver.
      ContextCompat.registerReceiver(this, mCallInfoReceiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED), ContextCompat.RECEIVER_NOT_EXPORTED);
      
         // SupersonicAds
         IntegrationHelper.validateIntegration(this);

        // Turns rewarded-video results into Unity messages: a prize or no-prize message when an ad
        // ends, and an error message with the SDK text when it fails.
        mRewardVideoListener = new SupersonicRewardedVideoListener(new SupersonicRewardedVideoListener.Callback() {
            @Override
            public void onVideoAdEnded(boolean needReward) {
                if (needReward) {
                    unitySendMessage("IOSCallVideoAdGivePrize", "");
                } else {
                    unitySendMessage("IOSCallVideoAdNoPrize", "");
                }
                // Resume runs again after the ad. Because mVideoDialog is null at this point, it
                // takes the branch that gives focus back to the Unity player and resumes it.
                MainActivity.this.onResume();
            }

            @Override
            public void onVideoAddError(int code, String message) {
                unitySendMessage("IOSCallVideoAdError", message);
                MainActivity.this.onResume();
            }
        });

        //rewarded video

         IronSource.setLevelPlayRewardedVideoListener(mRewardVideoListener);
         // Consent is passed before init, so IronSource starts with the consent state already set.
         IronSource.setConsent(MRGSDidomiController.getConsentStatus());
        // IronSource is initialized for the rewarded-video ad unit only.
        IronSource.init(this, SUPERSONIC_APP_KEY, IronSource.AD_UNIT.REWARDED_VIDEO);
        // The advertising object may not exist yet. Any exception, including a null result, is
        // caught here and only logged.
        try {
            MRGSAdvertisingFactory.getMRGSAdvertising().setLoadDelegate(this);
            MRGSAdvertisingFactory.getMRGSAdvertising().loadContent();
        } catch (Exception e) {
            Log.e(TAG, "MRGS not initialized yet.");
        }
    }
   
    /**
     * The helper connects on start, so each onStart attempts sign-in and the result arrives
     * through onSignInSucceeded or onSignInFailed. It is built on UnityPlayer.currentActivity
     * rather than on this.
     */
    private GameHelper createGameHelper() {
        GameHelper helper = new GameHelper(UnityPlayer.currentActivity, 11);
        helper.enableDebugLog(true);
        helper.setConnectOnStart(true);
        return helper;
    }

    /**
     * Runs only in OBB mode. A missing main OBB or unavailable storage closes the activity, while
     * the patch OBB is optional and only decides whether playVideo shows videos.
     */
    private void checkObbFiles() {
        if (!mUseSingleApk) {
            String mainPath = AppUtility.getMainObbPath(this);
            if (mainPath == null) {
                Log.e(TAG, "onCreate: external storage is not available.");
                finish();
                return;
            }
            Log.i(TAG, "mainPath: " + mainPath);
            boolean mainExists = new File(mainPath).exists();
            if (!mainExists) {
                Log.e(TAG, "onCreate: external obb is not downloaded yet.");
                finish();
                return;
            }
            
            String patchPath = AppUtility.getPatchObbPath(this);
            // A null patch path means external storage is unavailable. This is treated as "no
            // patch" instead of closing the activity.
            if (patchPath == null)
            {
            	mPatchExists = false;
            	Log.w(TAG, "onCreate: external storage is not available.");
            }
            else
            {
                mPatchExists = new File(patchPath).exists();
                Log.d(TAG, "patchPath: " + patchPath);
                Log.d(TAG, "patchExists: " + mPatchExists);
            }
        }
    }

	/**
	 * Sticky immersive mode hides both system bars but lets a swipe show them for a moment. It is
	 * applied again on start, on focus gain and on configuration changes while focused.
	 */
	private void hideSystemUI() {
        // Set the IMMERSIVE flag.
        // Set the content to appear under the system bars so that the content
        // doesn't resize when the system bars hide and show.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN);
	}

    /**
     * Undoes the onCreate setup: it clears the running flag, unregisters the phone-state receiver
     * and releases the splash wake lock if the splash never left.
     */
    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy");
       super.onDestroy();
        
        mRunning = false;
        unregisterReceiver(mCallInfoReceiver);
        removeSplashScreen();
    }
    
    public int getGplusAuthorizationStatus()
    {
    	// Without Google Play Games, the status is reported as not connected.
    	if (mHelper == null)
    	{
    		return SOCIAL_SIGNIN_STATUS_NOT_CONNECTED;
    	}
    	return (mHelper.isSignedIn()) ? SOCIAL_SIGNIN_STATUS_CONNECTED : SOCIAL_SIGNIN_STATUS_NOT_CONNECTED;
    }
    
    /**
     * Starts the interactive sign-in. The outcome arrives later through onSignInSucceeded or
     * onSignInFailed, and nothing happens when there is no helper.
     */
    public void getGplusAuthorization()
    {
    	if (mHelper == null)
    	{
    		return;
    	}
    	mHelper.beginUserInitiatedSignIn();
    }

    @Override
  public void onStart()
  {
  	Log.i(TAG, "onStart");
  	super.onStart();

  	if (mHelper != null) {
          // With connect-on-start enabled, this begins the automatic sign-in attempt.
          mHelper.onStart(this);
  	}
  	
    // On each start, Unity is told the cloud save may have changed and that Google is not
    // connected. A later onSignInSucceeded sends the connected status. These messages are queued
    // if the Unity receiver is not set yet.
    unitySendMessage("IOSCallDataInIcloudUpdated", GoogleGameSaver.SAVE_FILE_NAME);

      unitySendMessage("IOSCallSocialAuthorizationStatusChanged", 
  			String.format("%s=%d", "gplus", SOCIAL_SIGNIN_STATUS_NOT_CONNECTED));
      hideSystemUI();
	   
	  // A Facebook activated-app event is logged on every start.
	  facebookAppActivate();
      MCSLifecycle.onStart(this);	    
  }
    
  @Override
  public void onStop()
  {
  	Log.i(TAG, "onStop");
      // The social lifecycle hook runs before super.onStop, and the Facebook context-stop notice
      // runs after it.
      MCSLifecycle.onStop(this);
	    super.onStop();
    
   	AppEventsLogger.onContextStop();
  }

    @Override
    protected void onPause()
    {
    	Log.i(TAG, "onPause");
    	super.onPause();
        // IronSource is told about the pause before the player branch is chosen.
        IronSource.onPause(this);
        // While a video dialog is up, only the video is paused and the Unity player is left alone.
        // Otherwise Unity loses window focus and pauses.
        if (mVideoDialog != null)
        {
		    mVideoDialog.pauseVideoPlayback();
		    Log.w(TAG, "video paused");
        }
        else    
        {
			mUnityPlayer.windowFocusChanged(false);	
			mUnityPlayer.pause();
			Log.w(TAG, "paused normally");
        }
    }
    
    @Override
    protected void onResume()
    {
    	Log.i(TAG, "onResume");
    	super.onResume();
        IronSource.onResume(this);
        // Mirrors onPause: the video resumes if its dialog exists, otherwise Unity gets focus back
        // and resumes. Facebook activation is logged on every resume.
        if (mVideoDialog != null)
        {
        	mVideoDialog.resumeVideoPlayback();
		    Log.w(TAG, "video continued");
        }
        else
        {
			mUnityPlayer.windowFocusChanged(true);
			mUnityPlayer.resume();

			Log.w(TAG, "resume normally");
        }
    	
    	// Logs 'install' and 'app activate' App Events.
   	 	AppEventsLogger.activateApp(this.getApplication());
    }
    
    /**
     * The social lifecycle, super and the GameHelper see every result first, so sign-in resolution
     * works. After that, only REQUEST_CONNECTED_OP is handled here and every other code goes to
     * the save helper.
     */
    @Override
      protected void onActivityResult(int req, int resp, Intent intent) {
          MCSLifecycle.onActivityResult(this, req, resp, intent);
          super.onActivityResult(req, resp, intent);
          Log.d(TAG, "onActivityResult, requestCode: " + req + ", resultCode: " + resp);
          if (mHelper != null) {
              mHelper.onActivityResult(req, resp, intent);
          }
          if (req == REQUEST_CONNECTED_OP) {
              if (resp == RESULT_OK) {
                  Log.d(TAG, "OP: RESULT_OK");
              }
              else if (resp == RESULT_CANCELED) {
                  Log.d(TAG, "OP: RESULT_CANCELED");
              } else if (resp == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) {
                  // Request user to reconnect to gplus.
                  Log.d(TAG, "OP: Resolution was RECONNECT_REQUIRED, so reconnecting.");
                  if (mHelper != null) {
                      mHelper.setSignInCancelled();
                  }
                  onChangeUser();
              }
          } else if (mGoogleSaver != null){
              mGoogleSaver.onActivityResult(req, resp, intent);
          }
      }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Log.d(TAG, "onWindowFocusChanged, hasFocus: " + hasFocus);
        super.onWindowFocusChanged(hasFocus);
        
        // System bars are hidden again whenever focus returns, because dialogs and other windows
        // can reset the immersive flags.
        if (hasFocus) {
            hideSystemUI();
        }
        mHasFocus = hasFocus;
    }
    

      @Override
      public void onConfigurationChanged(Configuration newConfig) {
          super.onConfigurationChanged(newConfig);
          // Only a focused window re-hides its bars, so an unfocused state such as an open dialog
          // is not disturbed.
          if (mHasFocus) {
              hideSystemUI();
          }
      }

    @Override
    public void onBackPressed() {
    	Log.d(TAG, "onBackPressed");
        super.onBackPressed();
        // finish() follows super.onBackPressed, so the back key closes the game.
        finish();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	Log.d(TAG, "onCreateOptionsMenu");
    	// The menu resource id is looked up by the name "main_menu" of type "menu" at runtime
    	// instead of through a generated constant.
    	int Id = AppUtility.getResourceIdentifier(this, "main_menu", "menu");

    	// Inflate the menu; this adds items to the action bar if it is present.
    	getMenuInflater().inflate(Id, menu);
    	return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

    	Log.d(TAG, "onOptionsItemSelected " + item.getItemId());

    	// Only the item whose id resolves from the name "exit" closes the activity. Other items go
    	// to the default handling.
    	int Id = AppUtility.getResourceIdentifier(this, "exit", "id");

    	if (item.getItemId() == Id) {
    	   finish();
    		return true;
    	}
    	
        return super.onOptionsItemSelected(item);
    }

    @Override
	protected void onSaveInstanceState(Bundle outState) {
		if (outState != null)
		{
			Log.e(TAG, "onSaveInstanceState");
			// Make sure the saved state is not empty
			outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		}
		super.onSaveInstanceState(outState);
	}
    
    private void initMRGS() {
    	
    	// This activity is passed for every delegate parameter, so MRGS server data, billing,
    	// push, advertising-load and showcase callbacks all land in this class.
    	MainApplication.instance().initMRGS(this, this, this, this, this);

        // Retrieving current opened udid
        MRGSDevice.getInstance().getOpenUDID(openUdid -> MainActivity.this.udid = openUdid);
        
        // Google Games social support is attached to this activity before the social layer is
        // initialized with the application context.
        MCSGoogleGames.instance().attachGameActivity(this);         
        MCSocial.init(getApplicationContext());
    }
    
    // MRGSShowcase
    @Override
    public void onNewContent(int count) {
        // A zero or negative count is ignored. Any positive count sends one message without the
        // count.
        if (count > 0) {
    		unitySendMessage("IOSCallNewGCContent", "");
        }
    }
        
    public void openShowCase() {
    	// Asks MRGS to show showcase content.
    	MRGSShowcase.getInstance().showContent();
    }
    
    //Metrics
    public void addMetric(int type, int id, int ind0, int ind1) {
        
        MRGSMetrics.addMetric(type, id, ind0, ind1);
        
    }
    
    public void registerOrLoginUserWithId(final String userId) {
    	
        Log.i(TAG, "registerOrLoginUserWithId, userId: " + userId);
    	
        // The work moves to the UI thread, and the steps live in doRegisterOrLoginUserWithId.
        runOnUiThread(new Runnable() {
            public void run() {
                doRegisterOrLoginUserWithId(userId);
            }
        });
    }
    
    private void doRegisterOrLoginUserWithId(final String userId) {

    	Log.i(TAG, "doRegisterOrLoginUserWithId, userId: " + userId);
        
    	// A null or empty id is ignored, so the current MRGS user stays unchanged.
    	if (TextUtils.isEmpty(userId)) {
    		return;
    	}
    	
    	MRGSUsers.getInstance().setUserId(userId);
    	
    	// The current user is read back only to log what MRGS now reports.
    	String usrId = MRGSUsers.getInstance().getCurrentUserId();
    	
        Log.i(TAG, "doRegisterOrLoginUserWithId, current user: " + (usrId == null ? "(null)" : usrId));
        
    }

    /**
     * Synchronized together with setUnityCallbackClassName, so a message is either queued before
     * the flush or sent after the name is set. None is lost or sent out of order around that
     * moment. Example: two messages sent before the name is known are delivered first, in their
     * original order.
     */
    private synchronized void unitySendMessage(String methodName, String data)
    {
	    // Token values are masked before logging.
	    Log.d(TAG, "Unity Send Message " + methodName + " data: " + loggableData(methodName, data));
	    if (mUnityCallbackClassName == null) {
		    mPendingCallbacks.add(new CallbackData(methodName, data));
	    } else {
			doUnitySendMessage(methodName, data);
	    }
    }

    /**
     * Does not check the receiver name. Only callers that already know mUnityCallbackClassName is
     * set use it.
     */
    private void doUnitySendMessage(String methodName, String data)
    {
	    Log.d(TAG, "doUnitySendMessage: " + methodName + ", data: " + loggableData(methodName, data));
		UnityPlayer.UnitySendMessage(mUnityCallbackClassName, methodName, data);
    }

    /**
     * Example: ("IOSCallNetworkAccessToken", "abc") logs "<hidden>", while
     * ("IOSCallNetworkUserId", "42") logs "42". Only the log output changes; Unity still receives
     * the real data.
     */
    private static String loggableData(String methodName, String data)
    {
        // Access tokens and secrets stay out of the log
        if ("IOSCallNetworkAccessToken".equals(methodName) || "IOSCallNetworkAccessSecret".equals(methodName)) {
            return "<hidden>";
        }
        return data;
    }

	/**
	 * Reached only from the synchronized setUnityCallbackClassName. It sends directly instead of
	 * through unitySendMessage, so nothing new is appended to the list while it is being iterated,
	 * then it empties the list.
	 */
	private void sendPendingCallbacks()
	{
		for (CallbackData callbackData : mPendingCallbacks) {
			doUnitySendMessage(callbackData.MethodName, callbackData.Data);
		}
		mPendingCallbacks.clear();
	}
    
	/**
	 * Sets the receiver and flushes everything queued so far. A later call flushes only messages
	 * queued since the previous flush.
	 */
	public synchronized void setUnityCallbackClassName(String className)
	{
		mUnityCallbackClassName = className;
		sendPendingCallbacks();
		
	}
	
	/**
	 * Method name and payload of one queued Unity message, kept until a receiver is known.
	 */
	class CallbackData
	{
		public String MethodName;
		public String Data;
		
		public CallbackData(String aMethodName, String aData)	    	
		{
			MethodName = aMethodName;
			Data = aData;
		}
	}
    
    
    /**
     * Safe to call repeatedly: each part is released only when present and then set to null. It
     * runs from the delayed removal, from onDestroy and before a configuration change.
     */
    private void removeSplashScreen()
    {
        Log.i(TAG, "removeSplashScreen");
        if (mSplashDialog != null) {
            mSplashDialog.dismiss();
            mSplashDialog = null;
        }
        if (mSplashWakeLock != null) {
            mSplashWakeLock.release();
            mSplashWakeLock = null;
        }
    }
    
    /**
     * Each part is created only when absent, so repeated calls do not stack dialogs or take a
     * second wake lock. The dialog cannot be cancelled, so only removeSplashScreen closes it.
     */
    private void showSplashScreen()
    {
        Log.i(TAG, "showSplashScreen");
        if (mSplashWakeLock == null) {
	        mSplashWakeLock = AppUtility.newFullWakeLock(this, "MainActivity.showSplashScreen.WakeLock");
	        mSplashWakeLock.acquire();
        }
        if (mSplashDialog == null) {
	        // Style and layout ids are resolved by name at runtime.
	        int styleResourceId = AppUtility.getResourceIdentifier(this, "SplashScreen", "style");
	        int layoutResourceId = AppUtility.getResourceIdentifier(this, "splashscreen", "layout");
	
	        Log.i(TAG, "styleResourceId: " + styleResourceId);
	        Log.i(TAG, "layoutResourceId: " + layoutResourceId);
	        mSplashDialog = new Dialog(this, styleResourceId);
	        mSplashDialog.setContentView(layoutResourceId);
	        mSplashDialog.setCancelable(false);
	        mSplashDialog.show();
        }
    }
    
    /**
     * Schedules splash removal 500 ms later on the UI thread. The Handler is created inside the
     * UI-thread task, so it is bound to the main looper whatever thread called this method.
     */
    public void onPresentationInitialized()
    {
        Log.i(TAG, "onPresentationInitialized");
        
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Wait for 0.5 sec before removing splash screen
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        removeSplashScreen();
                    }
                }, 500); // 500 delay in millis
            }
        });
    }
    
    /**
     * The splash dialog and its wake lock are torn down before the activity is destroyed for the
     * configuration change, and the saver records that the new instance must show them again.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        MyStateSaver myStateSaver = new MyStateSaver();
        if (mSplashDialog != null) {
            myStateSaver.showSplashScreen = true;
            removeSplashScreen();
        }
        return myStateSaver;
    }
    
    /**
     * Carries across a configuration change whether the splash was visible.
     */
    private class MyStateSaver {
        public boolean showSplashScreen = false;
    }

    
    /**
     * In OBB mode, when no patch OBB exists, no video plays. Unity still receives "finished" at once, so its
     * flow never waits on a movie that cannot be shown.
     */
    public void playVideo(String videoName)
    {
        if (!mUseSingleApk && mPatchExists == false) {
            notifyVideoFinished();
            return;
        }
        
    	// A garbage collection is requested before the video dialog is built.
    	AppUtility.gc();
        
        // The current display rotation is captured on the calling thread and passed into the
        // dialog.
        Display display = (((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay());
        int displayRotation = display.getRotation();
        showVideoScreen(videoName, displayRotation);
    }

    /**
     * Safe to call repeatedly: the dialog and wake lock are released only when present and then
     * cleared.
     */
    private void removeVideoScreen()
    {
        Log.i(TAG, "removeVideoScreen");
        if (mVideoDialog != null) {
            mVideoDialog.dismiss();
            mVideoDialog = null;
        }
        if (mVideoWakeLock != null) {
            mVideoWakeLock.release();
            mVideoWakeLock = null;
        }
    }

    private void notifyVideoFinished() {
        // Unity gets this message both after a real video completes and when playVideo skips the
        // video.
        unitySendMessage("IOSCallPlayMovieFinished", "");
    }
    
    /**
     * Creates the wake lock and dialog on the UI thread, only when each is absent. A second
     * request while a dialog is still up is dropped and gets no finished message of its own.
     */
    @SuppressLint("NewApi")
	private void showVideoScreen(final String videoName, final int displayRotation)
    {
        Log.i(TAG, "showVideoScreen");
        
        final Activity activity = this;
        
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mVideoWakeLock == null) {
                    mVideoWakeLock = AppUtility.newFullWakeLock(activity, "MainActivity.showVideoScreen.WakeLock");
                    mVideoWakeLock.acquire();
                }
                if (mVideoDialog == null) {
                    // Completion is routed to VideoCompletion, which tears down the dialog and
                    // notifies Unity.
                    mVideoDialog = new VideoDialog(activity, new VideoCompletion(), mUseSingleApk, videoName, null, displayRotation);
                    mVideoDialog.setCancelable(true);
                    mVideoDialog.show();
                }
            }
        });
    }

    /**
     * The order matters: the dialog is removed first, so the onResume call sees mVideoDialog as
     * null and resumes the Unity player. Audio focus and view focus are then claimed for the game.
     */
    private class VideoCompletion implements MediaPlayer.OnCompletionListener {

        @Override
		public void onCompletion(MediaPlayer mp) {
            removeVideoScreen();
            notifyVideoFinished();
            onResume();
            AudioManager audioManager = (AudioManager) UnityPlayer.currentActivity.getSystemService(Context.AUDIO_SERVICE);
            final AudioAttributes attrs =
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_GAME)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build();
            // API 26 and later need an AudioFocusRequest with attributes. Older versions use the
            // stream-based overload with no listener.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Log.d(TAG, "Gain audio focus with attributes");
                // Delayed focus gain is accepted, and the empty listener ignores later focus
                // changes.
                audioManager.requestAudioFocus(
                        new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                                .setAudioAttributes(attrs)
                                .setAcceptsDelayedFocusGain(true)
                                .setOnAudioFocusChangeListener(focusChange -> { })
                                .build());
            } else {
                Log.d(TAG, "Gain audio focus without attributes");
                audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            }
            Log.d(TAG, "Regain focus by unity player");
            // Input focus goes back to the Unity view that the dialog had taken.
            mUnityPlayer.requestFocus();
        }
    }
    
    private void InstallIAPPackage()
    {
    }
    
    private void facebookAppActivate()
    {
    	Log.i(TAG, "facebookAppActivate");
    	
    	AppEventsLogger.newLogger(this).logEvent(AppEventsConstants.EVENT_NAME_ACTIVATED_APP);
        
        Log.i(TAG, "facebookAppActivate: succeeded");
    }
    
    public void facebookRegistrationComplete()
    {
    	Log.i(TAG, "facebookRegistrationComplete");
    	
    	AppEventsLogger.newLogger(this).logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION);
        
        Log.i(TAG, "facebookRegistrationComplete: succeeded");
    }
    
    public void facebookTutorialComplete()
    {
    	Log.i(TAG, "facebookTutorialComplete");
    	
    	AppEventsLogger.newLogger(this).logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_TUTORIAL);
        
        Log.i(TAG, "facebookRegistrationComplete: succeeded");
    }

    private void facebookPurchaseComplete(PriceAndCurrency p)
    {
    	Log.i(TAG, "facebookPurchaseComplete");
    	
    	// Uses the object's priceValue and locale. The currency comes from the locale's country,
    	// so the locale must include a country or Currency.getInstance throws.
    	AppEventsLogger.newLogger(this).logPurchase(  (new BigDecimal( p.priceValue )) , Currency.getInstance( p.locale )  );
        
        Log.i(TAG, "facebookPurchaseComplete: succeeded");
    }
    
    private void facebookPurchaseComplete(MRGSBillingProduct product)
    {
    	Log.i(TAG, "facebookPurchaseComplete");
        // A null product is skipped, so nothing is logged to Facebook.
        if (product == null) {
            return;
        }
        String currencyCode = product.getCurrency();
        String priceMicros = product.getPriceMicros();
        long micros = 0;
        try {
            // Price micros are parsed as a long. If parsing fails the error is printed and the
            // price stays 0.
            micros = Long.parseLong(priceMicros);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Micros become units, for example "1990000" gives 1.99.
        double priceValue = ((double) micros) / 1000000.0d;
        
        Log.i(TAG, "facebookPurchaseComplete, currencyCode: " + currencyCode + ", priceValue: " + priceValue);
    	
    	// The currency code must be a valid ISO 4217 code, such as "USD", or Currency.getInstance
    	// throws.
    	AppEventsLogger.newLogger(this).logPurchase(  (new BigDecimal( priceValue )) , Currency.getInstance( currencyCode )  );
        
        Log.i(TAG, "facebookPurchaseComplete: succeeded");
    }
    
    public void showAchievements()
    {
        Log.i(TAG, "showAchievements");
        // Nothing happens without Play Games. When signed out, sign-in starts and the screen is
        // deferred: doPendingAchOperations opens it after a successful sign-in.
        if(mHelper != null)
    	{
            if (mHelper.isSignedIn()) {
                doShowAchievements();
            } else {
                mHelper.beginUserInitiatedSignIn();
            mPendingShowAchievements = true;
        }
    }
    }
    
    public void showLeaderboard()
    {
        Log.i(TAG, "showLeaderboard");
    	// Same flow as showAchievements. After a successful sign-in, doPendingLeadboardOperations
    	// opens the deferred leaderboard.
    	if(mHelper != null)
    	{
            if (mHelper.isSignedIn()) {
                doShowLeaderboard();
            } else {
                mHelper.beginUserInitiatedSignIn();
            mPendingShowLeaderboard = true;
        }
    }
    }
    
    private void doShowAchievements()
    {
        Log.i(TAG, "doShowAchievements");
        // Runs on the UI thread. Sign-in is checked again inside the task, because it can change
        // between posting and running, and any failure is caught and logged. The screen's result
        // returns to onActivityResult with REQUEST_CONNECTED_OP.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                Log.i(TAG, "doShowAchievements.run()");
                try{
                if (null != mHelper && mHelper.isSignedIn()) {
                startActivityForResult(Games.Achievements.getAchievementsIntent(mHelper.getApiClient()),
                        REQUEST_CONNECTED_OP);
                }
                }
                catch(Throwable tr)
                {
                    Log.e(TAG, "doShowAchievements exception", tr);

                }
            }
        });
    }
    
    private void doShowLeaderboard()
    {
        Log.i(TAG, "doShowLeaderboard");
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                Log.i(TAG, "doShowLeaderboard.run()");
                try{
                if (null != mHelper && mHelper.isSignedIn()) {
                // Opens only the single leaderboard named by LEADERBOARD_ID, with the same
                // re-check and error handling as the achievements screen.
                startActivityForResult(Games.Leaderboards.getLeaderboardIntent(mHelper.getApiClient(), LEADERBOARD_ID),
                        REQUEST_CONNECTED_OP);
                }
                }
                catch(Throwable tr)
                {
                    Log.e(TAG, "doShowLeaderboard exception", tr);

                }
            }
        });
    }

    /**
     * Kinds of achievement change that doInvokeAchOperation maps onto Games.Achievements calls.
     */
    private enum AchOperations {
        Unlock,
        Increment,
        Reset
    }

    
    private void doInvokeAchOperation(AchOperations opId, String achId)
    {
    	
    	if (mHelper == null)
    	{
    		return;
    	}
    	
        Log.i(TAG, "doInvokeAchOperation: " + opId + ", achId: " + achId);
    	
    	// Unlock completes an achievement, Increment adds exactly one step, and Reset sets the
    	// step count to 0.
    	switch (opId)
    	{
    	case Unlock:
            Games.Achievements.unlock(mHelper.getApiClient(), achId);
    		break;
    	case Increment:
            Games.Achievements.increment(mHelper.getApiClient(), achId, 1);
    		break;
    	case Reset:
    		Games.Achievements.setSteps(mHelper.getApiClient(), achId, 0);
    		break;
    	}
    }
    
    private void doPendingAchOperations()
    {
		// Queued operations run in insertion order. The achievements screen opens at most once
		// afterwards and its flag is cleared.
		for (AchOperationData achOp:mPendingAchOps)
		{
			doInvokeAchOperation(achOp.OpId, achOp.AchId);
		}
		mPendingAchOps.clear();
		
    	if (mPendingShowAchievements)
    	{
    		doShowAchievements();
    		mPendingShowAchievements = false;
    	}
    }
    
    private void doPendingLeadboardOperations()
    {

    	// The leaderboard opens once if it was requested while signed out, then the flag is
    	// cleared.
    	if (mPendingShowLeaderboard)
    	{
    		doShowLeaderboard();
    		mPendingShowLeaderboard = false;
    	}
    }
    
    private void invokeAchOperation(AchOperations opId, String achId)
    {
       	// Requests made while signed out are dropped here rather than added to mPendingAchOps.
       	if (mHelper == null || !mHelper.isSignedIn())
    	{
    		return;
    	}
    	doInvokeAchOperation(opId, achId);
    }
    
    public void unlockAchievement(String achId)
    {

        Log.i(TAG, "unlockAchievement, id: " + achId);
    	invokeAchOperation(AchOperations.Unlock, achId);
    }
    
    public void incrementAchievement(String achId)
    {

        Log.i(TAG, "incrementAchievement, id: " + achId);
    	invokeAchOperation(AchOperations.Increment, achId);
    }
    
    public void resetAchievement(String achId)
    {

        Log.i(TAG, "resetAchievement, id: " + achId);
    	invokeAchOperation(AchOperations.Reset, achId);
    }
    
    public void submitScore(long score) 
    {
        Log.i(TAG, "submitScore");
       	// Scores are submitted only while signed in. Otherwise they are dropped and not retried.
       	if (mHelper == null || !mHelper.isSignedIn())
    	{
    		return;
    	}
       
       	Games.Leaderboards.submitScore(mHelper.getApiClient(), LEADERBOARD_ID, score);
    }
    
    //Social   
    
	private MCSocial resolveSocialByName(String socialId)
	{
		// Only the exact string "Facebook" maps to a network. Any other value, including
		// "facebook", returns null, and callers report "Invalid network". A null socialId throws
		// here.
		if (socialId.equals("Facebook")) {
			return MCSFacebook.instance();
		}
		Log.e(TAG, "resolveSocialByName, invalid network: " + socialId);

		return null;
	}

	private String formatSocialErrorResponse(String socialId, String method, String desc)
	{
		try {
			// Example: ("Facebook", "IOSCallNetworkUserId", "timeout") gives
			// {"socialId":"Facebook","action":"IOSCallNetworkUserId","error":"timeout"}. With
			// Android's org.json a null desc leaves the "error" key out. A JSON failure returns
			// "".
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("socialId", socialId);
			jsonObject.put("action", method);
			jsonObject.put("error", desc);
			
			return jsonObject.toString();
		} catch (Exception ex) {
			Log.e(TAG, "formatSocialErrorResponse exception: " + ex.toString());
		}
		return "";
	}

	private String formatSocialSuccessResponse(String socialId, String paramName, String paramValue)
	{
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("socialId", socialId);
			// A null value becomes "" so the key is always present. For example, ("Facebook",
			// "data", "true") gives {"socialId":"Facebook","data":"true"}.
			jsonObject.put(paramName, paramValue != null ? paramValue : "");
			
			return jsonObject.toString();
		} catch (Exception ex) {
			Log.e(TAG, "formatSocialSuccessResponse exception: " + ex.toString());
		}
		return "";
	}
	
	private void unitySendSocialNetworkError(String unityFuncName, String socialNetworkId, String desc)
	{
		
		Log.d(TAG, "unitySendSocialNetworkError " + unityFuncName + " " + socialNetworkId + " " + desc);
		
		// Every social failure reaches Unity under the single message IOSCallNetworkError, and the
		// action field says which request failed.
		unitySendMessage("IOSCallNetworkError", formatSocialErrorResponse(socialNetworkId, unityFuncName, desc));
	}

	private boolean isSocialAuthorized(MCSocial social)
	{
		// A null network counts as not authorized instead of throwing.
		if (social == null)
		{
			Log.d(TAG, "isSocialAuthorized MCSocial ");
			return false;
		}	
        Log.d(TAG, "isSocialAuthorized " + social.socialId());
		return social.isLoggedIn();
	}

	private void unitySendSocialAuthorizationStatus(String unityFuncName, String socialNetworkId, MCSocial social)
	{
		// Unity receives the authorization as the string "true" or "false" in the data field.
		String val = "true";
		if (!isSocialAuthorized(social))
			val = "false";
		unitySendMessage(unityFuncName, formatSocialSuccessResponse(socialNetworkId, "data", val));
	}
	
	/**
	 * Remembers the requested network name so the reply carries the same socialId Unity asked for.
	 * On success it reports the status by reading isLoggedIn again.
	 */
	private class LoginCallback implements MCSocial.LoginCallback
	{
		private String mNetwork;
		
		public LoginCallback(String network) {
			Log.d(TAG, "LoginCallback::LoginCallback " + network);
			mNetwork = network;
		}

		@Override
		public void onSuccess(MCSocial network) {
			Log.d(TAG, "LoginCallback::onSuccess " + mNetwork);
			unitySendSocialAuthorizationStatus("IOSCallNetworkAuthorization", mNetwork, network);
		}

		@Override
		public void onError(MCSocial network, MCSocialException e) {
			// The login failure description goes back to Unity as the error text, with action
			// IOSCallNetworkAuthorization.
			Log.d(TAG, "LoginCallback::onError " + mNetwork + " desc = " + e.getDescription());
			unitySendSocialNetworkError("IOSCallNetworkAuthorization", mNetwork, e.getDescription());
		}
	}
	
	public void getSocialAuthorization(String socialId)
	{
        Log.i(TAG, "getSocialAuthorization: " + socialId);
        
		MCSocial social = resolveSocialByName(socialId);
		if (social == null)
		{
			unitySendSocialNetworkError("IOSCallNetworkAuthorization", socialId, "Invalid network");
			return;
		}
		
		// When already logged in, Unity gets the status at once. Otherwise a login starts and the
		// answer arrives later through LoginCallback.
		if (!social.isLoggedIn())
		{
			Log.d(TAG, "getSocialAuthorization " + socialId + " try to login");
			social.login(new LoginCallback(socialId));
		}
		else
		{
			Log.d(TAG, "getSocialAuthorization " + socialId + " update status");
			unitySendSocialAuthorizationStatus("IOSCallNetworkAuthorization", socialId, social);
		}

	}
	
	public void logoutCurrentUser(String socialId)
	{
        Log.i(TAG, "logoutCurrentUser: " + socialId);
        
		MCSocial social = resolveSocialByName(socialId);
		// An unknown network or an already logged-out user skips the logout call, but the cached
		// user is removed either way, so the next user query loads fresh data.
		if (social != null) {
			
			if (social.isLoggedIn()) {
				social.logout();
			}
		}
		
		// Remove social user cache
		mSocialUser.remove(socialId);
	}
	
	public void getSocialAuthorizationStatus(String socialId)
	{
        Log.i(TAG, "getSocialAuthorizationStatus: " + socialId);
        
		// Unlike the other social calls, an unknown network is not reported as an error here.
		// isSocialAuthorized treats null as logged out, so Unity gets "false".
		MCSocial social = resolveSocialByName(socialId);
		unitySendSocialAuthorizationStatus("IOSCallNetworkAuthorizationStatus", socialId, social);
	}
	
	private void sendUnitySocialAccessParam(String unityFuncName, String socialNetworkId)
	{
		MCSocial social = resolveSocialByName(socialNetworkId);
		if (social == null)
		{
			unitySendSocialNetworkError(unityFuncName, socialNetworkId, "Invalid network");
			return;
		}
		
		// Without auth info, Unity gets an error instead of an empty token.
		MCSAuthInfo authInfo = social.getAuthInfo();
		if (authInfo == null)
		{
			unitySendSocialNetworkError(unityFuncName, socialNetworkId, "Invalid auth info");
			return;
		}
		
		String data = "";
		// Only the token and secret function names produce data. Any other name sends "" in the
		// data field.
		if ( unityFuncName.equals("IOSCallNetworkAccessToken") )
			data = authInfo.accessToken();
		else if ( unityFuncName.equals("IOSCallNetworkAccessSecret") )
			data = authInfo.tokenSecret();
		
		unitySendMessage(unityFuncName, formatSocialSuccessResponse(socialNetworkId, "data", data));
		
	}

	public void getSocialAccessToken(String socialId)
	{
        Log.i(TAG, "getSocialAccessToken: " + socialId);
        
		sendUnitySocialAccessParam("IOSCallNetworkAccessToken", socialId);
	}

	public void getSocialAccessSecret(String socialId)
	{
        Log.i(TAG, "getSocialAccessSecret: " + socialId);
        
		sendUnitySocialAccessParam("IOSCallNetworkAccessSecret", socialId);
	}
	
	private String getUserPictureUrl(MCSUser user)
	{
		// The avatar is square with a side one third of the display width. For example, 1920 px
		// wide gives a 640x640 request.
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		final int PROFILE_ICON_WIDTH = metrics.widthPixels / 3;
		final int PROFILE_ICON_HEIGHT = PROFILE_ICON_WIDTH;
		
		return user.getAvatarUrl(PROFILE_ICON_WIDTH, PROFILE_ICON_HEIGHT);
	}
	
	private void sendUnitySocialUserParam(String unityFuncName, String socialNetworkId, MCSocial social, MCSUser user)
	{
		if (social == null)
		{
			unitySendSocialNetworkError(unityFuncName, socialNetworkId, "Invalid network");
			return;
		}
		
		if (user == null) {
			unitySendSocialNetworkError(unityFuncName, socialNetworkId, "Invalid user");
			return;
		}
		
		// The function name picks one field: IOSCallNetworkUserId sends userId,
		// IOSCallNetworkUserName sends the nick, and IOSCallNetworkUserPicture sends the avatar
		// URL. Any other name leaves all three defaults empty and sends "". The default chain
		// passes userId into userName and then into data, so only the first name keeps it.
		String userId = "";
		if ( unityFuncName.equals("IOSCallNetworkUserId") ) {
			userId = user.userId();
		}
		String userName = userId;
		if ( unityFuncName.equals("IOSCallNetworkUserName") ) {
			userName = user.nick();
		}
		String data = userName;
		if ( unityFuncName.equals("IOSCallNetworkUserPicture") ) {
			data = getUserPictureUrl(user);
		}
		
		unitySendMessage(unityFuncName, formatSocialSuccessResponse(socialNetworkId, "data", data));
	}
	
	/**
	 * Answers a user-profile request for one Unity function. The loaded user is cached before the
	 * reply, so later id, name or picture queries skip the network.
	 */
	private class CurrentUserProfileCallback implements MCSocial.UserCallback
	{
		private String mAction;
		private String mNetwork;
		
		public CurrentUserProfileCallback(String action, String network) {
			mAction = action;
			mNetwork = network;
		}
		
		@Override
		public void onSuccess(MCSocial network, MCSUser user) {
			// Store social current user in cache
			mSocialUser.put(mNetwork, user);
			
			sendUnitySocialUserParam(mAction, mNetwork, network, user);
		}

		@Override
		public void onError(MCSocial network, MCSocialException e) {
			unitySendSocialNetworkError(mAction, mNetwork, e.getDescription());
		}
	}
	
	private void getCachedOrLoadSocialCurrentUser(String unityFuncName, String socialNetworkId)
	{
		MCSocial social = resolveSocialByName(socialNetworkId);
		if (social == null)
		{
			unitySendSocialNetworkError(unityFuncName, socialNetworkId, "Invalid network");
			return;
		}

		// Check storage for an current user
		MCSUser user = mSocialUser.get(socialNetworkId);
		// A cached user is answered synchronously. On a miss the profile is loaded and the answer
		// arrives through CurrentUserProfileCallback. The cache is only cleared by
		// logoutCurrentUser.
		if (user != null) {
			sendUnitySocialUserParam(unityFuncName, socialNetworkId, social, user);
			
		} else {
			CurrentUserProfileCallback pc = new CurrentUserProfileCallback(unityFuncName, socialNetworkId);
			social.getCurrentUser(pc);
		}
	}

	public void getSocialUserId(String socialId)
	{
        Log.i(TAG, "getSocialUserId: " + socialId);
		getCachedOrLoadSocialCurrentUser("IOSCallNetworkUserId", socialId);
	}
	
	public void getSocialUserName(String socialId)
	{
        Log.i(TAG, "getSocialUserName: " + socialId);
        
		getCachedOrLoadSocialCurrentUser("IOSCallNetworkUserName", socialId);
	}
	
	public void getSocialUserPicture(String socialId)
	{
        Log.i(TAG, "getSocialUserPicture: " + socialId);
        
		getCachedOrLoadSocialCurrentUser("IOSCallNetworkUserPicture", socialId);
	}
	
	/**
	 * First step of the friend list: fetch ids, then load those users through FriendListCallback.
	 * A failure at either step reports an error under the same action name.
	 */
	private class FriendIdsCallback implements MCSocial.UserIdsCallback
	{
	    private String mAction;
	    private String mNetwork;

	    public FriendIdsCallback(String action, String network) {
	        mAction = action;
	        mNetwork = network;
	    }

	    @Override
	    public void onSuccess(MCSocial social, List<String> userIds) {
            Log.i(TAG, "getSocialFriendsList onSuccess, friendsCount: " + userIds.size());
            // The full user objects are requested for exactly the ids returned.
            social.getUsers(userIds, new FriendListCallback(mAction, mNetwork));
	    }

	    @Override
	    public void onError(MCSocial social, MCSocialException e) {

            Log.i(TAG, "getSocialFriendsList onError: " + e.toString());

	        unitySendSocialNetworkError(mAction, mNetwork, e.getDescription());
	    }
	}
	
	private class FriendListCallback implements MCSocial.UserListCallback
	{
	    private String mAction;
	    private String mNetwork;

	    public FriendListCallback(String action, String network)
	    {
	        mAction = action;
	        mNetwork = network;
	    }

	    @Override
	    public void onSuccess(MCSocial social, List<MCSUser> users)
	    {
	        // The whole list is sent as one JSON message.
	        unitySendMessage(mAction, formatUserFriendListResponse(mNetwork, users));
	    }

	    @Override
	    public void onError(MCSocial social, MCSocialException e)
	    {
	        unitySendSocialNetworkError(mAction, mNetwork, e.getDescription());
	    }
	}
	
	private String formatUserFriendListResponse(String socialId, List<MCSUser> friends)
	{
		JSONArray jsonArr = new JSONArray();
		try {
			// Each friend becomes {"id","name","pic"}, and the name falls back to the nick when
			// the full name is empty. Example:
			// {"socialId":"Facebook","data":[{"id":"7","name":"Ann","pic":"..."}]}. Any exception
			// discards the whole list and returns "".
			for(MCSUser friend: friends) {

				String userName = friend.fullName();
				if (TextUtils.isEmpty(userName)) {
					userName = friend.nick();
				}

				JSONObject jsonFriend = new JSONObject();
				jsonFriend.put("id", friend.userId());
				jsonFriend.put("name", userName);
				jsonFriend.put("pic", getUserPictureUrl(friend));

				jsonArr.put(jsonFriend);
			}

			JSONObject result = new JSONObject();
			result.put("socialId", socialId);
			result.put("data", jsonArr);

			return result.toString();

		} catch (Exception ex) {
			Log.e(TAG, "formatUserFriendListResponse exception: " + ex.toString());
		}
		return "";
	}
	
	public void getSocialFriendsList(String socialId)
	{
		MCSocial social = resolveSocialByName(socialId);
        if (social == null)
        {
            // An unknown network is reported as an error at once, without a network call.
            unitySendSocialNetworkError("IOSCallNetworkFriendsList", socialId, "Invalid network");
        }
        else
        {
        	social.getFriendsIds(new FriendIdsCallback("IOSCallNetworkFriendsList", socialId));
        }
	}
	
	public void sendFacebookRequest(String reqId, int usersSize, String users, 
							String to, String data, String title, String message) {
        
		Log.i(TAG, "Call facebookSendGift with params: "+ reqId + ", " + to + ", " 
		+ data + ", " + title + ", " + message	);

		// Builds the Facebook "apprequests" dialog parameters. The "to" string is passed through
		// as given.
		final Bundle params = new Bundle();
		params.putString("object_id", reqId);
		params.putString("action_type", "send");
		params.putString("data", data);
		params.putString("title", title);
		params.putString("message", message);
		params.putString("to", to);
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                // The dialog is built and shown on the UI thread. Its completion listener always
                // sends exactly one IOSCallNetworkSendGift message.
                WebDialog requestsDialog = WebDialog.newInstance(MainActivity.this, "apprequests", params, 1,
                        new WebDialog.OnCompleteListener() {

            @Override
            public void onComplete(Bundle values, FacebookException exception) {
                JSONObject jsonValue = new JSONObject();
                
                try{
                    if(values!=null){
                        Log.d(TAG,values.keySet().toString());
                    }
                    
                    // Three outcomes: an exception gives {"status":"error"}, a missing "request"
                    // value gives {"status":"cancel"}, and otherwise the reply lists the request
                    // id and recipients.
                    if (exception != null) {
                        Log.e(TAG,exception.toString());
                        // There was an error from facebook
                        jsonValue.put(REQUEST_STATUS, REQUEST_ERROR);
                    } else {
                        // This branch has no exception, so the dialog is expected to supply a
                        // non-null values bundle.
                        String request = values.getString("request");
                        if (request == null) {
                            // It was canceled by the user
                            jsonValue.put(REQUEST_STATUS, REQUEST_CANCEL);
                        } else {
                            JSONArray toIds = new JSONArray();
                            // There was no error sending the request to facebook
                            // Collecting the IDs of the users the request was sent to
                            for (String key : values.keySet()) {
                                if (!key.equalsIgnoreCase("request")) {
                                    toIds.put(values.getString(key));
                                }
                            }
                            
                            JSONObject jsonData = new JSONObject();
                            
                            jsonData.put("requestId", request);
                            jsonData.put("userIds", toIds);
                            jsonValue.put("data", jsonData);
                        }
                     }
                } catch (Exception e) {
                    Log.e(TAG,e.toString());
                }
                // Sent even when building the JSON threw partway. Unity then gets whatever was
                // added before the failure, possibly "{}".
                unitySendMessage("IOSCallNetworkSendGift", jsonValue.toString());
                }
            }
        );
        requestsDialog.show();
            }
        });
    }
	
	public void checkFacebookRequest()
	{
	    UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
	        public void run()
	        {
	            // Lists the current user's app requests through the Graph API with the current
	            // access token, asynchronously. The reply goes back through
	            // IOSCallNetworkCheckGifts.
	            GraphRequest request = new GraphRequest(
	                    AccessToken.getCurrentAccessToken(),
	                    "me/apprequests",
	                    null,
	                    HttpMethod.GET,
	                    new GraphRequest.Callback()
	                    {
	                        public void onCompleted(GraphResponse response)
	                        {
	                            JSONObject jsonRes = response.getJSONObject();
	                            FacebookRequestError error = response.getError();
	                            JSONObject jsonData = new JSONObject();
	                            try
	                            {
	                                // A response without "data" gets the error status.
	                                if ((jsonRes != null && jsonRes.has("data") && error == null))
	                                {
	                                    // Request ids are joined with commas. For example, ids 11
	                                    // and 12 give {"data":"11,12"}, and an empty array gives
	                                    // {"data":""}.
	                                    JSONArray data = (JSONArray) jsonRes.get("data");
	                                    String dataRes = "";
	                                    for (int i = 0; i < data.length(); i++)
	                                    {
	                                        JSONObject req = data.getJSONObject(i);
	                                        // A comma is added only before the second and later
	                                        // ids, so there is no leading or trailing separator.
	                                        dataRes += (dataRes.length()>0) ? "," : "";
	                                        String reqId = req.getString("id");
	                                        dataRes += reqId;
	                                    }
	                                    jsonData.put("data",dataRes);
	                                }
	                                else
	                                {
	                                    jsonData.put(REQUEST_STATUS, REQUEST_ERROR);
	                                }
	                            }
	                            catch (JSONException e)
	                            {
	                                Log.e(TAG,e.toString());
	                            }
	                            // Sent even after a JSONException, possibly as "{}".
	                            unitySendMessage("IOSCallNetworkCheckGifts",jsonData.toString());
	                        }
	                    }
	                    );
	            request.executeAsync();
	        }
	    });
	}
	
	private void getFacebookRequestData(final String reqId) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
		    
		    GraphRequest request = new GraphRequest(
		        AccessToken.getCurrentAccessToken(),
		        reqId,
		        null,
		        HttpMethod.GET,
		        new GraphRequest.Callback() {
		            public void onCompleted(GraphResponse response) {
		                JSONObject jsonRes = response.getJSONObject();
		                FacebookRequestError error = response.getError();
		                // On success Unity receives the Graph response object itself. On error,
		                // "status":"error" is added to that object, or to a new empty object if
		                // there was no body.
		                JSONObject jsonData = jsonRes != null ? jsonRes : new JSONObject();
		                
		                if (error != null || jsonRes == null){
		                    try{
                                jsonData.put(REQUEST_STATUS, REQUEST_ERROR);
			    		    }catch (JSONException e) {
                                Log.e(TAG,e.toString());
                            }
		                }
		                unitySendMessage("IOSCallNetworkLoadRequest",jsonData.toString());
		            }
		        }
		        );
		    request.executeAsync();
        }});
	}
	
	 private void removeFacebookRequest(final String reqId) {
		 Log.d(TAG, "Call facebook remove request" + reqId);
		 
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
			    // Deletes the request asynchronously through the Graph API, using its id as the
			    // path.
			    GraphRequest request = new GraphRequest(
		        AccessToken.getCurrentAccessToken(),
		        reqId,
		        null,
		        HttpMethod.DELETE,
		        new GraphRequest.Callback() {
		            public void onCompleted(GraphResponse response) {
		                Log.d(TAG, "Removed request" + response.toString());
		                
		                JSONObject jsonRes = response.getJSONObject();
		                FacebookRequestError error = response.getError();
		                JSONObject jsonData = new JSONObject();
                        try{
                            // The request id is always echoed in "data" so Unity knows which
                            // deletion this reply answers. "status":"error" is added when the
                            // response has no JSON body.
                            jsonData.put("data",reqId);
	                      	if (jsonRes == null) {
		                		  jsonData.put(REQUEST_STATUS, REQUEST_ERROR);
				            }
                        }catch (JSONException e) {
                            Log.e(TAG,e.toString());
                        }
		                unitySendMessage("IOSCallNetworkDeleteRequest",jsonData.toString());
		            }
		        }
		        );
		    request.executeAsync();
            }});
	}
	 
	 public void socialInviteFriends(final String socialId, final String message, String actionTitle, String data) {
			
			final Bundle params = new Bundle();
			params.putString("title", message);
			params.putString("message", actionTitle);
			params.putString("filters", "app_non_users");
			params.putString("redirect_uri", data);

			// The invite always goes through Facebook whatever socialId says. It targets people
			// who do not use the app and uses actionTitle as its text.
			final MCSInvite invite = new MCSInvite();
			invite.message = actionTitle;
			invite.nonUsers = true;
			
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
	            public void run() {
					MCSFacebook facebookNetwork = MCSFacebook.instance();

					// Both callbacks are empty, so Unity gets no reply for invites.
					facebookNetwork.sendGameRequest(invite, new MCSocial.InviteCallback() {

    					@Override
    					public void onSuccess(MCSocial social, MCSInvite invite) {
    						
    					}

    					@Override
    					public void onError(MCSocial social, MCSocialException e) {
    						
    					}
		
    				});
            }
        });
			
	 }
	 
	 /**
	  * Post results are ignored, so Unity is not told the outcome of socialPostToWall.
	  */
	 private class PostOnWallCallback implements MCSocial.PostOnWallCallback
     {

         @Override
         public void onSuccess(MCSocial social, MCSPost post)
         {
        	 
         }

         @Override
         public void onError(MCSocial social, MCSocialException e)
         {
        	 
         }
     }
	 
	    public void socialPostToWall(String socialId, String name, final String caption, final String message, final String link, String imageUrl, boolean showDialog) {

			Log.i(TAG, "socialPostToWall: " + socialId);
			
			// An unknown network does nothing and sends nothing to Unity. The description is
			// always empty here.
			MCSocial network = resolveSocialByName(socialId);
			if (network != null) {
				MCSPost post = new MCSPost();
				post.message = message;
				post.name = name;
				post.caption = caption;
				post.description = "";
				post.link = link;
				post.imageURL = imageUrl;

				// showDialog chooses between the user-facing post dialog and a direct post.
				if (showDialog)
				{
		            network.postOnWallDialog(post, new PostOnWallCallback());
				}
				else
				{
		            network.postOnWall(post, new PostOnWallCallback());
				}
			}
	    }

    	/**
    	 * Unlike PostOnWallCallback, this one reports back: on success it sends the network's id
    	 * string, and on error the description text.
    	 */
    	private class PostOnWallCallbackSimple implements MCSocial.PostOnWallCallback
		{

            @Override
        	public void onSuccess(MCSocial social, MCSPost post)
            {
				Log.i(TAG, "PostOnWallCallbackSimple.onSuccess: " + post.postId());
                unitySendMessage("IOSCallNetworkPublishToWall", "" + social.socialId() );
            }

	        @Override
	        public void onError(MCSocial social, MCSocialException e)
	        {
				Log.e(TAG, "PostOnWallCallbackSimple.onError: " + e.getDescription());
				unitySendMessage("IOSCallNetworkPublishToWallError", e.getDescription());
	        }
		}
    
    	public void socialPostToWallSimple(String socialId, String name, String caption, String description, String link, String imageUrl) {

			Log.i(TAG, "socialPostToWallSimple: " + socialId);
			
			MCSocial network = resolveSocialByName(socialId);
			if (network != null) {
				Log.i(TAG, "socialPostToWallSimple inside: " + socialId);
				MCSPost post = new MCSPost();
				// The simple post sends an empty message body and uses the given description.
				post.message = "";
				post.name = name;
				post.caption = caption;
				post.description = description;
				post.link = link;
				post.imageURL = imageUrl;

                network.postOnWall(post, new PostOnWallCallbackSimple());
			}
	    }
    	
    	public void showMyComSupport() {

	    	Log.i(TAG, "showMyComSupport");

	    	runOnUiThread(new Runnable() {
	            public void run() {
                    String currentPlatform = AppUtility.getPlatform(getApplicationContext());
                    if (!currentPlatform.equals("amazon")) {
                        currentPlatform.equals("samsung");
                    }

                    // The support screen opens on the activity MRGService currently reports, not
                    // necessarily this instance.
                    MRGSMyGamesSupport.getInstance().show(MRGService.getInstance().getCurrentActivity());
                }
	        });
	    }
	    
    	public void checkMyComSupportTickets() {
    		
	    	Log.i(TAG, "checkMyComSupportTickets");
	    	
	    	runOnUiThread(new Runnable() {
	            public void run() {
                }
	        });
	    }
    	
    	//Billing
	    
	    public void getProductsInfo(String skus)
        {
	        Log.i(TAG, "getProductsInfo: "+ skus);
	        
	        MRGSBillingEntities.MRGSBankProductsRequest bankProducts = new MRGSBillingEntities.MRGSBankProductsRequest();
	        // Product ids arrive joined by "|||", which the regex splits, for example
	        // "gems1|||gems2" gives ["gems1","gems2"]. All of them are requested as "noncons".
	        // Results come back through onReceiveProductsResponse.
	        bankProducts.add(new ArrayList<String>(Arrays.asList(skus.split("\\|\\|\\|"))), "noncons");
	        MRGSBilling.getInstance().requestProductsInfo(bankProducts);
        }
	    
	    public void buyProduct(String sku)
	    {
            Log.i(TAG, "buyProduct: " + sku);

			// The outcome arrives through the onReceive...Purchase callbacks, and only success and
			// failure send Unity a message.
			MRGSBilling.getInstance().buyItem(sku);
	    	mBuyTiming = System.currentTimeMillis();		
	    }

        public void closePayment(String extendedId)
	    {
	    	Log.i(TAG, "closePayment: " + extendedId);
	    	
	    	try
	    	{
	    		JSONObject paymentStatus = new JSONObject(extendedId);
		    }
	    	catch (Exception e)
	    	{
		    	Log.e(TAG, "closePayment exception: " + e.toString());
		    	e.printStackTrace();
	    	}
	    	
	    }
	    
	    public void restoreTransaction()
	    {
	    	Log.i(TAG, "restoreTransaction");
	    	
	        // Restored purchases arrive through the same purchase callbacks.
	        MRGSBilling.getInstance().restoreTransaction();
	    }

	    public JSONObject MRGSBankPurchaseResultToJSON(MRGSBillingEntities.MRGSBankPurchaseResult result) {
	        // Builds the purchase payload Unity receives. The type is always "noncons" and
	        // purchaseToken is always "". On a JSON error it logs and returns what was filled so
	        // far.
	        JSONObject jo = new JSONObject();
	        MRGSBillingProduct item = result.getPurchaseItem();
	        try {
	            jo.put("sku", item.getSku());
	            jo.put("price", item.getPrice());
	            jo.put("type", "noncons");
	            jo.put("title", item.getTitle());
	            jo.put("description", item.getDescription());
	            jo.put("transactionId", result.getTransaction().getTransactionId());
	            jo.put("purchaseToken", "");
	            jo.put("developerPayload", result.getDeveloperPayload());
	            jo.put("userId", MRGSUsers.getInstance().getCurrentUserId());
	        } catch (JSONException e) {
	            MRGSLog.error("Fail to serialize to JSON MRGSPurchaseItem: " + this.toString());
	        }
	        return jo;
	    }

	    /**
	     * Product request errors send nothing to Unity.
	     */
	    @Override
	    public void onReceiveProductsError(MRGSBillingEntities.MRGSBankProductsResponse productsResponse) {
	    }

	    @Override
	    public void onReceiveProductsResponse(MRGSBillingEntities.MRGSBankProductsResponse productsResponse) {
	        
	        Log.i(TAG, "loadProductsDidFinished: " + productsResponse.getValidItems().size());
	        
	        String productsInfo = "";
	        for (MRGSBillingProduct item : productsResponse.getValidItems())
	        {
				Log.i(TAG, "loadProductsDidFinished, item.sku: " + item.getSku() + ", item.price: " + item.getPrice());
				
				// The price string is split by resolve, then its currency part is replaced by the
				// store's currency code. Example: price "$4.99", currency "USD" gives price
				// "4.99", currency "USD".
				PriceAndCurrency priceAndCurrency = new PriceAndCurrency(item.getPrice(), null);
				priceAndCurrency.resolve();
				priceAndCurrency.setCurrency(item.getCurrency());
                
	        	// Example entry: "productIdentifier=gems1|localizedCurrencyCode=USD|price=4.99".
	        	// Entries are joined with "|||", and an empty product list sends "".
	        	String productInfo = String.format("productIdentifier=%s|localizedCurrencyCode=%s|price=%s",
	        			item.getSku(), priceAndCurrency.currency, priceAndCurrency.price );
	        	
	        	if (!TextUtils.isEmpty(productsInfo))
	        	{
	        		productsInfo += "|||";
	        	}
	        	productsInfo += productInfo;
	        }
	        
	        unitySendMessage("IOSCallLoadingPaymentsResponce", productsInfo);
	    }

	    @Override
	    public void onReceiveSuccessfulPurchase(MRGSBillingEntities.MRGSBankPurchaseResult purchaseResult) {
            Log.i(TAG, "purchaseComplete, item.sku: " + purchaseResult.getPurchaseItem().getSku() + ", item.price: " + purchaseResult.getPurchaseItem().getPrice());

			PriceAndCurrency priceAndCurrency = new PriceAndCurrency(purchaseResult.getPurchaseItem().getPrice(), null);
			priceAndCurrency.resolve();

			// The purchase is logged to Facebook analytics before Unity is told.
			facebookPurchaseComplete(purchaseResult.getPurchaseItem());

            JSONObject jsonData = MRGSBankPurchaseResultToJSON(purchaseResult);
	        try {
                // opt returns null when the key is missing, so a "transactionId" key is always
                // present, empty if need be.
                if (jsonData.opt("transactionId") == null) {
                    jsonData.put("transactionId", "");
                }
	        } catch (JSONException e) {
		        e.printStackTrace();
	        }
            
            // Unity receives "sku|||json", for example "gems1|||{\"sku\":\"gems1\",...}".
            unitySendMessage("IOSCallPaymentSuccessful", String.format("%s|||%s", purchaseResult.getPurchaseItem().getSku(), jsonData.toString()) );
	    }

	    /**
	     * Cancelled purchases send nothing to Unity.
	     */
	    @Override
	    public void onReceiveCancelledPurchase(MRGSBillingEntities.MRGSBankPurchaseResult purchaseResult) {
	    }

	    @Override
	    public void onReceiveFailedPurchase(MRGSBillingEntities.MRGSBankPurchaseResult purchaseResult) {
	        // Unity receives only the raw error text, with no sku.
	        unitySendMessage("IOSCallPaymentFailed", purchaseResult.getError().getErrorText());
	    }

	    /**
	     * Pending purchases and completed restores send nothing to Unity.
	     */
	    @Override
	    public void onReceivePendingPurchase(MRGSBillingEntities.MRGSBankPurchaseResult purchaseResult) {
	    }

	    @Override
	    public void onTransactionsRestoreCompleted() {
	    }

    	@Override
	    public void loadServerDataDidFinished(MRGSMap serverData) {
	        // Converted on the UI thread and added under the activity's monitor, the same lock
	        // sendAllServerData and unitySendMessage use. Java monitors are reentrant, so the
	        // nested synchronized call does not deadlock.
	        runOnUiThread(new Runnable() {
	            public void run() {
	                String jsonStrData = MRGSJson.stringWithMap(serverData);
	                synchronized (MainActivity.this) {
	                    mServerDataList.add(jsonStrData);
	                    // Before setIsReadyServerData, data only piles up in the list.
	                    if (mIsReadyServerData) {
	                        sendAllServerData();
	                    }
	                }
	            }
	        });
	    }

    	@Override
	    public void loadPromoBannersDidFinished(MRGSMap map) {
			Log.i(TAG, "loadPromoBannersDidFinished");
	        
	    }

	    /**
	     * Each stored JSON string goes out as its own IOSCallBonusesFromMRGS message in arrival
	     * order, then the list is cleared. If the Unity receiver is unset, the messages move into
	     * mPendingCallbacks instead.
	     */
	    public synchronized void sendAllServerData() {
            
            for (String str : mServerDataList)
            {
            	unitySendMessage("IOSCallBonusesFromMRGS", str);
            }
            mServerDataList.clear();
	    }
	    
    	public void setIsReadyServerData() {
    		
    	    Log.i(TAG, "setIsReadyServerData");
    	    // Once set, the flag stays set, and anything already received is flushed immediately.
    	    mIsReadyServerData = true;
            sendAllServerData();
    		
    	}
    	
    	public void setBonusInformerData(String data) {
    	    
    	    Log.i(TAG, "setBonusInformerData: " + data);
    	    // Passes the Unity-supplied string to MRGS unchanged.
    	    MRGSServerData.getInstance().bonusInformer(data);
    	}
    	
    	//Push notifications
    	
    	public void getNotificationList() {
    	    
    	    Log.i(TAG, "getNotificationList");

    	    // Ids are joined with a trailing semicolon, for example "5;7;". With no scheduled
    	    // local pushes Unity gets "".
    	    String data = "";
    	    
    	    List<MRGSPushNotification> pushes = MRGSNotificationCenter.getInstance().getAllLocalPushes();
    	    
    	    for (MRGSPushNotification push : pushes)
    	    {
    	        data += String.format("%s;",push.getId());
    	    }
    	    
    	    unitySendMessage("IOSCallNotificationList", data);
    	}
    	
    	public void showLocalPush(String message, String pushIdString, int seconds) {
    	    
    	    Log.i(TAG, "showLocalPush, message: " + message + ", notificationId: " + pushIdString + ", afterSeconds: " + seconds);

    	    try {
    	    // The id must be a decimal int. Otherwise nothing is scheduled and only a log line is
    	    // written.
    	    int pushId = Integer.parseInt(pushIdString);
    	    // The fire time is MRGS time plus the delay, for example 1000 + 60 gives 1060.
    	    MRGSPushNotification push = MRGSPushNotification.create(message, pushId, MRGS.timeUnix() + seconds);
    	    MRGSNotificationCenter.getInstance().addLocalPush(push);
    	    }
    	    catch (NumberFormatException e){
    	        Log.e(TAG, "Invalid notificationId format");
    	    }
    	}
    	
    	public void cancelLocalPush(String pushIdString) {
    	    
    	    Log.i(TAG, "cancelLocalPush, notificationId: " + pushIdString);

    	    try {
    	        // An id that is not a number is logged and nothing is removed.
    	        MRGSNotificationCenter.getInstance().removeLocalPush(Integer.parseInt(pushIdString));
    	    }
    	    catch (NumberFormatException e){
                Log.e(TAG, "Invalid notificationId format");
            }
    	}

    @Override
    public void clickOnNotification(int pushId, String title, String message, MRGSMap custom, boolean isLocal) {
        
        Log.i(TAG, "clickOnNotification");
        
        Log.i(TAG, "title = " + title);
        Log.i(TAG, "msg = "+ message);
        Log.i(TAG, "notifyId = " + pushId);
        Log.i(TAG, "isLocal = " + isLocal);

        // A tap on a notification only logs and gives the Unity player window focus. The custom
        // payload is not forwarded.
        mUnityPlayer.windowFocusChanged(true);
    }
    	
    @Override
    public void receivedNotification(int pushId, String title, String message, MRGSMap custom, boolean isLocal) {

        Log.i(TAG, "receivedNotification");

        Log.i(TAG, "title = " + title);
        Log.i(TAG, "msg = " + message);
        Log.i(TAG, "notifyId = " + pushId);
        Log.i(TAG, "isLocal = " + isLocal);

        NotificationManager notificationManager = (NotificationManager) getSystemService( NOTIFICATION_SERVICE );
        if (notificationManager != null) {
            // Every notification this app currently shows is removed from the tray when a push
            // arrives.
            notificationManager.cancelAll();
        }

    }
    	
    	/**
    	 * Holds the rate-window arguments for the UI-thread task.
    	 */
    	public class RateWindowParameters {
    		
    		public String rateUrl;
    		public String localizationAlert;
    		public String localizationFeedback;
    		public boolean showFeedback;

    		public RateWindowParameters(String rateUrl, String localizationAlert, String localizationFeedback, boolean showFeedback) {
    			this.rateUrl = rateUrl;
    			this.localizationAlert = localizationAlert;
    			this.localizationFeedback = localizationFeedback;
    			this.showFeedback = showFeedback;
    		}
    	}

    	public void showRateItWindow(String rating_url, String localization, String localizationFeedback, boolean showFeedback)
    	{
    		Log.i(TAG, "showRateItWindow, rateUrl: " + rating_url + ", localizationAlert: " + localization + ", localizationFeedback: " + localizationFeedback + ", isShowFeedback: " + showFeedback);

    		// The arguments are captured in a final object so the UI-thread task can read them.
    		RateWindowParameters rateWindowParameters = new RateWindowParameters(rating_url, localization, localizationFeedback, showFeedback);
	    	runOnUiThread(new Runnable() {
	            public void run() {
	            	doShowRateItWindow(rateWindowParameters);
	            }
	        });	    	
    	}
    	
    	private void doShowRateItWindow(RateWindowParameters parameters)
    	{
    	}

		 /**
		  * Holds the feedback-window arguments for the UI-thread task.
		  */
		 public class FeedbackWindowParameters {

			 public String localization;
			 public boolean isSubject;

			 public FeedbackWindowParameters(String localization, boolean isSubject) {

				 this.localization = localization;
				 this.isSubject = isSubject;
			 }
		 }

		 public void showFeedbackWindow(String localization, boolean isSubject)
		 {
			Log.i(TAG, "showFeedbackWindow, localization: " + localization + ", isSubject: " + isSubject);

			FeedbackWindowParameters feedbackWindowParameters = new FeedbackWindowParameters(localization, isSubject);
			runOnUiThread(new Runnable() {
				public void run() {
					doShowFeedbackWindow(feedbackWindowParameters);
				}
			});
		 }

		 public void doShowFeedbackWindow(FeedbackWindowParameters parameters)
		 {
		 }

		 public int getAdmanStatus()
		 {
			 // Always returns 0.
			 return 0;
		 }

		 @Override
		 public void onAdvertisingLoaded() {
			 // The fullscreen ad is shown only once it is both requested and loaded. Whichever of
			 // the two events comes second triggers the show.
			 admanFullscreenLoaded = true;
			 admanFullscreenTryShow();
		 }

		 @Override
		 public void onAdvertisingLoadingError() {
		 }

		 /**
		  * Neither flag is ever reset, so once both are true, each later load or admanFullscreen
		  * call shows content again.
		  */
		 private boolean admanFullscreenRequested = false;
		 private boolean admanFullscreenLoaded = false;

		 public void admanFullscreen()
		 {
			 admanFullscreenRequested = true;
			 admanFullscreenTryShow();
		 }

		 public void admanFullscreenTryShow()
		 {
			 // Returns until both flags are true.
			 if (!admanFullscreenRequested || !admanFullscreenLoaded)
				 return;

			 runOnUiThread(new Runnable() {
				 public void run() {
					 // Any exception, including an advertising object that does not exist, is
					 // swallowed without logging.
					 try
					 {
						 MRGSAdvertisingFactory.getMRGSAdvertising().showContent();
					 }
					 catch (Exception e)
					 {

					 }
				 }
			 });
		 }

		 public void initAdman(final String appKey)
		 {

			 Log.i(TAG, "initAdman: " + appKey);

			 runOnUiThread(new Runnable() {
				 public void run() {
					 try
					 {
						 // The advertising object is created only when none exists. The appKey is
						 // only logged.
						 if (MRGSAdvertisingFactory.getMRGSAdvertising() == null) {
							 MRGSAdvertisingFactory.createMRGSAdvertising(false);
						 }
					 }
					 catch (Exception e)
					 {
						 e.printStackTrace();
					 }
				 }
			 });
		 }

		 public void admanStartShow()
		 {
			 Log.i(TAG, "admanStartShow");

			 runOnUiThread(new Runnable() {
				 public void run() {
					 MRGSAdvert adv = MRGSAdvertisingFactory.getMRGSAdvertising();
					 if (adv == null) {
						 return;
					 }
					 // Sets a load delegate that tells Unity with the text "true" when an ad is
					 // ready. Load errors are only logged.
					 adv.setLoadDelegate(new MRGSAdvert.LoadDelegate() {
						 @Override
						 public void onAdvertisingLoaded() {
							 Log.d(TAG, "MRGSAdvertising is loaded");
							 unitySendMessage("IOSCallAdmanLoadBannersDidFinished", Boolean.toString(true));
						 }
						 @Override
						 public void onAdvertisingLoadingError() {
							 Log.d(TAG, "MRGSAdvertising load error");
						 }
					 });

					 adv.setShowDelegate(new MRGSAdvert.ShowDelegate() {
						 @Override
						 public void onAdvertisingFinished(boolean finishedManually) {

							 Log.d(TAG, "MRGSAdvertising is closed");
							 // Closing an ad re-enters admanStartShow, so a fresh ad is loaded
							 // after each one finishes.
							 admanStartShow();
						 }
					 });
					 adv.loadContent();
				 }
			 });
		 }

		 public void admanShow()
		 {
			 Log.i(TAG, "admanShow");

			 runOnUiThread(new Runnable() {
				 public void run() {
					 // Shows whatever content is loaded. Without an advertising object nothing
					 // happens.
					 MRGSAdvert adv = MRGSAdvertisingFactory.getMRGSAdvertising();
					 if (adv == null) {
						 return;
					 }
					 adv.showContent();
				 }
			 });
		 }

		 public void admanStopShow()
		 {
			 // Only logs.
			 Log.i(TAG, "admanStopShow");
		 }

		 public boolean isVideoAdAvailable() {
		 	Log.i(TAG, "isVideoAdAvailable");
		 	// mRewardVideoListener is created in onCreate, so this must not be called before it.
		 	return mRewardVideoListener.isVideoAvailable();
		 }

		 public void showVideoAd() {
		 	Log.i(TAG, "showVideoAd");

		 	runOnUiThread(new Runnable() {
				 public void run() {
				 	// The outcome arrives through the listener callback set up in onCreate.
				 	mRewardVideoListener.showVideoAd();
				 }
			 });
		 }

    // Returns true when the signed-in account did not change
    private boolean onChangeUser()
    {
        // A missing helper, API client or account throws, which is caught and treated as no
        // account ("").
        String accountName = "";
        try {
            accountName = Plus.AccountApi.getAccountName(mHelper.getApiClient());
        } catch (Throwable tr) {
            // No account available, keep it empty
        }
        Log.d(TAG, "onChangeUser from '" + mAccountName + "' to '" + accountName + "'");
        boolean sameUser;
        // A change counts only after the first result and only when the name differs. Example:
        // "a@x" then "b@x" clears the pending flags, sends "restart" to the start menu and returns
        // false. On the first run the name is only recorded and the method returns true.
        if (!accountName.equals(mAccountName) && !mFirstRun) {
            mPendingShowAchievements = false;
            mPendingShowLeaderboard = false;
            mAccountName = accountName;
            // When the new account is empty, Unity is also told Google is not connected.
            runOnUiThread(new Runnable() {
                public void run() {
                    Log.d(TAG, "UnityQuit Unity before start new activity");
                    unitySendMessage("IOSCallGotoStartMenu", "restart");
                    Log.d(TAG, "UnityQuit Unity after start new activity");
                    if (mAccountName.equals("")) {
                        unitySendMessage("IOSCallSocialAuthorizationStatusChanged",
                                String.format("%s=%d", "gplus", SOCIAL_SIGNIN_STATUS_NOT_CONNECTED));
                    }
                }
            });
            sameUser = false;
        } else {
            sameUser = true;
        }
        // Runs on both paths, so the name and the first-run flag are updated either way.
        mAccountName = accountName;
        mFirstRun = false;
        return sameUser;
    }

    void saveLastUser(String accountName)
    {
        SharedPreferences.Editor editor = getSharedPreferences(EVOLITION_SHARED_PREFS, MODE_PRIVATE).edit();
        editor.putString(KEY_LAST_USERNAME, accountName);
        // commit writes synchronously, so loadLastUser right afterwards sees the new value.
        editor.commit();
        Log.d(TAG, "Save last user, account " + accountName);
    }

    String loadLastUser()
    {
        // Returns "" when nothing has been stored.
        String accountName = getSharedPreferences(EVOLITION_SHARED_PREFS, MODE_PRIVATE).getString(KEY_LAST_USERNAME, "");
        Log.d(TAG, "Load last user, account " + accountName);
        return accountName;
    }

    public UnityRequestsStub getRequestsStub()
    {
        // Only valid when Play Games is set up, because mGoogleSaver is created together with
        // mHelper.
        return mGoogleSaver.getRequestsStub();
    }

    @Override
    public void onSignInFailed(boolean forgetLastUser)
    {
        Log.d(TAG, "onSignInFailed");
        // forgetLastUser clears the stored account before it is read back.
        if (forgetLastUser) {
            saveLastUser("");
        }
        // The previous account is restored from preferences. Example: stored "a", a failure
        // without forgetting, then a later sign-in as "a" makes onChangeUser see the same user and
        // skip the restart.
        mAccountName = loadLastUser();
        mFirstRun = false;
        unitySendMessage("IOSCallSocialAuthorizationStatusChanged",
                String.format("%s=%d", "gplus", SOCIAL_SIGNIN_STATUS_NOT_CONNECTED));
    }

    @Override
    public void onSignInSucceeded()
    {
        try {
            String accountName = Plus.AccountApi.getAccountName(mHelper.getApiClient());
            Log.d(TAG, "onSignInSucceeded accountName is '" + accountName + "'");
            // The account is stored before the comparison, so a later failed sign-in falls back to
            // this name.
            saveLastUser(accountName);
            // Only for an unchanged or first account: the cloud-save watcher is set up, deferred
            // screens are replayed and Unity is told to reload its save. After an account switch,
            // Unity is sent to the start menu instead.
            if (onChangeUser()) {
                mGoogleSaver.createGoogleApiWrapper(new DriveChangeCallback() {
                    @Override
                    public void onFileChanged(String fileName) {
                        unitySendMessage("IOSCallDataInIcloudUpdated", fileName);
                    }
                });
                doPendingAchOperations();
                doPendingLeadboardOperations();
                unitySendMessage("IOSCallDataInIcloudUpdated", GoogleGameSaver.SAVE_FILE_NAME);
            }
            // The connected status is sent whether or not the account changed.
            unitySendMessage("IOSCallSocialAuthorizationStatusChanged",
                    String.format("%s=%d", "gplus", SOCIAL_SIGNIN_STATUS_CONNECTED));
            // Links the Google account in MyComStorage. The link outcome is ignored.
            mMyComStorage.linkSocial(MyComStorage.GOOGLE_PLUS_NETWORK, new MyComStorage.LinkCallback() {
                @Override
                public void onError(String socialNetwork, String errorStr, int errorCode) {
                }

                @Override
                public void onLink(String socialNetwork) {
                }
            });
        } catch (Throwable tr) {
            Log.d(TAG, "onSignInSucceeded exception");
            Log.d(TAG, tr.toString());
            tr.printStackTrace();
            // Any failure is treated as a failed sign-in: the helper disconnects and
            // onSignInFailed reloads the stored account and tells Unity Google is not connected.
            mAccountName = "";
            mHelper.disconnect();
            onSignInFailed(false);
        }
    }

    public int getPackageVersionCode()
    {
        return AppUtility.getPackageVersionCode(getApplicationContext());
    }

    public boolean shouldShowAdsPrefs()
    {
        return MRGSDidomiController.isAdsPreferencesEnabled();
    }

    public void showAdsPrefs()
    {
        MRGSDidomiController.showPreferences();
    }

    public boolean shouldShowCCPAButton()
    {
        return MRGSGDPR.getInstance().shouldShowCCPAButton(MRGService.getInstance().getCurrentActivity());
    }

    public void setUserChangedCCPAPrefrences(boolean enabled)
    {
        // MRGS stores 0 for enabled and 1 for disabled.
        MRGSGDPR.getInstance().setUserChangedCCPAPreferences(MRGService.getInstance().getCurrentActivity(), enabled ? 0 : 1);
    }

    public boolean getCurrentCCPAUserPrefrences()
    {
        // Reverses the mapping in setUserChangedCCPAPrefrences, so calling it with true and then
        // reading gives true.
        return MRGSGDPR.getInstance().getCurrentCCPAUserPreference(MRGService.getInstance().getCurrentActivity()) == 0;
    }
    
    //Supports classes
    
	class AchOperationData
	{
		/**
		 * Operation to replay and the achievement it applies to.
		 */
		public AchOperations OpId;
		public String AchId;
	}
	

	/**
	 * Splits a localized price string into its numeric part and its remaining currency characters.
	 */
	class PriceAndCurrency
	{
		/**
		 * priceAndCurrencyStr is the input, and price and currency are filled by resolve.
		 * priceValue and locale are read only by facebookPurchaseComplete(PriceAndCurrency).
		 */
		public String priceAndCurrencyStr;
		public String price;
		public String currency;
		public double priceValue;
		public Locale locale;
		
		public PriceAndCurrency()
		{
			// Empty
		}
		
		public PriceAndCurrency(String priceAndCurrencyStr_, Locale locale_)
		{
			priceAndCurrencyStr = priceAndCurrencyStr_;
			// Callers in this class pass a null locale.
			locale = locale_;
		}
		
		public void setCurrency(String currency)
		{
			this.currency = currency;
		}
		
		public void resolve()
		{
			String currencyStr = "";
			String priceStr = "";
			char c;
			boolean lastWasDigit = false;
			// The input must be non-null. Digits go to the price, a dot or comma directly after a
			// digit also goes to the price, and every other character goes to the currency.
			// Example: "1,299.00 USD" gives price "1,299.00" and currency " USD", keeping the
			// space.
			for (int i = 0; i < priceAndCurrencyStr.length(); ++i)
			{
				c = priceAndCurrencyStr.charAt(i);
				if (Character.isDigit(c))
				{ 
					priceStr += c; 
					lastWasDigit = true;
				}
				else
				{
					// A separator right after a digit belongs to the price: "500.00", "500,00"
					if (lastWasDigit && (c == '.' || c == ','))
					{ 
						priceStr += c; 
						// lastWasDigit stays true after a separator, so a second separator in a
						// row also goes to the price.
						continue;
					}
					currencyStr += c;
					lastWasDigit = false;
				}
			}
			
			price = priceStr;
			currency = currencyStr;
		}
	}

    abstract class LoggedInCallback
    {
        public abstract void onCompleted(boolean loggedIn);
    }
}
