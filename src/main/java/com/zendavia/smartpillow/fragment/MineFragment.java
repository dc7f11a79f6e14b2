/*
 * Runs the "mine" settings screen: rows that open other activities or log out, the app and device
 * firmware versions, and an over-the-air firmware upgrade of the connected device. Through
 * BleHelper it queries the device firmware version and offers an upgrade when the firmware version
 * from SleepUtil is higher. The upgrade is broadcast-driven: upgradeFirmware sends a
 * "BluetoothGattUpdate" broadcast with step 1, the fragment's own receiver passes it to
 * processStep, and later broadcasts carrying a step, an error or device information move the
 * shared state machine through steps 0 to 5. Separate "UpgradeProgress" broadcasts move the
 * progress bar. initData must run before initListener and initUI, because both use bleHelper.
 */
package com.zendavia.smartpillow.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zendavia.smartpillow.R;
import com.zendavia.smartpillow.activity.AboutUsActivity;
import com.zendavia.smartpillow.activity.ChangePasswordActivity;
import com.zendavia.smartpillow.activity.LoginActivity;
import com.zendavia.smartpillow.activity.UseHelpActivity;
import com.zendavia.smartpillow.activity.UserAgreementActivity;
import com.zendavia.smartpillow.activity.UserInfoActivity;
import com.zendavia.smartpillow.bean.BleDevice;
import com.zendavia.smartpillow.bluetooth.BleHelper;
import com.zendavia.smartpillow.bluetooth.CONNECTION_STATE;
import com.zendavia.smartpillow.bluetooth.CallbackData;
import com.zendavia.smartpillow.bluetooth.IBaseCallback;
import com.zendavia.smartpillow.cofig.GlobalInfo;
import com.zendavia.smartpillow.util.FirmwareFile;
import com.zendavia.smartpillow.util.LogUtil;
import com.zendavia.smartpillow.util.PhoneUtil;
import com.zendavia.smartpillow.util.SleepUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class MineFragment extends BaseFragment {

	private View vAboutUs, vUseHelp, vUserAgreement, vUserInfo, vChangePswd;
	private View btnLogout;
	private TextView tvAppVer, tvFirmwareVer;
	private BleHelper bleHelper;
	private ProgressDialog progressDialog;
	private SharedPreferences mSetting;
	private FirmwareFile file;
	/**
	 * Static, so it is shared by every instance of this fragment and outlives any one of them. The
	 * value -1 means no step is pending, and processStep's switch has no case for it.
	 */
	public static int step = -1;
	/**
	 * The filter registers only two actions, so any action other than "BluetoothGattUpdate" is
	 * "UpgradeProgress". A missing progress extra counts as 0.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("BluetoothGattUpdate".equals(action)) {
				processStep(intent);
			} else {
				int progress = intent.getIntExtra("progress", 0);
				LogUtil.log(TAG + " onReceive progress:" + progress);
				progressDialog.setProgress(progress);
			}
		}
	};
	/**
	 * BleHelper results are posted to the UI thread because they change views. The isAdded check
	 * drops results that arrive after the fragment has been detached.
	 */
	private IBaseCallback callback = new IBaseCallback() {

		@Override
		public void onDataCallback(final CallbackData cd) {
			if (isAdded()) {
				mActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						switch (cd.getType()) {
						// Type 1005 carries the device firmware version string, which is requested
						// by queryVersion in initUI and on each connect.
						case 1005:
							if (cd.isSuccess()) {
								String oldVer = cd.getResult().toString();
								tvFirmwareVer.setText(oldVer);
								if (checkFirmwareVersion(oldVer, SleepUtil.getFirmwareVersion())) {
									showUpgradeTips(SleepUtil.getFirmwareVersion());
								}
							}
							break;
						default:
							break;
						}
					}
				});
			}
		}

		@Override
		public void onBleStateChanged(CONNECTION_STATE state) {
			// Each new connection triggers a version query, and its answer arrives as type 1005
			// above.
			if (state == CONNECTION_STATE.CONNECTED) {
				bleHelper.queryVersion();
			}
		}
	};

	/**
	 * Only ever set to true, never cleared in this class, so each fragment instance sends at most
	 * one MTU request.
	 */
	private boolean mtuRequestSent = false;
	/**
	 * Limits the extra MTU read below to the first MTU change after the request.
	 */
	private boolean mtuReadAfterRequest = false;
	/**
	 * Counts responses in step 3. It is cleared in step 1, so each upgrade starts at zero.
	 */
	private int gpioMapPrereq = 0;
	private boolean finished = false;
	private boolean refreshPending = false;
	private HashMap<Integer, String> errors;
	/**
	 * Set by the first error of an upgrade and cleared in step 1, so onError shows only one dialog
	 * per upgrade.
	 */
	private boolean hasError = false;

	@Override
	protected int getFragmentLayout() {
		return R.layout.fragment_mine;
	}

	@Override
	protected void initData() {
		bleHelper = BleHelper.getInstance(mActivity);
		mSetting = mActivity.getSharedPreferences("appConfig", Context.MODE_PRIVATE);

		try {
			// The block size for this image is set just before the upload in upgradeFirmware.
			file = FirmwareFile.getByFileName("dsp_app_104.img");
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		initErrorMap();

		// step is static, so it is reset here to keep a value left by an earlier instance from
		// being acted on.
		step = -1;
	}

	@Override
	protected void findView(View view) {
		vAboutUs = view.findViewById(R.id.tv_about_us);
		vUseHelp = view.findViewById(R.id.tv_use_help);
		vUserAgreement = view.findViewById(R.id.tv_user_agreement);
		tvAppVer = (TextView) view.findViewById(R.id.tv_app_ver);
		tvFirmwareVer = (TextView) view.findViewById(R.id.tv_firmware_ver);
		vUserInfo = view.findViewById(R.id.tv_user_info);
		btnLogout = view.findViewById(R.id.btn_logout);
		vChangePswd = view.findViewById(R.id.tv_change_password);
	}

	@Override
	protected void initListener() {
		bleHelper.registListener(callback);
		vAboutUs.setOnClickListener(this);
		vUseHelp.setOnClickListener(this);
		vUserAgreement.setOnClickListener(this);
		tvFirmwareVer.setOnClickListener(this);
		vUserInfo.setOnClickListener(this);
		btnLogout.setOnClickListener(this);
		vChangePswd.setOnClickListener(this);

		IntentFilter filter = new IntentFilter("BluetoothGattUpdate");
		filter.addAction("UpgradeProgress");
		// From API 33 on, the receiver is registered as not exported, so broadcasts from other
		// apps are not delivered. The fragment's own step broadcast from upgradeFirmware still
		// arrives.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			mActivity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			mActivity.registerReceiver(receiver, filter);
		}

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mActivity.unregisterReceiver(receiver);
	}

	@Override
	protected void initUI() {
		tvAppVer.setText("V" + PhoneUtil.getAppVersionName(mActivity));

		BleDevice device = GlobalInfo.getUserDevice();

		// The cached version is shown first. The fresh query replaces it once the type 1005
		// callback arrives.
		if (device != null) {
			tvFirmwareVer.setText(device.getVersion());
			bleHelper.queryVersion();
		}

		// The maximum of 100 makes the progress extras percentages. The dialog cannot be
		// cancelled, so only onSuccess or onError closes it.
		progressDialog = new ProgressDialog(mActivity);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMax(100);
		progressDialog.setIcon(android.R.drawable.ic_dialog_info);
		progressDialog.setTitle(R.string.upgrade);
		progressDialog.setMessage(getString(R.string.tips_upgrade));
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		Intent intent;
		if (v == vAboutUs) {
			intent = new Intent(mActivity, AboutUsActivity.class);
			startActivity(intent);
		} else if (v == vUseHelp) {
			intent = new Intent(mActivity, UseHelpActivity.class);
			startActivity(intent);
		} else if (v == vUserAgreement) {
			intent = new Intent(mActivity, UserAgreementActivity.class);
			startActivity(intent);
		} else if (v == tvFirmwareVer) {
			// A tap on the firmware version checks the cached device version again. It offers the
			// upgrade only when a device is known and the version check returns true.
			BleDevice device = GlobalInfo.getUserDevice();
			if (device != null) {
				if (checkFirmwareVersion(device.getVersion(), SleepUtil.getFirmwareVersion())) {
					showUpgradeTips(SleepUtil.getFirmwareVersion());
				}
			}
		} else if (v == vUserInfo) {
			intent = new Intent(mActivity, UserInfoActivity.class);
			startActivity(intent);
		} else if (v == btnLogout) {
			logout();
		} else if (v == vChangePswd) {
			intent = new Intent(mActivity, ChangePasswordActivity.class);
			startActivity(intent);
		}
	}

	private void logout() {
		Intent intent = new Intent(mActivity, LoginActivity.class);
		// FLAG_ACTIVITY_CLEAR_TOP plus finishing the current activity leaves the login screen in
		// front.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		mActivity.finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		bleHelper.unRegistListener(callback);
	}

	private void showUpgradeTips(String newVer) {

		AlertDialog dialog = new AlertDialog.Builder(mActivity).setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(getString(R.string.title_upgrade_title)).setMessage(getString(R.string.tips_new_firmware, newVer))
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(getString(R.string.upgrade), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						upgradeFirmware();
					}
				}).create();
		dialog.show();
	}

	private void upgradeFirmware() {

		// Two preconditions: the device must be connected, and BleHelper must report that an
		// upgrade is possible. Otherwise only a toast is shown and no upload starts.
		if (!bleHelper.isConnected()) {
			Toast.makeText(mActivity, getString(R.string.status_disconnect_, ""), Toast.LENGTH_SHORT).show();
			return;
		}

		if (!bleHelper.upgradeAble()) {
			Toast.makeText(mActivity, getString(R.string.upgrade_fail), Toast.LENGTH_SHORT).show();
			return;
		}

		progressDialog.show();
		// 240 bytes per block. Step 5 uses this size to decide whether the last block needs its
		// own patch length.
		file.setFileBlockSize(240);
		bleHelper.setFile(file);
		Intent intent = new Intent();
		intent.setAction("BluetoothGattUpdate");
		// Step 1 goes through the broadcast receiver instead of a direct call, so it follows the
		// same processStep path as every later step.
		intent.putExtra("step", 1);
		mActivity.sendBroadcast(intent);
	}

	@SuppressLint("NewApi")
	public void processStep(Intent intent) {
		// An error extra takes precedence over everything else. A broadcast without a step still
		// reaches the switch below, which then runs again for the current step value.
		int newStep = intent.getIntExtra("step", -1);
		int error = intent.getIntExtra("error", -1);
		if (error != -1) {
			onError(error);
		} else {
			// handle notifications that are not step related
			if (newStep >= 0) {
				step = newStep;
			} else {
				if (intent.getIntExtra("characteristic", -1) != -1) {
					intent.getStringExtra("value");
				} else if (intent.hasExtra("suotaVersion")) {
					int version = intent.getIntExtra("suotaVersion", 0);
					LogUtil.log( TAG + " SUOTA version: " + version);
				} else if (intent.hasExtra("suotaPatchDataSize")) {
					int patchDataSize = intent.getIntExtra("suotaPatchDataSize", 0);
					LogUtil.log( TAG + " SUOTA patch data size: " + patchDataSize);
					// The chunk size depends on both the patch data size and the MTU, so it is
					// recalculated whenever either one changes.
					file.setPatchDataSize(patchDataSize);
					file.updateFileChunkSize();
				} else if (intent.hasExtra("suotaMtu")) {
					int oldMtu = file.getMtu();
					int mtu = intent.getIntExtra("suotaMtu", 0);
					file.setMtu(mtu);
					LogUtil.log( TAG + " SUOTA MTU: " + mtu);
					file.updateFileChunkSize();

					// The first MTU change after this fragment's own request may, on one device
					// maker when a given system library is present, queue the MTU characteristic
					// for one more read. readNextCharacteristic below performs that read.
					if (mtuRequestSent && !mtuReadAfterRequest && mtu != oldMtu) {
						mtuReadAfterRequest = true;
						// workaround for Xiaomi devices: read the MTU again
						if (Build.MANUFACTURER.equals("Xiaomi") && new File("/system/lib/libbtsession.so").exists()) {
							Log.d(TAG, "Workaround for Xiaomi MTU issue. Read MTU again.");
							BluetoothGattCharacteristic mtuChar = bleHelper.getGatt()
									.getService(BleHelper.SPOTA_SERVICE_UUID).getCharacteristic(BleHelper.SUOTA_MTU_UUID);
							if (mtuChar != null) {
								BleHelper.characteristicsQueue.add(mtuChar);
							}
						}
					}
				} else if (intent.hasExtra("suotaL2capPsm")) {
					int l2capPsm = intent.getIntExtra("suotaL2capPsm", 0);
					Log.d(TAG, "SUOTA L2CAP PSM: " + l2capPsm);
				}

				// The MTU is requested only once, only after all queued reads are done, only while
				// the MTU is still the default 23, and only if it is too small for a patch chunk
				// plus the 3-byte ATT header. For example, a patch data size of 240 requests 243.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !mtuRequestSent &&
						BleHelper.characteristicsQueue.isEmpty() && file.getMtu() == 23 && file.getMtu() < file.getPatchDataSize() + 3) {
						LogUtil.log( TAG + " Sending MTU request");
					mtuRequestSent = true;
					bleHelper.getGatt().requestMtu(file.getPatchDataSize() + 3);
				}
				bleHelper.readNextCharacteristic();
			}

			LogUtil.log( TAG + " step:" + step);
			switch (step) {
			// Queues reads of device and upgrade information and starts them. The step is reset to
			// -1 so that the information broadcasts that follow do not queue the reads again.
			case 0:
				bleHelper.queueReadDeviceInfo();
				bleHelper.queueReadSuotaInfo();
				bleHelper.readNextCharacteristic();
				step = -1;
				break;
			case 1:
				// A high connection priority speeds the transfer. onSuccess restores balanced
				// priority.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					Log.d(TAG, "Connection parameters update request (high)");
					bleHelper.getGatt().requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
				}
				bleHelper.reset();
				gpioMapPrereq = 0;
				hasError = false;
				bleHelper.enableDevNotification();
				break;
			case 2:
				LogUtil.log(TAG + " Upload size: " + file.getNumberOfBytes() + " bytes");
				bleHelper.setSpotaMemDev();
				break;
			case 3:
				// send after receiving response to both SPOTA_GPIO_MAP and
				// SPOTA_MEM_DEV
				if (++gpioMapPrereq == 2) {
					bleHelper.setSpotaGpioMap();
				}
				break;
			case 4:
				bleHelper.setPatchLength();
				break;
			case 5:
				// Full blocks are sent until BleHelper marks the last block. The last block then
				// goes through the patch length, the send, the end signal and success, one stage
				// per broadcast.
				if (bleHelper.lastBlock == false) {
					bleHelper.sendBlock();
				} else {
					// Only a short last block needs a new patch length. With 1000 bytes, 1000 %
					// 240 = 40, so the length is set again first. With 960 bytes the remainder is
					// 0, so the last block is sent directly.
					if (bleHelper.preparedForLastBlock == false && file.getNumberOfBytes() % file.getFileBlockSize() != 0) {
						bleHelper.setPatchLength();
					} else { // there is no need to set PATCH_LEN if the last
								// block
								// is exactly 240 bytes in size
						if (bleHelper.lastBlockSent == false) {
							bleHelper.sendBlock();
						} else {
							if (bleHelper.endSignalSent == false) {
								bleHelper.sendEndSignal();
							} else {
								onSuccess();
								// Reset so that later broadcasts without a step do not report
								// success again.
								step = -1;
							}
						}
					}
				}
				break;
			}
		}
	}

	@SuppressLint("NewApi")
	protected void onSuccess() {
		// Closes the progress dialog and restores the balanced connection priority. The reboot is
		// sent only if the user agrees and the device is still connected.
		finished = true;
		refreshPending = true;
		progressDialog.dismiss();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Log.d(TAG, "Connection parameters update request (balanced)");
			bleHelper.getGatt().requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
		}

		if (isAdded()) {
			new AlertDialog.Builder(mActivity).setTitle("Upload completed").setMessage("Reboot device?")
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (bleHelper.isConnected()) {
								bleHelper.reboot();
							}
						}
					}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// do nothing
						}
					}).show();
		}
	}

	public void onError(int errorCode) {
		String error = errors.get(errorCode);
		LogUtil.log(TAG + " Error: " + errorCode + " " + error);
		// Only the first error of an upgrade disconnects, closes the progress and shows a dialog.
		// Later errors are only logged. An unmapped code gives a null message.
		if (isAdded() && !hasError) {
			hasError = true;
			progressDialog.dismiss();
			bleHelper.disconnect(false);
			new AlertDialog.Builder(mActivity).setTitle("An error occurred.").setIcon(android.R.drawable.ic_dialog_info)
					.setMessage(error).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// do nothing
						}
					}).setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
						}
					}).show();
		}
	}

	private void initErrorMap() {
		// Maps upgrade status codes from the device to messages. There are two groups of device
		// codes and two BleHelper error constants. A later put with an existing key replaces the
		// earlier text.
		errors = new HashMap<Integer, String>();
		// SPOTA_SERV_STATUS_ERROR_CODES
		errors.put(0x03, "Forced exit of SPOTA service.");
		errors.put(0x04, "Patch Data CRC mismatch.");
		errors.put(0x05, "Received patch Length not equal to PATCH_LEN characteristic value.");
		errors.put(0x06, "External Memory Error. Writing to external device failed.");
		errors.put(0x07, "Internal Memory Error. Not enough internal memory space for patch.");
		errors.put(0x08, "Invalid memory device.");
		errors.put(0x09, "Application error.");

		// SUOTA_SERV_STATUS_ERROR_CODES
		errors.put(0x01, "SPOTA service started instead of SUOTA.");
		errors.put(0x11, "Invalid image bank.");
		errors.put(0x12, "Invalid image header.");
		errors.put(0x13, "Invalid image size.");
		errors.put(0x14, "Invalid product header.");
		errors.put(0x15, "Same Image Error.");
		errors.put(0x16, "Failed to read from external memory device.");

		// Custom errors
		errors.put(BleHelper.ERROR_COMMUNICATION, "Communication error.");
		errors.put(BleHelper.ERROR_SUOTA_NOT_FOUND, "The remote device does not support SUOTA.");
	}

	/**
	 * 检查版本 <br/>
	 * true:需要升级
	 */
	private boolean checkFirmwareVersion(String oldVer, String newVer) {

		LogUtil.log(TAG + " checkFirmwareVersion oldV:" + oldVer + ",newV:" + newVer);

		// An empty or null version on either side gives false, so no upgrade is offered.
		if (TextUtils.isEmpty(oldVer) || TextUtils.isEmpty(newVer)) {
			return false;
		}

		// Drops the first character and all dots, so both versions must look like one prefix
		// character followed by digits and dots, or Integer.parseInt throws. For example, "V1.0.4"
		// becomes 104 and "V1.1.0" becomes 110, so an upgrade is reported.
		String oldDigits = oldVer.substring(1).replace(".", "");
		String newDigits = newVer.substring(1).replace(".", "");

		int oldNumber = Integer.parseInt(oldDigits);
		int newNumber = Integer.parseInt(newDigits);

		// Equal or lower numbers give false. Only a strictly higher new version offers an upgrade.
		if (newNumber > oldNumber) {
			return true;
		}

		return false;
	}
}
