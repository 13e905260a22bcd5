/*
 * Turns gravity readings into orientation broadcasts while at least one client is registered. Each
 * gravity event can produce two GESTURE_POSE broadcasts. The first, sent only when the Z component
 * goes past ±9, reports lying flat face up or face down. The second is always sent and reports
 * landscape or portrait, with an "isVertical" flag. Clients tell these apart by the "pose" extra.
 */
package com.talletia.zgesture.sensorrec;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class SensorPoseRecognizer extends SensorBaseRecognizer{

	public final static String GESTURE_POSE = "com.talletia.zgesture.gesture_pose";
	
	//以下四个值是intent中存放的方向的值
	public final static String POSE_DOWN_HORIZONTAL = "pose_down_horizontal";
	public final static String POSE_UP_HORIZONTAL = "pose_up_horizontal";
	public final static String POSE_LANDSCAPE = "pose_landscape";
	public final static String POSE_PORTRAIT = "pose_portrait";
	
	private SensorEventListener listener;
	private SensorManager sensorManager;
	/**
	 * Guards against registering or unregistering the gravity listener twice.
	 */
	private boolean bRegister = false;

	public SensorPoseRecognizer(Context context){
		mContext = context;
		listener = new SensorPoseListener();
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
	
	class SensorPoseListener implements SensorEventListener{

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			
		    int mSensorType = event.sensor.getType();
            float[] values = event.values;
            if(mSensorType == Sensor.TYPE_GRAVITY) {
            	//平躺向上
            	if (values[2] > 9){
            		// Z above 9 means gravity lies almost entirely along the screen normal.
            		// Readings between -9 and 9 send no horizontal broadcast.
            		Intent intent = new Intent();
            		intent.putExtra("pose", POSE_UP_HORIZONTAL );
            		notifyClients(GESTURE_POSE, mContext, intent);
            	//平躺向下
            	}else if(values[2] < -9){
            		Intent intent = new Intent();
            		intent.putExtra("pose", POSE_DOWN_HORIZONTAL);
            		notifyClients(GESTURE_POSE, mContext, intent);
            	}
            	//横向
            	//注意，横向也有可能是平躺向上
            	if(Math.abs(values[0]) > Math.abs(values[1])){
            		Intent intent = new Intent();
            		intent.putExtra("pose",POSE_LANDSCAPE);
            		// isVertical is true only when X alone carries more than 9, which means the
            		// device stands almost upright on its side.
            		if (Math.abs(values[0]) > 9){
            			intent.putExtra("isVertical", true);
            		}else{
            			intent.putExtra("isVertical", false);
            		}
            		notifyClients(GESTURE_POSE, mContext, intent);
            	//竖向
            	} else {
            		// Equal X and Y magnitudes fall here, so a tie counts as portrait.
            		Intent intent = new Intent();
            		intent.putExtra("pose",POSE_PORTRAIT );
            		// As with landscape, Y must go past ±9 for the device to count as standing
            		// upright.
            		if (Math.abs(values[1]) > 9){
            			intent.putExtra("isVertical", true);
            		}else{
            			intent.putExtra("isVertical", false);
            		}
            		notifyClients(GESTURE_POSE, mContext, intent);
            	}
            }
		}
		
	}

}
