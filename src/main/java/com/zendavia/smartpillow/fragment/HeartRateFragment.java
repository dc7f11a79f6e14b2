/*
 * Shows live heart and breath rates from the BLE helper and plots heart rate on a scrolling graph.
 * The BLE callback, registered in onResume and removed in onDestroyView, posts each realtime
 * sample to the UI thread, which updates the text views and queues the heart rate. GraphThread,
 * started by initUI, drains the queue, sends each value back through the handler as message 1 and
 * adds a graph point, moving x right by space pixels. Realtime data is opened in onResume when
 * connected and closed in onPause, and connection changes refresh the status text.
 */
package com.zendavia.smartpillow.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.zendavia.smartpillow.R;
import com.zendavia.smartpillow.activity.DeviceListActivity;
import com.zendavia.smartpillow.bean.BleDevice;
import com.zendavia.smartpillow.bean.RealtimeData;
import com.zendavia.smartpillow.bluetooth.BleHelper;
import com.zendavia.smartpillow.bluetooth.CONNECTION_STATE;
import com.zendavia.smartpillow.bluetooth.CallbackData;
import com.zendavia.smartpillow.bluetooth.IBaseCallback;
import com.zendavia.smartpillow.cofig.GlobalInfo;
import com.zendavia.smartpillow.util.DensityUtil;
import com.zendavia.smartpillow.util.LogUtil;
import com.zendavia.smartpillow.view.RealTimeView;

import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 心跳Fragment
 */
public class HeartRateFragment extends BaseFragment {

	private TextView tvConnectStatus;
	private RealTimeView heart_graph;
	private View vChangeDevice;

