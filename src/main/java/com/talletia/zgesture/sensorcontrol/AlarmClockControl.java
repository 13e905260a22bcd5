/*
 * Process-wide singleton that lets gestures stop or snooze a ringing alarm. It caches the
 * "setting_alarm_turn" switch and refreshes it on a settings broadcast. Alarm start and stop
 * broadcasts, handled only while the switch is on, register or unregister this class's name with
 * SensorTurnRecognizer and toggle bInAlarm. A turn broadcast naming this class with a direction
 * other than 1 sends a stop-alarm broadcast. While bInAlarm is set, forwarded motion events send
 * one snooze broadcast per touch sequence once three or more fingers are down. destory()
 * unregisters all five receivers and clears the singleton.
 */
package com.talletia.zgesture.sensorcontrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.MotionEvent;

import com.talletia.zgesture.sensorrec.SensorTurnRecognizer;
import com.talletia.zgesture.setting.GestureSetting;
import com.talletia.zgesture.tools.GLog;

import java.util.ArrayList;

public class AlarmClockControl{

	/**
	 * Static snooze-once flag, reset on each ACTION_DOWN and set after the snooze broadcast is
	 * sent.
	 */
	private static boolean bHasDabbed;
	private static AlarmClockControl mInstance;
	/**
	 * Cached copy of the alarm-turn setting; changes only when the refresh broadcast arrives.
	 */
	private boolean bSwitch = false;
	private SensorTurnRecognizer turnRecog;
	private GestureSetting mGestureSetting;
	private boolean bInAlarm = false;
	private Context context;
	private AlarmClockControl(Context context){
		GLog.debug("AlarmClockControl");
		this.context = context;
		turnRecog = new SensorTurnRecognizer(context);
		mGestureSetting = new GestureSetting(context);
		bSwitch = mGestureSetting.getValue("setting_alarm_turn");
		IntentFilter turnFilter = new IntentFilter();
		turnFilter.addAction("com.talletia.zgesture.gesture_turn");
		context.registerReceiver(turnReceiver, turnFilter);
		IntentFilter settingFilter = new IntentFilter();	
		settingFilter.addAction("com.talletia.zgesture.refreshSetting");
		context.registerReceiver(switchBroadcast, settingFilter);
		IntentFilter alarmStartFilter = new IntentFilter();	
		alarmStartFilter.addAction("com.talletia.zgesture.START_ZGESTURE");
		context.registerReceiver(alarmStartBroadcast, alarmStartFilter);
		IntentFilter alarmStopFilter = new IntentFilter();	
		alarmStopFilter.addAction("com.talletia.zgesture.STOP_ZGESTURE");
		context.registerReceiver(alarmStopBroadcast, alarmStopFilter);
        IntentFilter viewrootMotionIntentFilter = new IntentFilter();
        viewrootMotionIntentFilter.addAction("com.talletia.zgesture.viewrootmotion");
        // Only senders holding this permission can deliver motion events to this receiver.
        context.registerReceiver(mScreenMotionReceiver, viewrootMotionIntentFilter,
                "com.talletia.zgesture.permission.GESTURE", null);
	}
	
	/**
	 * A null context returns null; the first non-null context builds the instance and later
	 * contexts are ignored until destory() clears it.
	 */
	public static AlarmClockControl getInstance(Context context){
		if(context == null)
			return null;
		if(mInstance == null){
			mInstance = new AlarmClockControl(context);
		}
		return mInstance;
	}
	
	private BroadcastReceiver switchBroadcast = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			mGestureSetting.reloadSetting();
			bSwitch = mGestureSetting.getValue("setting_alarm_turn");
		}		
	};
	
	private BroadcastReceiver alarmStartBroadcast = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Start and stop both act only while the switch is on, and the recognizer client id is
			// this class's name.
			if(bSwitch){
				GLog.debug("alarmStartBroadcast");
				turnRecog.registerClient(AlarmClockControl.this.getClass().getName());
				bInAlarm = true;
			}

		}		
	};
	private BroadcastReceiver alarmStopBroadcast = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(bSwitch){
				GLog.debug("alarmStopBroadcast");
				turnRecog.unRegisterClient(AlarmClockControl.this.getClass().getName());
				bInAlarm = false;
			}
		}		
	};
	private BroadcastReceiver mScreenMotionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			if(bInAlarm){
				try{
					// A missing or bad "motion" extra ends in a RuntimeException that is
					// swallowed, so no snooze is sent.
					MotionEvent event = intent.getParcelableExtra("motion");
					handleMotion(event);			
				}catch(RuntimeException e){
				}
			}
		}		
	};
	
	private BroadcastReceiver turnReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean hasRegistered = false;
			if (intent != null) {
				ArrayList<String> ids = intent.getStringArrayListExtra("ids");
				// Acts only if this class's name is in the "ids" list; a null list or intent means
				// not registered.
				for (int i = 0; ids != null && i < ids.size(); i++) {
					if (ids.get(i).equals(
							AlarmClockControl.this.getClass().getName())) {
						hasRegistered = true;
						break;
					}
				}
			}
			if(hasRegistered){
				if (bSwitch) {
					// A missing "direction" extra defaults to 1 and sends nothing; any other
					// value, such as 0, stops the alarm.
					if (intent.getIntExtra("direction", 1) != 1) {
						GLog.debug("send stopalarm");
						Intent cancelIntent = new Intent();
						cancelIntent.setAction("talletia.com.cn.alarmclock.gesturestopalarm");
						context.sendBroadcast(cancelIntent);	
					}
				}		
			}
		}
	};
	
	private void handleMotion(MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				bHasDabbed = false;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				// snooze once per gesture when three or more fingers touch down
				try{
					// The count is checked on every POINTER_DOWN; the third finger sends the
					// snooze, and a fourth is skipped because bHasDabbed is already set.
					if (event.getPointerCount() >= 3 && !bHasDabbed) {
						GLog.debug("send snoozealarm");
						Intent cancelIntent = new Intent();
						cancelIntent.setAction("talletia.com.cn.alarmclock.gesturecancelalarm");
						context.sendBroadcast(cancelIntent);		
						bHasDabbed = true;
					}
				}catch(IllegalArgumentException ex){
				}
								
				break;

			default:
				break;
		}
	}	
	public void destory(){
		context.unregisterReceiver(turnReceiver);
		context.unregisterReceiver(switchBroadcast);
		context.unregisterReceiver(alarmStartBroadcast);
		context.unregisterReceiver(alarmStopBroadcast);
		context.unregisterReceiver(mScreenMotionReceiver);
		// Also drops the recognizer registration in case an alarm is still active.
		turnRecog.unRegisterClient(getClass().getName());
		// Clearing the instance makes the next getInstance build and register a fresh controller.
		mInstance = null;
	}
}
