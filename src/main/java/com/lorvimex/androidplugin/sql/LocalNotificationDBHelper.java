/*
 * An empty class in the sql package, with no fields or methods.
 */
package com.lorvimex.androidplugin.sql;

public class LocalNotificationDBHelper {
}
