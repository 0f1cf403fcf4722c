/*
 * Runs the plug-in's Unity-facing calls once against a Robolectric activity and prints what each
 * callback reports, with no assertions. UnityPlayer.currentActivity is set before any plug-in call
 * because the plug-in reads that static field. The run goes through notifications, then shared
 * preferences, then the media scanner. After each step that queues work, it idles the matching
 * looper, because callbacks, fragment commits and alarm broadcasts run only when their queued
 * messages are processed.
 */
package com.lorvimex.androidplugin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.android.internal.os.BackgroundThread;
import com.lorvimex.androidplugin.mediaScanner.DeviceMediaProvider;
import com.lorvimex.androidplugin.mediaScanner.IMediaScannerCallback;
import com.lorvimex.androidplugin.mediaScanner.MediaScannerController;
import com.lorvimex.androidplugin.notification.INotificationCallback;
import com.lorvimex.androidplugin.notification.NotificationPlugin;
import com.lorvimex.androidplugin.sharedpref.SharedPrefController;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Does Unity's part under Robolectric: `mvn -q test -Dtest=UnityCallerExample`. Its name matches
 * none of surefire's test patterns, so the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityCallerExample {

	@Test
	public void run() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;

		new NotificationPlugin();
		NotificationPlugin.SetDebug(0);
		NotificationPlugin.init();
		NotificationPlugin.setNotificationCallbackListener(new INotificationCallback() {
			public void NotificationReady() { System.out.println("NotificationReady"); }
			public void NotificationLoadComplete(String requestCodes) { System.out.println("NotificationLoadComplete(\"" + requestCodes + "\")"); }
			public void NotificationLoadFail() { System.out.println("NotificationLoadFail"); }
		});
		// Runs the work init queued on the main looper, so the controller is attached and
		// NotificationReady has printed before anything is scheduled.
		shadowOf(Looper.getMainLooper()).idle();

		// The arguments are title, message, ticker, a delay in minutes (the tests check that 5
		// gives now plus five minutes), vibrate, sound, and the request code that also becomes the
		// posted notification's id.
		NotificationPlugin.scheduleNotification("Daily reward", "Your chest is ready", "Chest ready", 30, true, true, 7);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
		// Fires the alarm at once instead of waiting 30 minutes. The idle after it lets the
		// NotificationPublisher broadcast run and post notification 7.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();
		Notification posted = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7);
		System.out.println("posted notification 7: " + posted.extras.getString(Notification.EXTRA_TITLE)
				+ " / " + posted.extras.getString(Notification.EXTRA_TEXT) + " / " + posted.tickerText);
		// Prints the saved request codes through NotificationLoadComplete, or prints
		// NotificationLoadFail when nothing was saved.
		NotificationPlugin.loadNotification();

		SharedPrefController prefs = new SharedPrefController();
		MediaScannerController scanner = new MediaScannerController();
		// Both controllers are attached as tagged fragments, and the idle below runs the commit
		// before their methods are used.
		activity.getFragmentManager().beginTransaction().add(prefs, SharedPrefController.TAG)
				.add(scanner, MediaScannerController.TAG).commit();
		shadowOf(Looper.getMainLooper()).idle();
		prefs.saveIntData("save", "level", 12);
		System.out.println("loadIntData: " + prefs.loadIntData("save", "level"));

		// Registers the recording provider under the media authority that the scanner's
		// MediaScannerConnection calls.
		Robolectric.setupContentProvider(DeviceMediaProvider.class, "media");
		scanner.setCallbackListener(new IMediaScannerCallback() {
			public void ScanStarted() { System.out.println("ScanStarted"); }
			public void ScanComplete() { System.out.println("ScanComplete"); }
		});
		// The player has granted what scan asks for.
		shadowOf(activity).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The scan checks the three granted permissions, then scans on the system background
		// thread. Idling that thread's looper is what prints ScanStarted and ScanComplete.
		scanner.scan(activity.getFilesDir() + "/screenshot.png", "image/png");
		shadowOf(BackgroundThread.getHandler().getLooper()).idle();
	}
}
