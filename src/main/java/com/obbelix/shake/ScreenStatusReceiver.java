package com.obbelix.shake;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * While the screen is off the CPU sleeps and LockService gets no accelerometer readings. When
 * WAKE_UP is set, a partial wake lock keeps them coming until the screen is on again.
 */
public class ScreenStatusReceiver extends BroadcastReceiver {
	private PowerManager.WakeLock mWakeLock;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
			boolean wakeupable = context.getSharedPreferences("REX_SHAKE", Context.MODE_PRIVATE).getBoolean("WAKE_UP", false);
			if (wakeupable && mWakeLock == null) {
				PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "shake:screenOff");
				mWakeLock.acquire();
			}
		} else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
			release();
		}
	}

	void release() {
		if (mWakeLock != null) {
			mWakeLock.release();
			mWakeLock = null;
		}
	}
}
