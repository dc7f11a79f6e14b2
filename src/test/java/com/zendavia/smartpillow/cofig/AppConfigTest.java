/*
 * Checks AppConfig storage under Robolectric: accounts saved by number, and the device saved for a
 * user. setUp initialises AppConfig with the application before each test, and tearDown clears the
 * GlobalInfo user.
 */
package com.zendavia.smartpillow.cofig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zendavia.smartpillow.bean.AccountInfo;
import com.zendavia.smartpillow.bean.BleDevice;
import com.zendavia.smartpillow.bean.UserInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {

	@Before
	public void setUp() {
		AppConfig.init(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		GlobalInfo.setUser(null);
	}

	@Test
	public void sameAccountSavedTwiceIsOneUpdatedEntryAndDeleteRemovesIt() {
		AppConfig.saveAccount("13800000001", "pw", 1, "t1");
		AppConfig.saveAccount("13800000002", "pw", 2, "t2");
		// Saving an account already stored replaces its entry instead of adding one: the count
		// stays 2, and the updated entry comes after the other one, with its new token.
		AppConfig.saveAccount("13800000001", "pw2", 1, "t3");
		AccountInfo[] accs = AppConfig.getAccount();
		assertEquals(2, AppConfig.getAccountCount());
		assertEquals("13800000002", accs[0].getAccount());
		assertEquals("t3", accs[1].getToken());

		// Deleting by account number leaves only the other entry.
		AppConfig.deleteAccount("13800000002");
		accs = AppConfig.getAccount();
		assertEquals(1, accs.length);
		assertEquals("13800000001", accs[0].getAccount());
	}

	@Test
	public void savedDeviceIsTheUsersDeviceAfterRestartAndNullClearsIt() {
		UserInfo user = new UserInfo();
		user.setId(7);
		user.setAccount("13800000007");
		AppConfig.saveUserInfo(user);
		BleDevice device = new BleDevice();
		device.setAddress("AA:BB:CC:DD:EE:FF");
		AppConfig.saveUserDevice("13800000007", device);

		// 重启：会话为空，用户从存储读回
		GlobalInfo.setUser(AppConfig.getUser(7));
		assertEquals("AA:BB:CC:DD:EE:FF", GlobalInfo.getUserDevice().getAddress());

		// Saving null as the device clears it, so the user read back by id has no device.
		AppConfig.saveUserDevice("13800000007", null);
		GlobalInfo.setUser(AppConfig.getUser(7));
		assertNull(GlobalInfo.getUserDevice());
	}
}
