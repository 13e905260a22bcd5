/*
 * Demonstrates answering a call by gesture: it shows a calling picture and loops the default
 * ringtone on the ring stream. When a "com.talletia.zgesture.gesture_call" broadcast lists this class
 * in "ids", it vibrates for 100 ms, shows the answered picture and text, and stops the tone.
 * onResume registers the receiver, registers this class name with a new SensorCallRecognizer and
 * starts the tone. onPause unregisters both and releases the player. backgroundBmp is recycled
 * whenever it is replaced and again in onDestroy.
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
import android.os.Vibrator;

import com.talletia.zgesture.R;
import com.talletia.zgesture.sensorrec.SensorCallRecognizer;
import com.talletia.zgesture.ui.TipsView;

import java.util.ArrayList;

public class AnswerDemoActivity extends Activity {
    private Bitmap backgroundBmp;
    private com.talletia.zgesture.ui.TipsView tipsView;
    private SensorCallRecognizer callRecog;
    private MediaPlayer player;

    /**
     * There is no once-only flag, so every matching broadcast vibrates, recycles and decodes the
     * bitmap again, and calls stop again.
     */
    private BroadcastReceiver callReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            boolean hasRegistered = false;
            if (intent != null) {
                ArrayList<String> list = intent.getStringArrayListExtra("ids");
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i).equals(AnswerDemoActivity.this.getClass().getName())) {
                        hasRegistered = true;
                        break;
                    }
                }
            }
            if (hasRegistered) {
                // Gets the vibrator from the receiver's context and vibrates once for 100 ms.
                Vibrator vibrator = (Vibrator) ctx
                        .getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate (100);
				
                // Frees the calling picture before the field takes the answered picture.
                backgroundBmp.recycle();
                backgroundBmp = BitmapFactory.decodeResource(getResources(),R.drawable.demo_answer);
                tipsView.setBackground(new BitmapDrawable(getResources(),backgroundBmp));
                tipsView.setText(getResources().getString(R.string.demo_answer_success));
                
                // The tone stops only after the screen has switched; an unprepared player (ring
                // volume 0) has none to stop.
                if(player != null && player.isPlaying()){
                    player.stop();
                }
            }
        }
    };

    protected void onPause() {
        super.onPause();
        unregisterReceiver(callReceiver);
        callRecog.unRegisterClient(getClass().getName());
        if(player != null){
            player.release();
        }
    }

    protected void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.talletia.zgesture.gesture_call");
        registerReceiver(callReceiver, intentFilter);
        // A new recognizer per resume, paired with the unregister in onPause.
        callRecog = new SensorCallRecognizer(this);
        callRecog.registerClient(getClass().getName());
        
        // The tone restarts on each resume because onPause released it.
        playRingTone();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tipsView = new com.talletia.zgesture.ui.TipsView(this);
        setContentView(tipsView);
        backgroundBmp = BitmapFactory
                .decodeResource(getResources(),R.drawable.demo_calling);
        tipsView.setBackground(new BitmapDrawable(getResources(),backgroundBmp));
        tipsView.setText(getResources().getString(R.string.demo_call_close_to_ear));
    }
    
    protected void onDestroy() {
        super.onDestroy();
        backgroundBmp.recycle();
    }

    /**
     * Like the alarm demos, but it uses TYPE_RINGTONE and STREAM_RING. Playback is skipped when
     * the ring stream volume is 0.
     */
    private void playRingTone(){
        player = new MediaPlayer();
        try {
            Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            player.setDataSource(this, alert);
        } catch (Exception e) {
            e.printStackTrace();
        }

        final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        if (audioManager.getStreamVolume(AudioManager.STREAM_RING) != 0) {
            player.setAudioStreamType(AudioManager.STREAM_RING);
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
