/*
 * Runs a flip-over demo. While the screen is in the foreground, it plays the default ringtone in a
 * loop and asks SensorTurnRecognizer to report turns for this class. A broadcast with a direction
 * other than 1 stops the ring and shows a success tip. onResume sets up the receiver, the
 * recognizer client and the player, and onPause tears all three down, so the demo starts over each
 * time the screen returns.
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

public class TurnDemoActivity extends Activity {
	private Bitmap backgroundBmp;

	private MediaPlayer player;
	private SensorTurnRecognizer turnRecog;

	private TipsView tipsView;
	private BroadcastReceiver turnReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// One broadcast may target several clients, so it is handled only when this class's
			// name appears in the "ids" list, matching the name registered in onResume.
			boolean bNotifySelf = false;

			if (intent != null) {
				ArrayList<String> ids = intent.getStringArrayListExtra("ids");
				for (int i = 0; i < ids.size(); i++)
				{
					if (ids.get(i).equals(TurnDemoActivity.this.getClass().getName())) {
						bNotifySelf = true;
						break;
					}
				}
			}
			
			if (!bNotifySelf)
				return;
			
			int direction = 1;
			if (intent != null) {
				direction = intent.getIntExtra("direction", 1);
			}

			// any direction other than the default 1 stops the ringing demo
			if (direction != 1 && null != player) {
				if (player.isPlaying())
					player.stop();
				tipsView.setText(getResources().getString(R.string.demo_turn_ok));
			}
		}
	};
	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(turnReceiver);
		turnRecog.unRegisterClient(getClass().getName());
		if (null != player)
			player.release();
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter turnFilter = new IntentFilter();
		turnFilter.addAction("com.talletia.zgesture.gesture_turn");
		registerReceiver(turnReceiver, turnFilter);
		
		// A new recognizer is created on each resume and registered under the class name that the
		// receiver checks for.
		turnRecog = new SensorTurnRecognizer(this);
		turnRecog.registerClient(getClass().getName());
		playRingTone();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tipsView = new TipsView(this);
		setContentView(tipsView);
		backgroundBmp = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.demo_calling);
		tipsView.setBackground(new BitmapDrawable(this.getResources(),
				backgroundBmp));
		tipsView.setText(getResources().getString(R.string.demo_turn));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		backgroundBmp.recycle();
	}

	private void playRingTone() {
		player = new MediaPlayer();
		Uri alert;
		try {
			alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
			player.setDataSource(this, alert);
		} catch (Exception e) {

			e.printStackTrace();
		}

		AudioManager audioManager = (AudioManager) this
				.getSystemService(Context.AUDIO_SERVICE);

		// With the ring volume at zero, the player is never prepared or started, so the demo runs
		// silently.
		if (audioManager.getStreamVolume(AudioManager.STREAM_RING) != 0) {
			player.setAudioStreamType(AudioManager.STREAM_RING);
			// Loops so the ring keeps going until a turn arrives or the screen pauses.
			player.setLooping(true);
			try {
				player.prepare();
				player.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
