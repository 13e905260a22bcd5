/*
 * Turns a "call" gesture from SensorCallRecognizer into a com.talletia.zgesture.motion_call
 * broadcast. When more than one SIM is active and the global multi_sim_voice_prompt setting is
 * nonzero, it shows a dual-SIM notice dialog instead. Broadcast receivers and a call-state
 * listener keep shared flags: bSwitch from the setting_call switch, register from open/close
 * requests, screenOn from screen events and inCall from the call state. The recognizer is
 * registered while an open request stands and the screen is on, and a gesture acts only when all
 * flags allow it. getInstance builds the single instance and registers everything, and destory
 * undoes that and clears the instance.
 */
package com.talletia.zgesture.sensorcontrol;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import com.talletia.zgesture.R;
import com.talletia.zgesture.sensorrec.SensorCallRecognizer;
import com.talletia.zgesture.setting.GestureSetting;
import com.talletia.zgesture.tools.GLog;
import com.talletia.zgesture.tools.PhoneUtils;
import com.talletia.zgesture.tools.Utils;

import java.util.ArrayList;

public class CallControl {

    /**
     * Shared instance. The first getInstance with a non-null context sets it and destory resets it
     * to null, so the next getInstance builds and registers afresh.
     */
    private static CallControl      mInstance          = null;
    private Context                 context;
    private GestureSetting          mGestureSetting;
    private SensorCallRecognizer    callRecog;

    /**
     * Mirror of the setting_call switch, read at construction and after each refreshSetting
     * broadcast. It gates both open/close requests and gesture handling.
     */
    private boolean                 bSwitch            = false;

    /**
     * True while the phone rings or is off hook, so a gesture during a call sends nothing.
     */
    private boolean                 inCall             = false;
    /**
     * Last open/close request accepted while bSwitch was true. The screen receivers use it to
     * decide whether to restore or drop the recognizer registration.
     */
    private boolean                 register           = false;
    /**
     * Starts true, so the screen is taken to be on until the first screen broadcast arrives.
     */
    private boolean                 screenOn           = true;

    /**
     * Kept so that a gesture while the dialog is still showing does not open a second one.
     */
    private AlertDialog             dualSimDialog;

