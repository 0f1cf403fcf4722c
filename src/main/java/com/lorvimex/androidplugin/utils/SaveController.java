package com.lorvimex.androidplugin.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Keeps string lists in the app's SharedPreferences, so that they outlive the fragment that saved
 * them. A list is stored as a set: duplicates are dropped and order is lost.
 */
public class SaveController {
	private Context context;

	public SaveController(Context context){
		this.context = context;
	}

	/**
	 * A null list throws when it is copied into the HashSet.
	 */
	public void saveArrayString(String sharedPrefName, String dataKey, ArrayList<String> list){
		SharedPreferences.Editor editor = context.getSharedPreferences(sharedPrefName, Context.MODE_PRIVATE).edit();
		editor.putStringSet(dataKey, new HashSet<String>(list));
		// commit writes before it returns, so a load right after sees the list.
		editor.commit();
	}

	/**
	 * Returns null when nothing was ever saved under dataKey.
	 */
	public ArrayList<String> loadArrayString(String sharedPrefName, String dataKey){
		// A null default tells "never saved" apart from a saved empty set.
		Set<String> set = context.getSharedPreferences(sharedPrefName, Context.MODE_PRIVATE).getStringSet(dataKey, null);
		if(set == null){
			return null;
		}
		// The set from getStringSet must not be modified, so a new list is returned.
		return new ArrayList<String>(set);
	}
}
