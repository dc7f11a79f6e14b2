/*
 * Converts seconds to milliseconds in long arithmetic, avoiding int overflow.
 */
package com.zendavia.smartpillow.util;

public class TimeUtil {

	public static long second2Millis(int second) {
		return second * 1000L;
	}
}
