/*
 * Application subclass that records itself as the static instance on startup. Only in the process
 * named after the package, it loads the ENV meta-data value into ApiConfig and creates the
 * activity list. In every process it then publishes itself to AppContextHolder and initializes
 * ServiceManager, DataBaseManager and AppInitializer, in that order. It also offers a shared
 * main-thread Handler, and exitApp, which finishes every activity in the list and then ends the
 * process.
 */
package com.priberix.printassistant;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.tormerix.database.DataBaseManager;
import com.tormerix.services.ServiceManager;
import com.priberix.printassistant.network.ApiConfig;
import com.priberix.printassistant.util.AppInitializer;
import com.priberix.printassistant.util.DeviceUtil;
import com.priberix.printassistant.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class BaseApplication extends Application {
	private static BaseApplication instance;

	/**项目公用的handler，在这里创建*/
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**项目公用的handler，在这里创建*/
	public static Handler getMainHandler() {
		return mainHandler;
	}

	public static Application getInstance() {
		return instance;
	}

	/**
	 * Null in any other process, because only initMainProcess creates it; finishAllActivities
	 * checks for that.
	 */
	public ArrayList<Activity> activities;

	@Override
	public void onCreate() {
		super.onCreate();
		BaseApplication.instance = this;
		String currentProcessName = DeviceUtil.getProcessName(this, android.os.Process
				.myPid());
		// Compares against the package name literal, so a process with another name skips the ENV
		// load and keeps activities null.
		if (currentProcessName != null
				&& currentProcessName.equals("com.priberix.printassistant")) {
			initMainProcess();
		}
		AppContextHolder.setContext(this);
		ServiceManager.getInstence().init(getApplicationContext());
		DataBaseManager.getInstance().init(getApplicationContext());
		// 应用数据初始化
		AppInitializer.getInstance().init(BaseApplication.this);
	}

	public void finishAllActivities() {
		if (activities != null) {
			// Iterates over a copy, so the loop is not disturbed if activities changes while the
			// activities finish.
			List<Activity> objects = new ArrayList<Activity>();//【add 起来】
			objects.addAll(activities);
			for (Activity activity : objects) {
				activity.finish();
			}
			objects.clear();
			activities.clear();
		}
	}

	/** 退出所有的activity，关闭程序 */
	public void exitApp() {
		finishAllActivities();
		// Ends the process with status 0 straight after the finish requests are issued.
		System.exit(0);
	}

	private void initMainProcess() {
		loadEnvironment();
		// activities集合初始化
		if (BaseApplication.this.activities == null) {
			BaseApplication.this.activities = new ArrayList<Activity>();
		}
	}

	private void loadEnvironment() {
		try {
			ApplicationInfo applicationInfo = getPackageManager()
					.getApplicationInfo(getPackageName(),
							PackageManager.GET_META_DATA);
			// metaData is null when the manifest declares no meta-data, which throws here and is
			// caught below. A missing ENV key passes null to ApiConfig.
			String env = applicationInfo.metaData.getString("ENV");
			ApiConfig.setEnvironment(env);
		} catch (Exception ex) {
			if (ex != null) {
				Logger.error("BaseApplication", "read nameplate error: "
						+ ex.getMessage());
			}
		}
	}

}
