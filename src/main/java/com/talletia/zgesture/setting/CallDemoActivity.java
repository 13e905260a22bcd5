/*
 * Demonstrates dialing by gesture: it shows a contact picture with a hint. When a
 * "com.talletia.zgesture.gesture_call" broadcast includes this class name, it vibrates for 100 ms and
 * shows the dial picture with success text. The wiring matches the answer demo without the
 * ringtone: the receiver and the SensorCallRecognizer registration are set up in onResume and
 * removed in onPause.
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

public class CallDemoActivity extends Activity {
    private Bitmap backgroundBmp;
    private com.talletia.zgesture.ui.TipsView tipsView;
    private SensorCallRecognizer callRecog;

    /**
     * Matches "ids" against getClass().getName(), the same expression used for registerClient, so
     * the two names always agree.
     */
    private BroadcastReceiver callReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            boolean hasRegistered = false;
            if (intent != null) {
                ArrayList<String> list = intent.getStringArrayListExtra("ids");
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i).equals(CallDemoActivity.this.getClass().getName())) {
                        hasRegistered = true;
                        break;
                    }
                }
            }
            if (hasRegistered) {
                Vibrator vibrator = (Vibrator) ctx
                        .getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate (100);
				
                // Recycles the contact picture before the field takes the dial picture; repeated
                // matches repeat this.
                backgroundBmp.recycle();
                backgroundBmp = BitmapFactory.decodeResource(getResources(),R.drawable.demo_dial);
                tipsView.setBackground(new BitmapDrawable(getResources(),backgroundBmp));
                tipsView.setText(getResources().getString(R.string.demo_call_call_success));
            }
        }
    };

    protected void onPause() {
        super.onPause();
        unregisterReceiver(callReceiver);
        // Removes the client name registered in onResume.
        callRecog.unRegisterClient(getClass().getName());
    }

    protected void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.talletia.zgesture.gesture_call");
        registerReceiver(callReceiver, intentFilter);
        // Recreated on each resume, not kept across pauses.
        callRecog = new SensorCallRecognizer(this);
        callRecog.registerClient(getClass().getName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tipsView = new com.talletia.zgesture.ui.TipsView(this);
        setContentView(tipsView);
        // Decoded once here; the receiver replaces it, and onDestroy recycles whichever bitmap is
        // current.
        backgroundBmp = BitmapFactory
                .decodeResource(getResources(),R.drawable.demo_contact);
        tipsView.setBackground(new BitmapDrawable(getResources(),backgroundBmp));
        tipsView.setText(getResources().getString(R.string.demo_call_close_to_ear));
    }
    
    protected void onDestroy() {
        super.onDestroy();
        backgroundBmp.recycle();
    }
}
