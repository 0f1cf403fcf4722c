/*
 * Checks the media scanner fragment under Robolectric. Each test attaches a fresh controller to an
 * activity, with a recording callback and the recording media provider, then drives scan and the
 * permission result by hand. With all three permissions granted, two back-to-back scans must each
 * start, complete and reach the provider in order, and the connection must end closed. Without
 * them, permissions are requested one at a time, with a toast only when a rationale is due. Only a
 * refused or empty permission result is reported to the user.
 */
package com.lorvimex.androidplugin.mediaScanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.lorvimex.androidplugin.PermissionRequests.lastRequestedPermission;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.os.Looper;

import com.android.internal.os.BackgroundThread;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The media scanner fragment, attached to an activity as its caller does. */
@RunWith(RobolectricTestRunner.class)
public class MediaScannerControllerTest {
	/**
	 * Callback events in arrival order. JUnit makes a new test instance for each test, so each
	 * test starts with an empty list.
	 */
	private final List<String> events = new ArrayList<String>();
	private Activity activity;
	private MediaScannerController controller;

	@Before
	public void attach() {
		// The provider's call log is static, so it is cleared here to keep earlier tests' scans
		// out of this test's assertions.
		DeviceMediaProvider.calls.clear();
		Robolectric.setupContentProvider(DeviceMediaProvider.class, "media");
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		controller = new MediaScannerController();
		activity.getFragmentManager().beginTransaction().add(controller, MediaScannerController.TAG).commit();
		// Runs the fragment commit so the controller is attached before the listener is set and
		// scan is called.
		shadowOf(Looper.getMainLooper()).idle();
		controller.setCallbackListener(new IMediaScannerCallback() {
			public void ScanStarted() { events.add("started"); }
			public void ScanComplete() { events.add("complete"); }
		});
	}

	@Test
	public void scanReportsStartAndCompletionAndClosesTheConnection() {
		shadowOf(activity).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		String path = activity.getFilesDir().getAbsolutePath() + "/photo.jpg";
		controller.scan(path, "image/jpeg");
		// A second file before the first completes is scanned too.
		controller.scan(path + ".2", "image/jpeg");
		// The connection scans on the system's background thread.
		shadowOf(BackgroundThread.getHandler().getLooper()).idle();
		// Both starts come before both completions, because completions arrive only when the
		// background looper is idled above.
		assertEquals(List.of("started", "started", "complete", "complete"), events);
		assertEquals(List.of("scan_file " + path, "scan_file " + path + ".2"), DeviceMediaProvider.calls);
		// mConn is read by reflection. It is no longer connected, so the controller closed the
		// connection after the last scan finished.
		MediaScannerConnection connection = ReflectionHelpers.getField(controller, "mConn");
		assertFalse(connection.isConnected());
	}

	@Test
	public void eachMissingPermissionIsRequestedInsteadOfScanningWithAToastWhenItsRationaleIsDue() {
		String path = activity.getFilesDir().getAbsolutePath() + "/photo.jpg";
		controller.scan(path, "image/jpeg");
		// With nothing granted, CAMERA is requested first, and no toast shows because no rationale
		// is due.
		assertEquals(Manifest.permission.CAMERA, lastRequestedPermission(activity));
		assertNull(ShadowToast.getLatestToast());

		shadowOf(activity).grantPermissions(Manifest.permission.CAMERA);
		// Makes READ_EXTERNAL_STORAGE's rationale due, so the request below also shows the toast
		// whose text is asserted as it stands.
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
		controller.scan(path, "image/jpeg");
		assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, lastRequestedPermission(activity));
		assertEquals("READ_EXTERNAL_STORAGE permission is needed to use flashlight.", ShadowToast.getTextOfLatestToast());

		shadowOf(activity).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		controller.scan(path, "image/jpeg");
		// WRITE_EXTERNAL_STORAGE is the last to be requested. Until all three are held, no scan
		// starts and no connection exists, so mConn stays null.
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, lastRequestedPermission(activity));
		assertTrue(events.isEmpty());
		assertNull(ReflectionHelpers.getField(controller, "mConn"));
	}

	@Test
	public void refusedOrCancelledPermissionRequestIsToldAndAGrantIsNot() {
		// A granted result, here under request code 29, shows no toast.
		controller.onRequestPermissionsResult(29, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
				new int[] {PackageManager.PERMISSION_GRANTED});
		assertNull(ShadowToast.getLatestToast());
		// An empty result, as when the request is cancelled, counts as refused under code 30 and
		// toasts the write-storage message.
		controller.onRequestPermissionsResult(30, new String[0], new int[0]);
		assertEquals("REQUEST_WRITE_STORAGE Permissions were not granted.", ShadowToast.getTextOfLatestToast());
	}
}
