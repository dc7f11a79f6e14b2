package com.zendavia.smartpillow;

import android.app.Application;

import com.zendavia.smartpillow.cofig.AppConfig;

/**
 * The application named in the manifest: hands AppConfig its Context before any screen starts.
 */
public class PillowApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		AppConfig.init(this);
	}
}