    private BroadcastReceiver       screenOnBroadcast  = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            screenOn = true;
            GLog.debug("screen on");
            // Re-registers only if an open request is standing. Without this check, turning the
            // screen on would start sensing that nobody asked for.
            if (register) callRecog.registerClient(CallControl.this.getClass().getName());
        }
    };

    private BroadcastReceiver       screenOffBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            screenOn = false;
            GLog.debug("screen off");
            // The register flag is left as is, so the next screen-on can restore the registration.
            if (register) callRecog.unRegisterClient(CallControl.this.getClass().getName());
        }
    };

    private BroadcastReceiver       switchBroadcast    = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mGestureSetting.reloadSetting();
            bSwitch = mGestureSetting.getValue("setting_call");
        }
    };

    /**
     * Requests are dropped whole while bSwitch is false, which leaves register unchanged. A
     * missing "open" extra counts as close.
     */
    private BroadcastReceiver       registerBroadcast  = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (bSwitch) {
                boolean open = intent.getBooleanExtra("open", false);
                if (open) {
                    register = true;
                    callRecog.registerClient(CallControl.this.getClass().getName());
                    GLog.debug("call register open");
                } else {
                    register = false;
                    callRecog.unRegisterClient(CallControl.this.getClass().getName());
                    GLog.debug("call register close");
                }
            }
        }
    };

    private BroadcastReceiver       callReceiver       = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean bRecogRegistered = false;
            if (intent != null) {
                // Recognizer broadcasts list the ids of the clients they were sent for, and this
                // instance acts only when its own class name is among them. For example, ids ["A",
                // CallControl's class name] matches at index 1.
                ArrayList<String> ids = intent.getStringArrayListExtra("ids");
                for (int i = 0; i < ids.size(); i++) {
                    if (ids.get(i).equals(CallControl.this.getClass().getName())) {
                        bRecogRegistered = true;
                        break;
                    }
                }
            }

            // Every gate must pass in turn: a matched id, the switch on, not in a call, not on the
            // lock screen and the screen on. Any failure ends the handling with nothing sent.
            if (bRecogRegistered && bSwitch && (!inCall)) {

                if (Utils.isLockScreenState(context)) {
                    return;
                }

                if (!screenOn) return;

                // With two active SIMs and the prompt setting on, the dialog replaces the
                // broadcast, so no call action is sent for that gesture.
                if (isDualSim() && isPromptEnable()) {
                    showDualSimDialog();
                } else {
                    Intent c = new Intent();
                    c.setAction("com.talletia.zgesture.motion_call");
                    context.sendBroadcast(c);
                }
            }
        }
    };

    /**
     * RINGING and OFFHOOK both count as in call; only IDLE clears the flag.
     */
    private PhoneStateListener      phoneStateListener = new PhoneStateListener() {
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    inCall = false;
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    inCall = true;
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    inCall = true;
                    break;
            }
        }
    };

    private CallControl(Context context) {

        super();

        GLog.debug("CallControl");

        this.context = context;

        mGestureSetting = new GestureSetting(context);
        // The recognizer is created here but not registered. Registration waits for an open
        // request on com.talletia.zgesture.callRegister.
        bSwitch = mGestureSetting.getValue("setting_call");

        // 打电话
        callRecog = new SensorCallRecognizer(context);

        TelephonyManager tpm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // 监听通话状态
        tpm.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.talletia.zgesture.gesture_call");
        // Only senders holding com.talletia.zgesture.permission.GESTURE can reach callReceiver.
        // The other four receivers take broadcasts from any sender.
        context.registerReceiver(callReceiver, filter, "com.talletia.zgesture.permission.GESTURE", null);

        filter = new IntentFilter();
        filter.addAction("com.talletia.zgesture.refreshSetting");
        context.registerReceiver(switchBroadcast, filter);

        filter = new IntentFilter();
        filter.addAction("android.intent.action.SCREEN_ON");
        context.registerReceiver(screenOnBroadcast, filter);

        filter = new IntentFilter();
        filter.addAction("android.intent.action.SCREEN_OFF");
        context.registerReceiver(screenOffBroadcast, filter);

        filter = new IntentFilter();
        filter.addAction("com.talletia.zgesture.callRegister");
        context.registerReceiver(registerBroadcast, filter);

    }

    /**
     * Returns null for a null context. After the first call the argument is ignored and the
     * instance bound to the first context is returned.
     */
    public static CallControl getInstance(Context c) {

        if (c == null)
            return null;

        if (mInstance == null) {
            mInstance = new CallControl(c);
        }
        return mInstance;
    }

    /**
     * Reverses the constructor's registrations. Context.unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered, so run this once per
     * instance.
     */
    public void destory() {

        GLog.debug("CallControl destory");

        TelephonyManager tpm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        tpm.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);

        context.unregisterReceiver(callReceiver);
        context.unregisterReceiver(screenOnBroadcast);
        context.unregisterReceiver(screenOffBroadcast);
        context.unregisterReceiver(switchBroadcast);
        context.unregisterReceiver(registerBroadcast);

        callRecog.unRegisterClient(this.getClass().getName());

        mInstance = null;

    }

    /**
     * Counts activated phones: 2 gives true, while 1 or 0 gives false.
     */
    private boolean isDualSim() {
        boolean isDualSim = false;
        PhoneUtils phone = new PhoneUtils(context);
        if (phone.getActivatedPhoneCount() > 1) {
            isDualSim = true;
            GLog.debug("isDualSim dual sim");
        } else {
            GLog.debug("isDualSim NOT dual sim");
        }
        return isDualSim;
    }

    /**
     * A missing setting leaves value at 0, so the prompt counts as off. Any nonzero value turns it
     * on.
     */
    private boolean isPromptEnable() {
        int value = 0;
        try {
            value = Settings.Global.getInt(context.getContentResolver(), "multi_sim_voice_prompt");
        } catch (Settings.SettingNotFoundException e) {
            GLog.error("Settings Exception reading multi_sim_voice_call");
        }
        GLog.debug("isPromptEnable value=" + value);
        return (value != 0);
    }

    private void showDualSimDialog() {

        // A new dialog is built only when none exists or the previous one is no longer showing.
        if (dualSimDialog == null || !dualSimDialog.isShowing()) {
            dualSimDialog = new AlertDialog.Builder(context).create();
            // The system-dialog window type lets the dialog appear from a context that is not an
            // activity.
            dualSimDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_DIALOG);
            dualSimDialog.setTitle(context.getResources().getString(R.string.call));
            dualSimDialog.setMessage(context.getResources().getString(R.string.dual_sim_info));
            dualSimDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getResources().getString(R.string.confirm),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Confirm only closes the dialog; no call broadcast follows.
                            dualSimDialog.dismiss();
                        }
                    });
            dualSimDialog.show();
        }
    }

}
