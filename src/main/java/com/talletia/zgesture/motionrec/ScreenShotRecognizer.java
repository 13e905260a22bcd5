/*
 * Recognizes a three-finger pinch and reacts to it, either by broadcasting to a demo screen or by
 * opening an image-crop activity. handleMotion records the first finger on ACTION_DOWN and the
 * second on ACTION_POINTER_DOWN. Once three fingers are down, it stores their centroid and each
 * finger's distance from it, which arms bHandle. Each ACTION_MOVE then asks judgeShotRecognizer to
 * compare the current distances with those baselines, and a hit returns RET_FINISH. A
 * settings-refresh broadcast reloads GestureSetting, and finish() unregisters that receiver and
 * releases the sound.
 */
package com.talletia.zgesture.motionrec;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.media.MediaActionSound;
import android.view.MotionEvent;

import com.talletia.zgesture.setting.GestureSetting;

import java.util.List;

public class ScreenShotRecognizer extends MotionBaseRecognizer {

	/**
	 * Caps the pointer count, so four or more fingers count as three and can still arm the pinch.
	 */
	private static final int MAX_TOUCHPOINTS = 3;
	private Point firOldPoint = new Point();
	private Point secOldPoint = new Point();
	private Point thiOldPoint = new Point();
	
	/**
	 * Difference between screen and view-local coordinates of the first pointer, taken on
	 * ACTION_DOWN only and added to every pointer so all points share screen space.
	 */
	private int offsetX;
	private int offsetY;
	
	private Point pivotPoint = new Point();
	
	/**
	 * Baseline distances from pivotPoint taken when the third finger landed; every move compares
	 * against these, not against the previous move.
	 */
	private int LastFirDistance = 0;
	private int LastSecDistance = 0;
	private int LastThiDistance = 0;
	
	/**
	 * Armed only by a three-pointer POINTER_DOWN; cleared on ACTION_UP, on a successful pinch, or
	 * when any finger moves outward.
	 */
	private boolean bHandle; // 是否执行摄屏操作
	private MediaActionSound mCameraSound;
	
	private GestureSetting mGestureSetting;
	public ScreenShotRecognizer(Context context){
		mContext = context;
		initializeCaptureTone();
		mGestureSetting = new GestureSetting(context);
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("com.talletia.zgesture.refreshSetting");
		// Stays registered until finish() is called.
		mContext.registerReceiver(mBroadcastReceiver, myIntentFilter);
	}
	
