/*
 * Schedules local notifications with AlarmManager and keeps a saved list of their request codes so
 * they can be found and cancelled later. Each scheduling method puts a notification and its
 * request code into an Intent for NotificationPublisher, wraps it in a broadcast PendingIntent
 * keyed by that request code, hands it to the alarm manager and records the code through
 * SearchAndSaveRequestCode. init, called from onActivityCreated, must run before any scheduling or
 * removal, because saveController is created there and every change to the list is saved with it.
 * loadAlarms swaps the in-memory list for the saved one and reports the result through the
 * callback. Nearly every method calls getActivity(), so the fragment must be attached.
 */
package com.lorvimex.androidplugin.notification;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.lorvimex.androidplugin.sql.LocalNotificationDBHelper;
import com.lorvimex.androidplugin.time.TimeController;
import com.lorvimex.androidplugin.utils.CalendarUtil;
import com.lorvimex.androidplugin.utils.SaveController;

import java.util.ArrayList;
import java.util.Calendar;

@SuppressLint("NewApi")
public class NotificationController extends Fragment{
	private final String TAG = "NotificationController";
	/**
	 * Preference file and key under which requestCodeCollection is saved as a string list; loading
	 * and saving must use the same pair.
	 */
	private static final String notificationSharedPref = "notificationSharedPref";
	private static final String notificationRequestCode = "notificationRequestCode";

	private TimeController timeController;	
	private SaveController saveController;
	private AlarmManager alarmManager;
	private NotificationManager myNotificationManager;
	private INotificationCallback notificationCallback;
	private LocalNotificationDBHelper db;

	/**
	 * Increases by one for each notification built and is shown as its number; it starts again
	 * from 0 with each new fragment instance and is not saved.
	 */
	private int numMessages = 0;
	/**
	 * Request codes held as decimal strings in the order they were added; SearchAndSaveRequestCode
	 * adds a code only if it is not already present. loadAlarms replaces this list object with the
	 * loaded one.
	 */
	private ArrayList<String> requestCodeCollection = new ArrayList<String>();

	public NotificationController(){

	}

