/*
 * Exercises BleHelper against a PillowStandIn through Robolectric's Bluetooth shadows. It covers
 * the command frame it writes, the status it reports when the link is down or a reply stops, and
 * reassembly of a reply split over notifications. One listener records every CallbackData in
 * results. The types read are 1000 after connecting, 1003 for querySummary, 1004 for queryDetail
 * and 1005 for queryVersion.
 */
package com.zendavia.smartpillow.bluetooth;

import static com.zendavia.smartpillow.CloudRule.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;

import pillow.PillowStandIn;

@RunWith(RobolectricTestRunner.class)
public class BleHelperTest {

	private static final String ADDRESS = "C0:FF:EE:00:00:01";
	private PillowStandIn pillow;
	private BleHelper ble;
	/**
	 * A copy-on-write list, so callbacks can add entries while result iterates it from the polling
	 * thread.
	 */
	private final List<CallbackData> results = new CopyOnWriteArrayList<>();

	@Before
	public void start() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		pillow = new PillowStandIn(ADDRESS, "SmartPillow", "V1.0.4");
		pillow.on();
		ble = BleHelper.getInstance(RuntimeEnvironment.getApplication());
		ble.registListener(new IBaseCallback() {
			@Override
			public void onDataCallback(CallbackData cd) {
				results.add(cd);
			}

			@Override
			public void onBleStateChanged(CONNECTION_STATE state) {
			}
		});
	}

	@After
	public void stop() {
		ble.release();
		pillow.off();
	}

	private void connect() throws Exception {
		ble.connectDevice(ADDRESS);
		waitUntil(() -> result(1000) != null);
	}

	/** The pillow sends a detail header with the first 15 of 32 bytes, then falls silent. */
	private void detailHeaderOnly(BluetoothGatt gatt) {
		byte[] header = new byte[20];
		header[0] = (byte) 0xCD;
		header[1] = 13;
		header[2] = 32;
		pillow.notify(gatt.getService(BleHelper.UUID_SERVICE).getCharacteristic(BleHelper.UUID_NOTIFY_CHARACTERISTIC), header);
	}

	/**
	 * Returns the first result of the type or null; entries stay until cleared, so a later wait
	 * can match an earlier result.
	 */
	private CallbackData result(int type) {
		for (CallbackData cd : results) {
			if (cd.getType() == type) return cd;
		}
		return null;
	}

	@Test
	public void frameHoldsCodeLengthArgsAndCrc() throws Exception {
		connect();
		ble.queryDetail(0x01020304);
		// The gatt may have written other frames first, so the wait is for a frame with code 13 in
		// byte 1.
		waitUntil(() -> shadowOf(ble.getGatt()).getLatestWrittenBytes()[1] == 13);
		byte[] head = { (byte) 0xCD, 13, 4, 0, 4, 3, 2, 1 };
		CRC32 crc = new CRC32();
		crc.update(head);
		int c = (int) crc.getValue();
		// Expected frame: 0xCD, code 13, argument length 4 as two bytes lowest first (4, 0), then
		// 0x01020304 lowest byte first (4, 3, 2, 1), then the CRC-32 of those eight bytes, lowest
		// byte first.
		byte[] frame = { (byte) 0xCD, 13, 4, 0, 4, 3, 2, 1, (byte) c, (byte) (c >> 8), (byte) (c >> 16), (byte) (c >> 24) };
		assertArrayEquals(frame, shadowOf(ble.getGatt()).getLatestWrittenBytes());
	}

	@Test
	public void replyThatNeverComesEndsInStatus4() throws Exception {
		connect();
		// With the pillow off after connecting, the query goes unanswered and ends in status 4.
		pillow.off();
		ble.queryVersion();
		waitUntil(() -> result(1005) != null);
		assertEquals(4, result(1005).getStatus());
	}

	@Test
	public void commandWhileDisconnectedEndsInStatus2() {
		// There is no connect, and status 2 is there without waiting, so it is reported at once.
		ble.queryVersion();
		assertEquals(2, result(1005).getStatus());
	}

	@Test
	public void payloadSplitOverNotificationsArrivesWhole() throws Exception {
		// 32 bytes: 15 in the header notification, 17 and 3 CRC bytes in the next, the last CRC byte alone
		byte[] night = new byte[32];
		for (int i = 0; i < night.length; i++) night[i] = (byte) (60 + i);
		pillow.addNight(1700000000, night);
		connect();
		ble.queryDetail(1700000000);
		waitUntil(() -> result(1004) != null);
		assertArrayEquals(night, ((ByteBuffer) result(1004).getResult()).array());
	}

	@Test
	public void requestOrTransferThatStopsEndsInStatus5() throws Exception {
		connect();
		pillow.off();
		// The summary request gets no answer, and the detail transfer stops after its header; both
		// end in status 5.
		ble.querySummary(0);
		waitUntil(() -> result(1003) != null);
		assertEquals(5, result(1003).getStatus());
		ble.queryDetail(0);
		detailHeaderOnly(ble.getGatt());
		waitUntil(() -> result(1004) != null);
		assertEquals(5, result(1004).getStatus());
	}

	@Test
	public void linkDroppedMidTransferIsClosedAndTheNextLinkStartsClean() throws Exception {
		byte[] night = new byte[32];
		Arrays.fill(night, (byte) 70);
		pillow.addNight(1700000000, night);
		connect();
		pillow.off();
		ble.queryDetail(1700000000);
		BluetoothGatt gatt = ble.getGatt();
		detailHeaderOnly(gatt);
		// A disconnect with status 0 must close the gatt; getGatt then returns the reconnect
		// attempt, which is failed with status 133.
		shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 0, BluetoothProfile.STATE_DISCONNECTED);
		assertTrue(shadowOf(gatt).isClosed());
		// the retry finds the pillow off and fails
		BluetoothGatt retry = ble.getGatt();
		shadowOf(retry).getGattCallback().onConnectionStateChange(retry, 133, BluetoothProfile.STATE_DISCONNECTED);
		pillow.on();
		// Clearing results lets result(1004) see only the new transfer; getting all 32 bytes shows
		// nothing of the half-received one was kept.
		results.clear();
		connect();
		ble.queryDetail(1700000000);
		waitUntil(() -> result(1004) != null);
		assertArrayEquals(night, ((ByteBuffer) result(1004).getResult()).array());
	}
}
