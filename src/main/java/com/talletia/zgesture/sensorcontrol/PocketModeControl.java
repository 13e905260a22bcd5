/*
 * Decides once per incoming call whether to send an incoming-call alert broadcast, based on a
 * short sample of the proximity and gravity sensors. When the call state turns to ringing and the
 * pocket setting is on, the phone-state listener resets the shared sampling fields and registers
 * one sensor listener for both sensors. That listener records readings for one second and then
 * makes a single decision. The decision also uses flags kept by the call-state, headset and
 * setting receivers. destory undoes every registration and clears the singleton, so a later
 * getInstance builds a fresh instance.
 */
package com.talletia.zgesture.sensorcontrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.talletia.zgesture.setting.GestureSetting;
import com.talletia.zgesture.tools.GLog;

public class PocketModeControl {
	private boolean bSwitch = false;
	private AudioManager audioManager;
	private boolean tried = false;
	private long call_time = 0; 
	private float gravity = 0.0f;
	private float proximity = 0.0f;
	/**
	 * True from OFFHOOK until IDLE; while true, the alert is never sent.
	 */
	private boolean mInCall;
	private boolean mHeadsetPlugIn;
	private GestureSetting mGestureSetting;
	private static PocketModeControl mInstance = null;

	private Context context;
	private Handler mHandler = new Handler();
	

	/**
	 * call_time is zeroed on each ring, so the first event after that starts the window. For
	 * example, with a first event at t, events up to t+999 ms overwrite proximity and gravity with
	 * the latest value. The first event at t+1000 ms or later decides, and tried blocks any
	 * further decisions until the next ring.
	 */
	SensorEventListener listener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {
			if (call_time == 0) {
				call_time = System.currentTimeMillis();
			}
			if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
			}
			// Sample the sensors during the first second after the call starts ringing
			if (System.currentTimeMillis() - call_time < 1000) {
				if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
					proximity = event.values[0];
				}
				if (event.sensor.getType() == Sensor.TYPE_GRAVITY) {
					// Only the z-axis component is kept. A device lying flat reads about 9.8 or
					// -9.8, which fails the |gravity| <= 9 test below, so lying flat never
					// triggers the alert.
					gravity = event.values[2];
				}
			} else if (!tried) {
				// The check uses the last values sampled before the window closed; proximity must
				// be exactly 0.
				if (!mHeadsetPlugIn && !mInCall && proximity == 0 && Math.abs(gravity) <= 9
						&& audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
					// A delay of 0 still defers the broadcast to the looper that created mHandler,
					// so it runs after this sensor callback returns.
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							Intent i = new Intent();
							i.setAction("com.talletia.zgesture.incoming_call_alert_control");
							i.putExtra("RING_VOLUME", 1);
							i.putExtra("VIBRATE", 1);
							context.sendBroadcast(i);
						}

					}, 0);
					GLog.error("口袋模式");
				}
				// Set whether or not the broadcast went out, so each ring gets exactly one
				// decision.
				tried = true;
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}
	};

	private PocketModeControl(Context context) {
		GLog.debug("PocketModeControl");
		this.context = context;
		audioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);

		mGestureSetting = new GestureSetting(context);
		// Read once here; afterwards it changes only through the refreshSetting broadcast.
		this.bSwitch = mGestureSetting.getValue("setting_pocket");

		// 检测电话状态
		TelephonyManager tpm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		tpm.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

		// 设置变化
		IntentFilter settingfilter = new IntentFilter();
		settingfilter.addAction("com.talletia.zgesture.refreshSetting");
		context.registerReceiver(switchBroadcast, settingfilter);

		// 耳机插入
		IntentFilter headsetPlugInfilter = new IntentFilter();
		headsetPlugInfilter.addAction(Intent.ACTION_HEADSET_PLUG);
		context.registerReceiver(headsetPlugInReceiver, headsetPlugInfilter);
	}

	/**
	 * The first non-null context creates the instance; contexts passed on later calls are ignored
	 * until destory clears it.
	 */
	public static PocketModeControl getInstance(Context context) {
		if (context == null) {
			return null;
		}
		if (mInstance == null) {
			mInstance = new PocketModeControl(context);
		}
		return mInstance;
	}

	/**
	 * Call at most once per instance, because unregisterReceiver throws IllegalArgumentException
	 * for a receiver that is not registered.
	 */
	public void destory() {
		GLog.debug("PocketModeControl destory");
		tried = false;
		context.unregisterReceiver(headsetPlugInReceiver);
		context.unregisterReceiver(switchBroadcast);

		// 反注册电话监听
		TelephonyManager tpm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		tpm.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).unregisterListener(listener);

		mInstance = null;
	}

	private PhoneStateListener phoneStateListener = new PhoneStateListener() {
		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {
			case TelephonyManager.CALL_STATE_RINGING:
				if (bSwitch) {
					GLog.error("来电");
					// Zeroing these makes the next sensor event open a new one-second window with
					// no readings carried over from an earlier call.
					call_time = 0;
					tried = false;
					proximity = 0.0f;
					gravity = 0.0f;

					SensorManager sensorManager = (SensorManager) context
							.getSystemService(Context.SENSOR_SERVICE);
					sensorManager.registerListener(listener,
							sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY),
							SensorManager.SENSOR_DELAY_NORMAL);
					sensorManager.registerListener(listener,
							sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY),
							SensorManager.SENSOR_DELAY_NORMAL);
				}
				break;
			// Answering or ending the call stops sampling, even if the one-second window has not
			// closed yet.
			case TelephonyManager.CALL_STATE_OFFHOOK:
				mInCall = true;
				((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).unregisterListener(listener);
				break;
			case TelephonyManager.CALL_STATE_IDLE:
				mInCall = false;
				((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).unregisterListener(listener);
				break;
			}

		}
	};

	/**
	 * Changing the switch does not touch sensors that are already registered; the new value takes
	 * effect at the next ring.
	 */
	private BroadcastReceiver switchBroadcast = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			mGestureSetting.reloadSetting();
			bSwitch = mGestureSetting.getValue("setting_pocket");
		}
	};

	private BroadcastReceiver headsetPlugInReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// An extra value of 0 means unplugged and 1 means plugged in; other values, or no
			// extra at all, leave the flag unchanged.
			if (intent.hasExtra("state")) {
				if (intent.getIntExtra("state", 0) == 0) {
					GLog.error("headsetPlugInReceiver plug out");
					mHeadsetPlugIn = false;
				} else if (intent.getIntExtra("state", 0) == 1) {
					GLog.error("headsetPlugInReceiver plug in");
					mHeadsetPlugIn = true;
				}
			}
		}
	};

}
