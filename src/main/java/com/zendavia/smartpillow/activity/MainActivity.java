/*
 * Hosts three tab fragments that a RadioGroup swaps into R.id.content, and connects over Bluetooth
 * to the user's pillow device. If Bluetooth is on, selectOrConnect either opens DeviceListActivity
 * with request code 100 when no device is bound, or scans for and connects to the bound address.
 * onResume asks the user to enable Bluetooth when it is off, and onActivityResult then connects or
 * finishes. The BLE callback queries the firmware version once connected; a successful version
 * reply for a device not yet bound starts BindDeviceTask, which uploads the device details and
 * binds the device to the account. mProgressDialog is shared across these steps and is dismissed
 * at each outcome.
 */
package com.zendavia.smartpillow.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.zendavia.smartpillow.R;
import com.zendavia.smartpillow.bean.BleDevice;
import com.zendavia.smartpillow.bluetooth.BleHelper;
import com.zendavia.smartpillow.bluetooth.CONNECTION_STATE;
import com.zendavia.smartpillow.bluetooth.CallbackData;
import com.zendavia.smartpillow.bluetooth.IBaseCallback;
import com.zendavia.smartpillow.cofig.AppConfig;
import com.zendavia.smartpillow.cofig.GlobalInfo;
import com.zendavia.smartpillow.fragment.HeartRateFragment;
import com.zendavia.smartpillow.fragment.MineFragment;
import com.zendavia.smartpillow.fragment.SleepReportFragment;
import com.zendavia.smartpillow.util.ActivityUtil;
import com.zendavia.smartpillow.util.HttpUtil;
import com.zendavia.smartpillow.util.LogUtil;
import com.zendavia.smartpillow.util.PhoneTool;
import com.zendavia.smartpillow.util.PhoneUtil;
import com.zendavia.smartpillow.util.StringUtil;
import com.zendavia.smartpillow.util.ViewUtils;

import java.util.HashMap;

public class MainActivity extends BaseActivity {

	private RadioGroup rgTab;
	private RadioButton rbTabHeartRate;
	private RadioButton rbTabSleepReport;
	private RadioButton rbTabMine;

	private FragmentManager fragmentManager;
	/**
	 * Each fragment is created once in initData and reused on every tab switch.
	 */
	private Fragment heartRateFragment;
	private Fragment reportFragment;
	private Fragment mineFragment;

	private BleHelper bleHelper;
	private BleDevice bleDevice;
	/**
	 * One connecting dialog is reused across a device pick, the version query and binding; each
	 * success or failure path dismisses it.
	 */
	private ProgressDialog mProgressDialog;

	@Override
	protected int getActivityLayout() {
		return R.layout.activity_main;
	}

	@Override
	protected void initData() {
		// bleHelper must be set here, before initListener and initUI use it.
		bleHelper = BleHelper.getInstance(this);

		fragmentManager = getFragmentManager();

		heartRateFragment = new HeartRateFragment();
		reportFragment = new SleepReportFragment();
		mineFragment = new MineFragment();

		mProgressDialog = new ProgressDialog(mActivity);
		mProgressDialog.setIcon(android.R.drawable.ic_dialog_info);
		mProgressDialog.setTitle(getString(R.string.status_connecting_, ""));
		mProgressDialog.setMessage(getString(R.string.waiting));
		mProgressDialog.setCancelable(false);
		mProgressDialog.setCanceledOnTouchOutside(false);

	}

	@Override
	protected void findView() {
		rgTab = (RadioGroup) findViewById(R.id.rg_tab);
		rbTabHeartRate = (RadioButton) findViewById(R.id.rb_heart_rate);
		rbTabSleepReport = (RadioButton) findViewById(R.id.rb_sleep_report);
		rbTabMine = (RadioButton) findViewById(R.id.rb_mine);
	}

	@Override
	protected void initListener() {
		rgTab.setOnCheckedChangeListener(checkedChangeListener);
		// Registered here and removed in onDestroy, so events only reach a live screen.
		bleHelper.registListener(callback);
	}

