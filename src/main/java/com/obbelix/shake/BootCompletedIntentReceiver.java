package com.obbelix.shake;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Starts the lock and screen services after a reboot, but only when they were left open and the
 * saved settings ask for locking or waking.
 */
public class BootCompletedIntentReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {			
			SharedPreferences settings;	
			settings = context.getSharedPreferences("REX_SHAKE", Context.MODE_PRIVATE);
			boolean lockable  = settings.getBoolean("LOCK", true);
			boolean wakeupable  = settings.getBoolean("WAKE_UP", false);
			int status = settings.getInt("STAUTS", 2);
			
			// These defaults (LOCK true, WAKE_UP false, STAUTS closed) match MainActivity, so on a
			// fresh install, or after Pause or Close, nothing starts.
			if(status == 0 && (lockable || wakeupable)){
				Intent LockIntent = new Intent(context, LockService.class);
				
				context.startService(LockIntent);
				Intent screenIntent = new Intent(context, ScreenStatusService.class);
				context.startService(screenIntent);
			}
			Log.d("tools", "重開機");				
		}
	}
}
