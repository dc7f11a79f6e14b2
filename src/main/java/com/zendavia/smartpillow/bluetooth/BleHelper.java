/*
 * Manages one Bluetooth LE link to a device. It scans, connects and retries, sends framed
 * commands, rebuilds the replies the device notifies, and sends a firmware image in chunks over a
 * second GATT service. buildPacket frames each command and SEND_DATA_QUEUE holds it. A
 * SendDataTask thread writes the queued commands one at a time and retries each write until
 * onCharacteristicWrite has fired. Replies arrive in mGattCallback.onCharacteristicChanged, which
 * either adds them to an open summary or detail download or matches them to a pending command code
 * in cacheMethod, then passes a CallbackData to every registered IBaseCallback. Command, download
 * and connect timeouts and the delayed discovery steps all run on mHandler, and disconnect()
 * cancels them all, while firmware steps and GATT read results go out as broadcast Intents instead
 * of listener calls.
 */
package com.zendavia.smartpillow.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.zendavia.smartpillow.bean.BleDevice;
import com.zendavia.smartpillow.bean.RealtimeData;
import com.zendavia.smartpillow.fragment.MineFragment;
import com.zendavia.smartpillow.util.ByteUtil;
import com.zendavia.smartpillow.util.FirmwareFile;
import com.zendavia.smartpillow.util.LogUtil;
import com.zendavia.smartpillow.util.StringUtil;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

/**
 * One instance per process, created lazily by getInstance. All connection, download and
 * firmware-transfer state lives in its fields, so only one device link can be handled at a time.
 */
public class BleHelper {
	private final static String TAG = BleHelper.class.getSimpleName();
	private static BleHelper instance;

	public static final int REQCODE_OPEN_BT = 0x0100;
	/**
	 * Default scan length in milliseconds. scanBleDevice(listener) passes it on, and stopScanTask
	 * is posted with this delay to end the scan and call onScanFinish.
	 */
	public static final int SCAN_PERIOD = 12000;
	/** 连接超时10秒 */
	public static final int CONNECT_TIMEOUT = 10000;
	/** 指令超时时间 */
	public static final int METHOD_TIMEOUT = 3000;
	
	/**
	 * Intent action for firmware progress. sendBlock sends it with an int "progress" extra only
	 * when the percentage changes.
	 */
	public static final String ACTION_UPGRADE_PROGRESS = "UpgradeProgress";
	/**
	 * Intent action for GATT results. Steps, error codes and read values arrive as extras such as
	 * "step", "error", "status", "characteristic", "value" or one of the suota keys.
	 */
	public static final String BLUETOOTH_GATT_UPDATE = "BluetoothGattUpdate";

	private static final int MSG_CONNECT_STATE = 1;
	private static final int MSG_DATA = 2;
	private static final int MSG_SYNC_DATA_PROGRESS = 3;

	/**
	 * Sent as the "error" extra when any descriptor write fails, or when a characteristic write
	 * fails before the reboot signal.
	 */
	public static final int ERROR_COMMUNICATION = 0xFFFF;
	public static final int ERROR_SUOTA_NOT_FOUND = 0xFFFE;

	/**
	 * Placed in the top byte of the value that setSpotaMemDev writes; see getSpotaMemDev.
	 */
	public static final int MEMORY_TYPE_EXTERNAL_SPI = 0x13;
	/**
	 * Values written to the memory-device characteristic by sendEndSignal and reboot respectively.
	 */
	public static final int END_SIGNAL = 0xFE000000;
	public static final int REBOOT_SIGNAL = 0xFD000000;

	/**
	 * Command service. Packets are written to the fff1 characteristic, and replies are notified on
	 * fff2 once its 0x2902 descriptor has been written.
	 */
	public static final UUID UUID_SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	public static final UUID UUID_WRITE_CHARACTERISTIC = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
	public static final UUID UUID_NOTIFY_CHARACTERISTIC = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
	public static final UUID UUID_NOTIFY_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	
	/**
	 * Firmware-update service. onServicesDiscovered keeps its characteristics in the gc* fields
	 * below, and upgradeAble() needs all six of them.
	 */
	public static final UUID SPOTA_SERVICE_UUID = UUID.fromString("0000fef5-0000-1000-8000-00805f9b34fb");
	
	// Characteristic UUIDs
		private static final UUID SPOTA_MEM_DEV_UUID = UUID.fromString("8082caa8-41a6-4021-91c6-56f9b954cc34");
		private static final UUID SPOTA_PATCH_DATA_UUID = UUID.fromString("457871e8-d516-4ca1-9116-57d0b17b9cb2");
		private static final UUID SPOTA_PATCH_LEN_UUID = UUID.fromString("9d84b9a3-000c-49d8-9183-855b673fda31");
		private static final UUID SPOTA_GPIO_MAP_UUID = UUID.fromString("724249f0-5eC3-4b5f-8804-42345af08651");
		private static final UUID SPOTA_SERV_STATUS_UUID = UUID.fromString("5f78df94-798c-46f5-990a-b3eb6a065c88");
		private static final UUID SPOTA_MEM_INFO_UUID = UUID.fromString("6c53db25-47a1-45fe-a022-7c92fb334fd4");
		
		/**
		 * Read through queueReadSuotaInfo and readNextCharacteristic. onCharacteristicRead
		 * broadcasts each as an int under its own extra key.
		 */
		public static final UUID SUOTA_VERSION_UUID = UUID.fromString("64B4E8B5-0DE5-401B-A21D-ACC8DB3B913A");
		public static final UUID SUOTA_PATCH_DATA_CHAR_SIZE_UUID = UUID.fromString("42C3DFDD-77BE-4D9C-8454-8F875267FB3B");
		public static final UUID SUOTA_MTU_UUID = UUID.fromString("B7DE1EEA-823D-43BB-A3AF-C4903DFCE23C");
		public static final UUID SUOTA_L2CAP_PSM_UUID = UUID.fromString("61C8849C-F639-4765-946E-5C3419BEBB2A");
		
		// Device Information Service
		
		private static final UUID ORG_BLUETOOTH_SERVICE_DEVICE_INFORMATION = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
		// Characteristic UUIDs
		private static final UUID ORG_BLUETOOTH_CHARACTERISTIC_MANUFACTURER_NAME_STRING = UUID.fromString("00002A29-0000-1000-8000-00805f9b34fb");
		/**
		 * Of these device-information characteristics, only manufacturer, model, firmware and
		 * software revision are queued by queueReadDeviceInfo. onCharacteristicRead numbers those
		 * four 0 to 3.
		 */
		private static final UUID ORG_BLUETOOTH_CHARACTERISTIC_MODEL_NUMBER_STRING = UUID.fromString("00002A24-0000-1000-8000-00805f9b34fb");
		private static final UUID ORG_BLUETOOTH_CHARACTERISTIC_SERIAL_NUMBER_STRING = UUID.fromString("00002A25-0000-1000-8000-00805f9b34fb");
		private static final UUID ORG_BLUETOOTH_CHARACTERISTIC_HARDWARE_REVISION_STRING = UUID.fromString("00002A27-0000-1000-8000-00805f9b34fb");
		private static final UUID ORG_BLUETOOTH_CHARACTERISTIC_FIRMWARE_REVISION_STRING = UUID.fromString("00002A26-0000-1000-8000-00805f9b34fb");
		private static final UUID ORG_BLUETOOTH_CHARACTERISTIC_SOFTWARE_REVISION_STRING = UUID.fromString("00002A28-0000-1000-8000-00805f9b34fb");
		private static final UUID ORG_BLUETOOTH_CHARACTERISTIC_SYSTEM_ID = UUID.fromString("00002A23-0000-1000-8000-00805f9b34fb");
		private static final UUID ORG_BLUETOOTH_CHARACTERISTIC_IEEE_11073 = UUID.fromString("00002A2A-0000-1000-8000-00805f9b34fb");
		private static final UUID ORG_BLUETOOTH_CHARACTERISTIC_PNP_ID = UUID.fromString("00002A50-0000-1000-8000-00805f9b34fb");

	/**
	 * Outgoing command packets, static and shared. offer() drops a packet when 100 are already
	 * waiting, and each new SendDataTask clears whatever is left from the previous link.
	 */
	private static final BlockingQueue<byte[]> SEND_DATA_QUEUE = new ArrayBlockingQueue<byte[]>(100);
	/**
	 * Characteristics waiting to be read. The queueRead* methods fill it and each
	 * readNextCharacteristic call takes one.
	 */
	public static final Queue<BluetoothGattCharacteristic> characteristicsQueue = new ArrayDeque<BluetoothGattCharacteristic>();
	/**
	 * Lock for the double-checked creation in getInstance.
	 */
	private static final byte[] mLock = new byte[0];

