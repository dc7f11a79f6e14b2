/*
 * Writes debug-level logcat messages under one fixed tag.
 */
package com.zendavia.smartpillow.util;

import android.util.Log;

public class LogUtil {

	private static final String TAG = "SmartPillow";

	public static void log(String msg) {
		Log.d(TAG, msg);
	}
}
