/*
 * Runs as a started, unbound service that owns the gesture features for its lifetime. On create it
 * stores the "setting_all" flag as on, builds two touch recognizers, checks the sensors and builds
 * only the controls those sensors allow, then registers two receivers, sets up multitouch
 * interception and broadcasts the display rotation. Motion events arrive by broadcast and go, with
 * the recognizer list, to the dispatcher. On destroy it tears all of this down and writes the flag
 * back as off.
 */
package com.talletia.zgesture;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.os.IBinder;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.WindowManager;

import com.talletia.zgesture.motionrec.AppListSlideRecognizer;
import com.talletia.zgesture.motionrec.MotionBaseRecognizer;
import com.talletia.zgesture.motionrec.MotionDispather;
import com.talletia.zgesture.motionrec.ScreenShotRecognizer;
import com.talletia.zgesture.sensorcontrol.AlarmClockControl;
import com.talletia.zgesture.sensorcontrol.AnswerControl;
import com.talletia.zgesture.sensorcontrol.CallControl;
import com.talletia.zgesture.sensorcontrol.CallSilenceControl;
import com.talletia.zgesture.sensorcontrol.ChangeToReceiverControl;
import com.talletia.zgesture.sensorcontrol.PocketModeControl;
import com.talletia.zgesture.sensorcontrol.ShakeControl;
import com.talletia.zgesture.setting.GestureSetting;
import com.talletia.zgesture.tools.GLog;

import java.util.ArrayList;

public class GestureService extends Service {
	// motion recognizer list
	private ArrayList<MotionBaseRecognizer> mMotionRecognizerList = new ArrayList<MotionBaseRecognizer>();
	private ScreenShotRecognizer mScreenShot;
	private AppListSlideRecognizer mAppList;
	private MotionDispather mMotionDispatcher = new MotionDispather();

	// gesture setting
	private GestureSetting mGestureSetting;

	// sensor controls
	private CallControl callCtrl;
	private AnswerControl answerCtrl;
	private PocketModeControl pocketModeControl;
	private AlarmClockControl alarmClockCtrl;
	private CallSilenceControl callSilenceCtrl;
	private ChangeToReceiverControl changeToReceiverControl;
	private ShakeControl shakeControl;

	// multitouch intercept manager
	private MultitouchInterceptManager multitouchInterceptManager;

	/**
	 * Application context, set in onCreate and shared statically; getContext returns null until
	 * the service has been created.
	 */
	private static Context mContext;
	
	public static Context getContext(){
		return mContext;
	}

	/**
	 * Re-reads the stored settings each time a refresh broadcast arrives, so changes made while
	 * the service runs are picked up without a restart.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			mGestureSetting.reloadSetting();
		}
	};

	private BroadcastReceiver mViewRootMotionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The event travels as a parcelable extra; a malformed payload throws and a missing
			// one yields null, and in either case the event is dropped rather than crashing the
			// service.
			try {
				MotionEvent event = intent.getParcelableExtra("motion");
				if(event != null)
					mMotionDispatcher.coreDispatchEvent(event,
							mMotionRecognizerList);
			} catch (RuntimeException e) {
				// malformed broadcasts are ignored
			}
		}
	};

	@Override
	public void onCreate() {
		GLog.debug("GestureService onCreate");
		
		// This must be set before createSensorControllers runs, because that method passes
		// mContext to every control factory.
		mContext = this.getApplicationContext();
		mMotionRecognizerList = new ArrayList<MotionBaseRecognizer>();
		mGestureSetting = new GestureSetting(this);
		// Storing the flag as on lets the boot receiver restart the service after a reboot;
		// onDestroy writes it back as off.
		mGestureSetting.setValue("setting_all", true);
		mGestureSetting.writeBack();
		createMotionRecognizers();
		createSensorControllers();
		registerReceivers();
		initMultitouchIntercept();
		updateRotation();
	}

	/**
	 * Reads the current display rotation, logs it and broadcasts it as the int extra "rotation"
	 * for listeners to use; this runs once at creation and again on every configuration change.
	 */
	private void updateRotation() {
		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		int rotation = wm.getDefaultDisplay().getRotation();
		switch (rotation) {
		case ( Surface.ROTATION_0):
            //NORMAL MODE
			GLog.debug("ROTATION_0");
            break;
        case ( Surface.ROTATION_90):
        	GLog.debug("ROTATION_90");
            break;
        case ( Surface.ROTATION_180):
            //180 DEGREE 
        	GLog.debug("ROTATION_180");
            break;
        case ( Surface.ROTATION_270):
        	GLog.debug("ROTATION_270");
            break;
        default :
        	GLog.debug("ROTATION_unkown");
		}
		
		Intent intent = new Intent();
		intent.putExtra("rotation", rotation);
		intent.setAction("com.talletia.zgesture.onConfigurationChanged");
		sendBroadcast(intent);
	}

