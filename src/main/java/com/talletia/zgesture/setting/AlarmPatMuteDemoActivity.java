/*
 * Plays a looping alarm tone until a touch with three or more fingers is reported; then it stops
 * the tone and switches to a success picture and text. Touches do not come from this activity's
 * own views: they arrive as a parcelable "motion" extra on the "com.talletia.zgesture.viewrootmotion"
 * broadcast. The receiver is registered in onResume and unregistered in onPause, and the tone
 * restarts on every resume until a pat succeeds; onPause releases the player. patSucceed limits
 * the picture switch to once per activity instance.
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
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;

import com.talletia.zgesture.R;
import com.talletia.zgesture.ui.TipsView;

public class AlarmPatMuteDemoActivity extends Activity {
    private Bitmap backgroundBmp;
    private com.talletia.zgesture.ui.TipsView tipsView;
    private MediaPlayer player;
    /**
     * Set on the first successful pat and never reset, so later multi-finger touches, even after a
     * pause and resume, do not recycle and decode the bitmap again.
     */
    private boolean patSucceed;

    /**
     * Any RuntimeException from reading the extra or handling the event is dropped, so a bad
     * broadcast simply has no effect.
     */
    private BroadcastReceiver mScreenMotionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	try {
                MotionEvent event = intent.getParcelableExtra("motion");
                handleMotion(event);
        	}catch(RuntimeException e) {

        	}
        }
    };

	/**
	 * Masking with ACTION_MASK removes the pointer-index bits, so any extra finger going down
	 * matches. For example, a third finger down gives a pointer count of 3, which succeeds; with
	 * two fingers nothing happens.
	 */
	private void handleMotion(MotionEvent event) {
		final int action = event.getAction();
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_POINTER_DOWN:
			try{
				if (event.getPointerCount() >= 3 && !patSucceed) {
					if(player != null && player.isPlaying()){
						player.stop();
					}
	
					patSucceed =true;
					
					// Recycles the alarm bitmap before the field is replaced; onDestroy recycles
					// the new one.
					backgroundBmp.recycle();
					backgroundBmp = BitmapFactory.decodeResource(getResources(),R.drawable.demo_main);
					tipsView.setBackground(new BitmapDrawable(getResources(),backgroundBmp));
					tipsView.setText(getResources().getString(R.string.demo_alarm_pat_mute_ok));		
				}
			} catch (IllegalArgumentException e) {
				
			}
			break;
		}
	}

    protected void onPause() {
        super.onPause();
        unregisterReceiver(mScreenMotionReceiver);
        
        if(player != null){
            player.release();
        }
    }

    protected void onResume() {
        super.onResume();
        IntentFilter viewrootMotionIntentFilter = new IntentFilter();
        viewrootMotionIntentFilter.addAction("com.talletia.zgesture.viewrootmotion");
        registerReceiver(mScreenMotionReceiver, viewrootMotionIntentFilter);
        
        if (!patSucceed) {
            playRingTone();
        }
    }
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tipsView = new com.talletia.zgesture.ui.TipsView(this);
        setContentView(tipsView);
        backgroundBmp = BitmapFactory.decodeResource(getResources(), R.drawable.alarm_ringing);
        tipsView.setBackground(new BitmapDrawable(getResources(), backgroundBmp));
        tipsView.setText(getResources().getString(R.string.demo_alarm_pat_mute));
    }
    
    protected void onDestroy() {
        super.onDestroy();
        backgroundBmp.recycle();
    }

    /**
     * Same as the turn demo: a new player each call, looping on the alarm stream, and playback
     * only when the alarm volume is non-zero.
     */
    private void playRingTone(){
        player = new MediaPlayer();
        try {
            Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
			player.setDataSource(this, alert);
        } catch (Exception e) {
            e.printStackTrace();
        }

        final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0) {
            player.setAudioStreamType(AudioManager.STREAM_ALARM);
            player.setLooping(true);
            try {
                // A failed prepare is only printed, and the tone stays off.
                player.prepare();
                player.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
	
}
