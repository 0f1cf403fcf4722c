package com.lorvimex.androidplugin.notification;

/**
 * Implemented by the Unity caller (AndroidJavaProxy) to hear from NotificationController.
 */
public interface INotificationCallback {
	void NotificationReady();
	/**
	 * requestCodes is the saved code list as text, such as "[3, 7]", or empty.
	 */
	void NotificationLoadComplete(String requestCodes);
	void NotificationLoadFail();
}
