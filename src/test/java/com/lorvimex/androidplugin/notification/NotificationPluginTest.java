/*
 * Drives NotificationPlugin's static calls the way Unity's C# makes them and inspects the results
 * through Robolectric's alarm, notification and toast shadows. Each test starts with a fresh
 * activity, the plug-in initialised with debug off, and a recording callback. It then schedules,
 * fires alarms by hand, and idles the main looper so the NotificationPublisher broadcast posts.
 * Calendar-based triggers compare exactly because their seconds and milliseconds are set; delays
 * from now compare within five seconds. Saved codes are checked by restarting the plug-in on a new
 * activity and loading them.
 */
package com.lorvimex.androidplugin.notification;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The notification calls, made as Unity's C# makes them through NotificationPlugin. */
@RunWith(RobolectricTestRunner.class)
public class NotificationPluginTest {
	/**
	 * One minute in milliseconds, the unit in which scheduleNotification's delay is checked.
	 */
	private static final long MINUTE = 60000;
	/**
	 * Recorded as ready, loaded:<codes> or fail, in arrival order.
	 */
	private final List<String> events = new ArrayList<String>();
	private Activity activity;

	/** Answers INotificationCallback as Unity's AndroidJavaProxy would. */
	private final INotificationCallback callback = new INotificationCallback() {
		public void NotificationReady() { events.add("ready"); }
		public void NotificationLoadComplete(String requestCodes) { events.add("loaded:" + requestCodes); }
		public void NotificationLoadFail() { events.add("fail"); }
	};

	@Before
	public void startPlugin() {
		activity = startPlugin(Robolectric.buildActivity(Activity.class).setup().get());
	}

	/**
	 * Follows Unity's start-up order. The activity goes into UnityPlayer.currentActivity before
	 * init, and the listener is set before the idle, which is when NotificationReady arrives in
	 * these tests.
	 */
	private Activity startPlugin(Activity unityActivity) {
		UnityPlayer.currentActivity = unityActivity;
		new NotificationPlugin();
		// Debug 0 keeps the publisher's toast off, so toast assertions see only what a test turns
		// on.
		NotificationPlugin.SetDebug(0);
		NotificationPlugin.init();
		NotificationPlugin.setNotificationCallbackListener(callback);
		idle();
		return unityActivity;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
	}

	private ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/**
	 * Fails the test unless exactly one alarm is pending, then returns it.
	 */
	private ScheduledAlarm onlyAlarm() {
		assertEquals(1, alarms().getScheduledAlarms().size());
		return alarms().getScheduledAlarms().get(0);
	}

	/**
	 * Two codes with different delays, for tests that need several saved codes and alarms.
	 */
	private static void scheduleCodesThreeAndSeven() {
		NotificationPlugin.scheduleNotification("A", "Message", "Ticker", 10, false, false, 3);
		NotificationPlugin.scheduleNotification("B", "Message", "Ticker", 20, false, false, 7);
	}

