/*
 * Screen-size helpers return pixel width and height from the context's display metrics, which
 * follow the current orientation; isActivityAlive also returns false for null.
 */
package com.zendavia.smartpillow.util;

import android.app.Activity;
import android.content.Context;

public class ActivityUtil {

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	/**
	 * Activity未结束且未销毁
	 */
	public static boolean isActivityAlive(Activity activity) {
		return activity != null && !activity.isFinishing() && !activity.isDestroyed();
	}
}
