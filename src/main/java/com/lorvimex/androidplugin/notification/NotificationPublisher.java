/*
 * Turns an alarm broadcast into a posted notification. The Notification comes from the
 * NOTIFICATION extra and its id from NOTIFICATION_ID, and both go to NotificationManager.notify,
 * so a later intent with the same id replaces the earlier notification. Only an IS_DEBUG extra of
 * exactly 1 adds a short toast naming the id.
 */
package com.lorvimex.androidplugin.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/**
 * Receives the alarms that NotificationController schedules and posts the notification each one
 * carries, under the id it was given.
 */
public class NotificationPublisher extends BroadcastReceiver {
	public static final String NOTIFICATION_ID = "notification-id";
	public static final String NOTIFICATION = "notification";
	public static final String IS_DEBUG = "isDebug";
	public static final String NOTIFICATION_REQUEST_CODE = "notificationRequestCode";

	@Override
	public void onReceive(Context context, Intent intent) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = intent.getParcelableExtra(NOTIFICATION);
		// A missing id falls back to 0.
		int id = intent.getIntExtra(NOTIFICATION_ID, 0);
		notificationManager.notify(id, notification);
		if(intent.getIntExtra(IS_DEBUG, 0) == 1){
			Toast.makeText(context, "[NotificationPublisher] notification posted " + id, Toast.LENGTH_SHORT).show();
		}
	}
}
