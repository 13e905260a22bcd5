/*
 * Reports the proximity sensor's covered state to clients. The sensor is registered when the first
 * client arrives and removed when the last one leaves. Every proximity event sends GESTURE_CLOSE
 * with a boolean "close" extra, even when the state has not changed.
 */
package com.talletia.zgesture.sensorrec;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class SensorCloseRecognizer extends SensorBaseRecognizer{
	
	public final static String GESTURE_CLOSE = "com.talletia.zgesture.gesture_close";
	
	private SensorEventListener listener;
	private SensorManager sensorManager;
	/**
	 * Keeps registerSensors and unRegisterSensors idempotent when clients come and go repeatedly.
	 */
	private boolean bRegister = false;
	
	public SensorCloseRecognizer(Context context){
		mContext = context;
		listener = new SensorCloseListener();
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
            // Only the default proximity sensor is registered, so the listener receives nothing
            // but proximity events.
            sensorManager.registerListener(listener, sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY),  SensorManager.SENSOR_DELAY_NORMAL);
		}
	}
	
	private void unRegisterSensors(){
		if (bRegister){
			bRegister = false;
			// The manager is fetched again from the context rather than relying on the field set
			// during registration.
			sensorManager = (SensorManager)mContext.getSystemService(Context.SENSOR_SERVICE); 
            sensorManager.unregisterListener(listener);
		}
	}
	
	class SensorCloseListener implements SensorEventListener{

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			
		    int mSensorType = event.sensor.getType();
            float[] values = event.values;
            if (mSensorType == Sensor.TYPE_PROXIMITY){
            	// Only an exact 0 counts as covered. Any other reading, including small nonzero
            	// ones, sends "close" = false.
            	if (values[0] == 0){
            		Intent intent = new Intent();
            		intent.putExtra("close", true);
            		notifyClients(GESTURE_CLOSE, mContext, intent);
        		}else{
        			Intent intent = new Intent();
            		intent.putExtra("close", false);
            		notifyClients(GESTURE_CLOSE, mContext, intent);
        		}
            }
		}
		
	}

}
