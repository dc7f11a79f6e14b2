/*
 * Maps Android BluetoothProfile connection codes to three app states. Disconnecting and
 * disconnected both become DISCONNECT, and any other code yields null, so callers must handle
 * null.
 */
package com.zendavia.smartpillow.bluetooth;

import android.bluetooth.BluetoothProfile;

/**
 * 连接状态
 */
public enum CONNECTION_STATE {
	CONNECTING, CONNECTED, DISCONNECT;

	/**
	 * 由BluetoothProfile的状态转换，-1(从未连接)返回null
	 */
	public static CONNECTION_STATE getState(int state) {
		switch (state) {
		case BluetoothProfile.STATE_CONNECTING:
			return CONNECTING;
		case BluetoothProfile.STATE_CONNECTED:
			return CONNECTED;
		case BluetoothProfile.STATE_DISCONNECTED:
		case BluetoothProfile.STATE_DISCONNECTING:
			return DISCONNECT;
		default:
			return null;
		}
	}
}
