package com.obbelix.shake;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

/**
 * Screen on and off broadcasts reach only receivers registered at run time, so this service holds
 * a ScreenStatusReceiver for as long as it runs beside LockService.
 */
public class ScreenStatusService extends Service {
	private ScreenStatusReceiver screenStatReceiver;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		screenStatReceiver = new ScreenStatusReceiver();
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		registerReceiver(screenStatReceiver, filter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(screenStatReceiver);
		screenStatReceiver.release();
	}
}