	@Override 
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override 
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}


	@Override 
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		init();
	}

	/**
	 * An alarm manager that is already set is kept, but the time and save controllers are created
	 * anew on each call. NotificationReady fires only if the callback was set before this runs.
	 */
	public void init(){		
		if(alarmManager == null){
			alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
		}

		timeController = new TimeController(getActivity());
		saveController = new SaveController(getActivity());

		if(notificationCallback != null){
			notificationCallback.NotificationReady();
		}

	}


	public void setNotificationCallback(INotificationCallback notificationCallback){
		this.notificationCallback = notificationCallback;
	}
	

	

	/**
	 * delay is in minutes, added to the current wall-clock time: delay 15 at 10:00 fires at 10:15.
	 * The request code is used three ways, as the PendingIntent request code, the NOTIFICATION_ID
	 * extra and the saved entry, so reusing a code replaces the earlier alarm for it.
	 */
	public void scheduleNotification(String notificationName, int requestCode, String message, String tickerMessage, boolean enableVibrate, boolean enableSound, int delay, int isDebug){

		Notification notification = createSimpleNotification(requestCode, notificationName, message, tickerMessage, enableVibrate, enableSound);

		Intent notificationIntent = new Intent(getActivity(), NotificationPublisher.class);
		notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_ID, requestCode);
		notificationIntent.putExtra(NotificationPublisher.NOTIFICATION, notification);
		notificationIntent.putExtra(NotificationPublisher.IS_DEBUG, isDebug);
		notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_REQUEST_CODE, requestCode);
		// FLAG_UPDATE_CURRENT makes an existing PendingIntent with the same request code take on
		// the new extras instead of keeping the old notification.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity(), requestCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.add(Calendar.MINUTE, delay);

		long targetTimeMilliSeconds = calendar.getTimeInMillis();
		// Fetched here as well in case init has not run yet.
		if(alarmManager == null){
			alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
		}

		alarmManager.setExact(AlarmManager.RTC_WAKEUP, targetTimeMilliSeconds, pendingIntent);
		
		SearchAndSaveRequestCode(requestCode);

	}

	/**
	 * The fire time comes from CalendarUtil.getCalendarAlarm, built from the clock fields and
	 * amOrPm; it fires once, exactly, with RTC_WAKEUP waking the device.
	 */
	public void scheduleNotification(String notificationName, int requestCode, int hour, int minute, int sec, int amOrPm, 
			String message, String tickerMessage, boolean enableVibrate, boolean enableSound,  int isDebug){

		Notification notification = createSimpleNotification(requestCode, notificationName, message, tickerMessage, enableVibrate, enableSound);

		Intent notificationIntent = new Intent(getActivity(), NotificationPublisher.class);
		notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_ID, requestCode);
		notificationIntent.putExtra(NotificationPublisher.NOTIFICATION, notification);
		notificationIntent.putExtra(NotificationPublisher.IS_DEBUG, isDebug);
		notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_REQUEST_CODE, requestCode);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity(), requestCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		Calendar alarmStartTime = CalendarUtil.getCalendarAlarm(hour, minute, sec, amOrPm);

		long targetTimeMilliSeconds = alarmStartTime.getTimeInMillis();
		if(alarmManager == null){
			alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
		}

		alarmManager.setExact(AlarmManager.RTC_WAKEUP, targetTimeMilliSeconds, pendingIntent);

		SearchAndSaveRequestCode(requestCode);
	}

	/**
	 * The notification object is built once, so every daily firing carries the same content and
	 * number. setInexactRepeating lets the system shift delivery, and it repeats every
	 * INTERVAL_DAY from the computed start time.
	 */
	public void scheduleNotificationEveryDay(String notificationName, int requestCode, int hour, int minute, int sec, int amOrPm, 
			String message, String tickerMessage, boolean enableVibrate, boolean enableSound, int isDebug){

		Notification notification = createSimpleNotification(requestCode, notificationName, message, tickerMessage, enableVibrate, enableSound);

		Intent notificationIntent = new Intent(getActivity(), NotificationPublisher.class);
		notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_ID, requestCode);
		notificationIntent.putExtra(NotificationPublisher.NOTIFICATION, notification);
		notificationIntent.putExtra(NotificationPublisher.IS_DEBUG, isDebug);
		notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_REQUEST_CODE, requestCode);

		PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity(), requestCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		long targetTimeMilliSeconds = CalendarUtil.getMilliSeconds(hour, minute, sec, amOrPm);
		if(alarmManager == null){
			alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
		}
		
		alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, targetTimeMilliSeconds, AlarmManager.INTERVAL_DAY, pendingIntent);

		SearchAndSaveRequestCode(requestCode);
	}

	/**
	 * Fires once at the wall-clock time CalendarUtil derives from the day count and clock fields.
	 */
	public void scheduleNotificationAfterDay(String notificationName, int requestCode, int day, int hour, int minute, int sec, 
			int amOrPm, String message, String tickerMessage, boolean enableVibrate, boolean enableSound, int isDebug){

		Notification notification = createSimpleNotification(requestCode, notificationName, message, tickerMessage, enableVibrate, enableSound);

		Intent notificationIntent = new Intent(getActivity(), NotificationPublisher.class);
		notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_ID, requestCode);
		notificationIntent.putExtra(NotificationPublisher.NOTIFICATION, notification);
		notificationIntent.putExtra(NotificationPublisher.IS_DEBUG, isDebug);
		notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_REQUEST_CODE, requestCode);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity(), requestCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		long targetTimeMilliSeconds = CalendarUtil.getMilliSecondsAfterDay(day, hour, minute, sec, amOrPm);
		if(alarmManager == null){
			alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
		}
		alarmManager.setExact(AlarmManager.RTC_WAKEUP, targetTimeMilliSeconds, pendingIntent);
		
		SearchAndSaveRequestCode(requestCode);
		
	}

	/**
	 * Same flow as the other one-shot methods, with the time taken from
	 * CalendarUtil.getMilliSecondsShortTime and no AM/PM field.
	 */
	public void scheduleNotificationShortTime(String notificationName, int requestCode, int day, int hour, int minute, int sec, 
			 String message, String tickerMessage, boolean enableVibrate, boolean enableSound, int isDebug){

		Notification notification = createSimpleNotification(requestCode, notificationName, message, tickerMessage, enableVibrate, enableSound);

		Intent notificationIntent = new Intent(getActivity(), NotificationPublisher.class);
		notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_ID, requestCode);
		notificationIntent.putExtra(NotificationPublisher.NOTIFICATION, notification);
		notificationIntent.putExtra(NotificationPublisher.IS_DEBUG, isDebug);
		notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_REQUEST_CODE, requestCode);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity(), requestCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		long targetTimeMilliSeconds = CalendarUtil.getMilliSecondsShortTime(day, hour, minute, sec);
		if(alarmManager == null){
			alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
		}
		
		alarmManager.setExact(AlarmManager.RTC_WAKEUP, targetTimeMilliSeconds, pendingIntent);
		
		SearchAndSaveRequestCode(requestCode);
		
	}

	/**
	 * The fire time is built by CalendarUtil from year, month, week, day and clock fields, then
	 * set exactly.
	 */
	public void scheduleNotificationLongTime(String notificationName, int requestCode, int year, int month, int week, int day, int hour, int minute, int sec, 
			 String message, String tickerMessage, boolean enableVibrate, boolean enableSound, int isDebug){

		Notification notification = createSimpleNotification(requestCode, notificationName, message, tickerMessage, enableVibrate, enableSound);

		Intent notificationIntent = new Intent(getActivity(), NotificationPublisher.class);
		notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_ID, requestCode);
		notificationIntent.putExtra(NotificationPublisher.NOTIFICATION, notification);
		notificationIntent.putExtra(NotificationPublisher.IS_DEBUG, isDebug);
		notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_REQUEST_CODE, requestCode);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity(), requestCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		long targetTimeMilliSeconds = CalendarUtil.getMilliSecondsLongTime(year, month, week, day, hour, minute, sec);
		if(alarmManager == null){
			alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
		}
		
		alarmManager.setExact(AlarmManager.RTC_WAKEUP, targetTimeMilliSeconds, pendingIntent);
		
		SearchAndSaveRequestCode(requestCode);
		
	}

	/**
	 * targetTime is passed to setExact unchanged, so it must be epoch milliseconds on the wall
	 * clock, the base RTC_WAKEUP uses.
	 */
	public void scheduleNotification(String notificationName, int requestCode, long startTime, long targetTime, String message, String tickerMessage, boolean enableVibrate, boolean enableSound, int isDebug){

		Notification notification = createSimpleNotification(requestCode, notificationName, message, tickerMessage, enableVibrate, enableSound);

		Intent notificationIntent = new Intent(getActivity(), NotificationPublisher.class);
		notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_ID, requestCode);
		notificationIntent.putExtra(NotificationPublisher.NOTIFICATION, notification);
		notificationIntent.putExtra(NotificationPublisher.IS_DEBUG, isDebug);
		notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_REQUEST_CODE, requestCode);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity(), requestCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		if(alarmManager == null){
			alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
		}
		alarmManager.setExact(AlarmManager.RTC_WAKEUP, targetTime, pendingIntent);
		
		SearchAndSaveRequestCode(requestCode);

	}

	/**
	 * Takes a ready-made notification instead of building one. ELAPSED_REALTIME_WAKEUP counts from
	 * boot, so changes to the wall clock do not move it: delay 60000 fires one minute from now and
	 * then every minute.
	 */
	public void scheduleRepeatingNotification(String notificationName, int requestCode, Notification notification, int delay, int isDebug){
		//schedule notification with repeatable call.
		//String titleOfNotification:  give a title to this notification
		//int requestCode : a code(number) to indentify the pending intent
		//Notification notification: a notification object
		//int delay: the time to wait in milliseconds. 

		Intent notificationIntent = new Intent(getActivity(), NotificationPublisher.class);
		notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_ID, requestCode);
		notificationIntent.putExtra(NotificationPublisher.NOTIFICATION, notification);
		notificationIntent.putExtra(NotificationPublisher.IS_DEBUG, isDebug);

		PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity(), requestCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		if(alarmManager == null){
			alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
		}
		alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, delay, pendingIntent);

			SearchAndSaveRequestCode(requestCode);
	}


	/**
	 * The Intent here has no extras, but PendingIntent matching ignores extras, so with the same
	 * target class and request code it matches the one scheduled earlier. Cancelling the alarm,
	 * the PendingIntent itself and any posted notification, then removing and saving the code,
	 * leaves no trace of it.
	 */
	public void cancelScheduledNotification(int requestCode, int isDebug){ 
		//remove scheduled notification with this request code. 
		//make sure you have the same intent as before for it to work

		Intent notificationIntent = new Intent(getActivity(), NotificationPublisher.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity(), requestCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		alarmManager.cancel(pendingIntent);
		if(alarmManager == null){
			alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
		}
		alarmManager.cancel(pendingIntent);
		// Cancelling the PendingIntent also stops any other holder of it from sending it later.
		pendingIntent.cancel();
		NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
		// Removes a posted notification whose id equals requestCode, the value sent as
		// NOTIFICATION_ID.
		notificationManager.cancel(requestCode);
		searchAndRemoveRequestCode(requestCode);
		// Only isDebug equal to 1 shows the toast; any other value is silent.
		if(isDebug == 1){
			String report="[NotificationController]: PendingIntent canceled successfully";
			Toast.makeText(getActivity(), report, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Returns 1 when the activity was opened through the content intent built in
	 * createSimpleNotification. Bundle.getInt returns 0 when the key is missing, so both a missing
	 * key and no extras give 0.
	 */
	public int GetExtra(){
		//check for the extra bundle from notification when the app open
		int isOpenByNotification = 0;
		Intent intent = getActivity().getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			System.out.println("[NotificationController] check message: "
					+ extras.getInt("isOpenByNotification"));
			isOpenByNotification = extras.getInt("isOpenByNotification");
		} else {
			System.out.println("[NotificationController] no extras message!");
			isOpenByNotification = 0;
		}

		return isOpenByNotification;
	}

	/**
	 * The whole list is saved after each new code, so the saved copy follows the in-memory list. A
	 * duplicate code causes no change and no save.
	 */
	private void SearchAndSaveRequestCode(int requestCode){
		if((requestCodeCollection != null) && !searchRequestCode(requestCode)){
			requestCodeCollection.add(String.valueOf(requestCode));
			saveController.saveArrayString(notificationSharedPref, notificationRequestCode, requestCodeCollection);
		}
	}
	
	/**
	 * Cancels the alarm and any posted notification for each saved code, then empties the list and
	 * saves it empty. Integer.parseInt would throw on an entry that is not a decimal number;
	 * entries added here come from String.valueOf(int).
	 */
	public void removeAllSaveAlarm(){
		NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
		if(requestCodeCollection != null){
			for(String reqCode:requestCodeCollection){
				Intent notificationIntent = new Intent(getActivity(), NotificationPublisher.class);
				PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity(), Integer.parseInt(reqCode), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				alarmManager.cancel(pendingIntent); 
				notificationManager.cancel(Integer.parseInt(reqCode));
			}
			requestCodeCollection.clear();
			saveController.saveArrayString(notificationSharedPref, notificationRequestCode, requestCodeCollection);
		}
	}

	/**
	 * The list is cleared first, so on either failure path it stays empty and NotificationLoadFail
	 * is sent. On success the callback gets the list's toString, so codes 3 and 7 give "[3, 7]",
	 * and an empty list gives "".
	 */
	public void loadAlarms(){
		requestCodeCollection.clear();
		if(saveController != null){
			ArrayList<String> savedRequestCodes = saveController.loadArrayString(notificationSharedPref, notificationRequestCode);
			if(savedRequestCodes != null){
				requestCodeCollection = savedRequestCodes;
							
					if(notificationCallback != null){
						if(requestCodeCollection.size() > 0){
							notificationCallback.NotificationLoadComplete(requestCodeCollection.toString());
						}else{
							notificationCallback.NotificationLoadComplete("");
						}
						
					}
				
			}else{
				if(notificationCallback != null){
					notificationCallback.NotificationLoadFail();
				}
			}
		}else{
				if(notificationCallback != null){
					notificationCallback.NotificationLoadFail();
				}
		}
	}

	/**
	 * Compares as strings, so 7 matches only an entry of exactly "7", not "07".
	 */
	public boolean searchRequestCode(int requestCode){
		String strReqCode = String.valueOf(requestCode);
		if(requestCodeCollection != null){
			for(String reqCodeAlarm: requestCodeCollection){
				if(strReqCode.equals(reqCodeAlarm)){
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Removes only the first matching entry; the break also stops the loop before the shortened
	 * list could be read past its end. The list is saved even when no code matched.
	 */
	public void searchAndRemoveRequestCode(int requestCode){
		String strReqCode = String.valueOf(requestCode);
		if(requestCodeCollection != null){
			int i = 0;
			int len = requestCodeCollection.size();
			for(i=0;i<len;i++){
				String curRequestCode = requestCodeCollection.get(i);
				if(strReqCode.equals(curRequestCode)){
					requestCodeCollection.remove(i);
					break;
				}
			}
		}
		saveController.saveArrayString(notificationSharedPref, notificationRequestCode, requestCodeCollection);
	}


	/**
	 * Builds a one-shot notification whose tap reopens the hosting activity. Icon and sound are
	 * looked up by resource name in the app's package; getIdentifier returns 0 when a name is not
	 * found.
	 */
	public Notification createSimpleNotification(int requestCode, String title, String message, String tickerMessage, boolean enableVibrate, boolean enableSound){
		//default notification without any tweak
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getActivity());

		mBuilder.setContentTitle(title);
		mBuilder.setContentText(message);
		mBuilder.setTicker(tickerMessage);
		Resources res = getActivity().getResources();
		// Creates a man made resource ID for the app icon image
		int icon = res.getIdentifier("ic_launcher", "drawable", getActivity().getPackageName());
		// Creates a man made resource ID resource for the notification sound
		int notificationAlertToneId = res.getIdentifier("alert", "raw", getActivity().getPackageName());
		// Sets the notification image to an image borrowed form the app icon

		mBuilder.setSmallIcon(icon);
		// Shows the running count for this fragment: the third notification built shows 3.
		mBuilder.setNumber(++numMessages);
		mBuilder.setAutoCancel(true);
		// Set pattern for vibrationBuilder
		if(enableVibrate){
			// The first value is a wait before vibrating, then on and off alternate: wait 1s,
			// vibrate 1s, pause 1s, vibrate 1s, pause 1s.
			mBuilder.setVibrate(new long[] {1000, 1000, 1000, 1000, 1000});
		}
		// Led blinking
		mBuilder.setLights(Color.RED, 3000, 3000);
		// Play sound
		// Calling the built in app alert tone
		if(enableSound){
			Uri notificationAlertTone = Uri.parse("android.resource://" + getActivity().getPackageName() + "/" + notificationAlertToneId);
			mBuilder.setSound(notificationAlertTone);
		}

		// Targets the hosting activity's own class, so tapping returns to it with
		// isOpenByNotification set to 1 for GetExtra to read.
		Intent notificationIntent = new Intent(getActivity(), getActivity().getClass());
		notificationIntent.putExtra("isOpenByNotification", 1);
		notificationIntent.setAction("com.lorvimex.androidplugin.MainActivity");
		// Using the request code here gives each notification its own content PendingIntent, so
		// one notification's extras do not overwrite another's.
		PendingIntent contentIntent = PendingIntent.getActivity(getActivity(), requestCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(contentIntent);
		return mBuilder.build();

	}

}
