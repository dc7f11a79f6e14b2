/*
 * Listener receiving both operation results and connection state changes from BleHelper.
 */
package com.zendavia.smartpillow.bluetooth;

/**
 * BleHelper的数据和连接状态回调
 */
public interface IBaseCallback {

	void onDataCallback(CallbackData cd);

	void onBleStateChanged(CONNECTION_STATE state);
}
