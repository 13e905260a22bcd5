/*
 * Detects the device being turned over by watching the sign of gravity Z while clients are
 * registered. Each positive or negative reading records its time. If Z then passes 8 within one
 * second of the last negative reading, GESTURE_TURN is sent with direction 1. If Z passes -8
 * within one second of the last positive reading, it is sent with direction -1. Clearing the
 * opposite timestamp after a broadcast means each flip is reported only once.
 */
package com.talletia.zgesture.sensorrec;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.talletia.zgesture.tools.GLog;

public class SensorTurnRecognizer extends SensorBaseRecognizer {

	public final static String GESTURE_TURN = "com.talletia.zgesture.gesture_turn";
	
	private SensorEventListener listener;
	private SensorManager sensorManager;
	private long positiveLastTime = 0L;	//用来记录屏幕前端翻开的时间，更新后放置时间统计到够1000毫秒
	private long negativeLastTime = 0L;	//用来记录屏幕前端放置的时间，更新后翻开时间统计到够1000毫秒
	/**
	 * Prevents the gravity listener from being registered or unregistered twice.
	 */
	private boolean bRegister = false;
	
	public SensorTurnRecognizer(Context context){
		mContext = context;
		listener = new SensorTurnListener();
		
	}
	
	/**
	 * 用来注册感应器，根据是否有客户端依赖来判定是否要起感应器
	 * */
	public void registerClient(String clientID){
		super.registerClient(clientID);
		if (hasClients()){
			registerSensors();
		}
	}
	
	/**
	 * 注销相应的注册表信息
	 * */
	public void unRegisterClient(String clientID){
		super.unRegisterClient(clientID);
		if (!hasClients()){
			unRegisterSensors();
		}
	}
	
	private void registerSensors(){
		if (!bRegister){
			bRegister = true;
			sensorManager = (SensorManager)mContext.getSystemService(Context.SENSOR_SERVICE);  
			sensorManager.registerListener(listener, sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY),  SensorManager.SENSOR_DELAY_NORMAL);
		}
	}
	
	private void unRegisterSensors(){
		if (bRegister){
			bRegister = false;
			sensorManager = (SensorManager)mContext.getSystemService(Context.SENSOR_SERVICE);  
			sensorManager.unregisterListener(listener);
		}
	}
	
	class SensorTurnListener implements SensorEventListener{

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			
		int mSensorType = event.sensor.getType();
        float[] values = event.values;
        if(mSensorType == Sensor.TYPE_GRAVITY) {
        	if(values[2] > 0){
        		// For example, with negativeLastTime=5000, an event at 5400 with Z=9 gives 400 <
        		// 1000, so direction 1 is sent. The starting value 0 makes the difference huge, so
        		// nothing fires before a real negative reading.
        		if (values[2] > 8 && (System.currentTimeMillis() - negativeLastTime) < 1000){
        			Intent intent = new Intent();
            		intent.putExtra("direction", 1);
            		notifyClients(GESTURE_TURN, mContext, intent);
            		GLog.error("turn OK direction=1");
            		// Resetting to 0 stops further positive readings within the same second from
            		// sending the broadcast again.
            		negativeLastTime = 0;
        		}
        		// This is refreshed on every positive reading, even weak ones. A Z of exactly 0
        		// updates neither timestamp.
        		positiveLastTime = System.currentTimeMillis();
        	}else if(values[2] < 0){
        		if (values[2] < -8 && (System.currentTimeMillis() - positiveLastTime) < 1000){
        			Intent intent = new Intent();
            		intent.putExtra("direction", -1);
            		notifyClients(GESTURE_TURN, mContext, intent);
            		GLog.error("turn OK direction=-1");
            		// This mirrors the positive branch, so only the first strong negative reading
            		// after a flip is reported.
            		positiveLastTime = 0;
				}
        		negativeLastTime = System.currentTimeMillis();
        	}
        	
        }
		}
	}
}
