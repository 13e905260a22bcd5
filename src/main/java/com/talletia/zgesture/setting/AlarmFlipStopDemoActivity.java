/*
 * Shows a looping alarm tone over an alarm-ringing picture until a turn gesture is reported; then
 * it stops the tone and shows a success picture and text. onCreate builds the TipsView and the
 * first bitmap. onResume registers a receiver for "com.talletia.zgesture.gesture_turn", registers this
 * class name with a new SensorTurnRecognizer and starts the tone. onPause undoes all three and
 * releases the player. The receiver and onDestroy share backgroundBmp, and each recycles the
 * current bitmap before it is replaced or dropped.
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

import com.talletia.zgesture.R;
import com.talletia.zgesture.sensorrec.SensorTurnRecognizer;
import com.talletia.zgesture.ui.TipsView;

import java.util.ArrayList;

public class AlarmFlipStopDemoActivity extends Activity {
	private Bitmap backgroundBmp;
	private TipsView tipsView;
	private SensorTurnRecognizer turnRecog;
	private MediaPlayer player;
	
	/**
	 * Acts only when the "ids" extra contains this activity's runtime class name, the same name
	 * passed to registerClient, so broadcasts meant for other clients are ignored.
	 */
	private BroadcastReceiver turnReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			boolean hasRegistered = false;
			if (intent != null) {
				ArrayList<String> list = intent
						.getStringArrayListExtra("ids");
				for (int i = 0; i < list.size(); i++) {
					if (list.get(i).equals(AlarmFlipStopDemoActivity.this.getClass().getName())) {
						hasRegistered = true;
						break;
					}
				}
			}
			if (hasRegistered && intent != null) {
				// A missing direction extra defaults to 1, which is treated as no flip, so only an
				// intent carrying some other value counts as success.
				int direction = intent.getIntExtra("direction", 1);
				if (direction != 1) {
					if(player != null && player.isPlaying()){
						player.stop();
					}
					
					// Frees the alarm bitmap's pixels before the field is pointed at the
					// replacement; onDestroy later recycles whichever bitmap is current.
					backgroundBmp.recycle();
					backgroundBmp = BitmapFactory.decodeResource(getResources(),
							R.drawable.demo_main);
					tipsView.setBackground(new BitmapDrawable(getResources(),
							backgroundBmp));
					tipsView.setText(getResources().getString(
							R.string.demo_alarm_flip_stop_ok));
				}
			}
		}
	};
			
	protected void onPause() {
		super.onPause();
		unregisterReceiver(turnReceiver);
		// Uses the same class name that onResume registered, keeping register and unregister
		// paired per resume.
		turnRecog.unRegisterClient(getClass().getName());
		if(player != null){
			player.release();
		}
	}

	protected void onResume() {
		super.onResume();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.talletia.zgesture.gesture_turn");
		registerReceiver(turnReceiver, intentFilter);
		// A fresh recognizer is built on every resume, matching the unregister done in every
		// pause.
		turnRecog = new SensorTurnRecognizer(this);
		turnRecog.registerClient(getClass().getName());

		// Restarts the tone each time the screen returns, since onPause released it.
		playRingTone();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tipsView = new TipsView(this);
		setContentView(tipsView);
		backgroundBmp = BitmapFactory.decodeResource(getResources(),
				R.drawable.alarm_ringing);
		tipsView.setBackground(new BitmapDrawable(getResources(), backgroundBmp));
		tipsView.setText(getResources().getString(
				R.string.demo_alarm_flip_stop));
	}

	protected void onDestroy() {
		super.onDestroy();
		backgroundBmp.recycle();
	}

	/**
	 * Builds a new MediaPlayer on the default alarm URI and plays it looping on the alarm stream.
	 * When the alarm stream volume is 0, the player is left unprepared and silent, but the field
	 * is still non-null.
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
				// Prepares synchronously; a failure is only printed, and the tone stays off.
				player.prepare();
				player.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
