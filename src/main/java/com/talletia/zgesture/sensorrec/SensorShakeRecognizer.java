/*
 * Detects shakes from the linear acceleration sensor while clients are registered. A run of events
 * with any axis at or above TRIGGER_VAL starts a timer. When the run lasts more than 100 ms,
 * GESTURE_SHAKE is broadcast with the axis from getShakeDirection. hasSent then blocks further
 * broadcasts for 500 ms. Both shakeTime and hasSent are cleared when the sensors stop.
 */
package com.talletia.zgesture.sensorrec;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;

import com.talletia.zgesture.tools.GLog;
import com.talletia.zgesture.tools.Utils;

public class SensorShakeRecognizer extends SensorBaseRecognizer{

	public final static String GESTURE_SHAKE = "com.talletia.zgesture.gesture_shake";
	
	/**
	 * The threshold is 10 by default and is lowered to 8 in the constructor when
	 * Utils.getProductName matches one product name.
	 */
	private int TRIGGER_VAL = 10;
    
	private SensorEventListener listener;
	private SensorManager sensorManager;
	
	/**
	 * Set when a broadcast goes out and cleared 500 ms later by a posted Runnable, which limits
	 * broadcasts to at most one per half second.
	 */
	private boolean hasSent = false;
	
	private boolean bRegister = false;
	
	/**
	 * A value of 0 means no over-threshold run is in progress; otherwise it holds the wall-clock
	 * start of the current run.
	 */
	private long shakeTime = 0;
	
	public SensorShakeRecognizer(Context context){
		mContext = context;
		listener = new SensorShakeListener();
		
        String productName = Utils.getProductName();
        // The null check comes first so that a missing product name keeps the default threshold.
        if (productName!=null && productName.equals("P892S10")){
        	GLog.error("P892S10 TRIGGER_VAL = 8");
        	TRIGGER_VAL = 8;
        }
			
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
	
	//返回超过阈值的轴：1为X，2为Y，3为Z，都未超过为0，数据无效为-1
	private int getShakeDirection(float[] values){
		
		int result = 0;
		if (values == null || values.length < 3){
			return -1;
		}
		
		// Axes are checked in the order X, Y, Z, so the first one past the threshold wins, not the
		// largest. For example, with TRIGGER_VAL 10, (12, -15, 0) gives 1.
		if (values[0] > TRIGGER_VAL || values[0] < -TRIGGER_VAL){
			result = 1;
		}else if (values[1] > TRIGGER_VAL || values[1] < -TRIGGER_VAL){
			result = 2;
		}else if (values[2] > TRIGGER_VAL || values[2] < -TRIGGER_VAL){
			result = 3;
		}
		
		return result;
		
	}
	
	private void registerSensors(){
		if (!bRegister){
			GLog.debug("SensorShakeRecognizer registerSensors");
			bRegister = true;
			sensorManager = (SensorManager)mContext.getSystemService(Context.SENSOR_SERVICE);  
			sensorManager.registerListener(listener, sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION), SensorManager.SENSOR_DELAY_NORMAL);
		}
	}
	
	private void unRegisterSensors(){
		// Cleared before the bRegister check, so a later registration always starts with no
		// pending run and no suppression.
		hasSent = false;
		shakeTime = 0;
		if (bRegister){
			GLog.debug("SensorShakeRecognizer unRegisterSensors");
			bRegister = false;
			sensorManager = (SensorManager)mContext.getSystemService(Context.SENSOR_SERVICE); 
			sensorManager.unregisterListener(listener);
		}
	}
	
	class SensorShakeListener implements SensorEventListener{

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			
			int mSensorType = event.sensor.getType();
			float[] values = event.values;
			if (mSensorType == Sensor.TYPE_LINEAR_ACCELERATION){
				
				// Any event with all three axes below the threshold ends the run. Only the first
				// over-threshold event of a run sets the start time.
				if (Math.abs(values[0]) < TRIGGER_VAL && Math.abs(values[1]) < TRIGGER_VAL && Math.abs(values[2]) < TRIGGER_VAL){
					shakeTime = 0;
				}else if (shakeTime == 0){
					shakeTime = System.currentTimeMillis();
				}
				
				// For example, if the first strong event comes at t=1000 and a still-strong event
				// comes at t=1150, then 150 > 100 and a broadcast is sent. A weak event in between
				// would reset the run.
				if ( shakeTime > 0 && (System.currentTimeMillis() - shakeTime) > 100 && hasSent == false){
					hasSent = true;
					Intent intent = new Intent();
            		intent.putExtra("direction", getShakeDirection(values));
            		notifyClients(GESTURE_SHAKE, mContext, intent);
            		// The direction is computed again for the log. The values are the same, so the
            		// result matches the broadcast.
            		GLog.debug("shake OK direction=" + getShakeDirection(values));
            		Handler handler = new Handler();
    				handler.postDelayed(new Runnable() {
    					@Override
    					public void run() {
    						hasSent = false;
    					}
    				}, 500);
    				
				}
			}
			
		}
		
	}
	
}
