/*
 * Checks under Robolectric how JsonParser turns cloud JSON into beans: a bound-device array into
 * one BleDevice, and an object into a UserInfo by matching keys to its fields.
 */
package com.zendavia.smartpillow.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zendavia.smartpillow.bean.BleDevice;
import com.zendavia.smartpillow.bean.UserInfo;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonParserTest {

	@Test
	public void firstBoundDeviceGetsTheScannersAddressFormAndNoneGivesNull() throws Exception {
		// Only the first element is expected to count: its bare lowercase mac comes back uppercase
		// with colons, and the second entry is ignored.
		BleDevice device = JsonParser.parseDeviceInfo(new JSONArray(
				"[{\"mac\":\"a1b2c3d4e5f6\",\"model\":\"SleepBelt\",\"ver\":\"V1.0.4\"},{\"mac\":\"000000000000\"}]"));
		assertEquals("A1:B2:C3:D4:E5:F6", device.getAddress());
		assertEquals("SleepBelt", device.getModelName());
		assertEquals("V1.0.4", device.getVersion());
		assertNull(JsonParser.parseDeviceInfo(new JSONArray()));
	}

	@Test
	public void parseObjectFillsTheDeclaredFieldsAndLeavesMissingOnesNull() throws Exception {
		// A JSON null and an absent key must both leave the field null.
		UserInfo user = JsonParser.parseObject("{\"id\":7,\"account\":\"13100000001\",\"city\":null}", UserInfo.class);
		assertEquals(7, user.getId());
		assertEquals("13100000001", user.getAccount());
		assertNull(user.getCity());
		assertNull(user.getName());
	}
}
