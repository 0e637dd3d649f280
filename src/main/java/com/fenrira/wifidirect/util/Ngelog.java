/*
 * Gives the app a single verbose-level logging call, so every message carries the tag below.
 */
package com.fenrira.wifidirect.util;

import android.util.Log;

/**
 * Logs every message of the app under one tag.
 */
public class Ngelog {
	private static final String TAG = "WifiDirect";
	
	public static void v(String message) {
		Log.v(TAG, message);
	}
}
