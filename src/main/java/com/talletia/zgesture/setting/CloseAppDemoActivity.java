/*
 * Runs a three-screen demo of closing apps by swipe. Three full-screen app images are stacked in a
 * RelativeLayout. Each swipe reported through the "AppListSlideRecognizer" broadcast slides the
 * current image off vertically while the next one slides in from the left. Each swipe also shows a
 * strip of icons in a system-overlay window, driven by Handler messages: the strip first focuses
 * the closed app's icon, then clears it and moves focus, then disappears. curIndex, appViews and
 * iconRes are shared by the receiver, the animation listeners and the Handler, and closing the
 * last image finishes the activity.
 */
package com.talletia.zgesture.setting;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talletia.zgesture.R;
import com.talletia.zgesture.motionrec.AppListSlideRecognizer;
import com.talletia.zgesture.tools.Utils;
import com.talletia.zgesture.ui.IconListView;

import java.util.ArrayList;

public class CloseAppDemoActivity extends Activity {
	
	/**
	 * Handler message codes; each accepted swipe queues ADD_TIP at once, REMOVE_FOCUS after 300 ms
	 * and REMOVE_TIP after 1500 ms.
	 */
	private static final int MSG_ADD_TIP = 1;
	private static final int MSG_CHANGE_FOCUS = 2;
	private static final int MSG_REMOVE_FOCUS = 3;
	private static final int MSG_REMOVE_TIP = 4;
	
