/*
 * Detects a raise-to-call motion by combining three sensors. A strong gyroscope rotation, with Y
 * and Z of the same sign, sets move_ok for one second. A later proximity reading of 0 schedules a
 * check 200 ms on; if move_ok is still set and gravity shows the right orientation, GESTURE_CALL
 * is broadcast. The listener callbacks and the Handler runnables share these fields. The sensors
 * run only while at least one client is registered.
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

public class SensorCallRecognizer extends SensorBaseRecognizer{
	
	public final static String GESTURE_CALL = "com.talletia.zgesture.gesture_call";			//用于标定拨号手势的action
	
	private SensorEventListener listener;		//感应监听器，针对手势起注册作用
	private SensorManager sensorManager;		//感应服务的管理器
	/**
	 * Prevents the same listener from being registered with the sensor manager twice.
	 */
	private boolean bRegister = false;			//是否已经起来了感应监听器，为true表示已经注册上，不用要在注册了
	private boolean move_ok = false;			//动作是否满足要求
	private float gravityY = 0;					//用来记录当前Y轴的加速度
	private float gravityZ = 0;					//用来记录当前Z轴的加速度
	private float curProximity = 0;				//当前的临近值
	/**
	 * While false, the gyroscope check ignores curProximity, so a motion can count before any
	 * proximity reading has arrived.
	 */
	private boolean proximityHasData = false;	//是否之前已经接收过临近值的数据
	
	public SensorCallRecognizer(Context context){
		mContext = context;
		listener = new SensorCallListener();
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
	
	//用来注册感应器
	private void registerSensors(){
		if (!bRegister){
			bRegister = true;
			sensorManager = (SensorManager)mContext.getSystemService(Context.SENSOR_SERVICE);  
            //Gyroscope Rate陀螺仪
            sensorManager.registerListener(listener, sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE),SensorManager.SENSOR_DELAY_NORMAL);
            sensorManager.registerListener(listener, sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY),  SensorManager.SENSOR_DELAY_NORMAL);
            sensorManager.registerListener(listener, sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY),  SensorManager.SENSOR_DELAY_NORMAL);
            // Cleared on each registration, so a proximity value left from an earlier session
            // cannot block the gyroscope check.
            proximityHasData = false; 
		}
	}
	
	//用来注销感应器
	private void unRegisterSensors(){
		// These are reset even when the sensors were not registered, so the next session starts
		// with no pending motion.
		move_ok = false;
		curProximity = 0;
		if (bRegister){
			bRegister = false;
			sensorManager = (SensorManager)mContext.getSystemService(Context.SENSOR_SERVICE); 
            sensorManager.unregisterListener(listener);
		}
	}
	
	class SensorCallListener implements SensorEventListener{

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			
		    int mSensorType = event.sensor.getType();
            float[] values = event.values;
            if(mSensorType == Sensor.TYPE_GRAVITY) {
                gravityY = values[1];
                gravityZ = values[2];
            }
            if(mSensorType == Sensor.TYPE_GYROSCOPE){
            	if(values[1] > 1){
            	}
            	if(values[2] > 1.5){
            	}
            	if(values[1] < -1){
            	}
            	if(values[2] < -1.5){
            	}
            	 // Proximity must read at least 1 (not covered) or be unknown, and both rates must
            	 // cross in the same direction. For example, Y=1.2 and Z=2.0 pass, while Y=1.2 and
            	 // Z=-2.0 do not.
            	 if((curProximity >= 1 || proximityHasData == false) && ((values[1] > 1  && values[2] > 1.5) ||( values[1] < -1  && values[2] < -1.5))){
                        GLog.error("GYROSCOPE OK");
 	  					move_ok = true;
 	  					// The Handler binds to the looper of the thread that delivers sensor
 	  					// events, so the reset runs on that same thread.
 	  					Handler handler = new Handler();
	    				handler.postDelayed(new Runnable() {
	    					@Override
	    					public void run() {
	    						//一秒钟之后又把move_ok置成false，如果早于1000ms触发了临近手势，则判定成功
	    						move_ok = false;
	    					}
	    				}, 1000);
            	 }
            }
            if (mSensorType == Sensor.TYPE_PROXIMITY){
            	proximityHasData = true;
            	curProximity = values[0];
            	// A reading of 0 means the sensor is covered. The decision waits 200 ms so that
            	// the gyroscope and gravity readings that come in meanwhile can still count.
            	if (values[0] == 0){
        			//如果罩住手机延时200ms先确定是不是动作判定先
        			GLog.error("PROXIMITY OK");
        			Handler handler = new Handler();
        			handler.postDelayed(new Runnable() {
        				@Override
        				public void run() {
        					//校正方向，而不是反向打电话
        					if (move_ok && gravityY > 0 && gravityZ > -6){
        						// Reached only if move_ok is still set when the delay ends, with
        						// gravity Y>0 and Z>-6. For example, Y=7 and Z=-3 pass, while Y=-7
        						// fails.
        						Intent intent = new Intent();
        						notifyClients(GESTURE_CALL, mContext, intent);
        						GLog.error("CALL OK");
        						// Clearing the flag stops a second covering within the same
        						// one-second window from sending a second broadcast.
        						move_ok = false;
        					}
        				}
        			}, 200);
        		}
            }
		}
		
	}

}
