/*
 * Packs ints and shorts into little-endian byte arrays and reads shorts back.
 */
package com.zendavia.smartpillow.util;

/**
 * 小端字节序转换，与BleHelper中ByteBuffer的LITTLE_ENDIAN一致
 */
public class ByteUtil {

	public static byte[] int2byte(int value) {
		return new byte[] { (byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24) };
	}

	public static byte[] short2byte(short value) {
		return new byte[] { (byte) value, (byte) (value >> 8) };
	}

	public static short byte2short(byte[] data, int offset) {
		// The low byte is masked to avoid sign extension, so {0x34, 0x12} gives 0x1234.
		return (short) ((data[offset] & 0xFF) | (data[offset + 1] << 8));
	}
}
