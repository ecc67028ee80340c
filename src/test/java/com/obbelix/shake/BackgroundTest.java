/*
 * Drives LockService, ScreenStatusService, the boot broadcast and LockReceiver under Robolectric.
 * Accelerometer readings go through a shadow sensor manager, and the tests read back keyguard,
 * wake lock and started-service state. Before each test, setUp registers the accelerometer, marks
 * the screen interactive and makes LockReceiver an active admin. Behaviour is changed by writing
 * the "REX_SHAKE" preferences directly and then restarting the service. Debouncing uses real time,
 * so tests sleep between handled shakes.
 */
package com.obbelix.shake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.util.ReflectionHelpers;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DeviceAdminInfo;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.PowerManager;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowApplication shadowApp = shadowOf(app);
	/**
	 * LockReceiver's component is both the admin made active in setUp and the one whose manifest
	 * entry the last test inspects.
	 */
	private final ComponentName admin = new ComponentName(app, LockReceiver.class);
	/**
	 * The accelerometer is built through ShadowSensor so that shake() can address its events to
	 * this exact sensor.
	 */
	private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
	private ShadowSensorManager sensors;
	private PowerManager power;

	@Before
	public void setUp() {
		sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
		sensors.addSensor(accelerometer);
		power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
		// With the screen counted as on, a shake past the degree is expected to lock; the wake
		// path is tested later by setting this to false.
		shadowOf(power).setIsInteractive(true);
		// Without an active admin no lock is expected, as the revoked-admin step in
		// shakeLocksOrWakesPastTheDegree checks.
		shadowOf(policy()).setActiveAdmin(admin);
	}

	private DevicePolicyManager policy() {
		return (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
	}

	private void shake(float x, float y, float z) {
		// The event reaches every listener registered for this sensor, so it reaches only services
		// that are still listening.
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { x, y, z }).build());
	}

	/** LockService reads the real clock; its last handled shake may be another test's. */
	private static void afterDebounce() throws InterruptedException {
		// 501 ms is just past the 500 ms window that the "within 500 ms" assertion checks.
		Thread.sleep(501);
	}

	/** Whether lockNow ran since the last call. */
	private boolean locked() {
		KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
		boolean locked = keyguard.isKeyguardLocked();
		// Clearing the flag makes each call report only locks that happened after the previous
		// call.
		shadowOf(keyguard).setKeyguardLocked(false);
		return locked;
	}

	private void broadcast(String action) {
		app.sendBroadcast(new Intent(action));
		// Idling the main looper lets the broadcast reach its receivers before the assertions run.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void lockServiceListensAndPostsRunningNotification() throws Exception {
		// Calling create and then a start command mirrors a real start, so both the listener and
		// the notification are in place before checking.
		ServiceController<LockService> controller = Robolectric.buildService(LockService.class).create().startCommand(0, 1);
		assertTrue(sensors.hasListener(controller.get(), accelerometer));
		// 5132 is the id the running notification is expected under.
		Notification running = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(5132);
		assertEquals(app.getString(R.string.app_name), shadowOf(running).getContentTitle());
		assertEquals(app.getString(R.string.running), shadowOf(running).getContentText());
		assertTrue((running.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals(MainActivity.class.getName(), shadowOf(running.contentIntent).getSavedIntent().getComponent().getClassName());
		afterDebounce();
		// After destroy the listener must be gone, so even a strong 20, 20 reading must not lock.
		controller.destroy();
		shake(20, 20, 0);
		assertFalse(locked());
	}

	@Test
	public void shakeLocksOrWakesPastTheDegree() throws Exception {
		ServiceController<LockService> controller = Robolectric.buildService(LockService.class).create().startCommand(0, 1);
		afterDebounce();
		// Neither 11 nor -11 reaches the degree, and the 30 on z has no effect, so an axis value
		// of 11 stays below the degree while 12 reaches it.
		shake(11, -11, 30);
		assertFalse("under the degree, z ignored", locked());
		shake(0, -12, 0);
		assertTrue(locked());
		shake(20, 0, 0);
		assertFalse("within 500 ms", locked());
		afterDebounce();
		shake(12, 0, 0);
		assertTrue(locked());
		policy().removeActiveAdmin(admin);
		afterDebounce();
		shake(12, 0, 0);
		assertFalse("admin revoked", locked());

		// commit() writes synchronously, so the new degree of 15, LOCK off and WAKE_UP on are
		// stored before the second start command.
		app.getSharedPreferences("REX_SHAKE", Context.MODE_PRIVATE).edit().putInt("SEEK_BAR_DEGREE", 15).putBoolean("LOCK", false).putBoolean("WAKE_UP", true).commit();
		controller.startCommand(0, 2);
		afterDebounce();
		shake(14, 0, 0);
		// 14 is below 15 and 15 reaches it, yet with LOCK off and the screen on, neither a lock
		// nor a wake lock is expected.
		shake(15, 0, 0);
		assertFalse("LOCK cleared", locked());
		assertNull("screen on", ShadowPowerManager.getLatestWakeLock());
		afterDebounce();
		shadowOf(power).setIsInteractive(false);
		// A reading past the degree with the screen off is expected to take a single full wake
		// lock that wakes the screen and is released at once.
		shake(-15, 0, 0);
		PowerManager.WakeLock wake = ShadowPowerManager.getLatestWakeLock();
		assertEquals(1, shadowOf(wake).getTimesHeld());
		assertFalse("released at once", wake.isHeld());
		// WakeLock has no getter for its flags, so the private field is read by reflection.
		int flags = ReflectionHelpers.getField(wake, "mFlags");
		assertEquals(PowerManager.FULL_WAKE_LOCK, flags & PowerManager.WAKE_LOCK_LEVEL_MASK);
		assertTrue((flags & PowerManager.ACQUIRE_CAUSES_WAKEUP) != 0);
	}

	@Test
	public void screenStatusHoldsCpuWhileScreenOffForWakeUp() {
		ServiceController<ScreenStatusService> controller = Robolectric.buildService(ScreenStatusService.class).create();
		// With WAKE_UP unset, screen off must not take any wake lock.
		broadcast(Intent.ACTION_SCREEN_OFF);
		assertNull("WAKE_UP clear", ShadowPowerManager.getLatestWakeLock());
		app.getSharedPreferences("REX_SHAKE", Context.MODE_PRIVATE).edit().putBoolean("WAKE_UP", true).commit();
		broadcast(Intent.ACTION_SCREEN_OFF);
		PowerManager.WakeLock partial = ShadowPowerManager.getLatestWakeLock();
		assertTrue(partial.isHeld());
		assertEquals(PowerManager.PARTIAL_WAKE_LOCK, (int) ReflectionHelpers.getField(partial, "mFlags"));
		broadcast(Intent.ACTION_SCREEN_ON);
		assertFalse(partial.isHeld());
		// A fresh lock is taken on this screen off; destroying the service must release it.
		broadcast(Intent.ACTION_SCREEN_OFF);
		controller.destroy();
		assertFalse("released on destroy", ShadowPowerManager.getLatestWakeLock().isHeld());
		// reset() clears the record of the latest lock, so a null below shows that the
		// unregistered receiver made no new one.
		ShadowPowerManager.reset();
		broadcast(Intent.ACTION_SCREEN_OFF);
		assertNull(ShadowPowerManager.getLatestWakeLock());
	}

	@Test
	public void bootStartsServicesWhenLeftOpenWithLockOrWakeUp() {
		// With no STAUTS stored, boot starts nothing.
		broadcast(Intent.ACTION_BOOT_COMPLETED);
		assertNull("closed", shadowApp.getNextStartedService());
		// STAUTS 0 is the value the open button stores, so boot should start LockService first and
		// then ScreenStatusService.
		app.getSharedPreferences("REX_SHAKE", Context.MODE_PRIVATE).edit().putInt("STAUTS", 0).commit();
		broadcast(Intent.ACTION_BOOT_COMPLETED);
		assertEquals(LockService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
		assertEquals(ScreenStatusService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
		// With LOCK off and WAKE_UP unset there is no action to perform, so boot starts no service
		// even though STAUTS is 0.
		app.getSharedPreferences("REX_SHAKE", Context.MODE_PRIVATE).edit().putBoolean("LOCK", false).commit();
		broadcast(Intent.ACTION_BOOT_COMPLETED);
		assertNull(shadowApp.getNextStartedService());
	}

	@Test
	public void lockReceiverIsTheForceLockAdmin() throws Exception {
		ResolveInfo resolved = new ResolveInfo();
		// The receiver's meta-data holds the admin policy file, which DeviceAdminInfo parses to
		// report the force-lock policy.
		resolved.activityInfo = app.getPackageManager().getReceiverInfo(admin, PackageManager.GET_META_DATA);
		assertTrue(new DeviceAdminInfo(app, resolved).usesPolicy(DeviceAdminInfo.USES_POLICY_FORCE_LOCK));
		new LockReceiver().onReceive(app, new Intent(android.app.admin.DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED));
		assertEquals("MyAdmin enabled", ShadowLog.getLogsForTag("LockReceiver").get(0).msg);
	}
}
