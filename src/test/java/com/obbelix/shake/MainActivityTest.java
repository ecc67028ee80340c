/*
 * Launches MainActivity under Robolectric and checks its controls against the "REX_SHAKE"
 * preferences, the services it starts or stops, and its notification. STAUTS records the chosen
 * button: 0 for open, 1 for pause and 2 for close. The highlighted helper checks which button
 * wears the pressed background. assertServices pops LockService and ScreenStatusService intents
 * from Robolectric's started or stopped queue in that order.
 */
package com.obbelix.shake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowApplication shadowApp = shadowOf(app);
	private final SharedPreferences prefs = app.getSharedPreferences("REX_SHAKE", Context.MODE_PRIVATE);
	private final ComponentName admin = new ComponentName(app, LockReceiver.class);

	/**
	 * The admin must be active before setup, because the launch itself decides whether to ask for
	 * admin rights.
	 */
	private MainActivity launch(boolean adminActive) {
		if (adminActive) {
			shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(admin);
		}
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * Lists LockService as running in the ActivityManager, after which checkbox changes are
	 * expected to start it again; before this call, the seek bar change starts nothing.
	 */
	private void lockServiceRunning() {
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = new ComponentName(app, LockService.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
	}

	/**
	 * Each of the three buttons must use either button_pressed or button_normal, and at most one
	 * may be pressed; returns that button's id or -1.
	 */
	private int highlighted(MainActivity activity) {
		int found = -1;
		for (int id : new int[] { R.id.open, R.id.pause, R.id.close }) {
			int res = shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
			if (res == R.drawable.button_pressed) {
				assertEquals("one highlighted button", -1, found);
				found = id;
			} else {
				assertEquals(R.drawable.button_normal, res);
			}
		}
		return found;
	}

	private void assertServices(boolean started, boolean expected) {
		// Both queues are popped even when nothing is expected, and then only the first intent is
		// checked for null.
		Intent lock = started ? shadowApp.getNextStartedService() : shadowApp.getNextStoppedService();
		Intent screen = started ? shadowApp.getNextStartedService() : shadowApp.getNextStoppedService();
		if (!expected) {
			assertNull(lock);
			return;
		}
		assertEquals(LockService.class.getName(), lock.getComponent().getClassName());
		assertEquals(ScreenStatusService.class.getName(), screen.getComponent().getClassName());
	}

	@Test
	public void launchShowsDefaultsAndAsksForAdmin() {
		MainActivity activity = launch(false);
		// Progress 2 is the default and is saved as degree 12, given the progress plus 10 rule
		// shown in settingsAreSavedAndComeBack.
		assertEquals("2", ((TextView) activity.findViewById(R.id.seekBarTextView)).getText().toString());
		assertEquals(2, ((SeekBar) activity.findViewById(R.id.seekBar)).getProgress());
		assertTrue(((CheckBox) activity.findViewById(R.id.lockcheckBox)).isChecked());
		assertFalse(((CheckBox) activity.findViewById(R.id.wakeUpcheckBox)).isChecked());
		assertEquals(R.id.close, highlighted(activity));
		// Without an active admin, launch asks for one, naming LockReceiver's component.
		Intent request = shadowOf(activity).getNextStartedActivity();
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
		assertEquals(admin, request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
		assertTrue(((LinearLayout) activity.findViewById(R.id.admobLayout)).getChildAt(0) instanceof AdView);
		// The tracker logs its screen name with each hit, so the launch screen view must name
		// MainActivity.
		assertTrue(ShadowLog.getLogsForTag("Tracker").get(0).msg.contains("MainActivity"));
	}

	@Test
	public void openWithoutAdminOnlyAsksForIt() {
		MainActivity activity = launch(false);
		// Discards the admin request from launch, so the next request can only come from the
		// click.
		shadowOf(activity).getNextStartedActivity();
		activity.findViewById(R.id.open).performClick();
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, shadowOf(activity).getNextStartedActivity().getAction());
		assertServices(true, false);
		assertEquals(R.id.close, highlighted(activity));
	}

	@Test
	public void openWithNoActionWarns() {
		MainActivity activity = launch(true);
		((CheckBox) activity.findViewById(R.id.lockcheckBox)).setChecked(false);
		activity.findViewById(R.id.open).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(app.getString(R.string.dialog_warning), shadowOf(dialog).getMessage().toString());
		assertServices(true, false);
		assertEquals(2, prefs.getInt("STAUTS", 2));
	}

	@Test
	public void openStartsServicesOnce() {
		MainActivity activity = launch(true);
		activity.findViewById(R.id.open).performClick();
		assertEquals(0, prefs.getInt("STAUTS", 2));
		assertEquals(R.id.open, highlighted(activity));
		assertServices(true, true);
		// A second open while already open must start no service.
		activity.findViewById(R.id.open).performClick();
		assertServices(true, false);
	}

	@Test
	public void pauseThenClose() {
		MainActivity activity = launch(true);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Pause stores 1, stops both services and posts a notification that reopens MainActivity.
		activity.findViewById(R.id.pause).performClick();
		assertEquals(1, prefs.getInt("STAUTS", 2));
		assertEquals(R.id.pause, highlighted(activity));
		assertServices(false, true);
		Notification paused = shadowOf(nm).getNotification(MainActivity.NOTIFICATION_ID);
		assertEquals(app.getString(R.string.app_name), shadowOf(paused).getContentTitle());
		assertEquals(app.getString(R.string.pause), shadowOf(paused).getContentText());
		assertEquals(MainActivity.class.getName(), shadowOf(paused.contentIntent).getSavedIntent().getComponent().getClassName());

		// Close stores 2, stops both services again and cancels the pause notification.
		activity.findViewById(R.id.close).performClick();
		assertEquals(2, prefs.getInt("STAUTS", 0));
		assertEquals(R.id.close, highlighted(activity));
		assertServices(false, true);
		assertNull(shadowOf(nm).getNotification(MainActivity.NOTIFICATION_ID));
	}

	@Test
	public void settingsAreSavedAndComeBack() {
		MainActivity activity = launch(true);
		((SeekBar) activity.findViewById(R.id.seekBar)).setProgress(5);
		assertEquals("5", ((TextView) activity.findViewById(R.id.seekBarTextView)).getText().toString());
		assertEquals(15, prefs.getInt("SEEK_BAR_DEGREE", 12));
		assertServices(true, false);

		lockServiceRunning();
		((CheckBox) activity.findViewById(R.id.lockcheckBox)).setChecked(false);
		assertEquals(LockService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
		((CheckBox) activity.findViewById(R.id.wakeUpcheckBox)).setChecked(true);
		assertEquals(LockService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
		assertFalse(prefs.getBoolean("LOCK", true));
		assertTrue(prefs.getBoolean("WAKE_UP", false));
		activity.findViewById(R.id.pause).performClick();

		// A new launch reads everything back from preferences: progress 5, both checkboxes, and
		// pause highlighted from STAUTS 1.
		MainActivity again = launch(true);
		assertEquals(5, ((SeekBar) again.findViewById(R.id.seekBar)).getProgress());
		assertEquals("5", ((TextView) again.findViewById(R.id.seekBarTextView)).getText().toString());
		assertFalse(((CheckBox) again.findViewById(R.id.lockcheckBox)).isChecked());
		assertTrue(((CheckBox) again.findViewById(R.id.wakeUpcheckBox)).isChecked());
		assertEquals(R.id.pause, highlighted(again));
	}
}
