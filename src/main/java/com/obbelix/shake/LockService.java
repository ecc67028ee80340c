/*
 * Runs in the background, listens to the accelerometer and turns a hard shake into a screen lock
 * or a wake-up. onCreate registers the listener and posts the ongoing running notification. Each
 * onStartCommand rereads the threshold and both switches from the REX_SHAKE preferences, and
 * MainActivity starts the service again to push changed settings into it. onSensorChanged compares
 * the x and y readings with the threshold, debounces with a static timestamp, then locks through
 * the device policy manager or briefly takes a wake lock. onDestroy unregisters the listener.
 */
package com.obbelix.shake;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class LockService extends Service implements SensorEventListener  {	
	private DevicePolicyManager mDevicePolicyManager;		
	private SensorManager mSensorManager;
	private Sensor mAccelerometer;
	private NotificationManager mNotificationManager;		
	/**
	 * Threshold that an x or y reading must reach; it is 12 until onStartCommand loads
	 * SEEK_BAR_DEGREE, which MainActivity stores as seek bar progress plus 10.
	 */
	private int shakeDegree = 12 ;
	private boolean lockable;
	private boolean wakeupable;
	/**
	 * Static, so the 500 ms debounce window is shared by every instance of the service and is kept
	 * while the process lives.
	 */
	private static long lastShakeTime = 0;		
	private static final String TAG = LockService.class.getSimpleName();

	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started, never bound, so binding is refused.
		return null;
	}	
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(TAG, "onCreate");
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mDevicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);		
		mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);		
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Intent notificationIntent = new Intent(this, MainActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
		.setSmallIcon(R.drawable.ic_launcher)
		.setContentTitle(getString(R.string.app_name))
		.setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.running)))
		.setOngoing(true)		
		.setContentText(getString(R.string.running));
	    mBuilder.setAutoCancel(false);	    	
	    mBuilder.setContentIntent(contentIntent);
	    // Close cancels this notification and pause overwrites it.
	    mNotificationManager.notify(MainActivity.NOTIFICATION_ID, mBuilder.build());		
	}

	/**
	 * Runs on every startService call, including the repeat starts from
	 * MainActivity.resetServiceParam, which is how new settings reach the listener while it keeps
	 * running.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		/*讀取defaults*/		
		SharedPreferences settings ;	
		settings = getSharedPreferences("REX_SHAKE", MODE_PRIVATE);
		shakeDegree = settings.getInt("SEEK_BAR_DEGREE",12);
		lockable  = settings.getBoolean("LOCK", true);
		wakeupable  = settings.getBoolean("WAKE_UP", false);
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Without this the sensor manager would keep delivering events to a destroyed service.
		mSensorManager.unregisterListener(this);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		int sensorType = event.sensor.getType();
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		synchronized (this) {
			// z is read but not tested, so only movement along the screen's x and y axes counts;
			// with threshold 12, x = -13.1 passes while z = 20 with small x and y does not.
			if ((sensorType == Sensor.TYPE_ACCELEROMETER)&&(((x >= shakeDegree ) || (x <= -shakeDegree) || (y >= shakeDegree) || (y <= -shakeDegree)))) {
				long currentTime = System.currentTimeMillis();
				PowerManager pm =(PowerManager) getSystemService(Context.POWER_SERVICE);
				// ignore shakes within 500 ms of the last handled one
				if (currentTime - lastShakeTime > 500) {					
					// When the screen is on, the shake locks it if enabled and the admin is active.
					// When it is off, the shake wakes it if enabled; the wake lock is released at
					// once and ON_AFTER_RELEASE keeps the screen on for the usual timeout.
					// lastShakeTime advances either way, even if neither action ran.
					if(pm.isScreenOn()){
						if(lockable && mDevicePolicyManager.isAdminActive(new ComponentName(this, LockReceiver.class))){
							mDevicePolicyManager.lockNow();
						}
					}else if(wakeupable){
						PowerManager.WakeLock mWakeLock = pm.newWakeLock( (PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE), "MyWakeLock");
						mWakeLock.acquire();
						mWakeLock.release();
					}				
					lastShakeTime = currentTime;
					
				}

			}
		}

	}

}
