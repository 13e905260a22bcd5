/*
 * Runs a screenshot-gesture demo screen: a TipsView shows a sample picture with instructions. When
 * the gesture service is not already running, touches on the view are fed to a local
 * ScreenShotRecognizer. A success arrives as a broadcast with action "ScreenShotRecognizer". The
 * receiver then swaps in the success picture once and clears the instructions. The receiver
 * registered in onCreate is unregistered in onDestroy, which also stops the local recognizer and
 * frees the current bitmap.
 */
package com.talletia.zgesture.setting;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.talletia.zgesture.R;
import com.talletia.zgesture.motionrec.ScreenShotRecognizer;
import com.talletia.zgesture.tools.Utils;
import com.talletia.zgesture.ui.TipsView;

public class ScreenshotDemoActivity extends Activity{
	private TipsView tipsView;
	/**
	 * Created only when the service is not running, so it stays null otherwise; onDestroy checks
	 * for that before calling finish.
	 */
	private ScreenShotRecognizer screenShotRecog;	
	/**
	 * Set on the first broadcast, so later recognitions show no second toast and do not reload the
	 * picture.
	 */
	private boolean screenshotSucceed;
	/**
	 * Holds whichever background is on screen; the receiver recycles and replaces it, and
	 * onDestroy recycles the one left.
	 */
	private Bitmap backgroundBmp;
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		tipsView = new TipsView(this);
		setContentView(tipsView);		
		// Touches reach a local recognizer only when the gesture service is not running; otherwise
		// the view has no touch listener and only the broadcast can change the screen.
		if(!Utils.isServiceRunning(this)){
			screenShotRecog = new ScreenShotRecognizer(this);
			tipsView.setOnTouchListener(new View.OnTouchListener() {	
				@Override
				public boolean onTouch(View v, MotionEvent event) {					
					screenShotRecog.handleMotion(event);		
					return true;
				}
			});			
		}	
		
		backgroundBmp = BitmapFactory.decodeResource(getResources(),R.drawable.app_sc);
		tipsView.setBackground(new BitmapDrawable(getResources(),backgroundBmp));
		tipsView.setText(getResources().getString(R.string.demo_screenshot));	
		
		
		IntentFilter appFilter = new IntentFilter();
		appFilter.addAction("ScreenShotRecognizer");
		registerReceiver(ScreenShotRecognizerReceiver, appFilter);
	}	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(ScreenShotRecognizerReceiver);
		if(screenShotRecog != null){
			screenShotRecog.finish();
		}
		backgroundBmp.recycle();
	}	
	
	private BroadcastReceiver ScreenShotRecognizerReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(!screenshotSucceed){	
				Toast.makeText(ScreenshotDemoActivity.this, R.string.screenshot_succeed, Toast.LENGTH_SHORT).show();
				// The old bitmap is recycled before the new one is decoded, because the drawable
				// that uses it is replaced just below.
				backgroundBmp.recycle();
				backgroundBmp = BitmapFactory.decodeResource(getResources(),R.drawable.app_sc_ok);
				tipsView.setBackground(new BitmapDrawable(getResources(),backgroundBmp));
				tipsView.setText(null);
				screenshotSucceed = true;
			}
		}
	};
}
