/*
 * Launches a configured app when a shake is recognized while the screen is on and locked. While
 * the shake setting is on, a Timer asks a Handler once per second to register or unregister this
 * class's name as a client of SensorShakeRecognizer, depending on lock and screen state. A shake
 * broadcast whose "ids" extra contains that name starts the launch intent of the package stored in
 * the settings. The screen-on, screen-off and setting receivers start and stop the timer. destory
 * unregisters everything and clears the singleton.
 */
package com.talletia.zgesture.sensorcontrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;

import com.talletia.zgesture.sensorrec.SensorShakeRecognizer;
import com.talletia.zgesture.setting.GestureSetting;
import com.talletia.zgesture.tools.GLog;
import com.talletia.zgesture.tools.Utils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ShakeControl {
	private static final int MSG_AVAILABLE_CHECK = 1;

	private boolean bSwitch = false;
	private SensorShakeRecognizer shakeRecog;
	/**
	 * Assumes the screen is on at construction until a screen-off broadcast says otherwise.
	 */
	private boolean screenOn = true;
	/**
	 * Guards the timer so that repeated screen-on or setting broadcasts never stack extra timers.
	 */
	private boolean bSchedule = false;
	private GestureSetting mGestureSetting;

	private Context context;
	private Timer statusTimer;
	private TimerTask statusTimerTask;
	private static ShakeControl mInstance = null;

	private ShakeControl(Context context) {
		GLog.debug("ShakeControl");

		this.context = context;

		mGestureSetting = new GestureSetting(context);
		bSwitch = mGestureSetting.getValue("setting_shake");

		// 初始化
		shakeRecog = new SensorShakeRecognizer(context);

		// 注册广播
		IntentFilter shakeFilter = new IntentFilter();
		shakeFilter.addAction("com.talletia.zgesture.gesture_shake");
		context.registerReceiver(shakeReceiver, shakeFilter);

		IntentFilter settingfilter = new IntentFilter();
		settingfilter.addAction("com.talletia.zgesture.refreshSetting");
		context.registerReceiver(switchBroadcast, settingfilter);

		// 注册亮屏
		IntentFilter screenonfilter = new IntentFilter();
		screenonfilter.addAction(Intent.ACTION_SCREEN_ON);
		context.registerReceiver(screenOnBroadcast, screenonfilter);

		// 注册息屏
		IntentFilter screenofffilter = new IntentFilter();
		screenofffilter.addAction(Intent.ACTION_SCREEN_OFF);
		context.registerReceiver(screenOffBroadcast, screenofffilter);

		if (bSwitch) {
			startTimerTask();
		}
	}

	public static ShakeControl getInstance(Context context) {
		if (context == null) {
			return null;
		}
		if (mInstance == null) {
			mInstance = new ShakeControl(context);
		}
		return mInstance;
	}

	public void destory() {
		GLog.debug("ShakeControl destory");

		context.unregisterReceiver(shakeReceiver);
		context.unregisterReceiver(screenOnBroadcast);
		context.unregisterReceiver(screenOffBroadcast);
		context.unregisterReceiver(switchBroadcast);

		shakeRecog.unRegisterClient(getClass().getName());
		stopTimerTask();
		mInstance = null;
	}

	/**
	 * Bound to the looper of the constructing thread, so the Timer thread only posts messages and
	 * registration happens on that looper.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_AVAILABLE_CHECK:
				// Shake is only recognized while the screen is on and locked
				if (Utils.isLockScreenState(context) && screenOn) {
					// The class name is the client id; the same id is used to unregister and to
					// match the "ids" extra in shakeReceiver.
					shakeRecog.registerClient(ShakeControl.this.getClass().getName());
				} else {
					shakeRecog.unRegisterClient(ShakeControl.this.getClass().getName());
				}

				break;
			}
		}
	};

	private BroadcastReceiver screenOnBroadcast = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			screenOn = true;
			if (bSwitch) {
				// The timer's delay of 0 makes the first lock check run right away after the
				// screen turns on.
				startTimerTask();
			}
		}
	};

	private BroadcastReceiver screenOffBroadcast = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			screenOn = false;
			if (bSwitch) {
				stopTimerTask();
				// Unregistering here, rather than on the next tick, stops recognition as soon as
				// the screen goes off.
				shakeRecog.unRegisterClient(ShakeControl.this.getClass().getName());
			}
		}
	};

	private BroadcastReceiver switchBroadcast = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			mGestureSetting.reloadSetting();
			bSwitch = mGestureSetting.getValue("setting_shake");
			if (bSwitch) {
				startTimerTask();
			} else {
				stopTimerTask();
				// Turning the switch off both stops the checks and drops the current registration.
				shakeRecog.unRegisterClient(ShakeControl.this.getClass().getName());
			}
		}
	};

	private BroadcastReceiver shakeReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			boolean bAvail = false;
			if (intent != null) {
				ArrayList<String> ids = intent.getStringArrayListExtra("ids");
				// A null intent, a null list or a list without this class name leaves bAvail
				// false; the loop stops at the first match.
				for (int i = 0; ids != null && i < ids.size(); i++) {
					String id = ids.get(i);
					if (ShakeControl.this.getClass().getName().equals(id)) {
						bAvail = true;
						break;
					}
				}
			}
			if (bAvail) {
				if (bSwitch) {
					String packagename = mGestureSetting
							.getString("setting_shake_app_package_default");
					// Nothing is launched if no package is configured or the package has no launch
					// intent.
					if (packagename != null) {
						PackageManager pm = context.getPackageManager();
						Intent startapp = pm
								.getLaunchIntentForPackage(packagename);

						if (startapp != null) {
							startapp.putExtra("shake", true);

							context.startActivity(startapp);
						}
					}
				}
			}
		}
	};

	/**
	 * A new Timer is built on each start because a cancelled Timer cannot schedule again.
	 */
	private void startTimerTask() {
		if (!bSchedule) {
			bSchedule = true;
			statusTimer = new Timer();
			statusTimerTask = new TimerTask() {
				public void run() {
					handler.sendEmptyMessage(MSG_AVAILABLE_CHECK);
				}
			};
			// Starts immediately, then repeats every 1000 ms.
			statusTimer.schedule(statusTimerTask, 0, 1000);
		}
	}

	private void stopTimerTask() {
		if (bSchedule) {
			// Clearing the flag first lets the next startTimerTask create a new timer.
			bSchedule = false;
			if (statusTimerTask != null) {
				statusTimerTask.cancel();
			}
			if (statusTimer != null) {
				statusTimer.cancel();
			}
		}
	}
}
