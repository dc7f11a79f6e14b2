/*
 * Scans for BLE devices through the BleHelper singleton and lists each one by name and address,
 * skipping repeats of an address. A scan starts when the UI is built and again on each Scan button
 * press. Scan start clears the list and shows the indeterminate title progress, and scan finish
 * hides it. Tapping a row returns that BleDevice to the caller under the device extra with
 * RESULT_OK and closes the screen.
 */
package com.zendavia.smartpillow.activity;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zendavia.smartpillow.R;
import com.zendavia.smartpillow.bean.BleDevice;
import com.zendavia.smartpillow.bluetooth.BleHelper;
import com.zendavia.smartpillow.bluetooth.BleScanListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能：绑定设备名称显示
 * <p/>
 */
public class DeviceListActivity extends BaseActivity {

    /**
     * Extra key for the chosen BleDevice in the result intent.
     */
    public final static String EXTRA_DEVICE = "device";

    private Button btnScan;
    private ListView listView;
    private BleAdapter adapter;
    private BleHelper bleHelper;

    @Override
    protected void setWindowFeature() {
        // Replaces the base no-title request, so the window keeps a title bar where scan progress
        // and status text appear.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    }

    /**
     * Left empty so the window keeps its default background instead of the shared main background.
     */
    @Override
    protected void initBackground() {
    }

    @Override
    protected int getActivityLayout() {
        return R.layout.activity_device_list;
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void findView() {
        listView = (ListView) findViewById(R.id.list);
        btnScan = (Button) findViewById(R.id.button_scan);
    }

    @Override
    protected void initListener() {
        listView.setOnItemClickListener(onItemClickListener);
        btnScan.setOnClickListener(this);
    }

    @Override
    protected void initUI() {
        // The adapter exists before the first scan starts, since scan callbacks write to it.
        bleHelper = BleHelper.getInstance(this);
        adapter = new BleAdapter();
        listView.setAdapter(adapter);

        bleHelper.scanBleDevice(scanListener);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v == btnScan) {
            bleHelper.scanBleDevice(scanListener);
        }
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> av, View v, int position, long id) {
            BleDevice dev = (BleDevice) av.getItemAtPosition(position);

            Intent intent = new Intent();
            // putExtra with a BleDevice requires it to be Serializable or Parcelable.
            intent.putExtra(EXTRA_DEVICE, dev);
            setResult(RESULT_OK, intent);

            finish();
        }
    };

    private BleScanListener scanListener = new BleScanListener() {

        @Override
        public void onScanStart() {
            setProgressBarIndeterminateVisibility(true);
            setTitle(R.string.scanning);

            // Clearing on start makes each scan, including rescans from the button, list only the
            // devices seen in that scan.
            adapter.clearData();
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onScanFinish() {
            setProgressBarIndeterminateVisibility(false);
            setTitle(R.string.regist_device);
        }

        @Override
        public void onBleScan(final BleDevice device) {
            // The add runs on the UI thread so the adapter list only changes there, and the list
            // redraws only when the device is new.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (adapter.addBleDevice(device)) adapter.notifyDataSetChanged();
                }
            });
        }
    };

    class BleAdapter extends BaseAdapter {
        private List<BleDevice> list = new ArrayList<>();
        private LayoutInflater inflater = LayoutInflater.from(DeviceListActivity.this);

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public BleDevice getItem(int i) {
            return list.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0, so rows are told apart by position only.
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            if (view == null) {
                // Rows are inflated once and then reused by the ListView; the holder keeps the two
                // text views, so findViewById runs only on first inflate.
                view = inflater.inflate(R.layout.list_device_item, null);
                holder = new ViewHolder();
                holder.tvName = (TextView) view.findViewById(R.id.tv_name);
                holder.tvMac = (TextView) view.findViewById(R.id.tv_mac);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            BleDevice item = getItem(i);
            holder.tvName.setText(item.getDeviceName());
            holder.tvMac.setText(item.getAddress());

            return view;
        }

        /**
         * Linear search by address: it appends and returns true for a new address and returns
         * false for a repeat, so two reports of the same MAC add one row.
         */
        public boolean addBleDevice(BleDevice bleDevice) {
            boolean isFound = false;

            for (BleDevice device : list) {
                if (device.getAddress().equals(bleDevice.getAddress())) {
                    isFound = true;
                    break;
                }
            }
            if (!isFound) {
                list.add(bleDevice);
                return true;
            } else {
                return false;
            }
        }

        public List<BleDevice> getData() {
            return list;
        }

        public void clearData() {
            list.clear();
        }

        class ViewHolder {
            TextView tvName;
            TextView tvMac;
        }
    }
}
