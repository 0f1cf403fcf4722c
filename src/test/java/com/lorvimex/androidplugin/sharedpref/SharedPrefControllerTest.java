/*
 * Checks the SharedPreferences fragment attached to a Robolectric activity. Values saved under a
 * preference name and key load back, and missing keys give 0, an empty string or null. Remove
 * drops one key and clear drops the whole name. The tests also check joining an integer list with
 * a delimiter, and the storage-permission gate: while a permission is missing and its rationale is
 * due, reads and writes are skipped and that permission is requested, READ before WRITE. A
 * cancelled request is reported as refused.
 */
package com.lorvimex.androidplugin.sharedpref;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static com.lorvimex.androidplugin.PermissionRequests.lastRequestedPermission;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** The SharedPreferences fragment, attached to an activity as its caller does. */
@RunWith(RobolectricTestRunner.class)
public class SharedPrefControllerTest {
	private Activity activity;
	private SharedPrefController controller;

	@Before
	public void attach() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		controller = new SharedPrefController();
		activity.getFragmentManager().beginTransaction().add(controller, SharedPrefController.TAG).commit();
		// Runs the commit so the fragment is attached before its methods are called.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void savedValuesLoadBackAndMissingKeysGiveDefaults() {
		controller.saveIntData("prefs", "score", 12);
		controller.saveStringData("prefs", "name", "Ada");
		// The saved list holds a duplicate, and it loads back as two distinct values in no fixed
		// order, hence the set comparison and the size of 2.
		controller.saveArrayString("prefs", "items", new ArrayList<String>(List.of("a", "b", "a")));
		assertEquals(12, controller.loadIntData("prefs", "score"));
		assertEquals("Ada", controller.loadStringData("prefs", "name"));
		assertEquals(new HashSet<String>(List.of("a", "b")), new HashSet<String>(controller.loadArrayString("prefs", "items")));
		assertEquals(2, controller.loadArrayString("prefs", "items").size());
		// A missing int key gives 0, a missing string key gives "", and a missing list key gives
		// null.
		assertEquals(0, controller.loadIntData("prefs", "missing"));
		assertEquals("", controller.loadStringData("prefs", "missing"));
		assertNull(controller.loadArrayString("prefs", "missing"));
	}

	@Test
	public void removeDropsOneKeyAndClearAllDropsTheRest() {
		controller.saveIntData("prefs", "score", 12);
		controller.saveStringData("prefs", "name", "Ada");
		controller.removeSharedPrefValue("prefs", "score");
		assertEquals(0, controller.loadIntData("prefs", "score"));
		assertEquals("Ada", controller.loadStringData("prefs", "name"));
		controller.clearAllSharedPrefValue("prefs");
		assertEquals("", controller.loadStringData("prefs", "name"));
	}

	@Test
	public void intListJoinsWithTheDelimiterAndAnEmptyListGivesEmpty() {
		assertEquals("1,2,3", controller.convertIntArrayListToString(new ArrayList<Integer>(List.of(1, 2, 3)), ","));
		assertEquals("", controller.convertIntArrayListToString(new ArrayList<Integer>(), ","));
	}

	@Test
	public void missingStoragePermissionWithRationaleDueBlocksReadsAndWritesAndIsRequested() {
		// Nothing is granted, but no rationale is due, so this first save goes through, as the
		// final Ada load shows.
		controller.saveStringData("prefs", "name", "Ada");
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
		// With READ's rationale due, these two writes are skipped and the loads below return
		// defaults.
		controller.saveStringData("prefs", "name", "Bob");
		controller.saveIntData("prefs", "score", 12);
		assertEquals(0, controller.loadIntData("prefs", "score"));
		assertEquals("", controller.loadStringData("prefs", "name"));
		assertNull(controller.loadArrayString("prefs", "items"));
		assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, lastRequestedPermission(activity));

		shadowOf(activity).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		// With READ granted and WRITE's rationale due, the load is blocked again and now asks for
		// WRITE.
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		assertEquals("", controller.loadStringData("prefs", "name"));
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, lastRequestedPermission(activity));

		shadowOf(activity).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// With both granted, the stored Ada comes back and score is still 0, which shows the
		// blocked writes never happened.
		assertEquals("Ada", controller.loadStringData("prefs", "name"));
		assertEquals(0, controller.loadIntData("prefs", "score"));
	}

	@Test
	public void cancelledPermissionRequestCountsAsRefused() {
		// An empty result, as from a cancelled request, toasts the read-storage refusal under code
		// 29.
		controller.onRequestPermissionsResult(29, new String[0], new int[0]);
		assertEquals("REQUEST_READ_STORAGE Permissions were not granted.", ShadowToast.getTextOfLatestToast());
	}
}