	/**
	 * Graph x position, read and written only by GraphThread; with space 18 the first three
	 * samples land at 0, 18 and 36.
	 */
	private int x = 0;
	/**
	 * Set in initData from DensityUtil.dip2px(mActivity, 6) and used as the gap between graph
	 * points.
	 */
	private int space;
	private TextView tvHeartRate;
	private TextView tvBreathRate;
	private SharedPreferences mSetting;
	/**
	 * Message 1 carries a heart rate in arg1 from GraphThread to the UI thread; the isAdded check
	 * drops messages that arrive after the fragment is detached.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(android.os.Message msg) {

			if (!isAdded())
				return;
			switch (msg.what) {

                case 1:
                    int rate = msg.arg1;
                    tvHeartRate.setText(String.valueOf(rate));
                    break;

                default:
                    break;
            }
		}

	};
	
	/**
	 * Holds at most 256 heart-rate samples, which GraphThread drains.
	 */
	private BlockingQueue<Integer> heartRates = new ArrayBlockingQueue<Integer>(256);
	private Random rand = new Random();
	private BleHelper bleHelper;
	private boolean running = true;
	private final IBaseCallback callback = new IBaseCallback() {
		
		@Override
		public void onDataCallback(final CallbackData callbackData) {
			
			// Returning early keeps a detached fragment from posting work that touches its views.
			if (!isAdded()) {
				return;
			}
			
			mActivity.runOnUiThread(new Runnable() {
	
				@Override
				public void run() {
					int type = callbackData.getType();
					// Only type 1006 results are read, and their result is cast to RealtimeData.
					if (type != 1001 && type == 1006) {
						RealtimeData data = (RealtimeData) callbackData.getResult();
						tvBreathRate.setText(String.valueOf(data.breathRate));
						tvHeartRate.setText(String.valueOf(data.heartRate));
						// offer returns false and discards the sample when 256 values are already
						// queued, so the UI thread never blocks here.
						heartRates.offer((int) data.heartRate);
					}
					
				}
			});
		}
		
		@Override
		public void onBleStateChanged(final CONNECTION_STATE state) {
			
			if (!isAdded())
				return;
			// Realtime data is requested again on every CONNECTED event while resumed, because
			// onPause closes it and the link can reconnect while the fragment is resumed. A
			// reconnect while paused is left to onResume.
			if (state == CONNECTION_STATE.CONNECTED && isResumed()) {
				LogUtil.log(TAG +" stateChanged openRealtimeData---------");
				
				bleHelper.openRealtimeData();
			} 
			// The status text is refreshed on every state change, resumed or not.
			mActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					initConnectStatus(state);
				}
			});
		}
	};

	@Override
	protected int getFragmentLayout() {
		return R.layout.fragment_heartrate;
	}

	@Override
	protected void initData() {
		bleHelper = BleHelper.getInstance(mActivity);
		mSetting = mActivity.getSharedPreferences("appConfig", Context.MODE_PRIVATE);
		space = DensityUtil.dip2px(mActivity, 6);
		
	}

	@Override
	protected void findView(View view) {
		tvConnectStatus = (TextView) view.findViewById(R.id.tv_connect_status);
		vChangeDevice = view.findViewById(R.id.change_device);
		tvHeartRate = (TextView) view.findViewById(R.id.tv_heart_rate);
		tvBreathRate = (TextView) view.findViewById(R.id.tv_breath_rate);
		heart_graph = (RealTimeView) view.findViewById(R.id.graph_heart);
	}

	@Override
	protected void initListener() {
		vChangeDevice.setOnClickListener(this);
	}

	@Override
	protected void initUI() {
		// Shows the current state at creation, since the callback only reports later changes.
		initConnectStatus(CONNECTION_STATE.getState(bleHelper.getConnectionState()));
		// GraphThread loops only while running is true. onDestroyView clears it.
		running = true;
		new GraphThread().start();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The listener stays registered while paused until onDestroyView, so status text keeps
		// updating then.
		bleHelper.registListener(callback);
		LogUtil.log(TAG + " onResume isConnected:" + bleHelper.isConnected());
		if (bleHelper.isConnected()) {
			bleHelper.openRealtimeData();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		LogUtil.log(TAG+ " onPause----------");
		bleHelper.closeRealtimeData();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		
		if (v == vChangeDevice) {
			Intent intent = new Intent(mActivity, DeviceListActivity.class);
			// Started from the activity, so request code 100 is delivered to the activity's
			// onActivityResult, not to this fragment.
			mActivity.startActivityForResult(intent, 100);
		} 
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		LogUtil.log(TAG + " onDestroyView-----------");
		bleHelper.unRegistListener(callback);
		// Lets GraphThread leave its loop within about one poll timeout.
		running = false;
	}

	/**
	 * Only CONNECTING, CONNECTED and DISCONNECT change the text; other states or a null user
	 * device leave it as it is, and a null device name shows as empty.
	 */
	private void initConnectStatus(CONNECTION_STATE state) {
		
		BleDevice userDevice = GlobalInfo.getUserDevice();
		if(userDevice != null){
			String name = userDevice.getDeviceName() == null ? "" : userDevice.getDeviceName();
			if(state == CONNECTION_STATE.CONNECTING) {
				tvConnectStatus.setText(getString(R.string.status_connecting_, name));
			}else if(state == CONNECTION_STATE.CONNECTED){
				tvConnectStatus.setText(getString(R.string.status_connect_, name));
			}else if(state == CONNECTION_STATE.DISCONNECT){
				tvConnectStatus.setText(getString(R.string.status_disconnect_, name));
			}
		}
	}
	
	/**
	 * 从队列取出心率值，更新显示并绘制到曲线图
	 */
	private class GraphThread extends Thread{

		@Override
		public void run() {
			
			while(running){
				
				try {
					// The 100 ms timeout lets the loop recheck running and stop soon after it is
					// cleared.
					Integer data = heartRates.poll(100, TimeUnit.MILLISECONDS);
					if(data != null){
						int rate = data;
						
						// The handler sets the heart rate text again on the UI thread with this
						// same value.
						handler.obtainMessage(1, rate, 0).sendToTarget();
						
						heart_graph.add(new PointF(x, rate));
						
						x+=space;
						
						if(x>= Integer.MAX_VALUE){
							x = 0;
						}
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}
			
		}
		
	}

}