	private ImageView curImageView;
	private ImageView inImageView;
	/**
	 * Index in appViews of the image on top; it starts at 2, drops by one per accepted swipe and
	 * reaches -1 when the activity finishes.
	 */
	private int curIndex; 
	/**
	 * Set while the close or slide-in animation runs; closeAppAnim ignores swipes while either
	 * flag is true.
	 */
	private boolean closeAnimating;
	private boolean inAnimating;
	private IconListView iconListView;
	private RelativeLayout backGround;
	private TextView tipText;
	private int screenHeight;
	private int screenWidth;
	private ArrayList<ImageView> appViews = new ArrayList<ImageView>();
	private ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
	private AbsoluteLayout iconsBackGround;
	/**
	 * Drawable ids of the overlay icons, one per app; a slot set to 0 is skipped by
	 * generateIconList, so closed apps drop out of the strip.
	 */
	private int[] iconRes = new int[3];
	private AppListSlideRecognizer appSlideRecog;

	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Log.e("zgesture", "handleMessage what=" + msg.what);
			// For ADD_TIP, CHANGE_FOCUS and REMOVE_FOCUS, arg1 is the position to focus in the
			// rebuilt icon list.
			int index = msg.arg1;
			switch (msg.what) {
			case MSG_ADD_TIP:
				addTipView();
				if (iconListView != null) { 
					iconListView.setIconList(generateIconList(), index);
				}
				break;

			case MSG_CHANGE_FOCUS:
				if (iconListView != null) { 
					iconListView.setIconList(generateIconList(), index);
				}
				break;
            
			case MSG_REMOVE_FOCUS:
				// arg2 is the slot to clear, and only slots above 0 are cleared. For example,
				// after the first swipe arg2 = 2, so iconRes[2] becomes 0 and the list shrinks to
				// two icons with focus on position 1.
				int remove = msg.arg2;
				if (remove > 0) {
					iconRes[remove] = 0;
				}
				if (iconListView != null) {
					iconListView.setIconList(generateIconList(), index);
				}
				break;

			case MSG_REMOVE_TIP:
				removeTipView();

				break;

			default:
				break;
			}
		};
	};
	
	/**
	 * Receives swipe directions; a missing "dir" extra yields 0, which closeAppAnim ignores.
	 */
	private BroadcastReceiver AppListSlideRecognizerReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int dir = intent.getIntExtra("dir", 0);
			closeAppAnim(dir);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
        // Full display size in pixels, used for the slide distances, the tip margin and the
        // overlay window.
        WindowManager winManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        screenHeight = winManager.getDefaultDisplay().getHeight();
        screenWidth = winManager.getDefaultDisplay().getWidth();

        
        iconRes[0] = R.drawable.icon1;
        iconRes[1] = R.drawable.icon2;
        iconRes[2] = R.drawable.icon3;
		
        ImageView app1 = new ImageView(this);
        Bitmap bmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.app1);
        app1.setImageBitmap(bmp);
        appViews.add(app1);
        bitmaps.add(bmp);
        

        ImageView app2 = new ImageView(this);
        bmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.app2);
        app2.setImageBitmap(bmp);
        appViews.add(app2);
        bitmaps.add(bmp);
        

        ImageView app3 = new ImageView(this);
        bmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.app3);
        app3.setImageBitmap(bmp);
        appViews.add(app3);
        bitmaps.add(bmp);
        
        // The top image is the last one added (index 2), so closing walks back toward index 0.
        curIndex = appViews.size() - 1; 
        curImageView = appViews.get(curIndex);
        
        // Intercepting every touch keeps the child image and tip from consuming events, so the
        // background's touch listener sees the whole gesture.
        backGround = new RelativeLayout(this) {
			
			@Override
			public boolean onInterceptTouchEvent(MotionEvent ev) {
				
				return true;
			}
		};
		
        tipText = new TextView(this);
        tipText.setTextColor(Color.WHITE);
        // Dark gray at alpha 191 of 255, about 75 percent opaque, so the image shows faintly
        // behind the tip.
        tipText.setBackgroundColor(Color.argb(191, 24, 24, 24));
        tipText.setPadding(10, 10, 10, 10);
        tipText.setTextSize(18);
        tipText.setText(getResources().getString(R.string.demo_close_app));
        
		RelativeLayout.LayoutParams appParams = new RelativeLayout.LayoutParams(  
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);        
        appParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        appParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        backGround.addView(curImageView, appParams);       
       
        RelativeLayout.LayoutParams tipParams = new RelativeLayout.LayoutParams(  
        		RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        tipParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        tipParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // Places the tip a tenth of the screen height above the bottom; on a 1920-pixel-high
        // screen that is 192 pixels.
        tipParams.setMargins(0, 0, 0, screenHeight / 10);
        backGround.addView(tipText, tipParams);
        setContentView(backGround);
        
        IntentFilter appFilter = new IntentFilter();
    	appFilter.addAction("AppListSlideRecognizer");
        registerReceiver(AppListSlideRecognizerReceiver, appFilter);
    	// When the service check is false, a local recognizer is fed every touch on the
    	// background; otherwise no recognizer is created here and only broadcasts drive the demo.
    	if (!Utils.isServiceRunning(this)) {  	
    		appSlideRecog = new AppListSlideRecognizer(CloseAppDemoActivity.this);
    	    backGround.setOnTouchListener(new View.OnTouchListener() {
    			
    			@Override
    			public boolean onTouch(View v, MotionEvent event) {

    				appSlideRecog.handleMotion(event);
    				return true;
    			}
    		});
    	
    	}
	     
	}

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The overlay is a separate window held by WindowManager, so it has to be removed here or
		// it would stay on screen after the activity is gone.
		removeTipView();
		cleanBitmap();
		unregisterReceiver(AppListSlideRecognizerReceiver);
		if (appSlideRecog != null) appSlideRecog.finish();
	}

	
	/**
	 * Recycles the three decoded app bitmaps; their ImageViews must not draw afterwards, so this
	 * runs only from onDestroy.
	 */
	private void cleanBitmap() {
		for (Bitmap bitmap : bitmaps) {
			bitmap.recycle();
		}
	}

	
	/**
	 * Handles one swipe. It accepts only DIR_DOWN (slide down by the screen height) or DIR_UP
	 * (slide up), and only while an image remains and no animation is running. Traced from the
	 * start: image 2 slides out, image 1 is added and slides in from x = -screenWidth, the strip
	 * appears focused on position 2, and 300 ms later slot 2 is cleared with focus on position 1.
	 */
	private void closeAppAnim(int dir) {
		
		int lastcurIndex = curIndex;
		if ((dir == AppListSlideRecognizer.DIR_DOWN
				|| dir == AppListSlideRecognizer.DIR_UP)
				&& curIndex >= 0 && !inAnimating && !closeAnimating) {
			// The close animation's end listener reads this field when it fires, to remove the
			// closed image from the layout.
			curImageView = appViews.get(curIndex);
			TranslateAnimation closeAnim = null;
			if (dir == AppListSlideRecognizer.DIR_DOWN) {
				closeAnim = new TranslateAnimation(0, 0, 0, screenHeight);
			} else {
				closeAnim = new TranslateAnimation(0, 0, 0, -screenHeight);
			}
			closeAnim.setDuration(600);
			closeAnim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					closeAnimating = true;
					// The tip is taken out during the close and added back by the slide-in end
					// listener.
					backGround.removeView(tipText);

				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					backGround.removeView(curImageView);
					closeAnimating = false;
				}
			});
			// Set at once, so a second swipe before the animation's first frame is refused.
			closeAnimating = true;
			curImageView.startAnimation(closeAnim);
			// curIndex drops right away, before the animation ends, so the next accepted swipe
			// already targets the new top image.
			curIndex--;
			if (curIndex == -1) {
				// Closing the last image ends the demo; no slide-in or overlay is started.
				finish();
			} else {
				inImageView = appViews.get(curIndex);
				RelativeLayout.LayoutParams appParams = new RelativeLayout.LayoutParams(  
						RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);        
		        appParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		        appParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		        backGround.addView(inImageView, appParams);
				TranslateAnimation inAnim = new TranslateAnimation(
						-screenWidth, 0, 0, 0);
				inAnim.setDuration(600);
				inAnim.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
						inAnimating = true;
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
				        RelativeLayout.LayoutParams tipParams = new RelativeLayout.LayoutParams(  
				        		RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				        tipParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				        tipParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				        tipParams.setMargins(0, 0, 0, screenHeight / 10);
				        backGround.addView(tipText, tipParams);
						inAnimating = false;
					}
				});
				inImageView.startAnimation(inAnim);
				// Clears messages queued by an earlier swipe, so its delayed REMOVE_TIP or
				// REMOVE_FOCUS cannot hide the strip or clear a slot out of order.
				mHandler.removeMessages(MSG_ADD_TIP);
				mHandler.removeMessages(MSG_REMOVE_TIP);
				mHandler.removeMessages(MSG_CHANGE_FOCUS);
				mHandler.removeMessages(MSG_REMOVE_FOCUS);
				Message msgAdd = new Message();
				msgAdd.what = MSG_ADD_TIP;
				// lastcurIndex is the closed image's index, focused before its icon is removed.
				msgAdd.arg1 = lastcurIndex;
				mHandler.sendMessage(msgAdd);
				Message msgReove = new Message();
				msgReove.what = MSG_REMOVE_TIP;
				mHandler.sendMessageDelayed(msgReove, 1500);
				Message msgChange = new Message();
				msgChange.what = MSG_REMOVE_FOCUS;
				msgChange.arg1 = lastcurIndex - 1;
				msgChange.arg2 = lastcurIndex;
				mHandler.sendMessageDelayed(msgChange, 300);
			}
		}
	}
	
	/**
	 * Creates the overlay window and the icon strip only if they do not exist yet, so repeated
	 * ADD_TIP messages reuse them. The window is a full-screen translucent system overlay that
	 * takes no focus and does not block touches outside it. The strip is screenWidth wide and an
	 * eighth of the screen high, placed at the top-left.
	 */
	private void addTipView() {
    	WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    	if (iconsBackGround == null) {
			iconsBackGround = new AbsoluteLayout(this);
			WindowManager.LayoutParams p = new WindowManager.LayoutParams();
			p.gravity = Gravity.TOP | Gravity.LEFT;
			p.width = screenWidth;
			p.height = screenHeight;
			p.format = PixelFormat.TRANSLUCENT;
			p.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
					| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
			p.type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
			wm.addView(iconsBackGround, p);
		}
		if (iconListView == null) {
			iconListView = new IconListView(this, 0);
			AbsoluteLayout.LayoutParams tipParams = new AbsoluteLayout.LayoutParams(
					screenWidth, screenHeight / 8, 0, 0);
			iconsBackGround.addView(iconListView, tipParams);
		}
    }
	
	/**
	 * Clears the strip and removes the overlay window; both steps are skipped once iconsBackGround
	 * is null, so a second call (delayed message, then onDestroy) does nothing.
	 */
	private void removeTipView() {
		if (iconsBackGround != null) {
			iconsBackGround.removeAllViews();
			iconListView = null;
		}
		if (iconsBackGround != null) {
			WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
	    	wm.removeView(iconsBackGround);
	    	iconsBackGround = null;
		}
    }
	
	/**
	 * Builds fresh ImageViews on each call because every message hands IconListView a new list.
	 * Positions shift as slots are cleared, so after slot 2 is cleared, position 1 holds icon2.
	 */
	private ArrayList<ImageView> generateIconList() {
		ArrayList<ImageView> iconList = new ArrayList<ImageView>();
		for (int i = 0; i < iconRes.length; i++) {
			if (iconRes[i] != 0) {
				ImageView icon = new ImageView(this);
				icon.setImageResource(iconRes[i]);
				iconList.add(icon);
			}
		}
		return iconList;
	}
}
