/*
 * Checks the firmware upgrade offered on the Mine tab of MainActivity. login puts a user and the
 * shared device into GlobalInfo before each test, and openMine builds main and shows the tab.
 * dialogTitle and confirm read and answer the latest alert. The first test runs a full upload to a
 * PillowStandIn, a repeat, and a failing third; the second checks which versions get the offer.
 */
package com.zendavia.smartpillow.fragment;

import static com.zendavia.smartpillow.CloudRule.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import com.zendavia.smartpillow.R;
import com.zendavia.smartpillow.activity.MainActivity;
import com.zendavia.smartpillow.bean.BleDevice;
import com.zendavia.smartpillow.bluetooth.BleHelper;
import com.zendavia.smartpillow.bean.UserInfo;
import com.zendavia.smartpillow.cofig.GlobalInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.UUID;

import pillow.PillowStandIn;

@RunWith(RobolectricTestRunner.class)
public class FirmwareUpgradeTest {

	private static final String ADDRESS = "AA:BB:CC:DD:EE:06";
	/**
	 * The tests change this object's version to set what the Mine screen compares against.
	 */
	private final BleDevice device = new BleDevice();
	private ActivityController<MainActivity> controller;
	private PillowStandIn pillow;

	@Before
	public void login() {
		UserInfo user = new UserInfo();
		user.setId(6);
		user.setAccount("13800000006");
		GlobalInfo.setUser(user);
		device.setAddress(ADDRESS);
		GlobalInfo.setUserDevice(device);
	}

	@After
	public void stop() {
		controller.destroy();
		if (pillow != null) {
			pillow.off();
		}
		GlobalInfo.setUser(null);
	}

	private MainActivity openMine(boolean connected) throws Exception {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		if (connected) {
			waitUntil(BleHelper.getInstance(main)::isConnected);
		}
		main.findViewById(R.id.rb_mine).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	private static String dialogTitle() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Gives null when there is no alert or the latest is closed, so waitUntil can poll it.
		return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getTitle());
	}

	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void olderPillowTakesTheBundledImageAndReboots() throws Exception {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		pillow = new PillowStandIn(ADDRESS, "SmartPillow", "V1.0.3");
		pillow.on();
		MainActivity main = openMine(true);
		String prompt = main.getString(R.string.title_upgrade_title);

		// Connected to a V1.0.3 pillow, the prompt opens by itself once the tab is shown, with no
		// tap.
		waitUntil(() -> prompt.equals(dialogTitle()));
		confirm();
		waitUntil(() -> "Upload completed".equals(dialogTitle()));
		// The progress dialog is kept so the failing run can check that it closed.
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().stream()
				.filter(d -> d instanceof ProgressDialog).findFirst().get();
		assertEquals(100, progress.getProgress());
		confirm();
		waitUntil(pillow.suota::isRebooted);
		// After the second confirm the pillow reboots, holding exactly the bytes of the bundled
		// image.
		assertArrayEquals(Files.readAllBytes(Paths.get("src/main/resources/dsp_app_104.img")), pillow.suota.getImage());

		// a second upgrade in the same screen, then a third that the pillow fails (0x04, a CRC mismatch)
		device.setVersion("V1.0.3");
		// With the shared device back at V1.0.3, a tap on the version offers the upgrade again.
		main.findViewById(R.id.tv_firmware_ver).performClick();
		confirm();
		waitUntil(() -> "Upload completed".equals(dialogTitle()));
		main.findViewById(R.id.tv_firmware_ver).performClick();
		pillow.off();
		confirm();
		shadowOf(Looper.getMainLooper()).idle();
		// The pillow is off, so the failing status byte is pushed by hand on the SPOTA service;
		// the error title must follow and the progress dialog must close.
		pillow.notify(BleHelper.getInstance(main).getGatt().getService(BleHelper.SPOTA_SERVICE_UUID)
				.getCharacteristic(UUID.fromString("5f78df94-798c-46f5-990a-b3eb6a065c88")), new byte[] { 4 });
		waitUntil(() -> "An error occurred.".equals(dialogTitle()));
		assertFalse(progress.isShowing());
	}

	@Test
	public void tappingTheVersionOffersOnlyANewerImage() throws Exception {
		MainActivity main = openMine(false);
		View version = main.findViewById(R.id.tv_firmware_ver);
		// Not connected, so only a tap opens a prompt; none of these versions gets one, while
		// V1.0.3, older than V1.0.4, does.
		for (String ver : new String[] { "V1.0.4", "V1.1.0", "" }) {
			device.setVersion(ver);
			version.performClick();
			assertNull(ver, dialogTitle());
		}
		device.setVersion("V1.0.3");
		version.performClick();
		assertEquals(main.getString(R.string.title_upgrade_title), dialogTitle());
	}
}
