/*
 * Wraps Android SharedPreferences for a host that adds this headless Fragment and calls it to
 * save, load and remove int, string and string-set values by file name and key. onActivityCreated
 * stores the host Activity, and CreateGetSharedPrefInstance uses it to open the named file in
 * private mode, so the fragment must be attached before any data call. Each read, write and
 * conversion method first calls checkPermision; when that returns false, writes are skipped and
 * loads return 0, "" or null. A permission request started there is answered in
 * onRequestPermissionsResult, which only logs and shows toasts, so the skipped operation is not
 * repeated.
 */
package com.lorvimex.androidplugin.sharedpref;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.lorvimex.androidplugin.utils.PermissionController;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

@SuppressLint("NewApi")
public class SharedPrefController extends Fragment {
	
	public static final String TAG = "SharedPrefController";
	/**
	 * Codes 29 and 30 are matched in onRequestPermissionsResult to tell the read and write answers
	 * apart, so they must stay distinct.
	 */
	private static final int REQUEST_READ_STORAGE = 29;
	private static final int REQUEST_WRITE_STORAGE = 30;
	/**
	 * Searched by CreateGetSharedPrefInstance before a file is opened through the application
	 * context.
	 */
	private ArrayList<SharedPreferences> sharedPrefCollection = new ArrayList<SharedPreferences>();
	/**
	 * Null until onActivityCreated runs; CreateGetSharedPrefInstance dereferences it.
	 */
	private Activity activity ;
	public SharedPrefController()
	{}
	
	
	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
	
	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
        getActivityInstance();
	}
	
    
    /**
     * Keeps the first Activity seen; a later onActivityCreated does not replace it.
     */
    private void getActivityInstance()
    {
        if(activity == null)
        activity = this.getActivity();
    }
    
    
	public void saveIntData (String sharedPrefName,String dataKey, int value)
	{
		if(checkPermision())
		{
			SharedPreferences sharedPref =  CreateGetSharedPrefInstance(sharedPrefName);
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putInt(dataKey, value);
			// commit writes synchronously before returning; its boolean success result is ignored
			// here and in the other writers.
			editor.commit();
		}
		
	}
    
	public void saveStringData (String sharedPrefName,String dataKey, String value)
	{
		if(checkPermision())
		{
			SharedPreferences sharedPref =  CreateGetSharedPrefInstance(sharedPrefName);
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putString(dataKey, value);
			editor.commit();
			Log.d(TAG, "save string data sharedPrefName: " + sharedPrefName + " dataKey: " + dataKey + " value: " + value);
		}
	}
    
    public void saveArrayString (String sharedPrefName,String dataKey, ArrayList<String> stringSet)
    {
        if(checkPermision())
		{
			SharedPreferences sharedPref =  CreateGetSharedPrefInstance(sharedPrefName);
			SharedPreferences.Editor editor = sharedPref.edit();
            // Copying into a HashSet drops duplicates and order: ["b","a","b"] is stored as a
            // two-element set, and loadArrayString may return it in either order.
            Set<String> set = new HashSet<String>();
            set.addAll(stringSet);
			editor.putStringSet(dataKey, set);
			editor.commit();
		}
        
    }
	
	public int loadIntData (String sharedPrefName,String dataKey )
	{
		if(checkPermision())
		{
			SharedPreferences sharedPref =  CreateGetSharedPrefInstance(sharedPrefName);
			// A missing key gives 0, as does a failed permission check, so a stored 0 cannot be
			// told apart from no value.
			return sharedPref.getInt(dataKey, 0);
		}
		else
		{
			return 0;
		}
		
	}
    
	public String loadStringData (String sharedPrefName,String dataKey )
	{
		if(checkPermision())
		{
			SharedPreferences sharedPref = CreateGetSharedPrefInstance(sharedPrefName);
			// A missing key gives "", the same result as a failed permission check.
			String data = sharedPref.getString(dataKey, "");
			Log.d(TAG, "load string data sharedPrefName: " + sharedPrefName + " dataKey: " + dataKey + " data: " + data);
			return data;
		}
		else
		{
			return "";
		}
		
	}
    
    public ArrayList<String> loadArrayString (String sharedPrefName,String dataKey)
    {
        if(checkPermision())
		{
			SharedPreferences sharedPref =  CreateGetSharedPrefInstance(sharedPrefName);
            // With a null default, an absent key returns null rather than an empty list; the
            // result is a new list whose order follows the set's iteration.
            Set<String> set = sharedPref.getStringSet(dataKey, null);
            if(set != null)
            {
                return new ArrayList<String>(set);
            }
             return null;
		}
        
		return null;
       
    }
    
	
	public void clearAllSharedPrefValue(String sharedPrefName )
	{
		if(checkPermision())
		{
			SharedPreferences sharedPref = CreateGetSharedPrefInstance(sharedPrefName);
			Editor editor = sharedPref.edit();
			editor.clear();
			editor.commit();
		}
	}
	
	public void removeSharedPrefValue(String sharedPrefName,String dataKey)
	{
		if(checkPermision())
		{
			SharedPreferences sharedPref = CreateGetSharedPrefInstance(sharedPrefName);
			Editor editor = sharedPref.edit();
			editor.remove(dataKey);
			editor.commit();
		}
        
	}
	
	
	/**
	 * An empty collection gives "". The permission check has no link to this conversion but can
	 * still make it return "".
	 */
	public String convertIntArrayListToString(ArrayList<Integer> collection,String delimiter)
	{
		if(checkPermision())
		{
			StringBuilder builder = new StringBuilder();
			// Each element is unboxed to int, so a null element throws NullPointerException. With
			// [1,2,3] and ", " the loop builds "1, 2, 3, " and the trim below removes two
			// characters, giving "1, 2, 3".
			for (int data: collection) {
				builder.append(data);
				builder.append(delimiter);
			}
			// drop the trailing delimiter
			if (builder.length() > 0) builder.setLength(builder.length() - delimiter.length());
			return builder.toString();
		}
		return "" ;
		
	}
    
	
	/**
	 * Returns the first cached instance whose stored keys include sharedPrefName; otherwise opens
	 * the file with that name in MODE_PRIVATE. It returns null when checkPermision fails or the
	 * application context is null.
	 */
	public SharedPreferences CreateGetSharedPrefInstance (String sharedPrefName )
	{
	    if(checkPermision())
		{
			SharedPreferences sharedPrefInstance = null;
            
			int collectionCount = sharedPrefCollection.size();
			for (int index = 0 ; index < collectionCount ;index++)
			{
				SharedPreferences curPref = sharedPrefCollection.get(index);
				// contains tests for a key stored inside the preferences file, not for the file's
				// own name.
				if (curPref.contains(sharedPrefName))
				{
					sharedPrefInstance = curPref;
					break;
				}
			}
            
			if (sharedPrefInstance == null)
			{
				if(activity.getApplicationContext() != null)
				sharedPrefInstance = activity.getApplicationContext().getSharedPreferences(sharedPrefName, Context.MODE_PRIVATE);
			}
			return sharedPrefInstance;
		}
		else
		{
			return null;
		}
	}
    
	
	/**
	 * Returns false only on API levels where isMNC is true, when a storage permission is missing
	 * and its rationale check is true. Otherwise it returns true, even if the permission is not
	 * granted.
	 */
	private boolean checkPermision()
	{
		boolean res = true;
		// When isMNC is false, no runtime check is made and res stays true.
		if (PermissionController.isMNC())
		{
			// The write permission is examined only when the read branch is not taken; for
			// example, read granted but write missing with a rationale to show leads to a request
			// with code 30.
			if (getActivity().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED &&
                getActivity().shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE))
			{
				Log.i(TAG, "Displaying READ_EXTERNAL_STORAGE permission is needed rationale to provide additional context.");
				Toast.makeText(getActivity(), "READ_EXTERNAL_STORAGE permission is needed to use flashlight.", Toast.LENGTH_SHORT)
                .show();
				res = false;
				// The request completes asynchronously; res is already false, so the calling
				// operation is skipped whatever the user answers.
				requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},REQUEST_READ_STORAGE);
			}
			else if (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED &&
                     getActivity().shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				Log.i(TAG, "Displaying WRITE_EXTERNAL_STORAGE permission is needed rationale to provide additional context.");
				Toast.makeText(getActivity(), "WRITE_EXTERNAL_STORAGE permission is needed to use flashlight.",Toast.LENGTH_SHORT)
                .show();
				res =false;
				requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},REQUEST_WRITE_STORAGE);
			}
		}
		else
		{
			res =true;
		}
		return res;
	}
	
	
	
	@Override
	public void onRequestPermissionsResult(int requestCode , String[] permissions, int[] grantResults)
	{
		// Only the two codes that checkPermision sends are handled here; any other code goes to
		// the superclass.
		if (requestCode == REQUEST_READ_STORAGE)
		{
			Log.i(TAG, "Received response for REQUEST_READ_STORAGE permission request.");
			// A cancelled request delivers an empty array: not granted.
			if ((grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				Log.i(TAG, "REQUEST_READ_STORAGE permission has now been granted.");
			}
			else
			{
				Log.i(TAG, "REQUEST_READ_STORAGE permission was NOT granted.");
				Toast.makeText(getActivity(), "REQUEST_READ_STORAGE Permissions were not granted.", Toast.LENGTH_SHORT).show();
			}
		}
		else if (requestCode ==REQUEST_WRITE_STORAGE )
		{
			Log.i(TAG, "Received response for REQUEST_WRITE_STORAGE permission request.");
			if ((grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				Log.i(TAG, "REQUEST_WRITE_STORAGE permission has now been granted.");
			}
			else
			{
				Log.i(TAG, "REQUEST_WRITE_STORAGE permission was NOT granted.");
				Toast.makeText(getActivity(), "REQUEST_WRITE_STORAGE Permissions were not granted.", Toast.LENGTH_SHORT).show();
			}
		}
		else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	
}
