/*
 * Toast helpers. The centred variant takes text or resolves a string resource, inflates the custom
 * layout with that text and shows it briefly at the screen centre; the bottom variant shows a
 * plain short toast at the default position.
 */
package com.zendavia.smartpillow.util;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zendavia.smartpillow.R;

public class ViewUtils {

	public static void showCenterToast(Context context, int resId) {
		showCenterToast(context, context.getString(resId));
	}

	/**
	 * 屏幕中间显示center_toast_view
	 */
	public static void showCenterToast(Context context, String msg) {
		View view = LayoutInflater.from(context).inflate(R.layout.center_toast_view, null);
		((TextView) view.findViewById(R.id.txt_info)).setText(msg);
		Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
		toast.setView(view);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	public static void showBottomToast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}
}
