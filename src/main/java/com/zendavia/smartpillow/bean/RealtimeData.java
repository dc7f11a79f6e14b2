/*
 * Carries one live reading, heart rate and breath rate, as public signed bytes.
 */
package com.zendavia.smartpillow.bean;

public class RealtimeData extends BaseBean {

	private static final long serialVersionUID = 1L;
	// 心跳
	public byte heartRate;
	// 呼吸频率
	public byte breathRate;

}
