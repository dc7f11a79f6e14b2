/*
 * Checks that StringUtil parses text written by Arrays.toString back into equal short and byte
 * arrays, including the empty and null cases.
 */
package com.zendavia.smartpillow.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.Arrays;

public class StringUtilTest {

	@Test
	public void arraysStoredAsTextParseBack() {
		short[] rates = { 60, 255, 0 };
		byte[] states = { 1, -3, 127 };
		assertArrayEquals(rates, StringUtil.str2ShortArray(Arrays.toString(rates)));
		assertArrayEquals(states, StringUtil.str2ByteArray(Arrays.toString(states)));
		assertEquals(0, StringUtil.str2ShortArray(Arrays.toString(new short[0])).length);
		// Arrays.toString of null yields the text "null", which must parse back to null.
		assertNull(StringUtil.str2ByteArray(Arrays.toString((byte[]) null)));
	}
}
