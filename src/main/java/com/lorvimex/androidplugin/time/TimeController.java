/*
 * Keeps the Context passed to its constructor in a private field, and does nothing else.
 */
package com.lorvimex.androidplugin.time;

import android.content.Context;

public class TimeController {
	private Context context;

	public TimeController(Context context){
		this.context = context;
	}
}
