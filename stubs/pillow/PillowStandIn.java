// Stand-in for the sleep pillow (a BLE device), not the real firmware: under Robolectric's Bluetooth
// shadows it advertises to LE scans while on, accepts the GATT connection, and answers BleHelper's
// 0xCD frames (10 time, 11 realtime on/off, 12 summary, 13 detail, 14 version, 15 realtime data) from
// its own thread. Further services (SUOTA) are added with addService.
package pillow;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.zip.CRC32;

import static org.robolectric.Shadows.shadowOf;

public class PillowStandIn {
	private static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	private static final UUID WRITE = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
	private static final UUID NOTIFY = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
	private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/** Rates sent in each realtime frame. */
	public volatile int heartRate = 66, breathRate = 16;

	private final String address, version;
	private final BluetoothDevice device;
	private final Handler main = new Handler(Looper.getMainLooper());
	/** start time (s) -> 4 bytes a minute: heart rate, breath rate, status, status value */
	private final TreeMap<Integer, byte[]> nights = new TreeMap<>();
	private final Map<BluetoothGattService, BiConsumer<BluetoothGattCharacteristic, byte[]>> services = new ConcurrentHashMap<>();
	public final SuotaService suota = new SuotaService(this);
	private final Set<BluetoothGattCharacteristic> notifying = ConcurrentHashMap.newKeySet();
	private final BluetoothGattCharacteristic notify;
	private volatile boolean on;
	private ScheduledExecutorService thread;
	private ScheduledFuture<?> realtime;
	private volatile BluetoothGatt gatt;
	private volatile BluetoothGattCallback app;

