/*
 * Exposes static entry points that a Unity script calls to drive local notifications through a
 * NotificationController fragment. The constructor must run first, because it stores
 * UnityPlayer.currentActivity in the static act that every method uses. Each method hands its work
 * to act.runOnUiThread, so the controller is touched only on the UI thread. init must be called
 * before the others, so that its Runnable creates the controller before later posted work
 * dereferences it. The shared isDebug flag decides whether toasts are shown and is forwarded to
 * the controller as 1 or 0; isOpenUsingNotification is the only call that returns a value, waiting
 * until the UI thread has read it.
 */
package com.lorvimex.androidplugin.notification;

import android.app.Activity;
import android.app.FragmentManager;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class NotificationPlugin{

    /**
     * Null until init's Runnable has run; every other method dereferences it without a check, so
     * init must be called first.
     */
    private static NotificationController notificationController;
    /**
     * Static, but assigned by the instance constructor, so one instance must be created before any
     * static method is used.
     */
    private static Activity act;
    /**
     * Starts true, so debug toasts and the flag value 1 are used until SetDebug(0) has run on the
     * UI thread.
     */
    private static boolean isDebug = true;
    
    public NotificationPlugin()
    {
        act = UnityPlayer.currentActivity;
    }
	
    /**
     * Any nonzero val turns debug on and shows a toast with that value; 0 turns it off silently.
     * The flag changes only when the Runnable runs, so work posted earlier still sees the old
     * value.
     */
    public static void SetDebug(final int val)
    {
		act.runOnUiThread(new Runnable() {
                              public void run() {
                              if (val == 0) {
                              isDebug = false;
                              }
                              else {
                              isDebug = true;
                              Toast.makeText(act, "[NotificationPlugin] enable debug " + val, Toast.LENGTH_SHORT).show();
                              }
                              }
                              });

    }
    
	public static void init() {
		act.runOnUiThread(new Runnable() {
			public void run() {
            
            // Each call builds a fresh controller and adds it under the tag
            // "notificationController"; commit only schedules the transaction, but the field is
            // usable at once by Runnables queued after this one.
            notificationController = new NotificationController();
            FragmentManager fragmentManager = act.getFragmentManager();
            fragmentManager.beginTransaction().add(notificationController, "notificationController").commit();
			if (isDebug) { Toast.makeText(act, "[NotificationPlugin] init", Toast.LENGTH_SHORT).show();}
			}
			});
	}
    
	public static void loadNotification() {
		act.runOnUiThread(new Runnable() {
			public void run() {
            notificationController.loadAlarms();
			if (isDebug) { Toast.makeText(act, "[NotificationPlugin] load notifications", Toast.LENGTH_SHORT).show();}
			}
			});
	}
    
	
	/**
	 * The callback object is handed to the controller unchanged; this class keeps no reference of
	 * its own.
	 */
	public static void setNotificationCallbackListener(final INotificationCallback notificationCallback){
		act.runOnUiThread(new Runnable() {
			public void run() {
            notificationController.setNotificationCallback(notificationCallback);
			if (isDebug) { Toast.makeText(act, "[NotificationPlugin] setNotificationCallback", Toast.LENGTH_SHORT).show();}
			}
			});
		
	}
    
	/**
	 * The controller takes these arguments in a different order: title, requestCode, message,
	 * ticker, vibrate, sound, delay, then the debug flag, so keep that order when editing the
	 * forwarding calls below.
	 */
	public static void scheduleNotification(final String notificationTitle , final  String notificationMessage, final String notificationTickerMessage, final  int delay, final boolean enableVibrate, final boolean enableSound, final int requestCode )
	{
		act.runOnUiThread(new Runnable() {
			public void run() {
            // The two branches differ only in the last argument, which carries isDebug as 1 or 0.
            if (isDebug) {notificationController.scheduleNotification(notificationTitle, requestCode, notificationMessage,notificationTickerMessage,  enableVibrate, enableSound, delay, 1);}
            else {notificationController.scheduleNotification(notificationTitle, requestCode, notificationMessage,notificationTickerMessage,  enableVibrate, enableSound, delay, 0);}
			if (isDebug) { Toast.makeText(act, "start scheduleNotification intent " + "notificationTitle"+ notificationTitle + " notificationMessage  " + notificationMessage +  " notificationTickerMessage " + notificationTickerMessage +  " delay " + delay, Toast.LENGTH_SHORT).show();}
			}
			});
	}
    
	/**
	 * Forwards a clock time (hour, minute, sec and amOrPm) to the controller's time-of-day
	 * overload of scheduleNotification, not the delay-based one used above.
	 */
	public static void scheduleSpecificNotification(final String notificationTitle, final int requestCode, final int hour, final int minute, final int sec,final int  amOrPm, final  String notificationMessage, final String notificationTickerMessage, final boolean enableVibrate, final boolean enableSound)
	{
		act.runOnUiThread(new Runnable() {
			public void run() {
            if (isDebug) {notificationController.scheduleNotification(notificationTitle, requestCode, hour, minute, sec, amOrPm, notificationMessage,notificationTickerMessage, enableVibrate, enableSound, 1);}
            else {notificationController.scheduleNotification(notificationTitle, requestCode, hour, minute, sec, amOrPm, notificationMessage,notificationTickerMessage, enableVibrate, enableSound, 0);}
			if (isDebug) { Toast.makeText(act, "start scheduleNotification intent " + "notificationTitle"+ notificationTitle+ " notificationMessage  " + notificationMessage +  " notificationTickerMessage " + notificationTickerMessage + " hour " + hour + " minute " + minute + " sec " + sec + " am or pm " + amOrPm, Toast.LENGTH_SHORT).show();}
			}
			});
	}
    
	/**
	 * Same parameters as scheduleSpecificNotification, routed to the controller's every-day
	 * method.
	 */
	public static void scheduleEveryDay(final String notificationTitle, final int requestCode, final int hour, final int minute, final int sec,final int amOrPm, final  String notificationMessage, final String notificationTickerMessage, final boolean enableVibrate, final boolean enableSound)
	{
		act.runOnUiThread(new Runnable() {
			public void run() {
            if (isDebug) {notificationController.scheduleNotificationEveryDay(notificationTitle, requestCode, hour, minute, sec, amOrPm, notificationMessage,notificationTickerMessage, enableVibrate, enableSound, 1);}
            else {notificationController.scheduleNotificationEveryDay(notificationTitle, requestCode, hour, minute, sec, amOrPm, notificationMessage,notificationTickerMessage, enableVibrate, enableSound, 0);}
			if (isDebug) { Toast.makeText(act, "start scheduleEveryDay intent " + "notificationTitle"+ notificationTitle+ " notificationMessage  " + notificationMessage +  " notificationTickerMessage " + notificationTickerMessage + " hour " + hour + " minute " + minute + " sec " + sec + " am or pm " + amOrPm, Toast.LENGTH_SHORT).show();}
			}
			});
	}
    
	/**
	 * Like scheduleEveryDay, with a day count passed ahead of the time fields.
	 */
	public static void scheduleAfterDay(final String notificationTitle, final int requestCode, final int day, final int hour, final int minute, final int sec,final int amOrPm, final  String notificationMessage,final String notificationTickerMessage, final boolean enableVibrate, final boolean enableSound)
	{
		act.runOnUiThread(new Runnable() {
			public void run() {
            if (isDebug) {notificationController.scheduleNotificationAfterDay(notificationTitle, requestCode, day, hour, minute, sec, amOrPm, notificationMessage,notificationTickerMessage, enableVibrate, enableSound, 1);}
            else {notificationController.scheduleNotificationAfterDay(notificationTitle, requestCode, day, hour, minute, sec, amOrPm, notificationMessage,notificationTickerMessage, enableVibrate, enableSound, 0);}
			if (isDebug) { Toast.makeText(act, "start scheduleNotificationAfterDay intent " + "notificationTitle"+ notificationTitle+ " notificationMessage  " + notificationMessage +  " notificationTickerMessage " + notificationTickerMessage + " day "+ day + " hour " + hour + " minute " + minute + " sec " + sec + " am or pm " + amOrPm, Toast.LENGTH_SHORT).show();}
			}
			});
	}
    
	/**
	 * Takes day, hour, minute and sec with no amOrPm, so the forwarded call and the debug toast
	 * carry no am/pm value.
	 */
	public static void scheduleShortTime(final String notificationTitle, final int requestCode, final int day, final int hour, final int minute, final int sec, final  String notificationMessage,final String notificationTickerMessage, final boolean enableVibrate, final boolean enableSound)
	{
		act.runOnUiThread(new Runnable() {
			public void run() {
            if (isDebug) {notificationController.scheduleNotificationShortTime(notificationTitle, requestCode, day, hour, minute, sec, notificationMessage,notificationTickerMessage, enableVibrate, enableSound, 1);}
            else {notificationController.scheduleNotificationShortTime(notificationTitle, requestCode, day, hour, minute, sec, notificationMessage,notificationTickerMessage, enableVibrate, enableSound, 0);}
			if (isDebug) { Toast.makeText(act, "start scheduleNotificationShortTime intent " + "notificationTitle"+ notificationTitle+ " notificationMessage  " + notificationMessage +  " notificationTickerMessage " + notificationTickerMessage + " day "+ day + " hour " + hour + " minute " + minute + " sec " + sec, Toast.LENGTH_SHORT).show();}
			}
			});
	}
    
	/**
	 * Both branches pass year, month, week, day, hour, minute and sec in the same order and differ
	 * only in the final 1 or 0 flag.
	 */
	public static void scheduleLongTime(final String notificationTitle, final int requestCode, final int year, final int month, final int week, final int day,final int hour, final int minute, final int sec, final  String notificationMessage,final String notificationTickerMessage, final boolean enableVibrate, final boolean enableSound )
	{
		act.runOnUiThread(new Runnable() {
			public void run() {
            if (isDebug) {notificationController.scheduleNotificationLongTime(notificationTitle, requestCode,  year,  month, week, day, hour, minute, sec, notificationMessage,notificationTickerMessage, enableVibrate, enableSound, 1);}
            else {notificationController.scheduleNotificationLongTime(notificationTitle, requestCode, year, month,  week,day, hour, minute, sec, notificationMessage,notificationTickerMessage, enableVibrate, enableSound, 0);}
			if (isDebug) { Toast.makeText(act, "start scheduleNotificationLongTime intent " + "notificationTitle"+ notificationTitle+ " notificationMessage  " + notificationMessage +  " notificationTickerMessage " + notificationTickerMessage +"year" + year + " month "+ month+ " weeks "+ week + " day "+ day + " hour " + hour + " minute " + minute + " sec "  +  sec+ " am or pm " , Toast.LENGTH_SHORT).show();}
			}
			});
	}
    
	/**
	 * In debug mode the toast is raised before the controller call; the flag goes to the
	 * controller as 1 or 0 like in the schedule methods.
	 */
	public static void cancelScheduledNotification(final int requestCode)
	{
		act.runOnUiThread(new Runnable() {
			public void run() {
            if (isDebug) {
            Toast.makeText(act, "LocalNotification: canceling Notification requestCode " + requestCode , Toast.LENGTH_SHORT).show();
            notificationController.cancelScheduledNotification(requestCode, 1);
            }
            else
            {notificationController.cancelScheduledNotification(requestCode, 0);}
			}
			});
	}
    
	public static void clearAllScheduledNotification()
	{
		act.runOnUiThread(new Runnable() {
			public void run() {
            notificationController.removeAllSaveAlarm();
			if (isDebug) { Toast.makeText(act, "LocalNotificationPlugin: clearAllScheduledNotification", Toast.LENGTH_SHORT).show();}
			}
			});
	}
    
    /**
     * Returns the controller's GetExtra value, read on the UI thread. Called from another thread,
     * get blocks until the FutureTask has run; called on the UI thread itself, runOnUiThread runs
     * the task at once, so get returns without waiting.
     */
    public static int isOpenUsingNotification()
    {
        // Stays 0 when the wait is interrupted or GetExtra throws, so callers see 0 both for a
        // failure and for a real zero.
        int extra = 0;
        
        FutureTask<Integer> futureResult = new FutureTask<Integer>(new Callable<Integer>() {
                                                                   public Integer call() throws Exception {
                                                                   return notificationController.GetExtra();}
                                                                   });
        
        // FutureTask is itself a Runnable, so it can be posted directly and later queried for its
        // result.
        act.runOnUiThread(futureResult);
        
        try {
            extra = futureResult.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        
        return extra;
    }
}