	@Override
	public int handleMotion(MotionEvent event) {
		int ret = RET_NOT_RECOG;
		
		// Masking drops the pointer-index bits, so a POINTER_DOWN for any finger matches its case.
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		
		int pointerCount = event.getPointerCount();
		
		//we only accept 3 points at most.
		if(pointerCount > MAX_TOUCHPOINTS){
			pointerCount = MAX_TOUCHPOINTS;
		}
		
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				try{
					offsetX = (int)event.getRawX() - (int)event.getX();
					offsetY = (int)event.getRawY() - (int)event.getY();

					firOldPoint.x = (int)getAbsoluteX(event,0);
					firOldPoint.y = (int)getAbsoluteY(event,0);
				}catch(IllegalArgumentException ex){
				}
				
				break;
			case MotionEvent.ACTION_UP:
				bHandle = false;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				try{
					// Each POINTER_DOWN re-reads index 1, so the third finger landing refreshes
					// the second point too.
					secOldPoint.x = (int)getAbsoluteX(event,1);
					secOldPoint.y = (int)getAbsoluteY(event,1);
					
					if(pointerCount == 3){
						thiOldPoint.x = (int)getAbsoluteX(event,2);
						thiOldPoint.y = (int)getAbsoluteY(event,2);
						//记录初始点
						pivotPoint = new Point((firOldPoint.x + secOldPoint.x + thiOldPoint.x)/3, (firOldPoint.y + secOldPoint.y + thiOldPoint.y)/3);
						LastFirDistance = pointDistance(pivotPoint, firOldPoint);
						LastSecDistance = pointDistance(pivotPoint, secOldPoint);
						LastThiDistance = pointDistance(pivotPoint, thiOldPoint);
						bHandle = true;
					}
				}catch(IllegalArgumentException ex){
				}
								
				break;
			case MotionEvent.ACTION_POINTER_UP:
				break;
			case MotionEvent.ACTION_MOVE:
				// Moves do nothing until three fingers have armed the recognizer.
				if(!bHandle){
					break;
				}
				int iRet = judgeShotRecognizer(event);

				if(iRet == 1){
					if(isInDemo()){
						notifyApp();
					}
					else{
						startRecognizerHandler();
					}
					// Disarming makes one pinch fire once; another three-finger POINTER_DOWN is
					// needed to arm again.
					bHandle = false;
					ret = RET_FINISH;
				}
				break;
			default:
				break;	
		}
		return ret;
	}
	
	/**
	 * Returns 1 for a completed pinch and 0 otherwise; if reading pointer index 2 throws
	 * IllegalArgumentException, it returns 0 and leaves bHandle unchanged.
	 */
	private int judgeShotRecognizer(MotionEvent event){
		try{
			Point firPoint = new Point((int)getAbsoluteX(event,0), (int)getAbsoluteY(event,0));
			Point secPoint = new Point((int)getAbsoluteX(event,1), (int)getAbsoluteY(event,1));
			Point thiPoint = new Point((int)getAbsoluteX(event,2), (int)getAbsoluteY(event,2));

			int NewFirDistance = pointDistance(pivotPoint, firPoint);
			int NewSecDistance = pointDistance(pivotPoint, secPoint);
			int NewThiDistance = pointDistance(pivotPoint, thiPoint);
			
			//如果有新变大的，说明不是捏合手势
			if(NewFirDistance > LastFirDistance ||
					NewSecDistance > LastSecDistance ||
					NewThiDistance > LastThiDistance){
				bHandle = false;
				return 0;
			}			
			//如果三个点距离都减少20个像素点,才算手势捏合
			if((LastFirDistance - NewFirDistance) > 20 && (LastSecDistance - NewSecDistance) > 20 && (LastThiDistance - NewThiDistance) > 20){
				return 1;				
			}	
			
		}catch(IllegalArgumentException ex){
		}		
		return 0;
	}
	
	private void notifyApp(){
        Intent intent = new Intent();  
        intent.setAction("ScreenShotRecognizer");  
        mContext.sendBroadcast(intent); 
	}
	
	/**
	 * Returns -1 if either point is null, otherwise the Euclidean distance truncated to int.
	 */
	private int pointDistance(Point p1,Point p2){
		if(p1 == null || p2 == null)
			return -1;
		return (int)Math.sqrt(Math.pow(p1.x - p2.x, 2) + Math.pow(p1.y - p2.y, 2));
	}
	private float getAbsoluteX(MotionEvent event,int index){
		return event.getX(index) + offsetX;
	}
	private float getAbsoluteY(MotionEvent event,int index){
		return event.getY(index) + offsetY;
	}
	
	private void startRecognizerHandler() {
		// With the setting off nothing launches, yet handleMotion still reports RET_FINISH.
		if(mGestureSetting.getValue("setting_screen_shot")){	
			try {
				Intent iCropImageIntent = new Intent("com.android.mipop.cropimage");
			    iCropImageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
			    iCropImageIntent.addCategory(Intent.CATEGORY_DEFAULT);					
				mContext.startActivity(iCropImageIntent);				
			} catch (ActivityNotFoundException e) {
				// A missing target activity is only logged.
				e.printStackTrace();
			}
		}
	}
	/**
	 * True only when the top activity of the most recent running task is the screenshot demo
	 * class.
	 */
	private boolean isInDemo() {
		ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks =  am.getRunningTasks(1);
		if(tasks == null || tasks.size() == 0){
			return false;
		}
		String sClsName = tasks.get(0).topActivity.getClassName();
		return sClsName.equals("com.talletia.zgesture.setting.ScreenshotDemoActivity");
	}
	private void initializeCaptureTone(){
		// Loaded up front so the shutter sound is ready; finish() releases it.
		mCameraSound = new MediaActionSound();
		mCameraSound.load(MediaActionSound.SHUTTER_CLICK);
	}
	
	@Override
	public String getDescription() {
		return "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd";
	}

	@Override
	public void finish() {
		mContext.unregisterReceiver(mBroadcastReceiver);
		mCameraSound.release();
	}
	
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			// Rereads stored settings so the screenshot switch takes effect without recreating the
			// recognizer.
			mGestureSetting.reloadSetting();
		}
	};
}
