/*
 * Holds one sleep analysis record for a device. It covers sleep start and end, duration, average
 * heart and breath rates, and counts of snores, pillow leaves, heart and breath pauses and turns.
 * It also keeps the time spent in each sleep stage and in slow or fast heart and breath rates, a
 * score, best and worst indicators, and a raw sleep-state byte array. Fields are only stored and
 * returned, except that getDayTime derives one value from startTime.
 */
package com.zendavia.smartpillow.bean;

public class Analysis extends BaseBean {

	private static final long serialVersionUID = 1L;

	// Id
	private int id;
	// 设备地址
	private String deviceAddr;
	// 开始睡眠时间
	private int startTime;
	// 结束睡眠时间
	private int endTime;
	// 睡眠时长
	private int duration;
	// 平均心率
	private int avgHr;
	// 平均呼吸
	private int avgBr;
	// 打鼾次数
	private int snoreCount;
	// 离开床次数
	private int leavePillowCount;
	// 心跳暂停次数
	private int heartPauseCount;
	// 呼吸暂停次数
	private int breathPauseCount;
	// 呼吸暂停时长
	private int breathPauseTime;
	// 翻身次数
	private int turnOverCount;
	// 睡眠分数
	private byte score;

	// 入睡时间
	private int asleepTime;
	// 完全清醒时长
	private int awakeTime;
	// 浅睡眠
	private int lightTime;
	// 深睡眠
	private int deepTime;

	// 呼吸过慢时长
	private int breathSlowTime;
	// 呼吸过快时长
	private int breathFastTime;
	// 心跳过慢时长
	private int heartSlowTime;
	// 心跳过快时长
	private int heartFastTime;
	
	// 最佳指标
	private byte bestQuota;
	// 最差指标
	private byte worstQuota;
	
	// 睡眠状态
	private byte[] sleepState;
	
	/**
	 * Best and worst indicators are kept as single signed bytes and passed through unchanged.
	 */
	public byte getBestQuota() {
		return bestQuota;
	}

	public void setBestQuota(byte bestQuota) {
		this.bestQuota = bestQuota;
	}

	public byte getWorstQuota() {
		return worstQuota;
	}

	public void setWorstQuota(byte worstQuota) {
		this.worstQuota = worstQuota;
	}

	public int getId() {
		return id;
	}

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
	
	/**
	 * Subtracts a fixed 18001 from startTime on each call without storing the result. For example,
	 * a startTime of 100000 returns 81999, and endTime is not shifted the same way.
	 */
	public int getDayTime() {
		return startTime - 18001;
	}

	public void setStartTime(int startTime) {
		this.startTime = startTime;
	}

	public int getEndTime() {
		return endTime;
	}

	public void setEndTime(int endTime) {
		this.endTime = endTime;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public int getAvgHr() {
		return avgHr;
	}

	public void setAvgHr(int avgHr) {
		this.avgHr = avgHr;
	}

	public int getAvgBr() {
		return avgBr;
	}

	public void setAvgBr(int avgBr) {
		this.avgBr = avgBr;
	}

	public int getSnoreCount() {
		return snoreCount;
	}

	public void setSnoreCount(int snoreCount) {
		this.snoreCount = snoreCount;
	}

	public int getLeavePillowCount() {
		return leavePillowCount;
	}

	public void setLeavePillowCount(int leavePillowCount) {
		this.leavePillowCount = leavePillowCount;
	}

	public int getHeartPauseCount() {
		return heartPauseCount;
	}

	public void setHeartPauseCount(int heartPauseCount) {
		this.heartPauseCount = heartPauseCount;
	}

	public int getBreathPauseCount() {
		return breathPauseCount;
	}

	public void setBreathPauseCount(int breathPauseCount) {
		this.breathPauseCount = breathPauseCount;
	}

	public int getBreathPauseTime() {
		return breathPauseTime;
	}

	public void setBreathPauseTime(int breathPauseTime) {
		this.breathPauseTime = breathPauseTime;
	}

	public int getTurnOverCount() {
		return turnOverCount;
	}

	public void setTurnOverCount(int turnOverCount) {
		this.turnOverCount = turnOverCount;
	}

	public byte getScore() {
		return score;
	}

	/**
	 * The score is a signed byte, so it holds -128 to 127, and a larger int cast in wraps around;
	 * for example, 200 reads back as -56.
	 */
	public void setScore(byte score) {
		this.score = score;
	}

	public int getAsleepTime() {
		return asleepTime;
	}

	public void setAsleepTime(int asleepTime) {
		this.asleepTime = asleepTime;
	}

	public int getAwakeTime() {
		return awakeTime;
	}

	public void setAwakeTime(int awakeTime) {
		this.awakeTime = awakeTime;
	}

	public int getLightTime() {
		return lightTime;
	}

	public void setLightTime(int lightTime) {
		this.lightTime = lightTime;
	}

	public int getDeepTime() {
		return deepTime;
	}

	public void setDeepTime(int deepTime) {
		this.deepTime = deepTime;
	}

	public int getBreathSlowTime() {
		return breathSlowTime;
	}

	public void setBreathSlowTime(int breathSlowTime) {
		this.breathSlowTime = breathSlowTime;
	}

	public int getBreathFastTime() {
		return breathFastTime;
	}

	public void setBreathFastTime(int breathFastTime) {
		this.breathFastTime = breathFastTime;
	}

	public int getHeartSlowTime() {
		return heartSlowTime;
	}

	public void setHeartSlowTime(int heartSlowTime) {
		this.heartSlowTime = heartSlowTime;
	}

	public int getHeartFastTime() {
		return heartFastTime;
	}

	public void setHeartFastTime(int heartFastTime) {
		this.heartFastTime = heartFastTime;
	}

	/**
	 * Returns the stored array itself, so any change the caller makes shows up in this object.
	 */
	public byte[] getSleepState() {
		return sleepState;
	}

	/**
	 * Keeps the caller's array reference rather than a copy, so later writes to it change this
	 * record.
	 */
	public void setSleepState(byte[] sleepState) {
		this.sleepState = sleepState;
	}

	/**
	 * Prints only the id, device, start, duration, averages, event counts and score. endTime, the
	 * stage and rate-band times, both indicators and sleepState are left out.
	 */
	@Override
	public String toString() {
		return "Analysis [id=" + id + ", deviceAddr=" + deviceAddr + ", startTime=" + startTime + ", duration="
				+ duration + ", avgHr=" + avgHr + ", avgBr=" + avgBr + ", snoreCount=" + snoreCount
				+ ", leavePillowCount=" + leavePillowCount + ", heartPauseCount=" + heartPauseCount
				+ ", breathPauseCount=" + breathPauseCount + ", score=" + score + "]";
	}

}
