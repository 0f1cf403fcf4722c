package com.lorvimex.androidplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;

import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Reads the permission requests that a fragment sends through its activity. */
public class PermissionRequests {

	/** The permission of the last request, which a fragment sends as a started activity. */
	public static String lastRequestedPermission(Activity activity) {
		IntentForResult request, last = null;
		while ((request = shadowOf(activity).getNextStartedActivityForResult()) != null) last = request;
		// Only the first permission name of that request is read.
		return last.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)[0];
	}
}
