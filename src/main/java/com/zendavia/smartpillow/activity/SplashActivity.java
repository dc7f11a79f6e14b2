/*
 * Shows a splash screen, logs the device brand, model, OS release, SDK level and screen size, then
 * after a delay routes on by the number of stored accounts. The delayed routine is posted to a
 * Handler owned by the activity, and onDestroy empties that Handler's queue. Each route calls
 * finish() so the splash does not stay on the back stack.
 */
package com.zendavia.smartpillow.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Handler;

import com.zendavia.smartpillow.R;
import com.zendavia.smartpillow.bean.AccountInfo;
import com.zendavia.smartpillow.bean.UserInfo;
import com.zendavia.smartpillow.cofig.AppConfig;
import com.zendavia.smartpillow.cofig.GlobalInfo;
import com.zendavia.smartpillow.util.ActivityUtil;
import com.zendavia.smartpillow.util.LogUtil;

public class SplashActivity extends BaseActivity {

	/**
	 * Created during activity construction, so it is bound to the main thread's Looper and the
	 * posted Runnable runs there.
	 */
	private Handler handler = new Handler();

	@Override
	protected int getActivityLayout() {
		return R.layout.activity_splash;
	}

	@Override
	protected void initData() {
		String deviceInfo = TAG + " initData brand:" + Build.BRAND + ",model:" + Build.MODEL + 
				",release:" + Build.VERSION.RELEASE + ",sdk:" + Build.VERSION.SDK_INT;
		int screenWidth = ActivityUtil.getScreenWidth(this);
		int screenHeight = ActivityUtil.getScreenHeight(this);
		LogUtil.log(deviceInfo + ",h:" + screenHeight + ",w:" + screenWidth);
	}

	@Override
	protected void initBackground() {
	}

	@Override
	protected void findView() {
	}

	@Override
	protected void initListener() {
	}

	@Override
	protected void initUI() {
		// After a 2000 ms delay, routes by how many accounts are stored: two or more go to
		// SelectAccountActivity, one logs in directly, none goes to GuideActivity.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				int accCount = AppConfig.getAccountCount();
				LogUtil.log(TAG + " initUI accCount:" + accCount);
				if (accCount >= 2) {
					Intent intent = new Intent(SplashActivity.this, SelectAccountActivity.class);
					startActivity(intent);
					finish();
				} else if (accCount == 1) {
					// accCount is 1 on this branch, so the single stored account is read from
					// index 0.
					AccountInfo acc = AppConfig.getAccount()[0];
					UserInfo info = AppConfig.getUser(acc.getUserId());
					// The user and token go into GlobalInfo before MainActivity starts, the same
					// hand-off SelectAccountActivity performs on login.
					GlobalInfo.setUser(info);
					GlobalInfo.setTOKEN(acc.getToken());

					Intent intent = new Intent(SplashActivity.this, MainActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
				} else {
					Intent intent = new Intent(SplashActivity.this, GuideActivity.class);
					startActivity(intent);
					finish();
				}

			}
		}, 2000);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A null token removes every pending callback and message, including the routing Runnable
		// if it has not run yet, so leaving early starts no further activity.
		handler.removeCallbacksAndMessages(null);
	}
}
