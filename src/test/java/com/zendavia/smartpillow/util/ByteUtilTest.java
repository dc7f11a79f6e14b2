/*
 * Checks ByteUtil's int and short conversions against a little-endian ByteBuffer, in both
 * directions.
 */
package com.zendavia.smartpillow.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ByteUtilTest {

	@Test
	public void bytesAreLittleEndianLikeBleHelpersBuffers() {
		ByteBuffer buf = ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN);
		buf.put(ByteUtil.int2byte(0x12345678)).put(ByteUtil.short2byte((short) 300));
		buf.flip();
		assertEquals(0x12345678, buf.getInt());
		assertEquals(300, buf.getShort());
		byte[] frame = { (byte) 0xCD, 12, (byte) 0xF0, 0x01 };
		// Reading from offset 2 takes 0xF0 as the low byte and 0x01 as the high byte, giving
		// 0x01F0.
		assertEquals(0x01F0, ByteUtil.byte2short(frame, 2));
	}
}
