/*
 * Singleton that answers a ringing call with a sensor gesture. A phone-state listener registers
 * this class's name with SensorCallRecognizer when the phone rings and "setting_answer" is on,
 * unregisters it when the phone goes idle or off-hook, and tracks mInCall. When a gesture
 * broadcast lists this class and the switch is on with no call active, it vibrates, unregisters,
 * and answers through PhoneUtils. destory() removes both receivers, stops the listener and clears
 * the singleton.
 */
package com.talletia.zgesture.sensorcontrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Vibrator;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.talletia.zgesture.sensorrec.SensorCallRecognizer;
import com.talletia.zgesture.setting.GestureSetting;
import com.talletia.zgesture.tools.GLog;
import com.talletia.zgesture.tools.PhoneUtils;

import java.util.ArrayList;

public class AnswerControl{

	private static AnswerControl mInstance;
	private boolean bSwitch = false;
	private SensorCallRecognizer callRecog;
	private GestureSetting mGestureSetting;
	/**
	 * True from off-hook until idle, so a call ringing during an active call is not answered by
	 * gesture.
	 */
	private boolean mInCall;
	private Context context;
	private Vibrator vibrator;
	private PhoneUtils phone;
	private AnswerControl(Context context){
		GLog.debug("AnswerControl");
		this.context = context;
		mGestureSetting = new GestureSetting(context);
		bSwitch = mGestureSetting.getValue("setting_answer");
		callRecog = new SensorCallRecognizer(context);
		TelephonyManager tpm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		tpm.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		IntentFilter callFilter = new IntentFilter();		
		callFilter.addAction("com.talletia.zgesture.gesture_call");
		// The permission limits which senders can trigger answering.
		context.registerReceiver(callReceiver, callFilter, "com.talletia.zgesture.permission.GESTURE", null);
		IntentFilter settingfilter = new IntentFilter();		
		settingfilter.addAction("com.talletia.zgesture.refreshSetting");
		context.registerReceiver(switchBroadcast, settingfilter);
		vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		phone = new PhoneUtils(context);
	}
	
	/**
	 * A null context returns null; otherwise the first caller's context builds the single
	 * instance.
	 */
	public static AnswerControl getInstance(Context context){
		if(context == null)
			return null;
		if(mInstance == null){
				mInstance = new AnswerControl(context);
		}
		return mInstance;
	}
	
	private PhoneStateListener phoneStateListener = new PhoneStateListener(){

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			// States other than idle, off-hook and ringing are ignored.
			switch(state){
				case TelephonyManager.CALL_STATE_IDLE : {
					mInCall = false;
					GLog.debug("CALL_STATE_IDLE");
					callRecog.unRegisterClient(AnswerControl.this.getClass().getName());
					break;
				}
				case TelephonyManager.CALL_STATE_OFFHOOK:{
					mInCall = true;
					GLog.debug("CALL_STATE_OFFHOOK");
					callRecog.unRegisterClient(AnswerControl.this.getClass().getName());
					break;
				}
				case TelephonyManager.CALL_STATE_RINGING:{
					GLog.debug("CALL_STATE_RINGING");
					// With the switch off, ringing never registers, so no gesture is delivered for
					// that call.
					if (bSwitch) {
						callRecog.registerClient(AnswerControl.this.getClass().getName());
					}
					break;
				}
			}
		}
		
	};
	
	private BroadcastReceiver switchBroadcast = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			mGestureSetting.reloadSetting();
			bSwitch = mGestureSetting.getValue("setting_answer");
		}		
	};
	private BroadcastReceiver callReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean hasRegistered = false;
			if (intent != null) {
				ArrayList<String> ids = intent.getStringArrayListExtra("ids");
				// Matches this class's name in the "ids" extra; a null intent or list means not
				// registered.
				for (int i = 0; ids != null && i < ids.size(); i++) {
					if (ids.get(i).equals(
							AnswerControl.this.getClass().getName())) {
						hasRegistered = true;
						break;
					}
				}
			}
			if(hasRegistered){
				if(bSwitch && !mInCall ){
						GLog.error("AnswerControl viberate");
						vibrator.vibrate(100);
                        // Unregistering before answering keeps further gestures during this ring
                        // from answering again.
                        callRecog.unRegisterClient(AnswerControl.this.getClass().getName());
						phone.answerRingingCall();
				}
			}
		}
		
	};
	
	public void destory(){
        GLog.debug("AnswerControl destory");
		context.unregisterReceiver(callReceiver);
        context.unregisterReceiver(switchBroadcast);
		TelephonyManager tpm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// LISTEN_NONE stops call-state callbacks for this listener.
		tpm.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		callRecog.unRegisterClient(getClass().getName());
		// Clearing the instance lets getInstance create and register a new controller.
		mInstance = null;
	}
}
