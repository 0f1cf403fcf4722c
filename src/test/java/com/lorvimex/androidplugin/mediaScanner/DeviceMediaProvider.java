package com.lorvimex.androidplugin.mediaScanner;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the device's media provider, which Robolectric lacks: records each call that a
 * MediaScannerConnection makes of it, such as "scan_file /path".
 */
public class DeviceMediaProvider extends ContentProvider {
	/**
	 * Static, so it outlives a single test. Callers clear it before use.
	 */
	public static final List<String> calls = new ArrayList<String>();

	public boolean onCreate() { return true; }
	public Bundle call(String method, String arg, Bundle extras) {
		calls.add(method + " " + arg);
		// Each call is only recorded; nothing is returned.
		return null;
	}
	/**
	 * The other operations are no-ops, so only call leaves a trace.
	 */
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) { return null; }
	public String getType(Uri uri) { return null; }
	public Uri insert(Uri uri, ContentValues values) { return null; }
	public int delete(Uri uri, String selection, String[] args) { return 0; }
	public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
