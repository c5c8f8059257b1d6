/*
 * Mutes the music stream while a phone call is placed, ringing or active, and unmutes it once the
 * phone is idle again. The AudioManager is taken lazily from Unity's current activity. It is kept
 * in static state along with the last applied mute flag, so repeated broadcasts for the same state
 * do not issue the mute call again.
 */
package com.my.evolution;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayer;

public class CallInfoReceiver extends BroadcastReceiver {

	private static AudioManager mAudioManager;
	private static Boolean mMute = false;
	
	@Override
	public void onReceive(Context context, Intent intent) {

		if(mAudioManager == null) {
			if(UnityPlayer.currentActivity != null)
			{
				mAudioManager = (AudioManager)UnityPlayer.currentActivity.getSystemService(Context.AUDIO_SERVICE);
			}
			else
			{
				// With no AudioManager and no activity to get one from, the broadcast is ignored.
				return;
			}
		}

		if (intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")) {
			//Outgoing call
			Mute(true);
		} else {
			TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			
			switch (tm.getCallState()) {
			case TelephonyManager.CALL_STATE_RINGING:
				//Incoming call
				Mute(true);
				break;
				
			case TelephonyManager.CALL_STATE_OFFHOOK:
				//Ongoing call
				Mute(true);
				break;
				
			case TelephonyManager.CALL_STATE_IDLE:
				//Call ended
				Mute(false);
				break;
			}
		}
	}
	
	private void Mute(Boolean mute)
	{
		if (mAudioManager == null)
			return;
					
		if (mMute != mute) {
			mMute = mute;
			mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, mMute);
		}
	}
}