	/** @param version as the app shows it, e.g. "V1.0.3"; sent as 'V','1','0','3' */
	public PillowStandIn(String address, String name, String version) {
		this.address = address;
		this.version = version.replace(".", "");
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setGattConnectionInterceptor(this::connected);
		BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		service.addCharacteristic(new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		notify = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		notify.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(notify);
		addService(service, (c, value) -> answer(value));
	}

	/** Offers a further service on each new connection; writes to its characteristics go to onWrite on the pillow's thread. */
	public void addService(BluetoothGattService service, BiConsumer<BluetoothGattCharacteristic, byte[]> onWrite) {
		services.put(service, onWrite);
	}

	public synchronized void addNight(long startTimeSeconds, byte[] minuteRecords) {
		nights.put((int) startTimeSeconds, minuteRecords);
	}

	/** Powers on: advertises every 100 ms and accepts connections. */
	public synchronized void on() {
		if (!on) {
			on = true;
			thread = Executors.newSingleThreadScheduledExecutor(r -> {
				Thread t = new Thread(r, "pillow " + address);
				t.setDaemon(true);
				return t;
			});
			main.post(this::advertise);
		}
	}

	/** Powers off: no more advertising or answers; a link already open is left for the app's timeouts to find. */
	public synchronized void off() {
		on = false;
		if (thread != null) thread.shutdownNow();
	}

	private void advertise() {
		if (!on) return;
		for (BluetoothAdapter.LeScanCallback cb : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
			cb.onLeScan(device, -60, new byte[0]);
		}
		main.postDelayed(this::advertise, 100);
	}

	private void connected(BluetoothGatt g) {
		if (!on) return;
		ShadowBluetoothGatt sg = shadowOf(g);
		app = sg.getGattCallback();
		sg.setGattCallback(new Link());
		services.keySet().forEach(sg::addDiscoverableService);
		notifying.clear();
		gatt = g;
		later(() -> realtime(false));
		main.postDelayed(() -> sg.notifyConnection(address), 10);
	}

	/** Runs r on the pillow's thread a few ms from now, while on. */
	private synchronized void later(Runnable r) {
		if (on) thread.schedule(r, 5, TimeUnit.MILLISECONDS);
	}

	/** Notifies the app of a new value of c, if the app enabled its notifications. */
	public void notify(BluetoothGattCharacteristic c, byte[] value) {
		BluetoothGatt g = gatt;
		if (g == null || shadowOf(g).isClosed() || !notifying.contains(c)) return;
		c.setValue(value);
		app.onCharacteristicChanged(g, c);
	}

	private void answer(byte[] f) {
		if (f.length < 8 || f[0] != (byte) 0xCD) return;
		ByteBuffer args = ByteBuffer.wrap(f, 4, f.length - 8).order(ByteOrder.LITTLE_ENDIAN);
		switch (f[1]) {
		case 10:
			send(reply(10, 0, new byte[0]));
			break;
		case 11:
			realtime(args.get() != 0);
			send(reply(11, 0, new byte[0]));
			break;
		case 12:
			send(reply(12, 0, summaries(args.getInt())));
			break;
		case 13:
			byte[] night = night(args.getInt());
			send(night == null ? reply(13, 1, new byte[0]) : reply(13, 0, night));
			break;
		case 14:
			send(reply(14, 0, version.getBytes(StandardCharsets.US_ASCII)));
			break;
		default:
			break;
		}
	}

	/** 8 bytes a night from start on: start time, minute count, 2 reserved bytes. */
	private synchronized byte[] summaries(int start) {
		Map<Integer, byte[]> after = nights.tailMap(start);
		ByteBuffer b = ByteBuffer.allocate(after.size() * 8).order(ByteOrder.LITTLE_ENDIAN);
		after.forEach((time, records) -> b.putInt(time).putShort((short) (records.length / 4)).putShort((short) 0));
		return b.array();
	}

	private synchronized byte[] night(int start) {
		return nights.get(start);
	}

	private synchronized void realtime(boolean enable) {
		if (realtime != null) realtime.cancel(false);
		realtime = enable ? thread.scheduleAtFixedRate(() -> send(frame(15, 2, (byte) heartRate, (byte) breathRate)), 5, 1000, TimeUnit.MILLISECONDS) : null;
	}

	/** A whole frame in 20-byte notifications. */
	private void send(byte[] f) {
		for (int i = 0; i < f.length; i += 20) {
			notify(notify, Arrays.copyOfRange(f, i, Math.min(i + 20, f.length)));
		}
	}

	/** Header 0xCD, code, payload length, status; then the payload and the CRC. */
	private static byte[] reply(int code, int status, byte[] payload) {
		byte[] body = new byte[payload.length + 1];
		body[0] = (byte) status;
		System.arraycopy(payload, 0, body, 1, payload.length);
		return frame(code, payload.length, body);
	}

	/** 0xCD, code, 2-byte length, body, then the CRC32 of all before it; little-endian. */
	private static byte[] frame(int code, int length, byte... body) {
		ByteBuffer b = ByteBuffer.allocate(4 + body.length + 4).order(ByteOrder.LITTLE_ENDIAN);
		b.put((byte) 0xCD).put((byte) code).putShort((short) length).put(body);
		CRC32 crc = new CRC32();
		crc.update(b.array(), 0, b.position());
		return b.putInt((int) crc.getValue()).array();
	}

	/** The pillow's side of the link: sees the app's writes, hands every event on to the app. */
	private class Link extends BluetoothGattCallback {
		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			app.onConnectionStateChange(g, status, newState);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			app.onServicesDiscovered(g, status);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			app.onCharacteristicRead(g, c, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			byte[] value = c.getValue().clone();
			BiConsumer<BluetoothGattCharacteristic, byte[]> handler = services.get(c.getService());
			later(() -> handler.accept(c, value));
			app.onCharacteristicWrite(g, c, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
			if (CCC.equals(d.getUuid()) && Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
				notifying.add(d.getCharacteristic());
			}
			app.onDescriptorWrite(g, d, status);
		}

		@Override
		public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
			app.onMtuChanged(g, mtu, status);
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
			app.onReadRemoteRssi(g, rssi, status);
		}
	}
}
