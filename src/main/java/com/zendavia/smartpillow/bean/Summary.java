/*
 * Indexes one sleep record without its per-minute data: the device address, the start time in
 * seconds, the number of records and the calendar date split into year, zero-based month and day.
 * The class only stores these values and checks none of them.
 */
package com.zendavia.smartpillow.bean;

/**
 * 一次睡眠记录的汇总：开始时间、数据条数和所属日期
 */
public class Summary extends BaseBean {

	private static final long serialVersionUID = 1L;

	private int id;
	private String deviceAddr;
	// 开始时间(秒)
	private int startTime;
	private int recordCount;
	private short year;
	// 0-11
	private byte month;
	private byte day;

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

	public int getRecordCount() {
		return recordCount;
	}

	public void setRecordCount(int recordCount) {
		this.recordCount = recordCount;
	}

	public short getYear() {
		return year;
	}

	public void setYear(short year) {
		this.year = year;
	}

	public byte getMonth() {
		return month;
	}

	public void setMonth(byte month) {
		this.month = month;
	}

	public byte getDay() {
		return day;
	}

	public void setDay(byte day) {
		this.day = day;
	}
}