	/**
	 * Epoch milliseconds of a local date-time in the default zone, the same zone
	 * Calendar.getInstance uses.
	 */
	private static long at(LocalDateTime time) {
		return time.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	/**
	 * Five seconds of slack covers the time between the test reading now and the plug-in reading
	 * it.
	 */
	private static void assertNear(long expected, long actual) {
		assertTrue("expected about " + expected + " but was " + actual, Math.abs(expected - actual) < 5000);
	}

	@Test
	public void initAttachesTheControllerAndReportsReady() {
		// init adds exactly one fragment to the activity.
		assertEquals(1, activity.getFragmentManager().getFragments().size());
		assertEquals(List.of("ready"), events);
	}

	@Test
	public void debugToastsShowOnlyWhileDebugIsOn() {
		// With debug off, the fired alarm posts its notification without a toast.
		NotificationPlugin.scheduleNotification("Title", "Message", "Ticker", 1, false, false, 44);
		alarms().fireAlarm(onlyAlarm());
		idle();
		assertEquals(0, ShadowToast.shownToastCount());
		// The publisher toasts only on an IS_DEBUG extra of 1, so the toast below shows that a
		// setting of 2 still reaches the publisher as 1.
		NotificationPlugin.SetDebug(2);
		NotificationPlugin.scheduleNotification("Title", "Message", "Ticker", 1, false, false, 44);
		alarms().fireAlarm(onlyAlarm());
		idle();
		assertEquals("[NotificationPublisher] notification posted 44", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void scheduledNotificationIsPostedWhenItsAlarmFires() {
		long now = System.currentTimeMillis();
		NotificationPlugin.scheduleNotification("Title", "Message", "Ticker", 5, true, true, 42);
		ScheduledAlarm alarm = onlyAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		// A delay of 5 means minutes: the trigger is about now + 300000 ms, on the wall clock with
		// wakeup.
		assertNear(now + 5 * MINUTE, alarm.getTriggerAtMs());

		alarms().fireAlarm(alarm);
		idle();
		// Request code 42 is the id the notification is posted under.
		Notification notification = notifications().getNotification(42);
		assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Message", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("Ticker", notification.tickerText.toString());
		// The small icon is the app's ic_launcher drawable. The sound is the raw alert resource,
		// addressed by an android.resource URI with its numeric id.
		int icon = activity.getResources().getIdentifier("ic_launcher", "drawable", activity.getPackageName());
		assertTrue(icon != 0);
		assertEquals(icon, notification.getSmallIcon().getResId());
		// Vibrate on gives five entries of 1000 ms each.
		assertArrayEquals(new long[] {1000, 1000, 1000, 1000, 1000}, notification.vibrate);
		int alert = activity.getResources().getIdentifier("alert", "raw", activity.getPackageName());
		assertTrue(alert != 0);
		assertEquals(Uri.parse("android.resource://" + activity.getPackageName() + "/" + alert), notification.sound);
	}

	@Test
	public void notificationWithoutVibrateOrSoundHasNeither() {
		NotificationPlugin.scheduleNotification("Title", "Message", "Ticker", 1, false, false, 43);
		alarms().fireAlarm(onlyAlarm());
		idle();
		Notification notification = notifications().getNotification(43);
		// With both flags false, neither field is set at all.
		assertNull(notification.vibrate);
		assertNull(notification.sound);
	}

	@Test
	public void specificNotificationFiresTodayAtThatTimeOfTheTwelveHourClock() {
		// After the title come request code 1, hour 3 on the 12-hour clock, minute 4, second 5 and
		// PM. The expected trigger is therefore 15:04:05 today, exact to the millisecond.
		NotificationPlugin.scheduleSpecificNotification("Title", 1, 3, 4, 5, Calendar.PM, "Message", "Ticker", false, false);
		ScheduledAlarm alarm = onlyAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertEquals(at(LocalDate.now().atTime(15, 4, 5)), alarm.getTriggerAtMs());
	}

	@Test
	public void everyDayNotificationRepeatsDailyFromThatTimeToday() {
		// The first trigger is 9:30:00 AM today, and the alarm then repeats every INTERVAL_DAY.
		NotificationPlugin.scheduleEveryDay("Title", 2, 9, 30, 0, Calendar.AM, "Message", "Ticker", false, false);
		ScheduledAlarm alarm = onlyAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertEquals(at(LocalDate.now().atTime(9, 30, 0)), alarm.getTriggerAtMs());
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
	}

	@Test
	public void afterDayNotificationFiresThatManyDaysAheadAtThatTime() {
		// Code 3, two days ahead, at 11:00:30 PM, so the trigger is 23:00:30 two days from today.
		NotificationPlugin.scheduleAfterDay("Title", 3, 2, 11, 0, 30, Calendar.PM, "Message", "Ticker", false, false);
		assertEquals(at(LocalDate.now().plusDays(2).atTime(23, 0, 30)), onlyAlarm().getTriggerAtMs());
	}

	@Test
	public void shortTimeNotificationFiresAfterTheGivenDaysHoursMinutesAndSecondsAcrossAMonthEnd() {
		// The expected time is computed before the call. Forty days always crosses a month end, so
		// days must be added as elapsed days rather than set as a day of the month.
		long expected = at(LocalDateTime.now().plusDays(40).plusHours(1).plusMinutes(2).plusSeconds(3));
		NotificationPlugin.scheduleShortTime("Title", 4, 40, 1, 2, 3, "Message", "Ticker", false, false);
		ScheduledAlarm alarm = onlyAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertNear(expected, alarm.getTriggerAtMs());
	}

	@Test
	public void longTimeNotificationAddsEveryUnitFromYearsToSeconds() {
		// Units are added largest first, in the same order on both sides, so month-length and leap
		// effects line up.
		long expected = at(LocalDateTime.now().plusYears(1).plusMonths(2).plusWeeks(3).plusDays(4)
				.plusHours(5).plusMinutes(6).plusSeconds(7));
		NotificationPlugin.scheduleLongTime("Title", 5, 1, 2, 3, 4, 5, 6, 7, "Message", "Ticker", false, false);
		ScheduledAlarm alarm = onlyAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertNear(expected, alarm.getTriggerAtMs());
	}

	@Test
	public void savedCodesComeBackInALaterRun() {
		scheduleCodesThreeAndSeven();
		events.clear();
		// A new activity stands in for a later run, so the codes can only come from storage that
		// outlives the first activity.
		startPlugin(Robolectric.buildActivity(Activity.class).setup().get());
		NotificationPlugin.loadNotification();
		// The saved order is not kept, so either order of the two codes passes.
		assertTrue(events.toString(), events.equals(List.of("ready", "loaded:[3, 7]"))
				|| events.equals(List.of("ready", "loaded:[7, 3]")));
	}

	@Test
	public void loadFailsWhenNothingWasEverSaved() {
		// With no saved list at all, the load reports fail rather than an empty list.
		NotificationPlugin.loadNotification();
		assertEquals(List.of("ready", "fail"), events);
	}

	@Test
	public void clearAllCancelsEveryAlarmAndEmptiesTheSavedList() {
		scheduleCodesThreeAndSeven();
		NotificationPlugin.clearAllScheduledNotification();
		assertTrue(alarms().getScheduledAlarms().isEmpty());
		NotificationPlugin.loadNotification();
		// After clearing, the saved list is empty rather than absent, so it loads as an empty
		// string instead of fail.
		assertEquals(List.of("ready", "loaded:"), events);
	}

	@Test
	public void cancelRemovesOneAlarmOneShownNotificationAndOneSavedCode() {
		scheduleCodesThreeAndSeven();
		// Firing both alarms puts notifications 3 and 7 on screen. Rescheduling then restores both
		// alarms, so cancel has a shown notification and an alarm to remove.
		for (ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
			alarms().fireAlarm(alarm);
		}
		idle();
		scheduleCodesThreeAndSeven();

		NotificationPlugin.cancelScheduledNotification(3);
		// The one alarm left carries request code 7 in its PendingIntent.
		assertEquals(7, shadowOf(onlyAlarm().operation).getRequestCode());
		assertNull(notifications().getNotification(3));
		assertEquals("B", notifications().getNotification(7).extras.getString(Notification.EXTRA_TITLE));
		NotificationPlugin.loadNotification();
		assertEquals(List.of("ready", "loaded:[7]"), events);
	}

	@Test
	public void openedByANotificationOnlyWhenStartedByItsContentIntent() {
		// Reports 0 when the app was not opened from a notification.
		assertEquals(0, NotificationPlugin.isOpenUsingNotification());
		NotificationPlugin.scheduleNotification("Title", "Message", "Ticker", 1, false, false, 9);
		alarms().fireAlarm(onlyAlarm());
		idle();
		Notification notification = notifications().getNotification(9);
		// Starting a new activity with the intent saved in the notification's contentIntent is how
		// a tap would open the app. After this restart the plug-in reports 1.
		startPlugin(Robolectric.buildActivity(Activity.class, shadowOf(notification.contentIntent).getSavedIntent()).setup().get());
		assertEquals(1, NotificationPlugin.isOpenUsingNotification());
	}

	@Test
	public void controllerSchedulesAnAbsoluteTimeAndARepeatingAlarmThatPosts() {
		// The controller fragment is looked up by its tag so its lower-level methods can be called
		// directly.
		NotificationController controller = (NotificationController) activity.getFragmentManager().findFragmentByTag("notificationController");
		long target = System.currentTimeMillis() + 90 * MINUTE;
		// The trigger passed here is an absolute epoch time and is scheduled unchanged.
		controller.scheduleNotification("Absolute", 11, System.currentTimeMillis(), target, "Message", "Ticker", false, false, 0);
		ScheduledAlarm absolute = onlyAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, absolute.getType());
		assertEquals(target, absolute.getTriggerAtMs());

		Notification repeating = controller.createSimpleNotification(12, "Repeating", "Message", "Ticker", false, false);
		// Repeating alarms run on the elapsed-realtime clock: the first trigger is one 60000 ms
		// interval from now, repeating at that interval.
		long elapsed = SystemClock.elapsedRealtime();
		controller.scheduleRepeatingNotification("Repeating", 12, repeating, 60000, 0);
		ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
		assertEquals(elapsed + 60000, alarm.getTriggerAtMs());
		assertEquals(60000, alarm.getIntervalMs());
		alarms().fireAlarm(alarm);
		idle();
		assertEquals("Repeating", notifications().getNotification(12).extras.getString(Notification.EXTRA_TITLE));
	}
}
