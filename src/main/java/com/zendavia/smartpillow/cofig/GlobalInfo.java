/*
 * Holds the in-memory session behind static accessors; HttpUtil reads the token on every request.
 * The bound device is loaded lazily from AppConfig on the first read after a user is set, so
 * setUser must come before getUserDevice.
 */
package com.zendavia.smartpillow.cofig;

import com.zendavia.smartpillow.bean.BleDevice;
import com.zendavia.smartpillow.bean.UserInfo;

/**
 * 当前会话：登录用户、TOKEN和绑定的设备
 */
public class GlobalInfo {

	private static UserInfo user;
	private static String TOKEN;
	private static BleDevice userDevice;

	public static UserInfo getUser() {
		return user;
	}

	/**
	 * 切换用户时清除设备，之后从该用户账号保存的设备读取
	 */
	public static void setUser(UserInfo user) {
		GlobalInfo.user = user;
		userDevice = null;
	}

	public static String getTOKEN() {
		return TOKEN;
	}

	public static void setTOKEN(String token) {
		TOKEN = token;
	}

	public static BleDevice getUserDevice() {
		if (userDevice == null && user != null) {
			userDevice = AppConfig.getUserDevice(user.getAccount());
		}
		return userDevice;
	}

	public static void setUserDevice(BleDevice device) {
		userDevice = device;
	}
}
