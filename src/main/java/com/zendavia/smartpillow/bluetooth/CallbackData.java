/*
 * One result from BleHelper to an IBaseCallback: type says which operation finished, status gives
 * its outcome, and result is an untyped payload that the receiver must cast to whatever that
 * operation produces.
 */
package com.zendavia.smartpillow.bluetooth;

/**
 * 回调数据：type为方法id(1000-1006)，status 0为成功，1蓝牙未开，2未连接，4超时，5下载超时
 */
public class CallbackData {

	private int type;
	private int status;
	private Object result;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public Object getResult() {
		return result;
	}

	public void setResult(Object result) {
		this.result = result;
	}

	public boolean isSuccess() {
		return status == 0;
	}
}
