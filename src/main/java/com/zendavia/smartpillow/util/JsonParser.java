/*
 * Turns cloud JSON into beans, either by a reflective copy by field name or by reading the first
 * bound device.
 */
package com.zendavia.smartpillow.util;

import com.zendavia.smartpillow.bean.BleDevice;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * 云端JSON转Bean
 */
public class JsonParser {

	/**
	 * 按类中声明的字段名从JSON对象取值
	 */
	public static <T> T parseObject(String json, Class<T> cls) throws Exception {
		JSONObject obj = new JSONObject(json);
		T bean = cls.newInstance();
		for (Field f : cls.getDeclaredFields()) {
			String name = f.getName();
			// Static fields such as serialVersionUID are skipped, and missing or null keys leave
			// the field at its default.
			if (Modifier.isStatic(f.getModifiers()) || obj.isNull(name)) {
				continue;
			}
			f.setAccessible(true);
			// Only int and String fields are handled; every field that is not an int receives a
			// String.
			if (f.getType() == int.class) {
				f.set(bean, obj.getInt(name));
			} else {
				f.set(bean, obj.getString(name));
			}
		}
		return bean;
	}

	/**
	 * 用户绑定的第一个设备，mac(AABBCCDDEEFF)转为扫描得到的AA:BB:CC:DD:EE:FF形式；没有则返回null
	 */
	public static BleDevice parseDeviceInfo(JSONArray array) {
		JSONObject json = array.optJSONObject(0);
		if (json == null) {
			return null;
		}
		// Stripping colons first accepts both forms; the regex then inserts a colon after each
		// pair except the last, so aabbccddeeff becomes AA:BB:CC:DD:EE:FF.
		String mac = json.optString("mac").replace(":", "").toUpperCase();
		BleDevice device = new BleDevice();
		device.setAddress(mac.replaceAll("(..)(?!$)", "$1:"));
		device.setModelName(json.optString("model"));
		device.setDeviceName(json.optString("model"));
		device.setVersion(json.optString("ver"));
		return device;
	}
}
