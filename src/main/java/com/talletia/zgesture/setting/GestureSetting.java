/*
 * Keeps an in-memory copy of the gesture switches and one string setting, loaded from the
 * "gesture_setting" SharedPreferences file opened in multi-process mode. The constructor calls
 * reloadSetting, which fills every known key, and setValue and setString only change that copy.
 * writeBack commits every key to the file and then broadcasts SETTING_BROADCAST so other
 * components can reload. checkSensorAvailable is an independent static helper.
 */
package com.talletia.zgesture.setting;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.SensorManager;

import java.util.HashMap;

public class GestureSetting {
    /**
     * Cache of switch states; its key set is fixed by reloadSetting, and setValue never adds keys.
     */
    private HashMap<String, Boolean> mBooleanData = new HashMap<String, Boolean>();
    /**
     * Holds only SETTING_SHAKE_APP_PACKAGE_DEFAULT, whose value is null when nothing is stored.
     */
    private HashMap<String, String> mStringData = new HashMap<String, String>();
    //包含所有手势功能的开关
    public static final String SETTING_ALL = "setting_all";
    //截屏
    public static final String SETTING_SCREEN_SHOT = "setting_screen_shot";
    //切换应用
    public static final String SETTING_SWITCH_APP = "setting_switch_app";
    //结束应用
    public static final String SETTING_CLOSE_APP = "setting_close_app";
    //旋转列表
    public static final String SETTING_LIST_SLIDE = "setting_list_slide";
    //锁屏手势
    public static final String SETTING_SCREEN_LOCK_GESTURE = "settting_screen_lock_gesture";    
    //通话来电
    public static final String SETTING_CALL = "setting_call";
    //接听来电
    public static final String SETTING_ANSWER = "setting_answer";
    //拍照
    public static final String SETTING_CAMERA = "setting_camera";
    //在兜里
    public static final String SETTING_POCKET = "setting_pocket";
    //闹铃翻转
    public static final String SETTING_ALARM_CLOCK = "setting_alarm_turn";
    //来电翻转
    public static final String SETTING_CALL_TURN = "setting_call_turn";
    //来电暂停
    public static final String SETTING_PAUSE = "setting_pause";
    //提示到听筒模式
    public static final String SETTING_CHANGE_TO_RECEIVER = "setting_change_to_receiver";
    //摇一摇
    public static final String SETTING_SHAKE = "setting_shake";
    //默认打开的应用包名
    public static final String SETTING_SHAKE_APP_PACKAGE_DEFAULT = "setting_shake_app_package_default"; 
    
    /**
     * Intent action sent after every writeBack.
     */
    public static final String SETTING_BROADCAST = "com.talletia.zgesture.refreshSetting";
    
    private Context mContext;
    
    /**
     * 读取各个开关的状态
     * 
     * @param mContext
     */
    public GestureSetting(Context mContext) {
        this.mContext = mContext;
        reloadSetting();
    }
    
    /**
     * 获取该key的开关状态
     * 
     * @param key GestureSetting.SETTING_XXXX
     * @return 开关状态
     */
    public boolean getValue(String key) {
        // A key that reloadSetting did not fill reads as false rather than null.
        return mBooleanData.get(key) != null ? mBooleanData.get(key) : false;
    }
    
    /**
     * 配置该key的开关状态
     * 
     * @param key GestureSetting.SETTING_XXXX
     * @param val 开关状态
     */
    public void setValue(String key, boolean val) {
        // Keys not loaded by reloadSetting are ignored, so the map only ever holds the keys that
        // writeBack writes.
        if (mBooleanData.containsKey(key))
            mBooleanData.put(key, val);
    }
    
    /**
     * 获取该key的String类型值
     * 
     * @param key GestureSetting.SETTING_XXXX
     * @return String类型值
     */
    public String getString(String key) {
        // Returns the cached value as is; null means no package is stored.
        return mStringData.get(key);
    }
    
    /**
     * 配置该key的String类型值
     * 
     * @param key GestureSetting.SETTING_XXXX
     * @param val String类型值
     */
    public void setString(String key, String val) {
        // As with setValue, only the key present after reloadSetting can be changed.
        if (mStringData.containsKey(key))
            mStringData.put(key, val);
    }
    
