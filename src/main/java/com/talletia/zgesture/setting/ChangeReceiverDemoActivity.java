/*
 * Demonstrates switching from the speaker to the earpiece by gesture: it shows a speaker picture
 * and a hint. When a "com.talletia.zgesture.gesture_call" broadcast names this class, it vibrates for
 * 50 ms and shows the answer picture with success text. It uses the same action and recognizer
 * type as the other call demos, so which screen reacts depends only on the class names in "ids".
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
import android.os.Vibrator;

import com.talletia.zgesture.R;
import com.talletia.zgesture.sensorrec.SensorCallRecognizer;
import com.talletia.zgesture.ui.TipsView;

import java.util.ArrayList;

public class ChangeReceiverDemoActivity extends Activity {
    private Bitmap backgroundBmp;
    private com.talletia.zgesture.ui.TipsView tipsView;
    private SensorCallRecognizer callRecog;
    
    /**
     * Each matching broadcast repeats the vibration and the bitmap swap, since nothing records an
     * earlier success.
     */
    private BroadcastReceiver callReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            boolean hasRegistered = false;
            if (intent != null) {
                ArrayList<String> list = intent.getStringArrayListExtra("ids");
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i).equals(ChangeReceiverDemoActivity.this.getClass().getName())) {
                        hasRegistered = true;
                        break;
                    }
                }
            }
            if (hasRegistered) {
                Vibrator vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
                // A 50 ms pulse, half the 100 ms used by the answer and call demos.
                vibrator.vibrate(50);
				
                // Recycles the speaker picture before the field is reassigned.
                backgroundBmp.recycle();
                backgroundBmp = BitmapFactory.decodeResource(getResources(),R.drawable.demo_answer);
                tipsView.setBackground(new BitmapDrawable(getResources(),backgroundBmp));
                tipsView.setText(getResources().getString(R.string.demo_change_receriver_success));
            }
        }
    };

    protected void onPause() {
        super.onPause();
        unregisterReceiver(callReceiver);
        // Unregisters the class name added in onResume.
        callRecog.unRegisterClient(getClass().getName());
    }

    protected void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.talletia.zgesture.gesture_call");
        registerReceiver(callReceiver, intentFilter);
        // A fresh recognizer per resume, balanced by onPause.
        callRecog = new SensorCallRecognizer(this);
        callRecog.registerClient(getClass().getName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tipsView = new com.talletia.zgesture.ui.TipsView(this);
        setContentView(tipsView);
        // Decoded once in onCreate; onDestroy recycles the current bitmap, whichever picture it
        // is.
        backgroundBmp = BitmapFactory
                .decodeResource(getResources(),R.drawable.demo_speaker);
        tipsView.setBackground(new BitmapDrawable(getResources(),backgroundBmp));
        tipsView.setText(getResources().getString(R.string.demo_change_receriver));
    }
    
    protected void onDestroy() {
        super.onDestroy();
        backgroundBmp.recycle();
    }
}
