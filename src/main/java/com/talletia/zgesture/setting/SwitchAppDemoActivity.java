/*
 * Demonstrates switching apps by sliding. Three full-screen app pictures are kept in a list and
 * one is shown; a slide broadcast with action "AppListSlideRecognizer" animates the current
 * picture out and a neighbour in. Touches go to a local AppListSlideRecognizer only when the
 * gesture service is not running. Each switch also queues Handler messages that show an icon strip
 * in a system overlay window, move its highlight to the new index, and remove the overlay after
 * 1.5 seconds. onDestroy tears down the overlay, recycles the bitmaps, unregisters the receiver
 * and stops the recognizer.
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

public class SwitchAppDemoActivity extends Activity {
	/**
	 * Handler message codes; arg1 carries the icon index for MSG_ADD_TIP and MSG_CHANGE_FOCUS.
	 */
	private static final int MSG_CHANGE_FOCUS = 2;
	private static final int MSG_REMOVE_TIP = 3;
	private static final int MSG_ADD_TIP = 1;
	// Slide directions delivered in the "dir" extra of the recognizer broadcast
	private static final int DIR_RIGHT = 1;
	private static final int DIR_LEFT = 2;
	private AppListSlideRecognizer appSlideRecog;
	private RelativeLayout backGround;
	/**
	 * Each is true between the start and end of the incoming or outgoing animation; switchAppAnim
	 * ignores slides while either is set.
	 */
	private boolean inAnimating;
	private boolean outAnimating;
	private ImageView curImageView;
	/**
	 * appViews and bitmaps are filled in the same order in onCreate, so position i in one matches
	 * position i in the other; curIndex indexes appViews.
	 */
	private ArrayList<ImageView> appViews = new ArrayList<ImageView>();
	private ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
	private int curIndex;
	private TextView tipText;	
	private int screenHeight;
	private int screenWidth;
	private AbsoluteLayout iconsBackGround;
	private IconListView iconListView;
	private ImageView inImageView;
	
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage( Message msg )
		{		
			Log.e( "zgesture", "handleMessage what=" + msg.what );

			// MSG_REMOVE_TIP sets no arg1, so index is 0 there and unused.
			int index = msg.arg1;
			switch ( msg.what )
			{
				case MSG_CHANGE_FOCUS:
				{
					if ( iconListView != null )
					{
						// A fresh icon list is built each time, and the highlight is placed on
						// index.
						iconListView.setIconList(generateIconList(),index);
					}
					break;
				}
				case MSG_ADD_TIP:
				{
					// Creates the overlay if needed and shows the strip focused on the index from
					// before the switch; MSG_CHANGE_FOCUS moves it to the new index 300 ms later.
					addTipView();
					if ( iconListView != null )
					{
						iconListView.setIconList(generateIconList(),index);
					}
					break;
				}
				case MSG_REMOVE_TIP:
				{					
					removeTipView();
					break;
				}

			}
		}
	};
	
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		WindowManager winManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		screenHeight = winManager.getDefaultDisplay().getHeight();
		screenWidth = winManager.getDefaultDisplay().getWidth();
		generateIconList();
		ImageView app1 = new ImageView(this);
		Bitmap bmp1 = BitmapFactory.decodeResource(getResources(),
				R.drawable.app1);
		app1.setImageBitmap(bmp1);
		appViews.add(app1);
		bitmaps.add(bmp1);

		ImageView app2 = new ImageView(this);
		Bitmap bmp2 = BitmapFactory.decodeResource(getResources(),
				R.drawable.app2);
		app2.setImageBitmap(bmp2);
		appViews.add(app2);
		bitmaps.add(bmp2);

		ImageView app3 = new ImageView(this);
		Bitmap bmp3 = BitmapFactory.decodeResource(getResources(),
				R.drawable.app3);
		app3.setImageBitmap(bmp3);
		appViews.add(app3);
		bitmaps.add(bmp3);

		// Starts on the middle picture (index 1 of 0..2), so one slide is possible in each
		// direction.
		curIndex = 1;
		curImageView = appViews.get(curIndex);
		// Intercepting every touch keeps child views from consuming it, so the touch listener set
		// below sees all motion events.
		backGround = new RelativeLayout(this) {
			@Override
			public boolean onInterceptTouchEvent( MotionEvent ev )
			{
				return true;
			}
		};

		tipText = new TextView(this);
		tipText.setTextColor(Color.WHITE);
		tipText.setBackgroundColor(Color.argb(0xbf, 0x18, 0x18, 0x18));
		tipText.setPadding(10, 10, 10, 10);
		tipText.setTextSize(18);
		tipText.setText(getResources().getString(R.string.demo_switch_app));

		RelativeLayout.LayoutParams appParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);		
		appParams.addRule(RelativeLayout.CENTER_IN_PARENT);		
		appParams.addRule(RelativeLayout.CENTER_IN_PARENT);		
		backGround.addView(curImageView,appParams);	
		
		RelativeLayout.LayoutParams tipParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);		
		tipParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		tipParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// Bottom margin of a tenth of the screen height, e.g. 192 px on a 1920 px-tall screen.
		tipParams.setMargins(0, 0, 0, screenHeight/10);
		backGround.addView(tipText, tipParams);		
		
		setContentView(backGround);
				
		IntentFilter appFilter = new IntentFilter();
		appFilter.addAction("AppListSlideRecognizer");
		registerReceiver(AppListSlideRecognizerReceiver, appFilter);
		
		// As in the screenshot demo, a local recognizer is used only when the gesture service is
		// not running.
		if(!Utils.isServiceRunning(this)){		
			appSlideRecog = new AppListSlideRecognizer(this);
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
	protected void onDestroy()
	{
		super.onDestroy();
		// The overlay is added through WindowManager, so it is removed here explicitly rather than
		// with the activity's views.
		removeTipView();
		cleanBitmap();
		unregisterReceiver( AppListSlideRecognizerReceiver );		
		if(appSlideRecog != null){
			appSlideRecog.finish();
		}
	}

	
	private void cleanBitmap() {
		for(Bitmap bitmap : bitmaps){
			bitmap.recycle();
		}
	}

	private BroadcastReceiver AppListSlideRecognizerReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive( Context context, Intent intent )
		{
			// A missing extra gives 0, which switchAppAnim ignores.
			int dir = intent.getIntExtra( "dir", 0 );
			switchAppAnim( dir );
		}
	};

	private void switchAppAnim( int dir )
	{
		// Saved before curIndex changes, so the icon strip can first show the old position.
		int lastcurIndex = curIndex;
				
		// Only the two known directions are handled, and only while no animation is running.
		if ( ( dir == DIR_LEFT || dir == DIR_RIGHT ) && ( !inAnimating )
				&& ( !outAnimating ) )
		{
			curImageView = appViews.get( curIndex );

			TranslateAnimation outAnim;
			// DIR_LEFT advances to the next picture and DIR_RIGHT goes back; at either end the
			// slide is dropped before any state changes. E.g. with 3 pictures and curIndex 2, a
			// left slide returns at once.
			if ( dir == DIR_LEFT )
			{
				if ( curIndex == appViews.size() - 1 )
				{
					return;
				}
				outAnim = new TranslateAnimation( 0, -screenWidth, 0, 0 );
			}
			else
			{
				if ( curIndex == 0 )
				{
					return;
				}
				outAnim = new TranslateAnimation( 0, screenWidth, 0, 0 );
			}
			outAnim.setDuration( 600 );
			outAnim.setAnimationListener( new Animation.AnimationListener() {

				@Override
				public void onAnimationStart( Animation animation )
				{
					outAnimating = true;

					// The tip text is hidden while the pictures move and re-added when the
					// incoming animation ends.
					backGround.removeView(tipText);					
				}

				@Override
				public void onAnimationRepeat( Animation animation )
				{
				}

				@Override
				public void onAnimationEnd( Animation animation )
				{
					// Removes the outgoing picture once it has left the screen.
					backGround.removeView( curImageView );
					outAnimating = false;
				}
			} );
			// Started before curIndex changes, while curImageView still refers to the outgoing
			// picture.
			curImageView.startAnimation( outAnim );
			if ( dir == DIR_LEFT )
			{
				curIndex++;
			}
			else
			{
				curIndex--;
			}
			inImageView = appViews.get( curIndex );

			RelativeLayout.LayoutParams appParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);		
			appParams.addRule(RelativeLayout.CENTER_IN_PARENT);		
			appParams.addRule(RelativeLayout.CENTER_IN_PARENT);		
			// The incoming picture is added on top of the outgoing one, so both are visible during
			// the 600 ms animations.
			backGround.addView(inImageView,appParams);
			
			TranslateAnimation inAnim;
			if ( dir == DIR_LEFT )
			{
				// Enters from the side opposite to where the old picture leaves, e.g. from
				// +screenWidth to 0 on a left slide.
				inAnim = new TranslateAnimation( screenWidth, 0, 0, 0 );
			}
			else
			{
				inAnim = new TranslateAnimation( -screenWidth, 0, 0, 0 );
			}
			inAnim.setDuration( 600 );
			inAnim.setAnimationListener( new Animation.AnimationListener() {

				@Override
				public void onAnimationStart( Animation animation )
				{
					inAnimating = true;
				}

				@Override
				public void onAnimationRepeat( Animation animation )
				{
				}

				@Override
				public void onAnimationEnd( Animation animation )
				{

					RelativeLayout.LayoutParams tipParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);		
					tipParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					tipParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
					tipParams.setMargins(0, 0, 0, screenHeight/10);
					// Re-adds the tip removed when the outgoing animation started.
					backGround.addView(tipText, tipParams);		
					inAnimating = false;
				}
			} );
			inImageView.startAnimation( inAnim );
			
			// Pending messages from an earlier switch are dropped, so a quick second switch
			// restarts the 1500 ms removal timer instead of closing the overlay early.
			mHandler.removeMessages(MSG_ADD_TIP);
			mHandler.removeMessages(MSG_REMOVE_TIP);
			mHandler.removeMessages(MSG_CHANGE_FOCUS);
			Message msgAdd = new Message();
			msgAdd.what = MSG_ADD_TIP;
			msgAdd.arg1 = lastcurIndex;
			// Timeline: overlay shown now on the old index, highlight moved to curIndex at 300 ms,
			// overlay removed at 1500 ms.
			mHandler.sendMessage( msgAdd );
			Message msgReove = new Message();
			msgReove.what = MSG_REMOVE_TIP;
			mHandler.sendMessageDelayed( msgReove, 1500 );
			Message msgChange = new Message();
			msgChange.what = MSG_CHANGE_FOCUS;
			msgChange.arg1 = curIndex;
			mHandler.sendMessageDelayed( msgChange, 300 );

		}
	}

	private void addTipView(){
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// The overlay window is created once and reused until removeTipView clears it.
		if(iconsBackGround == null){
			iconsBackGround = new AbsoluteLayout(this);
			WindowManager.LayoutParams p = new WindowManager.LayoutParams();   
	        p.gravity = Gravity.LEFT | Gravity.TOP;  
	        p.width = screenWidth;  
	        p.height = screenHeight;  
	        p.format = PixelFormat.TRANSLUCENT;  
	        p.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL  
	                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;  
	        // A system overlay type places the window above the activity; FLAG_NOT_TOUCH_MODAL and
	        // FLAG_NOT_FOCUSABLE leave touches and focus to the windows below.
	        p.type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;  
	        wm.addView(iconsBackGround,p);
		} 
		
		if(iconListView == null ){
			iconListView = new IconListView(this,0);			
			// The strip spans the full width and the top eighth of the screen, e.g. 1080 x 240 on
			// a 1080 x 1920 screen.
			AbsoluteLayout.LayoutParams tipParams = new AbsoluteLayout.LayoutParams(screenWidth, screenHeight/8, 0, 0);	
			iconsBackGround.addView(iconListView,tipParams);
		}				
	}
	
	private void removeTipView(){
		// Does nothing when no overlay was added, as in onDestroy before any slide; clearing
		// iconListView makes addTipView build a new one next time.
		if(iconsBackGround != null){
			iconsBackGround.removeAllViews();
			iconListView = null;
		}
		if(iconsBackGround != null){
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			wm.removeView(iconsBackGround);
			iconsBackGround  = null;
		}		
	}
	
	/**
	 * Builds three new icon views on each call, in the same order as the app pictures, so the
	 * index sent with MSG_ADD_TIP and MSG_CHANGE_FOCUS points at the icon in the same position.
	 */
	private ArrayList<ImageView> generateIconList(){
		ArrayList<ImageView> iconList = new ArrayList<ImageView>();
		ImageView icon1 = new ImageView(this);
		icon1.setImageResource(R.drawable.icon1);
		iconList.add(icon1);
		ImageView icon2 = new ImageView(this);
		icon2.setImageResource(R.drawable.icon2);
		iconList.add(icon2);
		ImageView icon3 = new ImageView(this);
		icon3.setImageResource(R.drawable.icon3);
		iconList.add(icon3);
		return iconList;
	}
		
}