    /**
     * 读取开关配置，如有更新的话
     */
    public void reloadSetting() {
		// MODE_MULTI_PROCESS makes the file be checked again on each call, so values written by
		// another process are picked up on reload.
		SharedPreferences sharedPref = mContext.getSharedPreferences(
				"gesture_setting",
				Context.MODE_MULTI_PROCESS);

		// Clearing first discards any unsaved setValue changes. Every switch defaults to true when
		// absent, except the lock-screen gesture, which defaults to false. mStringData is not
		// cleared, only overwritten.
		mBooleanData.clear();

		mBooleanData.put(SETTING_ALL, sharedPref.getBoolean(SETTING_ALL, true));

		// 截屏
		mBooleanData.put(SETTING_SCREEN_SHOT,
				sharedPref.getBoolean(SETTING_SCREEN_SHOT, true));

		// 切换应用
		mBooleanData.put(SETTING_CLOSE_APP,
				sharedPref.getBoolean(SETTING_CLOSE_APP, true));
		mBooleanData.put(SETTING_SWITCH_APP,
				sharedPref.getBoolean(SETTING_SWITCH_APP, true));

		// 列表滑动
		mBooleanData.put(SETTING_LIST_SLIDE,
				sharedPref.getBoolean(SETTING_LIST_SLIDE, true));

		// 锁屏手势
		mBooleanData.put(SETTING_SCREEN_LOCK_GESTURE,
				sharedPref.getBoolean(SETTING_SCREEN_LOCK_GESTURE, false));

		// 通话模式
		mBooleanData.put(SETTING_CALL,
				sharedPref.getBoolean(SETTING_CALL, true));
		mBooleanData.put(SETTING_ANSWER,
				sharedPref.getBoolean(SETTING_ANSWER, true));
		mBooleanData.put(SETTING_CAMERA,
				sharedPref.getBoolean(SETTING_CAMERA, true));
		mBooleanData.put(SETTING_POCKET,
				sharedPref.getBoolean(SETTING_POCKET, true));

		// 翻转手机
		mBooleanData.put(SETTING_ALARM_CLOCK,
				sharedPref.getBoolean(SETTING_ALARM_CLOCK, true));
		mBooleanData.put(SETTING_CALL_TURN,
				sharedPref.getBoolean(SETTING_CALL_TURN, true));
		mBooleanData.put(SETTING_PAUSE,
				sharedPref.getBoolean(SETTING_PAUSE, true));

		//手持手机
		mBooleanData.put(SETTING_CHANGE_TO_RECEIVER,
				sharedPref.getBoolean(SETTING_CHANGE_TO_RECEIVER, true));

		// 摇一摇
		mBooleanData.put(SETTING_SHAKE,
				sharedPref.getBoolean(SETTING_SHAKE, true));

		// Stays null until a package has been stored.
		mStringData.put(SETTING_SHAKE_APP_PACKAGE_DEFAULT, sharedPref
				.getString(SETTING_SHAKE_APP_PACKAGE_DEFAULT, null));
	}
    
    /**
     * 写入开关状态
     */
    public void writeBack() {
		// Relies on reloadSetting having run (the constructor does this), since each Boolean read
		// below is unboxed and a missing key would throw NullPointerException.
		SharedPreferences sharedPref = mContext.getSharedPreferences(
		   "gesture_setting", 
	       Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = sharedPref.edit();
		
		// 所有开关
		editor.putBoolean(SETTING_ALL, mBooleanData.get(SETTING_ALL));
		
		// 切换应用
		editor.putBoolean(SETTING_CLOSE_APP, mBooleanData.get(SETTING_CLOSE_APP));
		editor.putBoolean(SETTING_SWITCH_APP, mBooleanData.get(SETTING_SWITCH_APP));
		
		// 列表滑动
		editor.putBoolean(SETTING_LIST_SLIDE, mBooleanData.get(SETTING_LIST_SLIDE));

		// 截屏
		editor.putBoolean(SETTING_SCREEN_SHOT, mBooleanData.get(SETTING_SCREEN_SHOT));

		// 锁屏手势
		editor.putBoolean(SETTING_SCREEN_LOCK_GESTURE, mBooleanData.get(SETTING_SCREEN_LOCK_GESTURE));

		// 通话模式设置
		editor.putBoolean(SETTING_CALL, mBooleanData.get(SETTING_CALL));
		editor.putBoolean(SETTING_ANSWER, mBooleanData.get(SETTING_ANSWER));
		editor.putBoolean(SETTING_CAMERA, mBooleanData.get(SETTING_CAMERA));
		editor.putBoolean(SETTING_POCKET, mBooleanData.get(SETTING_POCKET));

		// 翻转手机设置
		editor.putBoolean(SETTING_ALARM_CLOCK, mBooleanData.get(SETTING_ALARM_CLOCK));
		editor.putBoolean(SETTING_CALL_TURN, mBooleanData.get(SETTING_CALL_TURN));
		editor.putBoolean(SETTING_PAUSE, mBooleanData.get(SETTING_PAUSE));

		//手持手机设置
		editor.putBoolean(SETTING_CHANGE_TO_RECEIVER, mBooleanData.get(SETTING_CHANGE_TO_RECEIVER));
		
		// 摇一摇
		editor.putBoolean(SETTING_SHAKE, mBooleanData.get(SETTING_SHAKE));
		editor.putString(SETTING_SHAKE_APP_PACKAGE_DEFAULT, 
				mStringData.get(SETTING_SHAKE_APP_PACKAGE_DEFAULT));
		
		// commit writes synchronously, so the file already holds the new values when the broadcast
		// below is sent.
		editor.commit();
		
		Intent intent = new Intent(SETTING_BROADCAST);
        mContext.sendBroadcast(intent);
	}

    /**
     * 判断是否支持该类型sensor
     * 
     * @param context
     * @param sensorType
     *            SENSOR_TYPE
     * @return 是否支持
     */
    public static boolean checkSensorAvailable(Context context, int sensorType) {
        // A null default sensor means the device has no sensor of that type, so the result is
        // false.
        SensorManager sensorMgr = 
           (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        return (sensorMgr.getDefaultSensor(sensorType) != null);
    }
}
