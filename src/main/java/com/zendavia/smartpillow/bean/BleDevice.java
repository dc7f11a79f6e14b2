/*
 * Describes one BLE device: display name, model, colon-separated MAC address and firmware version.
 * JsonParser.parseDeviceInfo fills it from the cloud's device list, and AppConfig stores and
 * reloads it as JSON under the owning account's key.
 */
package com.zendavia.smartpillow.bean;

/**
 * 蓝牙设备
 */
public class BleDevice extends BaseBean {

	private static final long serialVersionUID = 1L;

	private String deviceName;
	private String modelName;
	// AA:BB:CC:DD:EE:FF
	private String address;
	// 固件版本
	private String version;

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getModelName() {
		return modelName;
	}

	public void setModelName(String modelName) {
		this.modelName = modelName;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
