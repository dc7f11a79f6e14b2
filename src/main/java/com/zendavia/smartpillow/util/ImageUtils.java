/*
 * Decodes a whole byte array of encoded image data into a Bitmap, or returns null if it cannot be
 * decoded.
 */
package com.zendavia.smartpillow.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ImageUtils {

	public static Bitmap getBitmapByByteArray(byte[] data) {
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}
}
