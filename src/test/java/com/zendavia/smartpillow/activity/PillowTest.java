/*
 * Runs MainActivity against PillowStandIn devices and the CloudRule service to check binding and
 * live data. The first test signs in, lets main ask for Bluetooth, picks a pillow in
 * DeviceListActivity and checks that the device is stored and bound, then restarts main to see it
 * reconnect by itself. The second starts with a saved device and checks live rates, the heart
 * graph, the change-device request and the version on the Mine tab. Each test must set controller
 * and pillow, since stop uses both.
 */
package com.zendavia.smartpillow.activity;

import static com.zendavia.smartpillow.CloudRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.zendavia.smartpillow.CloudRule;
import com.zendavia.smartpillow.R;
import com.zendavia.smartpillow.bean.BleDevice;
import com.zendavia.smartpillow.bean.UserInfo;
import com.zendavia.smartpillow.bluetooth.BleHelper;
import com.zendavia.smartpillow.cofig.AppConfig;
import com.zendavia.smartpillow.cofig.GlobalInfo;
import com.zendavia.smartpillow.util.HttpUtil;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

import pillow.PillowStandIn;

@RunWith(RobolectricTestRunner.class)
public class PillowTest {

	private static final String ADDRESS = "C0:FF:EE:00:00:01", PHONE = "13800000008";
	@Rule
	public CloudRule rule = new CloudRule();
	private PillowStandIn pillow;
	private ActivityController<MainActivity> controller;

	@After
	public void stop() {
		controller.destroy();
		pillow.off();
	}

	private MainActivity startMain() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		return controller.get();
	}

	@Test
	public void bindsPickedPillowAndConnectsItOnNextStart() throws Exception {
		rule.register(PHONE, "secret8");
		CloudRule.nextStarted(rule.login(PHONE, "secret8"));
		pillow = new PillowStandIn(ADDRESS, "SmartPillow", "V1.0.3");
		pillow.on();
		// A second pillow with no name is on as well; the picker below lists only one entry, so
		// the unnamed one is left out.
		new PillowStandIn("C0:FF:EE:00:00:02", null, "V1.0.3").on();

		MainActivity main = startMain();
		// Bluetooth starts off, so the first thing main starts is the enable request; the adapter
		// is switched on before RESULT_OK is fed back.
		Intent enable = shadowOf(main).getNextStartedActivity();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(main).receiveResult(enable, Activity.RESULT_OK, null);

		Intent pick = shadowOf(main).getNextStartedActivity();
		// The picker is built from the intent main started, and a second of looper time lets its
		// list fill.
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, pick).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		ListView devices = list.findViewById(R.id.list);
		assertEquals(1, devices.getCount());
		shadowOf(devices).performItemClick(0);
		// Robolectric does not pass results between activities, so the picker's result code and
		// intent go to main by hand.
		shadowOf(main).receiveResult(pick, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());

		// Binding ends asynchronously: the device is stored for the account with the version the
		// pillow reported, and the bound-device list holds the address without colons.
		waitUntil(() -> AppConfig.getUserDevice(PHONE) != null);
		assertEquals("V1.0.3", AppConfig.getUserDevice(PHONE).getVersion());
		assertTrue(HttpUtil.sendGet("https://api.pillowcloud.example/api/user/me/bind/devices", null).contains("C0FFEE000001"));

		// A fresh main with the same user must connect to the saved device without any picking.
		controller.destroy();
		GlobalInfo.setUser(GlobalInfo.getUser());
		startMain();
		BleHelper ble = BleHelper.getInstance(main);
		waitUntil(ble::isConnected);
		assertEquals(ADDRESS, ble.getAddress());
	}

	@Test
	public void showsLiveRatesGraphVersionAndChangesDevice() throws Exception {
		UserInfo user = new UserInfo();
		user.setAccount(PHONE);
		BleDevice device = new BleDevice();
		device.setAddress(ADDRESS);
		device.setVersion("V1.0.0");
		// The saved device says V1.0.0 while the pillow reports V1.0.4; the Mine tab must show the
		// reported version.
		AppConfig.saveUserDevice(PHONE, device);
		GlobalInfo.setUser(user);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		pillow = new PillowStandIn(ADDRESS, "SmartPillow", "V1.0.4");
		pillow.heartRate = 72;
		pillow.breathRate = 18;
		pillow.on();

		MainActivity main = startMain();
		TextView heart = main.findViewById(R.id.tv_heart_rate);
		waitUntil(() -> "72".equals(heart.getText().toString()));
		assertEquals("18", ((TextView) main.findViewById(R.id.tv_breath_rate)).getText().toString());
		assertEquals(main.getString(R.string.status_connect_, ""), ((TextView) main.findViewById(R.id.tv_connect_status)).getText().toString());
		// The heart graph keeps its samples in a private points list, read here by reflection; the
		// first sample's y is the heart rate.
		List<PointF> points = ReflectionHelpers.getField(main.findViewById(R.id.graph_heart), "points");
		waitUntil(() -> !points.isEmpty());
		assertEquals(72f, points.get(0).y, 0f);

		main.findViewById(R.id.change_device).performClick();
		ShadowActivity.IntentForResult change = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(DeviceListActivity.class.getName(), change.intent.getComponent().getClassName());
		// Change device starts the picker for a result under request code 100.
		assertEquals(100, change.requestCode);

		main.findViewById(R.id.rb_mine).performClick();
		waitUntil(() -> "V1.0.4".equals(((TextView) main.findViewById(R.id.tv_firmware_ver)).getText().toString()));
	}
}