	private short contentLen;
	/**
	 * Summary download buffer, sized from the header length. summaryDataLen is the expected byte
	 * count and the buffer position is how many bytes have arrived.
	 */
	private ByteBuffer summaryData;
	private short summaryDataLen;

	/**
	 * Detail download buffer, handled like summaryData, with detailDataLen as its target size.
	 */
	private ByteBuffer detailData;
	private short detailDataLen;
	private short readLen;

	/**
	 * Address of the current or last target. connectDevice compares against it to reuse a live
	 * link, and tryReconnect reconnects to it.
	 */
	private String bleAddress;
	private BleScanListener bleScanListener;
	private boolean mScanning;
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * The current link. Every GATT callback that checks gatt against it ignores events from a link
	 * that has since been replaced or closed.
	 */
	private BluetoothGatt mBluetoothGatt;

	private SendDataTask sendDataTask;

	/**
	 * Set by onCharacteristicWrite for any write result on any characteristic. SendDataTask clears
	 * it before each packet and polls it to stop retrying.
	 */
	private boolean mSendOk;
	private BluetoothGattCharacteristic gcWrite, gcNotify;
	
	
	/**
	 * Reused by buildPacket, which resets it before each checksum.
	 */
	private CRC32 crc32 = new CRC32();
	/**
	 * Fires command timeouts: the message what is the command code (1000, 1001, 1002 or 1005),
	 * sent METHOD_TIMEOUT ms after the command. It also runs every posted Runnable. It is built
	 * without a Looper, so it runs on the looper of the thread that constructed BleHelper.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Boxing to Integer makes List.remove(Object) match the code by value instead of
			// removing by list index.
			Integer method = msg.what;
			// Only a command that is still pending gets status 4. A reply that already removed the
			// code leaves nothing to report.
			if (cacheMethod.contains(method)) {
				cacheMethod.remove(method);
				CallbackData cd = new CallbackData();
				cd.setType(method);
				cd.setStatus(4);
				dataCallback(cd);
			}
		}
	};

	/**
	 * Registered result and state listeners. registListener rejects duplicates and dataCallback
	 * prunes null entries.
	 */
	private ArrayList<IBaseCallback> mListeners = new ArrayList<IBaseCallback>();
	/**
	 * Codes of commands that were sent but not yet answered or timed out. It is a synchronized
	 * list because onCharacteristicChanged, mHandler and the command methods all change it.
	 */
	private List<Integer> cacheMethod = Collections.synchronizedList(new ArrayList<Integer>());
	private Context mContext;
	private BluetoothManager mBluetoothManager;
	/**
	 * Inactivity limit in ms for summary and detail downloads, applied both while waiting for the
	 * header and between chunks.
	 */
	private int downloadTimeout = METHOD_TIMEOUT;

	/**
	 * Runs when a summary download stalls or no header arrives. It drops any partial data and
	 * reports type 1003 with status 5, and that result passing through dataCallback also allows
	 * the next querySummary.
	 */
	private Runnable summaryTimeoutTask = new Runnable() {

		@Override
		public void run() {
			isSummaryData = false;
			summaryDataLen = 0;
			summaryData = null;

			CallbackData cd = new CallbackData();
			cd.setType(1003);
			cd.setStatus(5);
			dataCallback(cd);
		}
	};

	/**
	 * Same as summaryTimeoutTask, for detail downloads, reporting type 1004 with status 5.
	 */
	private Runnable detailTimeoutTask = new Runnable() {

		@Override
		public void run() {
			isDetailData = false;
			detailDataLen = 0;
			detailData = null;

			CallbackData cd = new CallbackData();
			cd.setType(1004);
			cd.setStatus(5);
			dataCallback(cd);
		}
	};

	/**
	 * Addresses already reported during the current scan. It is cleared at each start and stop, so
	 * a device is reported at most once per scan.
	 */
	private ArrayList<String> scanedDeviceAddress = new ArrayList<String>();
	private final Runnable stopScanTask = new Runnable() {
		@Override
		public void run() {
			stopScan();
		}
	};

