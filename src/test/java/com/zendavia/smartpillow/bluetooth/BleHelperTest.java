package com.zendavia.smartpillow.bluetooth;

import static com.zendavia.smartpillow.CloudRule.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;

import pillow.PillowStandIn;

@RunWith(RobolectricTestRunner.class)
public class BleHelperTest {

	private static final String ADDRESS = "C0:FF:EE:00:00:01";
	private PillowStandIn pillow;
	private BleHelper ble;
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
		waitUntil(() -> shadowOf(ble.getGatt()).getLatestWrittenBytes()[1] == 13);
		byte[] head = { (byte) 0xCD, 13, 4, 0, 4, 3, 2, 1 };
		CRC32 crc = new CRC32();
		crc.update(head);
		int c = (int) crc.getValue();
		byte[] frame = { (byte) 0xCD, 13, 4, 0, 4, 3, 2, 1, (byte) c, (byte) (c >> 8), (byte) (c >> 16), (byte) (c >> 24) };
		assertArrayEquals(frame, shadowOf(ble.getGatt()).getLatestWrittenBytes());
	}

	@Test
	public void replyThatNeverComesEndsInStatus4() throws Exception {
		connect();
		pillow.off();
		ble.queryVersion();
		waitUntil(() -> result(1005) != null);
		assertEquals(4, result(1005).getStatus());
	}

	@Test
	public void commandWhileDisconnectedEndsInStatus2() {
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
}
