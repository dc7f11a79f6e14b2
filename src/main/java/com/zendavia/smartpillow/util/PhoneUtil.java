/*
 * Device and package queries: the installed version name, which is empty if the package lookup
 * fails, and a prefix test for models whose name starts with SM-N900.
 */
package com.zendavia.smartpillow.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class PhoneUtil {

	public static String getAppVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * 三星Note3(SM-N900x)，打开蓝牙请求返回的resultCode为0
	 */
	public static boolean isSamsungNote3() {
		return Build.MODEL != null && Build.MODEL.startsWith("SM-N900");
	}
}
