/*
 * Holds one sleep record's raw data as parallel per-minute arrays starting at startTime.
 * SleepUtil.sleepAnalysis takes status.length as the number of minutes and reads heartRate,
 * breathRate and statusValue at the same index, so those arrays must be at least as long as
 * status. statusValue carries the extra value for that minute's status code, such as breath pause
 * seconds.
 */
package com.zendavia.smartpillow.bean;

/**
 * 一次睡眠记录的每分钟原始数据
 */
public class Detail extends BaseBean {

	private static final long serialVersionUID = 1L;

	private int id;
	private String deviceAddr;
	// 开始时间(秒)
	private int startTime;
	private short[] heartRate;
	private short[] breathRate;
	private byte[] status;
	private byte[] statusValue;

	public void setId(int id) {
		this.id = id;
	}

	public String getDeviceAddr() {
		return deviceAddr;
	}

	public void setDeviceAddr(String deviceAddr) {
		this.deviceAddr = deviceAddr;
	}

	public int getStartTime() {
		return startTime;
	}

	public void setStartTime(int startTime) {
		this.startTime = startTime;
	}

	public short[] getHeartRate() {
		return heartRate;
	}

	public void setHeartRate(short[] heartRate) {
		this.heartRate = heartRate;
	}

	public short[] getBreathRate() {
		return breathRate;
	}

	public void setBreathRate(short[] breathRate) {
		this.breathRate = breathRate;
	}

	public byte[] getStatus() {
		return status;
	}

	public void setStatus(byte[] status) {
		this.status = status;
	}

	public byte[] getStatusValue() {
		return statusValue;
	}

	public void setStatusValue(byte[] statusValue) {
		this.statusValue = statusValue;
	}
}
