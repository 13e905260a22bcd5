/*
 * Silences an incoming call when a turn gesture arrives while the phone rings. The call-state
 * listener drives the SensorTurnRecognizer registration: RINGING clears bTurn and registers when
 * the setting_call_turn switch is on, while IDLE and OFFHOOK unregister. turnReceiver checks the
 * broadcast's ids for its own class name and acts on the first direction other than 1 during a
 * ring. It then vibrates and sends com.talletia.zgesture.incoming_call_alert_control with
 * RING_VOLUME and VIBRATE set to 0. switchBroadcast keeps bSwitch current, and getInstance and
 * destory create and tear down the single instance with its listener and receivers.
 */
package com.talletia.zgesture.sensorcontrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Vibrator;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.talletia.zgesture.sensorrec.SensorTurnRecognizer;
import com.talletia.zgesture.setting.GestureSetting;
import com.talletia.zgesture.tools.GLog;

import java.util.ArrayList;

public class CallSilenceControl {
    /**
     * Shared instance; destory resets it so a later getInstance registers again.
     */
    private static CallSilenceControl mInstance = null;

    private Context                   context;
    private Vibrator                  vibrator;
    private GestureSetting            mGestureSetting;
    private SensorTurnRecognizer      turnRecog;

    /**
     * Mirror of the setting_call_turn switch. It is checked both when registering on a ring and
     * when a turn broadcast arrives.
     */
    private boolean                   bSwitch   = false;

    /**
     * Set after the first silencing turn and cleared on each new ring. This keeps each ring to at
     * most one silencing, however many turn broadcasts follow.
     */
    private boolean                   bTurn     = false;

    private PhoneStateListener        phoneStateListener = new PhoneStateListener() {

                                                             public void onCallStateChanged(int state, String incomingNumber) {
                                                                 switch (state) {
                                                                     case TelephonyManager.CALL_STATE_IDLE:
                                                                         // Ending or answering the call stops turn sensing,
                                                                         // so turns outside ringing do nothing.
                                                                         turnRecog
                                                                                 .unRegisterClient(CallSilenceControl.this.getClass().getName());
                                                                         break;
                                                                     case TelephonyManager.CALL_STATE_OFFHOOK:
                                                                         turnRecog
                                                                                 .unRegisterClient(CallSilenceControl.this.getClass().getName());
                                                                         break;
                                                                     case TelephonyManager.CALL_STATE_RINGING:

                                                                         // Cleared before the switch check, so each ring
                                                                         // starts unsilenced.
                                                                         bTurn = false;

                                                                         // With the switch off nothing registers, so no turn
                                                                         // broadcast for this ring will list this class.
                                                                         if (bSwitch)
                                                                             turnRecog
                                                                                     .registerClient(CallSilenceControl.this.getClass().getName());
                                                                         break;
                                                                 }
                                                             }
                                                         };

    private BroadcastReceiver         turnReceiver       = new BroadcastReceiver() {
                                                             @Override
                                                             public void onReceive(Context context, Intent intent) {
                                                                 boolean bRecogRegistered = false;
                                                                 if (intent != null) {
                                                                     // Same ids matching as in CallControl: the receiver
                                                                     // acts only when this class name is in the list.
                                                                     ArrayList<String> ids = intent
                                                                             .getStringArrayListExtra("ids");
                                                                     for (int i = 0; i < ids.size(); i++) {
                                                                         if (ids.get(i).equals(CallSilenceControl.this.getClass().getName())) {
                                                                             bRecogRegistered = true;
                                                                             break;
                                                                         }
                                                                     }
                                                                 }

                                                                 // bSwitch is checked again here, so turning the
                                                                 // switch off mid-ring blocks silencing even though
                                                                 // the recognizer stays registered until the call
                                                                 // state changes.
                                                                 if (bRecogRegistered && bSwitch) {
                                                                     if (intent != null) {
                                                                         // A missing direction extra defaults to 1 and so
                                                                         // does nothing. Any other value, such as 0 or 2,
                                                                         // silences.
                                                                         int direction = intent.getIntExtra("direction",
                                                                                 1);
                                                                         if (direction != 1) {
                                                                             // For example, two turn broadcasts with direction 2
                                                                             // arrive in one ring. The first vibrates and sends
                                                                             // the alert control, and the second finds bTurn true
                                                                             // and is ignored.
                                                                             if (!bTurn) {
                                                                                 bTurn = true;

                                                                                 // A 100 ms vibration gives feedback that the turn
                                                                                 // was taken.
                                                                                 vibrator.vibrate(100);

                                                                                 Intent i = new Intent();
                                                                                 // Both extras are set to 0 in one broadcast, so ring
                                                                                 // volume and vibration are asked off together.
                                                                                 i.setAction("com.talletia.zgesture.incoming_call_alert_control");
                                                                                 i.putExtra("RING_VOLUME", 0);
                                                                                 i.putExtra("VIBRATE", 0);
                                                                                 context.sendBroadcast(i);

                                                                                 GLog.error("翻转静音");
                                                                             }
                                                                         }
                                                                     }
                                                                 }
                                                             }
                                                         };

    private BroadcastReceiver         switchBroadcast    = new BroadcastReceiver() {
                                                             @Override
                                                             public void onReceive(Context context, Intent intent) {
                                                                 // A switch change affects registration only at the
                                                                 // next ring.
                                                                 mGestureSetting.reloadSetting();
                                                                 bSwitch = mGestureSetting.getValue("setting_call_turn");
                                                             }
                                                         };

    private CallSilenceControl(Context context) {

        super();

        GLog.debug("CallSilenceControl");

        this.context = context;

        mGestureSetting = new GestureSetting(context);
        // Reloads the stored settings before the first read.
        mGestureSetting.reloadSetting();
        bSwitch = mGestureSetting.getValue("setting_call_turn");

        turnRecog = new SensorTurnRecognizer(context);

        TelephonyManager tpm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // 监听通话状态
        tpm.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.talletia.zgesture.gesture_turn");
        // Registered without a permission, unlike the gesture_call receivers, so any sender can
        // deliver gesture_turn.
        context.registerReceiver(turnReceiver, filter);

        filter = new IntentFilter();
        filter.addAction("com.talletia.zgesture.refreshSetting");
        context.registerReceiver(switchBroadcast, filter);

        // Fetched here and used only by turnReceiver.
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public static CallSilenceControl getInstance(Context c) {
        // A null context gives null. Later calls return the existing instance and ignore the
        // argument.
        if (c == null) return null;

        if (mInstance == null) {
            mInstance = new CallSilenceControl(c);
        }
        return mInstance;
    }

    /**
     * Unregisters both receivers, stops the listener and drops the recognizer client.
     * unregisterReceiver throws IllegalArgumentException if this runs twice on one instance.
     */
    public void destory() {

        GLog.debug("CallSilenceControl destory");

        context.unregisterReceiver(turnReceiver);
        context.unregisterReceiver(switchBroadcast);

        TelephonyManager tpm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        tpm.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        turnRecog.unRegisterClient(getClass().getName());
        mInstance = null;
    }
}
