// Stand-in for the pillow's SUOTA (firmware upgrade) service, not the real firmware: offered by PillowStandIn, it
// keeps the image bytes written to it, answers on its status characteristic as BleHelper's upgrade steps expect
// and takes the reboot signal.
package pillow;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

public class SuotaService {
	private static final UUID SERVICE = UUID.fromString("0000fef5-0000-1000-8000-00805f9b34fb");
	private static final UUID MEM_DEV = UUID.fromString("8082caa8-41a6-4021-91c6-56f9b954cc34");
	private static final UUID GPIO_MAP = UUID.fromString("724249f0-5ec3-4b5f-8804-42345af08651");
	private static final UUID MEM_INFO = UUID.fromString("6c53db25-47a1-45fe-a022-7c92fb334fd4");
	private static final UUID PATCH_LEN = UUID.fromString("9d84b9a3-000c-49d8-9183-855b673fda31");
	private static final UUID PATCH_DATA = UUID.fromString("457871e8-d516-4ca1-9116-57d0b17b9cb2");
	private static final UUID STATUS = UUID.fromString("5f78df94-798c-46f5-990a-b3eb6a065c88");
	private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	/** SPOTA status values: image memory ready, block or image complete, invalid memory device. */
	private static final int IMG_STARTED = 0x10, CMP_OK = 0x02, INVALID_MEM_TYPE = 0x08;

	private final PillowStandIn pillow;
	private final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
	private final BluetoothGattCharacteristic status;
	private final ByteArrayOutputStream image = new ByteArrayOutputStream();
	private int patchLen;
	private int blockBytes;
	private volatile boolean rebooted;

	/** Adds the service to the pillow; its writes come to onWrite on the pillow's thread. */
	public SuotaService(PillowStandIn pillow) {
		this.pillow = pillow;
		int write = BluetoothGattCharacteristic.PROPERTY_WRITE;
		add(MEM_DEV, write | BluetoothGattCharacteristic.PROPERTY_READ);
		add(GPIO_MAP, write);
		add(MEM_INFO, BluetoothGattCharacteristic.PROPERTY_READ);
		add(PATCH_LEN, write);
		add(PATCH_DATA, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
		status = add(STATUS, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
		status.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
		pillow.addService(service, this::onWrite);
	}

	private BluetoothGattCharacteristic add(UUID uuid, int properties) {
		BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties,
				BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
		service.addCharacteristic(c);
		return c;
	}

	private void onWrite(BluetoothGattCharacteristic c, byte[] value) {
		ByteBuffer b = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
		UUID uuid = c.getUuid();
		if (MEM_DEV.equals(uuid)) {
			int command = b.getInt() >>> 24;
			if (command == 0xFD) {
				rebooted = true;
			} else if (command == 0xFE) {
				status(CMP_OK);
			} else if (command == 0x13) {
				image.reset();
				blockBytes = 0;
				status(IMG_STARTED);
			} else {
				status(INVALID_MEM_TYPE);
			}
		} else if (PATCH_LEN.equals(uuid)) {
			patchLen = b.getShort() & 0xFFFF;
		} else if (PATCH_DATA.equals(uuid)) {
			image.write(value, 0, value.length);
			blockBytes += value.length;
			if (blockBytes >= patchLen) {
				blockBytes = 0;
				status(CMP_OK);
			}
		}
	}

	private void status(int value) {
		pillow.notify(status, new byte[] { (byte) value });
	}

	/** The image bytes received since the memory device was set. */
	public byte[] getImage() {
		return image.toByteArray();
	}

	public boolean isRebooted() {
		return rebooted;
	}
}
