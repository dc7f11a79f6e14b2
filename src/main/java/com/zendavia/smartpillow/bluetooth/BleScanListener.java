/*
 * Receives callbacks for scan start, scan finish and each device found.
 */
package com.zendavia.smartpillow.bluetooth;

import com.zendavia.smartpillow.bean.BleDevice;

/**
 * 扫描回调
 */
public interface BleScanListener {

	void onScanStart();

	void onScanFinish();

	void onBleScan(BleDevice device);
}
