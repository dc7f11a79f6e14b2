/*
 * Persists login accounts, cached user profiles, each account's bound device and each
 * account-and-device download position in one private SharedPreferences file, storing objects as
 * JSON strings. init must run first, since every method reads the static sp field. The accounts
 * list is one JSON array that each save or delete rewrites in full, while profiles, devices and
 * positions live under their own keys built from the user id, the account, or the account plus the
 * address. Writes use apply, so they return before the data reaches disk.
 */
package com.zendavia.smartpillow.cofig;

import android.content.Context;
import android.content.SharedPreferences;

import com.zendavia.smartpillow.bean.AccountInfo;
import com.zendavia.smartpillow.bean.BleDevice;
import com.zendavia.smartpillow.bean.UserInfo;
import com.zendavia.smartpillow.util.JsonParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 本地配置：保存的账号、用户信息、绑定设备和报告下载起始时间，存于SharedPreferences "appConfig"
 */
public class AppConfig {

	private static final String KEY_ACCOUNTS = "accounts";
	/**
	 * Null until init runs; any call before that throws NullPointerException.
	 */
	private static SharedPreferences sp;

	/**
	 * 由Application启动时调用
	 */
	public static void init(Context context) {
		sp = context.getSharedPreferences("appConfig", Context.MODE_PRIVATE);
	}

	/**
	 * Unparseable stored text is treated as no accounts, so a corrupt entry becomes an empty list
	 * on the next save.
	 */
	private static JSONArray accounts() {
		try {
			return new JSONArray(sp.getString(KEY_ACCOUNTS, "[]"));
		} catch (JSONException e) {
			return new JSONArray();
		}
	}

	/**
	 * 除去指定账号后的账号列表
	 */
	private static JSONArray accountsWithout(String account) {
		JSONArray all = accounts();
		JSONArray list = new JSONArray();
		for (int i = 0; i < all.length(); i++) {
			JSONObject acc = all.optJSONObject(i);
			if (!acc.optString("account").equals(account)) {
				list.put(acc);
			}
		}
		return list;
	}

	public static int getAccountCount() {
		return accounts().length();
	}

	public static AccountInfo[] getAccount() {
		JSONArray all = accounts();
		AccountInfo[] accs = new AccountInfo[all.length()];
		for (int i = 0; i < accs.length; i++) {
			JSONObject acc = all.optJSONObject(i);
			accs[i] = new AccountInfo(acc.optString("account"), acc.optString("password"), acc.optInt("userId"), acc.optString("token"));
		}
		return accs;
	}

	/**
	 * 保存账号，同一账号只保留一条(更新为最新)
	 */
	public static void saveAccount(String account, String password, int userId, String token) {
		// Removing and then appending moves the account to the end, so the latest save is always
		// last: saving account a over the list [a, b] gives [b, a].
		JSONArray list = accountsWithout(account);
		try {
			list.put(new JSONObject().put("account", account).put("password", password).put("userId", userId).put("token", token));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		sp.edit().putString(KEY_ACCOUNTS, list.toString()).apply();
	}

	public static void deleteAccount(String account) {
		sp.edit().putString(KEY_ACCOUNTS, accountsWithout(account).toString()).apply();
	}

	public static void saveUserInfo(UserInfo user) {
		try {
			JSONObject json = new JSONObject().put("id", user.getId()).put("account", user.getAccount()).put("name", user.getName())
					.put("phone", user.getPhone()).put("email", user.getEmail()).put("city", user.getCity());
			// One key per user id, e.g. user_42, so the profiles of several saved accounts can
			// coexist.
			sp.edit().putString("user_" + user.getId(), json.toString()).apply();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static UserInfo getUser(int userId) {
		String json = sp.getString("user_" + userId, null);
		if (json == null) {
			return null;
		}
		// Returns null both when nothing is stored and when the stored JSON does not parse.
		try {
			return JsonParser.parseObject(json, UserInfo.class);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 保存账号绑定的设备，device为null时清除
	 */
	public static void saveUserDevice(String account, BleDevice device) {
		String key = "device_" + account;
		if (device == null) {
			sp.edit().remove(key).apply();
			return;
		}
		try {
			JSONObject json = new JSONObject().put("deviceName", device.getDeviceName()).put("modelName", device.getModelName())
					.put("address", device.getAddress()).put("version", device.getVersion());
			sp.edit().putString(key, json.toString()).apply();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static BleDevice getUserDevice(String account) {
		String json = sp.getString("device_" + account, null);
		if (json == null) {
			return null;
		}
		try {
			return JsonParser.parseObject(json, BleDevice.class);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 保存已下载的最后一条记录的开始时间(秒)
	 */
	public static void saveReportStartTime(String account, String address, int startTime) {
		// The key joins account and MAC, e.g. report_acc_AA:BB:CC:DD:EE:FF, so each device keeps
		// its own position.
		sp.edit().putInt("report_" + account + "_" + address, startTime).apply();
	}

	public static int getReportStartTime(String account, String address) {
		// Returns 0 when nothing was saved for this account and device pair.
		return sp.getInt("report_" + account + "_" + address, 0);
	}
}