	private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			String deviceName = device.getName();
			// Devices with no name are skipped, and an address already in scanedDeviceAddress is
			// not reported again.
			if ((null != bleScanListener) && !TextUtils.isEmpty(deviceName) && !scanedDeviceAddress.contains(device.getAddress())) {
				scanedDeviceAddress.add(device.getAddress());
				// 回调给Activity或者Service处理
				BleDevice bleDeivce = new BleDevice();
				bleDeivce.setModelName(deviceName);
				bleDeivce.setDeviceName(deviceName);
				bleDeivce.setAddress(device.getAddress());
				bleScanListener.onBleScan(bleDeivce);
			}
		}
	};

	/**
	 * Posted 200 ms after the link comes up. It runs discoverServices on mHandler's thread and
	 * only logs whether the request was accepted.
	 */
	private Runnable discoverTask = new Runnable() {

		@Override
		public void run() {
			boolean result = mBluetoothGatt.discoverServices();
			LogUtil.log(TAG + " discoverServices res:" + result);
		}
	};

	/**
	 * False while a summary query is outstanding. querySummary refuses to start another until
	 * dataCallback sees a type 1003 result.
	 */
	private boolean isSummaryDownloadOver = true;
	/**
	 * True from a valid summary header until the buffer is filled or times out. While it is set,
	 * every notification is added as payload.
	 */
	private boolean isSummaryData = false;

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		// Final connect step, posted 200 ms after discovery. It cancels the connect timeout and
		// enables notifications on gcNotify. It then marks the link connected, which starts
		// SendDataTask and queues the time sync, and tells the listeners.
		private Runnable setNotifyTask = new Runnable() {
			
			@Override
			public void run() {
				LogUtil.log(TAG + " connect device ok----------");
				mHandler.removeCallbacks(connectTimeoutTask);
				// 连接并可以发现服务
				setCharacteristicNotification(gcNotify, true);
				setConnectionState(BluetoothProfile.STATE_CONNECTED);
				callbackState(CONNECTION_STATE.CONNECTED);
			}
		};
		@Override
		public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				LogUtil.log(TAG+" MTU request success mtu:"+mtu);
				Intent intent = new Intent(BLUETOOTH_GATT_UPDATE);
				intent.putExtra("suotaMtu", mtu);
				mContext.sendBroadcast(intent);
			} else {
				LogUtil.log(TAG+" MTU request failure status:"+status);
			}
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// Events from an older or closed link are ignored.
			if (gatt != mBluetoothGatt)
				return;

			String log = TAG + " onConnectionStateChange" +" status:"+status+",newState:"+newState+",connS:"+getConnectionState();
			LogUtil.log(log);
			// Discovery is delayed 200 ms, and any earlier pending discovery is removed so only
			// one runs.
			if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
				mHandler.removeCallbacks(discoverTask);
				// 可以查找DEVICE的服务
				mHandler.postDelayed(discoverTask, 200);
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// A link that drops before notifications are enabled must not later be reported as
				// connected by a pending setNotifyTask.
				mHandler.removeCallbacks(setNotifyTask);
				// When tryReconnect declines, the link is torn down and listeners get DISCONNECT.
				if (!tryReconnect()) {
					disconnect(true);
				}
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (gatt != mBluetoothGatt)
				return;
			
			// A failed discovery does nothing here. The pending connectTimeoutTask then closes the
			// link.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				
				// The firmware service is optional; upgradeAble() reports whether all its
				// characteristics were found.
				BluetoothGattService gattService_upgrade = gatt.getService(SPOTA_SERVICE_UUID);
				if(gattService_upgrade != null){
					gcReboot = gattService_upgrade.getCharacteristic(SPOTA_MEM_DEV_UUID);
					gcGPIO = gattService_upgrade.getCharacteristic(SPOTA_GPIO_MAP_UUID);
					gcMemInfo = gattService_upgrade.getCharacteristic(SPOTA_MEM_INFO_UUID);
					gcLen = gattService_upgrade.getCharacteristic(SPOTA_PATCH_LEN_UUID);
					gcUpgrade = gattService_upgrade.getCharacteristic(SPOTA_PATCH_DATA_UUID);
					gcDevNotify = gattService_upgrade.getCharacteristic(SPOTA_SERV_STATUS_UUID);
					
					LogUtil.log(TAG + " find upgrade service-------------");
				}
				// The command service is required. If it is missing, or either of its two
				// characteristics is missing, the link is closed with a DISCONNECT callback.
				BluetoothGattService gattService = gatt.getService(UUID_SERVICE);
				if (gattService != null) {
					// 获取写数据对象
					gcWrite = gattService.getCharacteristic(UUID_WRITE_CHARACTERISTIC);
					// 获取通知数据对象
					gcNotify = gattService.getCharacteristic(UUID_NOTIFY_CHARACTERISTIC);
					if (gcWrite != null && gcNotify != null) {
						// 可以接收到设备端的通知信息了
						int responseTime = 200;
						int charaRxProp = gcNotify.getProperties();
						// If the notify characteristic lacks the notify property, setNotifyTask is
						// never posted. The link then stays CONNECTING until connectTimeoutTask
						// disconnects it after CONNECT_TIMEOUT.
						if ((charaRxProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
							mHandler.postDelayed(setNotifyTask, responseTime);
						}
					} else {
						LogUtil.log(TAG + " onServicesDiscovered gattService----------write:"+(gcWrite==null)+",notifi:"+(gcNotify==null));
						disconnect(true);
					}
				} else {
					LogUtil.log(TAG + " onServicesDiscovered fail----------");
					disconnect(true);
				}
			}
		}

		// Turns each completed read into a BLUETOOTH_GATT_UPDATE broadcast. Device-info strings
		// carry "characteristic" 0 to 3 plus "value", suota values carry an int under their own
		// key, and the memory-info read carries "step" 5 with its 32-bit value. Reads of any other
		// characteristic are not broadcast, and the read status is not checked.
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			Intent intent;
			boolean sendUpdate = true;
			int ch = -1;
			int step = -1;
			String key = null;
			int val = -1;
			UUID uuid = characteristic.getUuid();
			if (uuid.equals(ORG_BLUETOOTH_CHARACTERISTIC_MANUFACTURER_NAME_STRING)) {
				ch = 0;
			} else if (uuid.equals(ORG_BLUETOOTH_CHARACTERISTIC_MODEL_NUMBER_STRING)) {
				ch = 1;
			} else if (uuid.equals(ORG_BLUETOOTH_CHARACTERISTIC_FIRMWARE_REVISION_STRING)) {
				ch = 2;
			} else if (uuid.equals(ORG_BLUETOOTH_CHARACTERISTIC_SOFTWARE_REVISION_STRING)) {
				ch = 3;
			} else if (uuid.equals(SUOTA_VERSION_UUID)) {
				key = "suotaVersion";
				val = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
			} else if (uuid.equals(SUOTA_PATCH_DATA_CHAR_SIZE_UUID)) {
				key = "suotaPatchDataSize";
				val = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
			}  else if (uuid.equals(SUOTA_MTU_UUID)) {
				key = "suotaMtu";
				val = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
			}  else if (uuid.equals(SUOTA_L2CAP_PSM_UUID)) {
				key = "suotaL2capPsm";
				val = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
			} else if (characteristic.getUuid().equals(SPOTA_MEM_INFO_UUID)) {
				step = 5;
			} else {
				sendUpdate = false;
			}

			if (sendUpdate) {
				LogUtil.log(TAG + " onCharacteristicRead: " + ch);
				intent = new Intent(BLUETOOTH_GATT_UPDATE);
				if (ch >= 0) {
					intent.putExtra("characteristic", ch);
					// The raw bytes are decoded with the platform default charset.
					intent.putExtra("value", new String(characteristic.getValue()));
				} else if (key != null) {
					intent.putExtra(key, val);
				} else {
					intent.putExtra("step", step);
					intent.putExtra("value", characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0));
				}
				mContext.sendBroadcast(intent);
			}
			super.onCharacteristicRead(gatt, characteristic, status);
		}

		// Keeps the last successful RSSI for getRssiVal. A failed read leaves the old value.
		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			super.onReadRemoteRssi(gatt, rssi, status);
			if (gatt != mBluetoothGatt)
				return;

			if (status == BluetoothGatt.GATT_SUCCESS) {
				mRssi = rssi;
			}
		}

		// Handles both notified characteristics. A command-service packet is taken, in order of
		// priority, as payload of an open summary download, as payload of an open detail download,
		// or as a packet starting with 0xCD and at least 5 bytes long, where byte 1 is the code
		// and byte 4 the status. While a download is open every notification counts as its
		// payload, so replies and realtime packets are parsed only between downloads.
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			byte[] storedata = characteristic.getValue();
			int len = storedata == null ? 0 : storedata.length;

			if (gatt != mBluetoothGatt)
				return;

			if (UUID_NOTIFY_CHARACTERISTIC.equals(characteristic.getUuid())) {
				if (storedata != null && len > 0) {
					if (isSummaryData) {
						mHandler.removeCallbacks(summaryTimeoutTask);
						// Each chunk re-arms the inactivity timeout. If the device goes quiet for
						// downloadTimeout ms, summaryTimeoutTask drops the partial buffer and
						// reports status 5.
						mHandler.postDelayed(summaryTimeoutTask, downloadTimeout);

						// Bytes still expected. A chunk is copied only up to that count, so any
						// extra bytes at the end of the last chunk are dropped.
						int summarySplitLen = summaryDataLen - summaryData.position();
						if (summarySplitLen > 0) {
							summaryData.put(storedata, 0, summarySplitLen > len ? len : summarySplitLen);
							// The completion check runs here only if at most 16 bytes were
							// outstanding before this chunk. A buffer filled from a larger
							// remainder is reported when the next notification finds nothing left.
							// Example: with 50 expected and 35 held, a 20-byte chunk copies 15; 15
							// + 4 = 19 passes the test, and the full buffer is returned.
							if (summarySplitLen + 4 <= 20) {
								returnSummaryDataIfNeed();
							}
						} else {
							returnSummaryDataIfNeed();
						}
					} else if (isDetailData) {
						mHandler.removeCallbacks(detailTimeoutTask);
						mHandler.postDelayed(detailTimeoutTask, downloadTimeout);

						// Same accounting as the summary branch, against detailDataLen.
						int detailSplitLen = detailDataLen - detailData.position();
						if (detailSplitLen > 0) {
							detailData.put(storedata, 0, detailSplitLen > len ? len : detailSplitLen);
							if (detailSplitLen + 4 <= 20) {
								returnDetailDataIfNeed();
							}
						} else {
							returnDetailDataIfNeed();
						}
					} else if (storedata[0] == (byte) 0xCD && len >= 5) {
						// Stays 0 unless byte 1 is a code listed below. This lets a code-15
						// realtime packet fall through to the realtime branch.
						Integer method = 0;

						if (storedata[1] == 12 && !isSummaryData) {
							isSummaryData = true;
							// The header ends the request's timeout. A good header arms the
							// download timeout below, so a transfer that stops after it ends too.
							mHandler.removeCallbacks(summaryTimeoutTask);
							// Bytes 2 and 3 give the payload length. A nonzero status in byte 4,
							// or a negative length, ends the query with status 0 and no result.
							short dataLen = ByteUtil.byte2short(storedata, 2);
							if (storedata[4] == 0x00 && dataLen >= 0) {
								summaryDataLen = dataLen;
								summaryData = ByteBuffer.allocate(summaryDataLen);

								// The header packet carries the first payload bytes from index 5:
								// at most 15 of them, and no more than the packet holds. Example:
								// length 100 in a 20-byte packet copies min(15, 15) = 15 bytes.
								// Length 8 copies 8, and returnSummaryDataIfNeed completes at
								// once.
								summaryData.put(storedata, 5, Math.min(summaryDataLen > 15 ? 15 : summaryDataLen, len - 5));
								mHandler.postDelayed(summaryTimeoutTask, downloadTimeout);
								returnSummaryDataIfNeed();
							} else {
								isSummaryData = false;
								CallbackData cd = new CallbackData();
								cd.setType(1003);
								cd.setStatus(0);
								dataCallback(cd);
							}
						} else if (storedata[1] == 13 && !isDetailData) {
							// Detail header, parsed like the summary header and reported as type
							// 1004.
							isDetailData = true;
							mHandler.removeCallbacks(detailTimeoutTask);
							short dataLen = ByteUtil.byte2short(storedata, 2);
							if (storedata[4] == 0x00 && dataLen >= 0) {
								detailDataLen = dataLen;
								detailData = ByteBuffer.allocate(detailDataLen);

								detailData.put(storedata, 5, Math.min(detailDataLen > 15 ? 15 : detailDataLen, len - 5));
								mHandler.postDelayed(detailTimeoutTask, downloadTimeout);
								returnDetailDataIfNeed();
							} else {
								isDetailData = false;
								CallbackData cd = new CallbackData();
								cd.setType(1004);
								cd.setStatus(0);
								dataCallback(cd);
							}
						} else {
							int status = -1;

							String result = null;
							// Maps the reply code to the command code it answers. The status is
							// the device's byte 4.
							switch (storedata[1]) {
							case 10:
								method = 1000;
								status = storedata[4];
								break;
							// Realtime open and close share reply code 11. When both are pending,
							// the reply is credited to open (1001).
							case 11:
								if (cacheMethod.contains(1001)) {
									method = 1001;
								} else if (cacheMethod.contains(1002)) {
									method = 1002;
								}
								status = storedata[4];
								break;
							case 14:
								method = 1005;
								status = storedata[4];
								if (len >= 9) {
									// Bytes 5 to 8 are characters joined as AB.C.D, so
									// '1','0','2','3' gives "10.2.3". Shorter packets report a
									// null result.
									result = (char) storedata[5] + "" + (char) storedata[6] + "." + (char) storedata[7] + "." + (char) storedata[8];
								}
								break;
							default:
								break;
							}

							// A reply is delivered only while its command is pending, so a reply
							// that comes after the status-4 timeout is dropped. Removing the
							// queued message cancels that timeout.
							if (cacheMethod.contains(method)) {
								cacheMethod.remove(method);
								mHandler.removeMessages(method);

								CallbackData cd = new CallbackData();
								cd.setType(method);
								cd.setStatus(status);
								cd.setResult(result);
								dataCallback(cd);
							} else if (storedata[1] == 15 && len >= 6) {
								RealtimeData realtimeData = new RealtimeData();
								realtimeData.heartRate = storedata[4];
								realtimeData.breathRate = storedata[5];
								CallbackData cd = new CallbackData();
								cd.setType(1006);
								cd.setStatus(0);
								cd.setResult(realtimeData);
								dataCallback(cd);
							}
						}
					}
				}
			} else if (gatt == mBluetoothGatt && SPOTA_SERV_STATUS_UUID.equals(characteristic.getUuid())) {
				// Firmware status notifications become broadcasts: 0x10 gives step 3, 0x02 gives
				// step 5, and any other value is sent as "error".
				int val = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
				int step = -1;
				int err = -1;
				int status = -1;
				
				boolean suotaFound = true;

				if (val == 0x10) {
					// Block complete
					step = 3;
				} else if (val == 0x02) {
					if (suotaFound) {
						step = 5;
					} else {
						step = 8;
					}
				} else if (!suotaFound && (val == 0x01 || val == 0x03)) {
					status = val;
				} else {
					err = val;
				}

				if (step >= 0 || err >= 0 || status >= 0) {
					Intent intent = new Intent(BLUETOOTH_GATT_UPDATE);
					intent.putExtra("step", step);
					intent.putExtra("error", err);
					intent.putExtra("status", status);
					mContext.sendBroadcast(intent);
				}
			}
		}

		// Also serves as the write acknowledgement for SendDataTask. On success, writes to the
		// GPIO-map and patch-length characteristics are broadcast as steps 4 and 5. A write to the
		// memory-device characteristic is broadcast as step 3, but only when MineFragment.step is
		// 2 or 3.
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			super.onCharacteristicWrite(gatt, characteristic, status);
			
			
			mSendOk = true;
			
			if (status == BluetoothGatt.GATT_SUCCESS) {
				int step = -1;
				if (characteristic.getUuid().equals(SPOTA_MEM_DEV_UUID)) {
					int currStep = MineFragment.step;
					if (currStep == 2 || currStep == 3) {
						step = 3;
					}
				} else if (characteristic.getUuid().equals(SPOTA_GPIO_MAP_UUID)) {
					step = 4;
				} else if (characteristic.getUuid().equals(SPOTA_PATCH_LEN_UUID)) {
					step = 5;
				} else if (characteristic.getUuid().equals(SPOTA_PATCH_DATA_UUID)) {
					// Patch chunks chain: each acknowledged chunk sends the next chunk of the same
					// block. After a block's last chunk chunkCounter is -1, so the chain stops and
					// the next block needs another sendBlock() call.
					if (instance.chunkCounter != -1) {
						sendBlock();
					}
				}

				if (step > 0) {
					Intent intent = new Intent(BLUETOOTH_GATT_UPDATE);
					intent.putExtra("step", step);
					mContext.sendBroadcast(intent);
				}
			} else if (!instance.rebootsignalSent) {
				// After reboot(), a failed write is not reported.
				Intent intent = new Intent(BLUETOOTH_GATT_UPDATE);
				intent.putExtra("error", ERROR_COMMUNICATION);
				mContext.sendBroadcast(intent);
			}
		};

		/*
		 * 调用writeDescriptor后返回
		 * 
		 */
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			// A failed descriptor write is broadcast as ERROR_COMMUNICATION. A successful write on
			// the firmware status characteristic, from enableDevNotification, is broadcast as step
			// 2, and one on the command notify characteristic produces nothing.
			super.onDescriptorWrite(gatt, descriptor, status);
			if (status != BluetoothGatt.GATT_SUCCESS) {
				Intent intent = new Intent(BLUETOOTH_GATT_UPDATE);
				intent.putExtra("error", ERROR_COMMUNICATION);
				mContext.sendBroadcast(intent);
			} else {
				UUID ch = descriptor.getCharacteristic().getUuid();
				if (ch.equals(SPOTA_SERV_STATUS_UUID)) {
					int step = 2;
					Intent intent = new Intent(BLUETOOTH_GATT_UPDATE);
					intent.putExtra("step", step);
					mContext.sendBroadcast(intent);
				}
			}
		}
	};
	/**
	 * Holds a BluetoothProfile STATE_* value once set; it is -1 before the first connect.
	 */
	private int mConnectionState = -1;
	/**
	 * Posted by connect() and removed only by setNotifyTask or disconnect. Any failure before
	 * notifications are enabled therefore ends in disconnect(true) after CONNECT_TIMEOUT.
	 */
	private Runnable connectTimeoutTask = new Runnable() {
		@Override
		public void run() {
			LogUtil.log(TAG + " connect timeout-----------");
			disconnect(true);
		}
	};
	/**
	 * Reconnect attempts since the last disconnect(); tryReconnect allows three.
	 */
	private int retryCount = 0;
	/**
	 * Last RSSI from onReadRemoteRssi; it stays 0 until a read succeeds.
	 */
	private int mRssi = 0;
	private Runnable realtimeTask = new Runnable() {
		@Override
		public void run() {
			byte[] args = { 1 };
			byte[] data = buildPacket((byte) 11, args);
			sendData(data);
		}
	};

	/**
	 * Detail counterpart of isSummaryDownloadOver.
	 */
	private boolean isDetailDownloadOver = true;

	private boolean isDetailData = false;

	// MISO_GPIO is GPIO bit position, not GPIO Pin number.
	int MISO_GPIO = 5;	//data output from the slave
	/**
	 * getMemParamsSPI packs the four bit positions one per byte.
	 */
	int MOSI_GPIO = 6;	//data output from the master
	int CS_GPIO = 3;	//SPI slave enable, active low
	int SCK_GPIO = 0;	//SPI clock 


	/**
	 * Firmware-transfer state, advanced by sendBlock and cleared by reset().
	 */
	public boolean lastBlock = false; //true if current block being send is the last block.
	public boolean lastBlockSent = false; //true if the last block was sent.
	public boolean preparedForLastBlock = false; //set to indicate that the last block must be transfered
	public boolean endSignalSent = false; //true if the End Signal was sent.
	private boolean rebootsignalSent = false; //true if the Reboot Signal was sent
	/**
	 * Index of the block being sent.
	 */
	private int blockCounter = 0;	//counter for the total number of blocks
	/**
	 * Index of the last chunk sent within the current block. -1 means the block has not started or
	 * has just finished.
	 */
	private int chunkCounter = -1; //counter for the chunks inside a single block
	private int gpioMapPrereq = 0;

	private FirmwareFile file;
	/**
	 * Last broadcast percentage, so sendBlock broadcasts only changes.
	 */
	private int upgradeProgress = 0;

	// Characteristics to which we need to write the firmware an image to update
	private BluetoothGattCharacteristic gcUpgrade, gcLen, gcGPIO, gcReboot, gcMemInfo, gcDevNotify;

	/**
	 * Keeps the given Context for broadcasts and system services. The adapter is null on hardware
	 * without Bluetooth, and isBluetoothOpen and connectDevice check for that.
	 */
	private BleHelper(Context context) {
		mContext = context;
		mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = mBluetoothManager.getAdapter();
	}

	/**
	 * Returns false when the listener is already registered.
	 */
	public boolean registListener(IBaseCallback listener) {
		return mListeners.contains(listener) ? false : mListeners.add(listener);
	}

	public boolean unRegistListener(IBaseCallback listener) {
		return mListeners.remove(listener);
	}

	/**
	 * 通知状态
	 * 
	 * @param state
	 */
	private void callbackState(CONNECTION_STATE state) {
		for (IBaseCallback listener : mListeners) {
			listener.onBleStateChanged(state);
		}
	}

	/**
	 * 数据回调
	 * 
	 * @param cd
	 */
	protected synchronized void dataCallback(CallbackData cd) {
		// Synchronized so that results from the GATT callbacks and from mHandler do not
		// interleave. Any type 1003 or 1004 result, whether success or failure, reopens
		// querySummary or queryDetail.
		if (cd.getType() == 1003) {
			isSummaryDownloadOver = true;
		} else if (cd.getType() == 1004) {
			isDetailDownloadOver = true;
		}

		if (mListeners.size() > 0) {
			Iterator<IBaseCallback> iterator = mListeners.iterator();
			while (iterator.hasNext()) {
				IBaseCallback callback = iterator.next();
				if (null == callback) {
					iterator.remove();
				} else {
					callback.onDataCallback(cd);
				}
			}
		}
	}

	/**
	 * 扫描设备
	 * 
	 * @param bleScanListener
	 */
	public void scanBleDevice(BleScanListener bleScanListener) {
		scanBleDevice(BleHelper.SCAN_PERIOD, bleScanListener);
	}

	/**
	 * 设置扫描状态
	 */
	public void setScanning(boolean scanning) {
		this.mScanning = scanning;
	}

	/**
	 * 是否正在扫描
	 */
	public boolean isScanning() {
		return mScanning;
	}

	/**
	 * 扫描设备
	 * 
	 * @param scanPeriod
	 * @param callback
	 */
	public void scanBleDevice(int scanPeriod, BleScanListener callback) {
		// Ignored while a scan runs or Bluetooth is off, and the listener is not told.
		if (!isScanning() && isBluetoothOpen()) {
			setScanning(true);
			this.bleScanListener = callback;
			if ((null != bleScanListener)) {
				// 回调状态给到Activity或者Service处理
				bleScanListener.onScanStart();
			}
			// Cleared before the scan so devices seen last time are reported again.
			scanedDeviceAddress.clear();
			// 定时停止扫描
			mHandler.postDelayed(stopScanTask, scanPeriod);
			mBluetoothAdapter.startLeScan(mLeScanCallback);
		}
	}

	/**
	 * 扫描结束调用
	 */
	public void stopScan() {
		stopScan(true);
	}

	/**
	 * 停止扫描设备
	 * 
	 * @param needCallback
	 */
	public void stopScan(boolean needCallback) {
		// With needCallback false, as used by disconnect, the scan stops quietly. The listener
		// from scanBleDevice stays set.
		if (isScanning()) {
			setScanning(false);
			LogUtil.log(TAG + " stopScan deviceCount:" + scanedDeviceAddress.size());
			scanedDeviceAddress.clear();
			mHandler.removeCallbacks(stopScanTask);
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
			if (needCallback && null != bleScanListener) {
				bleScanListener.onScanFinish();
			}
		}
	}
	
	/**
	 * True only when the last discovery found all six firmware-service characteristics. The
	 * firmware write methods below rely on this.
	 */
	public boolean upgradeAble(){
		if(gcReboot != null && gcGPIO != null && gcMemInfo != null && gcLen != null && gcUpgrade != null && gcDevNotify != null){
			return true;
		}
		return false;
	}

	/**
	 * Completes once the position reaches the expected length. The result is a fresh little-endian
	 * view of the whole array at position 0, so listeners read from the start.
	 */
	private void returnSummaryDataIfNeed() {
		if (summaryData != null && summaryData.position() >= summaryDataLen) {
			isSummaryData = false;
			mHandler.removeCallbacks(summaryTimeoutTask);

			summaryData = ByteBuffer.wrap(summaryData.array());
			summaryData.order(ByteOrder.LITTLE_ENDIAN);
			CallbackData cd = new CallbackData();
			cd.setType(1003);
			cd.setStatus(0);
			cd.setResult(summaryData);
			dataCallback(cd);
		}
	}

	/**
	 * Same as returnSummaryDataIfNeed, reporting type 1004.
	 */
	private void returnDetailDataIfNeed() {
		if (detailData != null && detailData.position() >= detailDataLen) {
			isDetailData = false;
			mHandler.removeCallbacks(detailTimeoutTask);

			detailData = ByteBuffer.wrap(detailData.array());
			detailData.order(ByteOrder.LITTLE_ENDIAN);
			CallbackData cd = new CallbackData();
			cd.setType(1004);
			cd.setStatus(0);
			cd.setResult(detailData);
			dataCallback(cd);
		}
	}

	/**
	 * The first caller's Context is kept for the life of the instance.
	 */
	public static BleHelper getInstance(Context context) {
		if (null == instance) {
			synchronized (mLock) {
				if (null == instance) {
					// !!!传递ApplicationContext
					instance = new BleHelper(context);
				}
			}
		}
		return instance;
	}

	public BluetoothAdapter getBluetoothAdapter() {
		return mBluetoothAdapter;
	}

	/**
	 * 蓝牙是否打开
	 * 
	 * @return
	 */
	public boolean isBluetoothOpen() {
		if (null != mBluetoothAdapter && mBluetoothAdapter.isEnabled()) {
			return true;
		}
		return false;
	}

	/**
	 * 是否支持蓝牙
	 * 
	 * @return
	 */
	public boolean isSupportBle() {
		return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}

	/**
	 * 获取目标地址
	 * 
	 * @return
	 */
	public String getAddress() {
		return bleAddress;
	}

	/**
	 * 设置目标地址
	 * 
	 * @param address
	 */
	public void setAddress(String address) {
		this.bleAddress = address;
	}

	/**
	 * 获取连接状态
	 * 
	 * @return
	 */
	public int getConnectionState() {
		return mConnectionState;
	}

	/**
	 * 设置连接状态
	 * 
	 * @param connectionState
	 */
	public void setConnectionState(int connectionState) {
		// Entering STATE_CONNECTED starts a new SendDataTask, whose constructor empties the send
		// queue, before syncTime queues the clock packet, so that packet is kept. Any other state
		// ends the running SendDataTask loop, which checks isConnected.
		mConnectionState = connectionState;
		LogUtil.log(TAG + " setConnectionState connS:" + connectionState);

		if (connectionState == BluetoothProfile.STATE_CONNECTED) {
			sendDataTask = new SendDataTask();
			sendDataTask.start();

			int time = (int) (System.currentTimeMillis() / 1000);
			syncTime(time);
		}
	}

	/**
	 * 扫描设备并连接
	 * 
	 * @param address
	 */
	public void scanAndConnect(final String address) {
		LogUtil.log(TAG + " scanAndConnect mBluetoothAdapter:" + (mBluetoothAdapter == null) + ",scan:" + isScanning());
		// Refused while any scan runs, so a scan already in progress is not replaced.
		if (mBluetoothAdapter == null || isScanning()) {
			return;
		}

		// The listener connects when the scan ends, whether a match stopped it early or it timed
		// out. With no match, macAddress is null and connectDevice returns false at once.
		scanBleDevice(new BleScanListener() {
			boolean scaned = false;
			String macAddress = null;

			@Override
			public void onScanStart() {
				scaned = false;
				LogUtil.log(TAG + " scanAndConnect start----------");
			}

			@Override
			public void onScanFinish() {
				LogUtil.log(TAG + " scanAndConnect finish scaned:" + scaned);
				connectDevice(macAddress);
			}

			@Override
			public void onBleScan(BleDevice device) {
				// Both addresses are compared without colons and ignoring case, so a saved
				// "AA:BB:CC:DD:EE:FF" or "aabbccddeeff" matches the scanned one.
				if (address.replace(":", "").equalsIgnoreCase(device.getAddress().replace(":", ""))) {
					scaned = true;
					macAddress = device.getAddress();
					stopScan();
				}
			}
		});
	}

	/**
	 * 连接设备
	 */
	public boolean connectDevice(String address) {
		// checkBluetoothAddress accepts only upper-case, colon-separated addresses, so other forms
		// are rejected here.
		if (null == mBluetoothAdapter || !BluetoothAdapter.checkBluetoothAddress(address)) {
			return false;
		}
		LogUtil.log(TAG + " connectDevice addr1:" + address + ",cacheAddr:" + getAddress() + ",connS:" + getConnectionState());
		// For the same address on a link that is not down, CONNECTING or CONNECTED is reported
		// again and true is returned. Any other state, such as the initial -1 or DISCONNECTING,
		// returns false without connecting.
		if (address.equals(this.getAddress()) && getConnectionState() != BluetoothProfile.STATE_DISCONNECTED) {
			if (getConnectionState() == BluetoothProfile.STATE_CONNECTING) {
				callbackState(CONNECTION_STATE.CONNECTING);
			} else if (getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
				callbackState(CONNECTION_STATE.CONNECTED);
			} else {
				return false;
			}
		} else {
			// Otherwise the old link is torn down quietly and a new one is opened after a 100 ms
			// pause.
			disconnect(false);
			closeGatt();
			SystemClock.sleep(100);
			return connect(address);
		}
		return true;
	}

	/**
	 * 实际连接
	 * 
	 * @param address
	 */
	private synchronized boolean connect(String address) {
		// getRemoteDevice throws for an invalid address. connectDevice validates the address
		// first, and tryReconnect reuses bleAddress, which was set from that validated address.
		final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		LogUtil.log(TAG + " connect address:" + address + ",device:" + (device == null));
		if (device != null) {
			setAddress(address);
			// A new link starts with no transfer in progress. One cut off by a drop still ends
			// in its status-5 timeout if that is pending.
			isSummaryData = isDetailData = false;
			isSummaryDownloadOver = isDetailDownloadOver = true;
			setConnectionState(BluetoothProfile.STATE_CONNECTING);
			callbackState(CONNECTION_STATE.CONNECTING);
			mHandler.postDelayed(connectTimeoutTask, CONNECT_TIMEOUT);
			// The connect timeout is armed before connectGatt, so an attempt that never reports
			// back still ends. Results come back through mGattCallback.
			mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);
		} else {
			disconnect(true);
			return false;
		}
		return true;
	}

	/**
	 * 尝试重连
	 * 
	 * @return
	 */
	private boolean tryReconnect() {
		// A drop while still CONNECTING, including a failed retry, is not retried. Only a drop
		// from an established link reconnects, at most three times until disconnect() resets the
		// count.
		if (retryCount < 3 && isBluetoothOpen() && getConnectionState() != BluetoothProfile.STATE_CONNECTING) {
			closeGatt();
			connect(bleAddress);
			retryCount++;
		} else {
			return false;
		}
		return true;
	}

	/**
	 * 断开
	 */
	public synchronized void disconnect(boolean needCallback) {
		// Full teardown. It clears pending commands and every handler callback and message,
		// including command, download and connect timeouts, so no status 4 or 5 result follows.
		String log = TAG + " disconnect needCallback:" + needCallback + ",mBluetoothGatt:" + mBluetoothGatt;
		LogUtil.log(log);
		retryCount = 0;
		cacheMethod.clear();
		mHandler.removeCallbacksAndMessages(null);
		setConnectionState(BluetoothProfile.STATE_DISCONNECTED);
		stopScan(false);
		closeGatt();
		if (needCallback) {
			callbackState(CONNECTION_STATE.DISCONNECT);
		}
	}

	/**
	 * 关闭连接
	 */
	public void closeGatt() {
		// Closes and drops the current link; exceptions are printed, not thrown.
		try {
			if (null != mBluetoothGatt) {
				mBluetoothGatt.close();
				mBluetoothGatt.disconnect();
				mBluetoothGatt = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 释放
	 */
	public void release() {
		// Tears down the link without a DISCONNECT callback and clears the singleton, so the next
		// getInstance builds a new object.
		LogUtil.log(TAG + " release------------");
		closeGatt();
		disconnect(false);
		instance = null;
	}

	/**
	 * Turns on local delivery of notifications, then writes ENABLE_NOTIFICATION_VALUE to the
	 * characteristic's 0x2902 descriptor. The result of that write arrives in onDescriptorWrite.
	 */
	private void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			return;
		}
		mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
		BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID_NOTIFY_DESCRIPTOR);
		descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		boolean res = mBluetoothGatt.writeDescriptor(descriptor);
		LogUtil.log(TAG + " setCharacteristicNotification res:" + res);
	}

	/**
	 * 获取连接状态
	 * 
	 * @return
	 */
	public boolean isConnected() {
		return getConnectionState() == BluetoothProfile.STATE_CONNECTED;
	}

	/**
	 * 获取信号强度
	 * 
	 * @return
	 */
	public int getRssiVal() {
		return mRssi;
	}

	/**
	 * 读取信号强度
	 * 
	 * @return
	 */
	public boolean readRssi() {
		// The value arrives later in onReadRemoteRssi. Returns false when there is no link.
		return mBluetoothGatt != null ? mBluetoothGatt.readRemoteRssi() : false;
	}

	/**
	 * 发送数据
	 */
	private void sendData(byte[] send_buf) {
		// The packet is dropped if the queue is full. A tracked command then ends only by its
		// timeout.
		SEND_DATA_QUEUE.offer(send_buf);
	}

	/**
	 * 同步时间
	 * 
	 * @param time
	 *            unix时间戳(秒)
	 */
	private void syncTime(int time) {
		LogUtil.log(TAG + " syncTime time:" + time + ",date:" + StringUtil.DATE_FORMAT.format(new Date(time * 1000L)));
		Integer method = 1000;
		if (checkBluetoothState(method)) {
			// Unlike the other commands, a repeat sync replaces a pending one. The old entry and
			// its timeout message are removed, so a single timeout runs from now.
			cacheMethod.remove(method);
			mHandler.removeMessages(method);
			cacheMethod.add(method);
			mHandler.sendEmptyMessageDelayed(method, METHOD_TIMEOUT);
			byte[] args = ByteUtil.int2byte(time);
			byte[] data = buildPacket((byte) 10, args);
			sendData(data);
		}
	}

	/**
	 * 查询固件版本号
	 */
	public void queryVersion() {
		// A second query while one is pending is ignored. The reply or the status-4 timeout frees
		// the code again.
		Integer method = 1005;
		if (checkBluetoothState(method) && !cacheMethod.contains(method)) {
			cacheMethod.add(method);
			mHandler.sendEmptyMessageDelayed(method, METHOD_TIMEOUT);
			byte[] args = null;
			byte[] data = buildPacket((byte) 14, args);
			sendData(data);
		}
	}

	/**
	 * 打开实时数据
	 */
	public void openRealtimeData() {
		// Sends code 11 with argument 1. The reply is matched in onCharacteristicChanged and
		// tracked as 1001.
		Integer method = 1001;
		if (checkBluetoothState(method) && !cacheMethod.contains(method)) {
			cacheMethod.add(method);
			mHandler.sendEmptyMessageDelayed(method, METHOD_TIMEOUT);
			byte[] args = { 1 };
			byte[] data = buildPacket((byte) 11, args);
			sendData(data);
		}
	}

	/**
	 * 关闭实时数据
	 */
	public void closeRealtimeData() {
		// Code 11 with argument 0, since the new array is zero-filled; tracked as 1002.
		Integer method = 1002;
		if (checkBluetoothState(method) && !cacheMethod.contains(method)) {
			cacheMethod.add(method);
			mHandler.sendEmptyMessageDelayed(method, METHOD_TIMEOUT);
			byte[] args = new byte[1];
			byte[] data = buildPacket((byte) 11, args);
			sendData(data);
		}
	}

	/**
	 * 请求一天的汇总数据
	 * 
	 * @param starttime
	 *            请求数据的开始时间戳(秒)
	 */
	public void querySummary(int starttime) {
		// Only one summary request at a time. dataCallback sets the flag again for any type-1003
		// result, including the status 1 and 2 failures from checkBluetoothState and the status 5
		// of a request that gets no header within downloadTimeout.
		if (isSummaryDownloadOver) {
			// Cleared before the state check, so a failure result from checkBluetoothState, which
			// passes through dataCallback, sets it back to true.
			isSummaryDownloadOver = false;

			Integer method = 1003;
			if (checkBluetoothState(method)) {
				mHandler.postDelayed(summaryTimeoutTask, downloadTimeout);
				// The start time, in ByteUtil.int2byte's byte order, is the only argument of code
				// 12.
				byte[] args = ByteUtil.int2byte(starttime);
				byte[] data = buildPacket((byte) 12, args);
				LogUtil.log(TAG + " querySummary starttime:" + starttime + ",args:" + Arrays.toString(args));
				sendData(data);
			}
		}
	}

	/**
	 * 请求一天的详细原始数据
	 * 
	 * @param starttime
	 *            请求数据的开始时间戳(秒)
	 */
	public void queryDetail(int starttime) {
		// Detail counterpart of querySummary: code 13, type 1004, guarded by isDetailDownloadOver
		// and timed by detailTimeoutTask.
		LogUtil.log(TAG + " queryDetail isDetailDownloadOver:" + isDetailDownloadOver);
		if (isDetailDownloadOver) {
			isDetailDownloadOver = false;

			Integer method = 1004;
			if (checkBluetoothState(method)) {
				mHandler.postDelayed(detailTimeoutTask, downloadTimeout);
				byte[] args = ByteUtil.int2byte(starttime);
				byte[] data = buildPacket((byte) 13, args);
				LogUtil.log(TAG + " queryDetail starttime:" + starttime + ",args:" + Arrays.toString(args));
				sendData(data);
			}
		}
	}

	/**
	 * 蓝牙是否开启并连接
	 * 
	 * @param method
	 * @return
	 */
	private boolean checkBluetoothState(int method) {
		// Reports status 1 when Bluetooth is off and status 2 when not connected, each as a result
		// of the given type, and returns false in both cases.
		boolean bluetoothOpen = checkBluetoothOpen(method);
		if (bluetoothOpen) {
			return checkConnectState(method);
		}
		return false;
	}

	/**
	 * 蓝牙是否已打开
	 * 
	 * @return
	 */
	private boolean checkBluetoothOpen(int method) {
		if (!isBluetoothOpen()) {
			CallbackData cd = new CallbackData();
			cd.setType(method);
			cd.setStatus(1);
			dataCallback(cd);
			return false;
		}
		return true;
	}

	/**
	 * 是否连接
	 * 
	 * @param method
	 * @return
	 */
	private boolean checkConnectState(int method) {
		if (!isConnected()) {
			CallbackData cd = new CallbackData();
			cd.setType(method);
			cd.setStatus(2);
			dataCallback(cd);
			return false;
		}
		return true;
	}

	/**
	 * 构建发送数据包
	 * 
	 * @param code
	 * @param args
	 * @return
	 */
	private byte[] buildPacket(byte code, byte[] args) {
		// Frame layout: 0xCD, the code, a 2-byte argument length, the arguments, then a 4-byte
		// CRC32 of every byte before it. Example: code 10 with a 4-byte time gives 1+1+2+4+4 = 12
		// bytes, with the checksum over the first 8. Code 14 with no arguments gives 8 bytes.
		short argsLength = (short) (args == null ? 0 : args.length);
		int len = 1 + 1 + 2 + argsLength + 4;
		byte[] data = new byte[len];
		data[0] = (byte) 0xCD;
		data[1] = code;
		byte[] argsLen = ByteUtil.short2byte(argsLength);
		System.arraycopy(argsLen, 0, data, 2, 2);
		if (argsLength > 0) {
			System.arraycopy(args, 0, data, 4, argsLength);
		}
		crc32.reset();
		crc32.update(data, 0, len - 4);
		// The cast keeps the low 32 bits, which hold the whole CRC32 value. The byte order comes
		// from ByteUtil.int2byte.
		int checkCode = (int) (crc32.getValue() & 0xffffffff);
		byte[] checksum = ByteUtil.int2byte(checkCode);
		System.arraycopy(checksum, 0, data, len - 4, checksum.length);
		return data;
	}
	
	/**
	 * 清除缓存服务信息
	 */
	public boolean refreshDeviceCache() {
		// Calls the hidden BluetoothGatt refresh() method by reflection to drop cached services.
		// getMethod throws, rather than returning null, when the method is absent, and any failure
		// is logged and returns false.
		if (mBluetoothGatt != null) {
			try {
				BluetoothGatt localBluetoothGatt = mBluetoothGatt;
				Method localMethod = localBluetoothGatt.getClass().getMethod("refresh");
				if (localMethod != null) {
					boolean res = (Boolean) localMethod.invoke(localBluetoothGatt);
					LogUtil.log(TAG + " refreshDeviceCache res:" + res);
					return res;
				}
			} catch (Exception e) {
				LogUtil.log(TAG + " refreshDeviceCache err:" + e.getMessage());
			}
		}
		return false;
	}

	protected int getSpotaMemDev() {
		// Example: (0x13 << 24) | 0x01 = 0x13000001.
		int memType = (MEMORY_TYPE_EXTERNAL_SPI << 24) | 0x01;
		return memType;
	}
	
	/**
	 * Writes the memory type to the memory-device characteristic, and onCharacteristicWrite
	 * reports the result. It does nothing without that characteristic or a link.
	 */
	public void setSpotaMemDev() {
		if (gcReboot == null || mBluetoothGatt == null) {
			return;
		}

		int memType = getSpotaMemDev();
		
		gcReboot.setValue(memType, BluetoothGattCharacteristic.FORMAT_UINT32, 0);

		boolean res = mBluetoothGatt.writeCharacteristic(gcReboot);
		LogUtil.log(TAG + " setSpotaMemDev res:" + res);
	}
	
	private int getMemParamsSPI() {
		// With the current fields: 5<<24 | 6<<16 | 3<<8 | 0 = 0x05060300.
		int memInfoData = MISO_GPIO << 24 | 	MOSI_GPIO << 16 | 	CS_GPIO << 8 | 	SCK_GPIO;
		return memInfoData;
	}
	
	/**
	 * Unlike setSpotaMemDev there are no null checks, so upgradeAble() must be true and a link
	 * open. Success is broadcast as step 4.
	 */
	public void setSpotaGpioMap() {
		int memInfoData = getMemParamsSPI();

		gcGPIO.setValue(memInfoData, BluetoothGattCharacteristic.FORMAT_UINT32, 0);
		
		boolean res = mBluetoothGatt.writeCharacteristic(gcGPIO);
		LogUtil.log(TAG + " setSpotaGpioMap res:" + res);
	}
	
	public boolean isLastBlock() {
		return lastBlock;
	}
	
	public boolean isLastBlockSent() {
		return lastBlockSent;
	}

	public boolean isPreparedForLastBlock() {
		return preparedForLastBlock;
	}
	
	public boolean isEndSignalSent() {
		return endSignalSent;
	}
	
	/**
	 * Image used by setPatchLength and sendBlock; it must be set before either is called.
	 */
	public void setFile(FirmwareFile f) {
		file = f;
	}
	
	/**
	 * Writes the block size as a 16-bit value. Once lastBlock is set, the final block's size is
	 * the remainder: 10000 bytes in 240-byte blocks gives 10000 % 240 = 160. Success is broadcast
	 * as step 5.
	 */
	public void setPatchLength() {
		int blocksize = file.getFileBlockSize();
		
		if (lastBlock) {
			blocksize = file.getNumberOfBytes() % file.getFileBlockSize();

			preparedForLastBlock = true;
		}
		
		gcLen.setValue(blocksize, BluetoothGattCharacteristic.FORMAT_UINT16, 0);
		
		boolean res = mBluetoothGatt.writeCharacteristic(gcLen);
		String log = TAG + " setPatchLength blocksize:"+blocksize+",lastBlock:"+lastBlock+",preparedForLastBlock:"+preparedForLastBlock+",res:"+res;
		LogUtil.log(log);
	}
	
	/**
	 * Sends the next chunk of the current block and returns the progress percentage. The caller
	 * sends the first chunk of each block and onCharacteristicWrite sends the rest. Once the last
	 * block's final chunk is out, lastBlockSent makes later calls only report progress.
	 */
	public int sendBlock() {
		// Percent of blocks, counting the current one, truncated: block index 2 of 8 gives 3 / 8 *
		// 100 = 37.
		int progress = (int) ((float) (blockCounter + 1) / (float) file.getNumberOfBlocks() * 100f);
		if (progress != upgradeProgress) {
			upgradeProgress = progress;
			
			Intent intent = new Intent(ACTION_UPGRADE_PROGRESS);
			intent.putExtra("progress", upgradeProgress);
			mContext.sendBroadcast(intent);
		}
		
		if (!lastBlockSent) {
			boolean lastChunk = false;
			byte[][] block = file.getBlock(blockCounter);
			
			// Pre-increment, so chunkCounter -1 yields index 0. On a block's last index it goes
			// back to -1, which stops the write-callback chain.
			int chunkIndex = ++chunkCounter;
			if (chunkCounter == block.length - 1) {	//the last chunk of the current block
				chunkCounter = -1;
				lastChunk = true;
			}
			
			byte[] chunk = block[chunkIndex];
			boolean res = sendBlock(chunk); 
			String log = TAG + " sendBlock res:"+res+",lastChunk:"+lastChunk+",lastBlock:"+lastBlock+",blockCounter:"+blockCounter+",fileBlocks:"+file.getNumberOfBlocks();
			LogUtil.log(log);
			
			// Trace with 3 blocks: finishing block 0 moves to block 1. Finishing block 1 moves to
			// block 2 and, since 2 + 1 == 3, sets lastBlock. Finishing block 2 then sets
			// lastBlockSent instead of advancing.
			if (lastChunk) {							//the last chunk within the current block
				if (!lastBlock) {
					blockCounter++;	
				} else {
					lastBlockSent = true;
				}
				if (blockCounter + 1 == file.getNumberOfBlocks()) {	//the Block currently being sent is the LAST one
					lastBlock = true;
				}
			}
		}
		
		return progress;
	}
	
	/**
	 * Writes END_SIGNAL. There are no null checks, so the firmware characteristics and a link must
	 * exist.
	 */
	public void sendEndSignal() {
		gcReboot.setValue(END_SIGNAL, BluetoothGattCharacteristic.FORMAT_UINT32, 0);
		boolean res = mBluetoothGatt.writeCharacteristic(gcReboot);
		endSignalSent = true;
		String log = TAG + " sendEndSignal res:"+res;
		LogUtil.log(log);
	}
	
	public boolean sendBlock(byte[] data) {
		boolean writeCharacteristic = false;
		if (mBluetoothGatt != null && gcUpgrade != null) {
			gcUpgrade.setValue(data);
			// Patch data is written without response. The next chunk is still sent from
			// onCharacteristicWrite for this characteristic.
			gcUpgrade.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
			writeCharacteristic = mBluetoothGatt.writeCharacteristic(gcUpgrade);			
		}
		return writeCharacteristic;
	}
	
	/**
	 * Writes REBOOT_SIGNAL; from then on failed writes are no longer broadcast as errors.
	 */
	public void reboot() {	
		gcReboot.setValue(REBOOT_SIGNAL, BluetoothGattCharacteristic.FORMAT_UINT32, 0);
		boolean res = mBluetoothGatt.writeCharacteristic(gcReboot);
		rebootsignalSent = true;
		LogUtil.log(TAG + " sendRebootSignal res:" + res);
	}
	
	/**
	 * Success is broadcast as step 2 by onDescriptorWrite.
	 */
	public void enableDevNotification() {
		setCharacteristicNotification(gcDevNotify, true);
	}
	
	/**
	 * Queues the manufacturer, model, firmware and software revision characteristics from any
	 * discovered service that holds them. readNextCharacteristic then reads them.
	 */
	public void queueReadDeviceInfo() {
		List<BluetoothGattService> services = mBluetoothGatt.getServices();
		for (BluetoothGattService service : services) {
			List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
			for (BluetoothGattCharacteristic characteristic : characteristics) {
				if (characteristic.getUuid().equals(ORG_BLUETOOTH_CHARACTERISTIC_MANUFACTURER_NAME_STRING)) {
					characteristicsQueue.add(characteristic);
				} else if (characteristic.getUuid().equals(ORG_BLUETOOTH_CHARACTERISTIC_MODEL_NUMBER_STRING)) {
					characteristicsQueue.add(characteristic);
				} else if (characteristic.getUuid().equals(ORG_BLUETOOTH_CHARACTERISTIC_FIRMWARE_REVISION_STRING)) {
					characteristicsQueue.add(characteristic);
				} else if (characteristic.getUuid().equals(ORG_BLUETOOTH_CHARACTERISTIC_SOFTWARE_REVISION_STRING)) {
					characteristicsQueue.add(characteristic);
				} else if (characteristic.getUuid().equals(SPOTA_MEM_INFO_UUID)) {

				}
			}
		}
	}
	
	/**
	 * Needs a link whose discovered services include the firmware service. Each of the four info
	 * characteristics is queued only if present.
	 */
	public void queueReadSuotaInfo() {
		BluetoothGattService suota = mBluetoothGatt.getService(SPOTA_SERVICE_UUID);
		
		BluetoothGattCharacteristic characteristic = suota.getCharacteristic(SUOTA_VERSION_UUID);
		if (characteristic != null) characteristicsQueue.add(characteristic);
		
		characteristic = suota.getCharacteristic(SUOTA_PATCH_DATA_CHAR_SIZE_UUID);
		if (characteristic != null) characteristicsQueue.add(characteristic);
		
		characteristic = suota.getCharacteristic(SUOTA_MTU_UUID);
		if (characteristic != null) characteristicsQueue.add(characteristic);
		
		characteristic = suota.getCharacteristic(SUOTA_L2CAP_PSM_UUID);
		if (characteristic != null) characteristicsQueue.add(characteristic);
	}
	
	public BluetoothGatt getGatt() {
		return mBluetoothGatt;
	}
	
	/**
	 * Reads the head of the queue, one read per call, so it must be called again to read the next.
	 * An empty queue does nothing.
	 */
	public void readNextCharacteristic() {
		if (characteristicsQueue.size() >= 1) {
			BluetoothGattCharacteristic characteristic = characteristicsQueue.poll();
			mBluetoothGatt.readCharacteristic(characteristic);
		}
	}
	
	/**
	 * Clears transfer progress so sendBlock starts again at block 0, chunk 0. upgradeProgress and
	 * the file are kept.
	 */
	public void reset() {
		lastBlock = false;
		lastBlockSent = false;
		preparedForLastBlock = false;
		endSignalSent = false;
		rebootsignalSent = false;
		blockCounter = 0;
		chunkCounter = -1;
		gpioMapPrereq = 0;
	}
	
	/**
	 * Sender thread for one connected link; it exits once the state leaves STATE_CONNECTED.
	 */
	class SendDataTask extends Thread {
		SendDataTask() {
			// Runs at creation, before start(), so packets left from an earlier link are not sent.
			SEND_DATA_QUEUE.clear();
		}

		public void run() {
			while (isConnected()) {
				try {
					// The short poll lets the loop check isConnected about every 10 ms while idle.
					byte[] send_buf = SEND_DATA_QUEUE.poll(10, TimeUnit.MILLISECONDS);
					if (send_buf != null) {
						boolean res = false;
						int nRetry = 10;
						String[] bufLog = new String[send_buf.length];
						for (int i = 0; i < send_buf.length; i++) {
							bufLog[i] = String.format("%02x", send_buf[i]);
						}
						if (mBluetoothGatt != null && gcWrite != null) {
							gcWrite.setValue(send_buf);
							// Cleared before the retry loop below, which writes up to 10 times,
							// 150 ms apart, for about 1.5 s at most. It stops at the first
							// onCharacteristicWrite. After 10 attempts the packet is given up and
							// the next one is taken.
							mSendOk = false;
							// 重试写入，直到onCharacteristicWrite回调确认
							while (nRetry-- > 0 && (mBluetoothGatt != null && gcWrite != null) && !mSendOk) {
								res = mBluetoothGatt.writeCharacteristic(gcWrite);
								SystemClock.sleep(150);
							}
							LogUtil.log(TAG + " sendData res:" + res + ",nRetry:" + (10 - nRetry) + ",mSendOk:" + mSendOk + ",data:" + Arrays.toString(bufLog));
						}
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
