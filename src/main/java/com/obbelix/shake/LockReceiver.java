/*
 * Device admin receiver that MainActivity asks the user to activate and that LockService checks
 * before calling lockNow; both callbacks only log.
 */
package com.obbelix.shake;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class LockReceiver extends DeviceAdminReceiver {

	  private static final String TAG = LockReceiver.class.getSimpleName();

	  @Override
	  public void onEnabled(Context context, Intent intent) {
	    Log.d(TAG, "MyAdmin enabled");
	  }

	  @Override
	  public void onDisabled(Context context, Intent intent) {
		    Log.d(TAG, "MyAdmin disabled");
	  }

}
