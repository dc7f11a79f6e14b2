/*
 * Text helpers: blank checks, JSON validity probes that swallow parse errors, shared date formats,
 * and parsers that turn Arrays.toString output back into byte and short arrays.
 */
package com.zendavia.smartpillow.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;

public class StringUtil {

	public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	public static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * Strings made only of whitespace count as blank.
	 */
	public static boolean isBlank(String str) {
		return str == null || str.trim().length() == 0;
	}

	public static boolean isJsonObject(String str) {
		if (str == null) {
			return false;
		}
		try {
			new JSONObject(str);
			return true;
		} catch (JSONException e) {
			return false;
		}
	}

	/**
	 * 不是JSON数组时返回null
	 */
	public static JSONArray getJsonArray(String str) {
		if (str == null) {
			return null;
		}
		try {
			return new JSONArray(str);
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * 拆分Arrays.toString的文本，"null"返回null
	 */
	private static String[] splitArray(String str) {
		if (str == null || "null".equals(str)) {
			return null;
		}
		// Drops the first and last characters, taken as brackets: [1, -2, 3] splits into 1, -2 and
		// 3, and [] gives an empty array.
		String body = str.substring(1, str.length() - 1).trim();
		return body.length() == 0 ? new String[0] : body.split(",");
	}

	public static byte[] str2ByteArray(String str) {
		String[] items = splitArray(str);
		if (items == null) {
			return null;
		}
		byte[] data = new byte[items.length];
		for (int i = 0; i < items.length; i++) {
			// Items that are not numbers or fall outside the byte range throw
			// NumberFormatException.
			data[i] = Byte.parseByte(items[i].trim());
		}
		return data;
	}

	public static short[] str2ShortArray(String str) {
		String[] items = splitArray(str);
		if (items == null) {
			return null;
		}
		short[] data = new short[items.length];
		for (int i = 0; i < items.length; i++) {
			data[i] = Short.parseShort(items[i].trim());
		}
		return data;
	}
}