	@Override
	protected void initUI() {
		// Checking the first tab runs checkedChangeListener, which places the heart-rate fragment.
		rbTabHeartRate.setChecked(true);

		// When Bluetooth is off, connecting waits for the result of the enable request that
		// onResume sends.
		if (bleHelper.isBluetoothOpen()) {
			selectOrConnect();
		}
	}

	/**
	 * 选择或连接设备
	 */
	private void selectOrConnect() {
		// The bound device comes from GlobalInfo, which a login or an earlier successful bind
		// fills.
		bleDevice = GlobalInfo.getUserDevice();
		LogUtil.log(TAG + " selectOrConnect device:" + bleDevice);
		// 没有绑定设备
		if (bleDevice == null) {
			Intent intent = new Intent(MainActivity.this, DeviceListActivity.class);
			// Request code 100 marks a device-pick result in onActivityResult.
			startActivityForResult(intent, 100);
		}
		// 已经绑定设备
		else {
			String address = bleDevice.getAddress();
			// On this path for an already bound device, no progress dialog is shown.
			bleHelper.scanAndConnect(address);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs each time the screen returns to the foreground, so the enable prompt repeats while
		// Bluetooth stays off.
		if (!bleHelper.isBluetoothOpen()) {
			Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(intent, BleHelper.REQCODE_OPEN_BT);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// 请求打开蓝牙
		if (requestCode == BleHelper.REQCODE_OPEN_BT) {
			// On the phone model PhoneUtil checks for, a cancelled enable request is still treated
			// as success. On any other phone, a non-OK result closes the app screen.
			if (PhoneUtil.isSamsungNote3() && resultCode == Activity.RESULT_CANCELED) {
				selectOrConnect();
			} else if (resultCode == Activity.RESULT_OK) {
				selectOrConnect();
			} else {
				finish();
			}
		}
		// 选择设备
		else if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
			// The picked device arrives as the "device" extra. The dialog is shown here, and the
			// callback below continues the connection flow.
			bleDevice = (BleDevice) data.getSerializableExtra("device");
			LogUtil.log(TAG + " onActivityResult select device addr:" + bleDevice.getAddress());
			mProgressDialog.show();
			bleHelper.connectDevice(bleDevice.getAddress());
		}
	}

	private RadioGroup.OnCheckedChangeListener checkedChangeListener = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// replace removes the current fragment. An unmatched checkedId commits an empty
			// transaction.
			FragmentTransaction trans = fragmentManager.beginTransaction();
			if (checkedId == R.id.rb_heart_rate) {
				trans.replace(R.id.content, heartRateFragment);
			} else if (checkedId == R.id.rb_sleep_report) {
				trans.replace(R.id.content, reportFragment);
			} else if (checkedId == R.id.rb_mine) {
				trans.replace(R.id.content, mineFragment);
			}
			trans.commit();
		}
	};

	private IBaseCallback callback = new IBaseCallback() {

		@Override
		public void onDataCallback(final CallbackData cd) {
			// Events that arrive after the activity is gone are dropped. Work is moved onto the UI
			// thread because it touches dialogs and toasts.
			if (!ActivityUtil.isActivityAlive(mActivity)) {
				return;
			}

			// 1005: version query result
			if (cd.getType() == 1005) {
				LogUtil.log(TAG + " onDataCallback " + cd);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (cd.isSuccess()) {
							// The version is stored on bleDevice before binding, because
							// BindDeviceTask uploads it as "ver".
							bleDevice.setVersion(cd.getResult().toString());
							// A device that is already bound only needs the dialog closed; a newly
							// picked one still has to be bound to the account.
							if (GlobalInfo.getUserDevice() == null) {
								new BindDeviceTask().execute();
							} else {
								mProgressDialog.dismiss();
							}

						} else {
							mProgressDialog.dismiss();
							bleHelper.disconnect(false);
							Toast.makeText(mActivity, R.string.connect_fail, Toast.LENGTH_SHORT).show();
						}
					}
				});

			}
		}

		@Override
		public void onBleStateChanged(final CONNECTION_STATE state) {
			if (!ActivityUtil.isActivityAlive(mActivity)) {
				return;
			}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Connecting starts the version query, whose 1005 reply drives the next step.
					// A disconnect ends the attempt, and other states are ignored.
					if (state == CONNECTION_STATE.CONNECTED) {
						bleHelper.queryVersion();
					} else if (state == CONNECTION_STATE.DISCONNECT) {
						mProgressDialog.dismiss();
						Toast.makeText(mActivity, R.string.connect_fail, Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (bleHelper != null) {
			bleHelper.unRegistListener(callback);
			// The listener is removed before release, so no callbacks reach this activity after it
			// is destroyed.
			bleHelper.release();
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back always opens a confirm dialog and reports the key as handled. OK finishes the
		// activity; cancel leaves it open.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setIcon(android.R.drawable.ic_dialog_info);
			dialog.setTitle(R.string.tips);
			dialog.setMessage(R.string.tips_exist);
			dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			dialog.setNegativeButton(android.R.string.cancel, null);
			dialog.show();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Uses the shared mProgressDialog as its indicator instead of a BaseTask dialog.
	 */
	class BindDeviceTask extends AsyncTask<Void, Void, Boolean> {

		private String errMsg;

		public BindDeviceTask() {
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!PhoneTool.isNetworkConnected(mActivity)) {
				mProgressDialog.dismiss();
				Toast.makeText(mActivity, R.string.network_not_connected, Toast.LENGTH_SHORT).show();
				// A cancelled AsyncTask does not call onPostExecute, so the dialog is dismissed
				// and the device disconnected here.
				cancel(true);
				bleHelper.disconnect(false);
			} else {
				mProgressDialog.setTitle(getString(R.string.tips_bind_device));
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// Colons are stripped from the address, for example "AA:BB:CC:DD:EE:FF" becomes
				// "AABBCCDDEEFF". The result is used as both mac and sn and in the bind URL.
				String mac = bleDevice.getAddress().replaceAll(":", "");

				LogUtil.log(TAG + " bind background---------");

				// 先上传设备信息
				HashMap<String, String> args = new HashMap<String, String>();
				args.put("code", "200002");
				args.put("model", "SleepBelt");
				args.put("mac", mac);
				args.put("sn", mac);
				args.put("ver", bleDevice.getVersion());
				args.put("netType", String.valueOf(5));
				args.put("currentUserId", String.valueOf(GlobalInfo.getUser().getId()));

				String regDeviceRes = HttpUtil.sendPost("https://api.pillowcloud.example/api/device/upload", args);

				// The bind request is sent whatever the upload returned.
				StringUtil.isJsonObject(regDeviceRes);

				// The map is cleared so the bind POST carries no parameters; the device is
				// identified only by the MAC in the path.
				args.clear();
				String url = String.format("https://api.pillowcloud.example/api/device/%1$s/bindMe", mac);
				String bindDeviceRes = HttpUtil.sendPost(url, args);

				// 绑定设备成功
				if ("ok".equals(bindDeviceRes)) {

					return true;
				} else {
					errMsg = bindDeviceRes;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			if (TextUtils.isEmpty(errMsg)) {
				errMsg = getString(R.string.tips_bind_device_fail);
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			LogUtil.log(TAG + " bind onPostExecute res:" + result);
			mProgressDialog.dismiss();

			if (result) {
				ViewUtils.showCenterToast(mActivity, getString(R.string.tips_bind_device_success));

				// The device is stored only after a successful bind, so later launches take the
				// scan-and-connect path in selectOrConnect.
				GlobalInfo.setUserDevice(bleDevice);
				AppConfig.saveUserDevice(GlobalInfo.getUser().getAccount(), bleDevice);
			} else {
				bleHelper.disconnect(false);
				ViewUtils.showCenterToast(mActivity, errMsg);
			}
		}
	}

}
