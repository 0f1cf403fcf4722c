package com.lorvimex.androidplugin.mediaScanner;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.lorvimex.androidplugin.utils.PermissionController;

/**
 * Headless fragment that scans one file into the media store. It needs its host activity, so
 * attach it before calling scan.
 */
@SuppressLint("NewApi")
public class MediaScannerController extends Fragment implements MediaScannerConnection.MediaScannerConnectionClient {
	public static final String TAG = "MediaScannerController";
	private static final int REQUEST_CAMERA = 28;
	private static final int REQUEST_READ_STORAGE = 29;
	private static final int REQUEST_WRITE_STORAGE = 30;
	
	private static String[] PERMISSIONS_MEDIA = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };
	
	private Activity activity;
	private MediaScannerConnection mConn;
	private String absolutePath;
	private String mimetype;
	private IMediaScannerCallback iMediaScannerCallback;
	private int scansInFlight;
	
	
	public MediaScannerController(){
		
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
	    getActivityInstance();
	}
	
	private void getActivityInstance(){
		if (activity == null) activity = getActivity();
	}
	
	public void setCallbackListener(IMediaScannerCallback iMediaScannerCallback){
		this.iMediaScannerCallback = iMediaScannerCallback;
	}

	/**
	 * The scan happens only when checkPermision returns true. Otherwise one permission request is
	 * sent and the call returns without scanning, so the caller has to call scan again once the
	 * permission is granted. The activity field is set in onActivityCreated, so scan must not be
	 * called before that.
	 */
	public synchronized void scan(String absolutePath, String mimetype) {
		if(checkPermision()){
			this.absolutePath = absolutePath;
			this.mimetype = mimetype;
			// The path and mimetype are stored first because onMediaScannerConnected reads them.
			// A call made while an earlier scan is in flight scans on its open connection, so
			// that connection is neither replaced nor left open.
			if (mConn != null && mConn.isConnected()) {
				onMediaScannerConnected();
			} else {
				mConn = new MediaScannerConnection(activity.getApplicationContext(), this);
				mConn.connect();
			}
		}
	}

	
	//************* PERMISSION *************
	private boolean checkPermision(){
		// The permissions are checked in order: camera, then read storage, then write storage. A
		// call requests at most one of them, the first that is missing, with a toast when its
		// rationale is due. Below Android M the result is always true, because those permissions
		// are granted at install time.
		boolean permission = false;
		if(PermissionController.isMNC()){
			//Camera
			if (getActivity().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				if (getActivity().shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
					Log.i(TAG, "Displaying camera permission is needed rationale to provide additional context.");
					Toast.makeText(getActivity(), "camera permission is needed to use flashlight.", Toast.LENGTH_SHORT).show();
				}
				requestPermissions(new String[] { Manifest.permission.CAMERA }, REQUEST_CAMERA);
			} else if (getActivity().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				if (getActivity().shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
					Log.i(TAG, "Displaying READ_EXTERNAL_STORAGE permission is needed rationale to provide additional context.");
					Toast.makeText(getActivity(), "READ_EXTERNAL_STORAGE permission is needed to use flashlight.", Toast.LENGTH_SHORT).show();
				}
				requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, REQUEST_READ_STORAGE);
			} else if (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				if (getActivity().shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					Log.i(TAG, "Displaying WRITE_EXTERNAL_STORAGE permission is needed rationale to provide additional context.");
					Toast.makeText(getActivity(), "WRITE_EXTERNAL_STORAGE permission is needed to use flashlight.",Toast.LENGTH_SHORT).show();
				}
				requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, REQUEST_WRITE_STORAGE);
			} else {
				permission = true;
			}
		}else{
			permission = true;
		}
		return permission;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
	        int[] grantResults) {
	        // Each request code asks for a single permission, so grantResults[0] is the only
	        // result to read. A cancelled request delivers an empty array: not granted.
	        if (requestCode == REQUEST_CAMERA) {
	            Log.i(TAG, "Received response for Camera permission request.");
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	                Log.i(TAG, "CAMERA  permission has now been granted.");
	            } else {
	                Log.i(TAG, "CAMERA permission was NOT granted.");
	                Toast.makeText(getActivity(), "CAMERA Flashlight Permissions were not granted.", Toast.LENGTH_SHORT).show();

	            }

	        }else if (requestCode == REQUEST_READ_STORAGE) {
	            Log.i(TAG, "Received response for REQUEST_READ_STORAGE permission request.");
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	                Log.i(TAG, "REQUEST_READ_STORAGE permission has now been granted.");
	            } else {
	                Log.i(TAG, "REQUEST_READ_STORAGE permission was NOT granted.");
	                Toast.makeText(getActivity(), "REQUEST_READ_STORAGE Permissions were not granted.", Toast.LENGTH_SHORT).show();

	            }

	        }else if (requestCode == REQUEST_WRITE_STORAGE) {
	            Log.i(TAG, "Received response for REQUEST_WRITE_STORAGE permission request.");
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	                Log.i(TAG, "REQUEST_WRITE_STORAGE permission has now been granted.");
	            } else {
	                Log.i(TAG, "REQUEST_WRITE_STORAGE permission was NOT granted.");
	                Toast.makeText(getActivity(), "REQUEST_WRITE_STORAGE Permissions were not granted.", Toast.LENGTH_SHORT).show();

	            }

	        } else {
	            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	        }
	    }
	

	/**
	 * scanFile can only be issued after the connection reports connected, which is why the path
	 * and mimetype are kept in fields instead of being passed here.
	 */
	@Override
	public synchronized void onMediaScannerConnected() {
		scansInFlight++;
		mConn.scanFile(absolutePath, mimetype);
		if(iMediaScannerCallback != null){
			iMediaScannerCallback.ScanStarted();
		}
	}

	/**
	 * The connection is closed once every file scanned on it has completed. This runs on the
	 * scanner's thread, hence the lock shared with scan.
	 */
	@Override
	public synchronized void onScanCompleted(String path, Uri uri) {
		if(iMediaScannerCallback != null){
			iMediaScannerCallback.ScanComplete();
		}
		if (--scansInFlight == 0) mConn.disconnect();
	}
	
	
	

}
