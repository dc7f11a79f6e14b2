/*
 * Validates phone-number strings; null counts as invalid.
 */
package com.zendavia.smartpillow.util;

public class CommenUtil {

	/**
	 * 手机号：1开头的11位数字
	 */
	public static boolean isPhoneNum(String phone) {
		return phone != null && phone.matches("1\\d{10}");
	}
}