	private void registerReceivers() {
		// register refresh setting broadcast
		IntentFilter broadCastIntentFilter = new IntentFilter();
		broadCastIntentFilter.addAction("com.talletia.zgesture.refreshSetting");
		registerReceiver(mBroadcastReceiver, broadCastIntentFilter);

		// register viewroot motion broadcast
		IntentFilter viewrootMotionIntentFilter = new IntentFilter();
		viewrootMotionIntentFilter
				.addAction("com.talletia.zgesture.viewrootmotion");
		// Only senders holding the gesture permission can deliver motion events, whereas the
		// refresh receiver accepts broadcasts from any sender.
		registerReceiver(mViewRootMotionReceiver, viewrootMotionIntentFilter,
				"com.talletia.zgesture.permission.GESTURE", null);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		GLog.debug("ZTEGestureService onStart");
	}

	@Override
	public void onDestroy() {
		GLog.debug("ZTEGestureService onDestroy");

		destroyMotionRecognizers();
		destorySensorControllers();

		// Both receivers were registered in onCreate; unregistering them here stops callbacks from
		// reaching a destroyed service.
		unregisterReceiver(mBroadcastReceiver);
		unregisterReceiver(mViewRootMotionReceiver);
		
		mGestureSetting.setValue("setting_all", false);
		mGestureSetting.writeBack();
		destoryMultitouchIntercept();

		super.onDestroy();
	}

	private void createMotionRecognizers() {
		// The size check keeps the recognizers from being added twice; the order of the list is
		// the order handed to the dispatcher.
		if (mMotionRecognizerList.size() == 0) {
			// create screenshot recognizer
			mScreenShot = new ScreenShotRecognizer(this);
			mMotionRecognizerList.add(mScreenShot);

			// create app list slide recognizer
			mAppList = new AppListSlideRecognizer(this);
			mMotionRecognizerList.add(mAppList);
		}
	}

	private void destroyMotionRecognizers() {
		for (int i = 0; i < mMotionRecognizerList.size(); i++) {
			MotionBaseRecognizer recognizer = mMotionRecognizerList.get(i);
			recognizer.finish();
		}
	}

	private void createSensorControllers() {
		// The sensor flags must be filled in before the checks below read them. For example, a
		// device with a gyroscope and a gravity sensor but no proximity sensor gets only the alarm
		// clock and call silence controls, plus shake if it also has linear acceleration.
		checkSensorHardware();

		if (sensorGyroscope && sensorProximity) {
			callCtrl = CallControl.getInstance(mContext);
		}

		if (sensorGyroscope && sensorProximity) {
			answerCtrl = AnswerControl.getInstance(mContext);
		}

		if (sensorGravity && sensorProximity) {
			pocketModeControl = PocketModeControl.getInstance(mContext);
		}

		if (sensorGravity) {
			alarmClockCtrl = AlarmClockControl.getInstance(mContext);
		}

		if (sensorGravity) {
			callSilenceCtrl = CallSilenceControl.getInstance(mContext);
		}

		if (sensorGyroscope && sensorProximity) {
			changeToReceiverControl = ChangeToReceiverControl.getInstance(mContext);
		}
		
		if(sensorAcceleration) {
			shakeControl = ShakeControl.getInstance(mContext);
		}

	}

	private void destorySensorControllers() {
		// Each control is released and its field cleared. Controls that were never created are
		// skipped by the null check, and a second call skips the ones already destroyed.
		if (callCtrl != null) {
			callCtrl.destory();
			callCtrl = null;
		}
		if (answerCtrl != null) {
			answerCtrl.destory();
			answerCtrl = null;
		}
		if (pocketModeControl != null) {
			pocketModeControl.destory();
			pocketModeControl = null;
		}
		if (alarmClockCtrl != null) {
			alarmClockCtrl.destory();
			alarmClockCtrl = null;
		}
		if (callSilenceCtrl != null) {
			callSilenceCtrl.destory();
			callSilenceCtrl = null;
		}
		if (changeToReceiverControl != null) {
			changeToReceiverControl.destory();
			changeToReceiverControl = null;
		}
		if (shakeControl != null) {
			shakeControl.destory();
			shakeControl = null;
		}
	}

	private void initMultitouchIntercept() {
		multitouchInterceptManager = MultitouchInterceptManager
				.getInstance(this);
	}

	private void destoryMultitouchIntercept() {
		if (multitouchInterceptManager != null) {
			multitouchInterceptManager.destory();
		}
	}

	/**
	 * Set by checkSensorHardware; each flag starts false and only ever becomes true.
	 */
	private boolean sensorGyroscope;
	private boolean sensorProximity;
	private boolean sensorGravity;
	private boolean sensorAcceleration;
	private void checkSensorHardware() {
		if(GestureSetting.checkSensorAvailable(this, Sensor.TYPE_GYROSCOPE)) {
			sensorGyroscope = true;
		}
		if(GestureSetting.checkSensorAvailable(this, Sensor.TYPE_PROXIMITY)) {
			sensorProximity = true;
		}
		if(GestureSetting.checkSensorAvailable(this, Sensor.TYPE_GRAVITY)) {
			sensorGravity = true;
		}
		if(GestureSetting.checkSensorAvailable(this, Sensor.TYPE_LINEAR_ACCELERATION)) {
			sensorAcceleration = true;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		GLog.debug("onBind");
		return null;
	}

	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The rotation may have changed, so it is read and broadcast again.
		super.onConfigurationChanged(newConfig);
		updateRotation();
	}
}
