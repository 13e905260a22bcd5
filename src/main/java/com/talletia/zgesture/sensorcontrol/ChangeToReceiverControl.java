/*
 * Switches call audio from speaker to earpiece when a call gesture arrives during a call. While
 * the phone rings or is off hook and the setting_change_to_receiver switch is on, the call-state
 * listener registers this class with both SensorCallRecognizer and SensorCloseRecognizer; IDLE
 * unregisters both. closeReceiver handles close broadcasts: a close report schedules the call
 * recognizer's unregistration 1000 ms later through mHandler, and an open report cancels it and
 * re-registers. callReceiver acts on call gestures only while the speaker is active: it vibrates,
 * switches to the earpiece and asks for a UI refresh. bSwitch, kept current by switchBroadcast,
 * gates every path.
 */
package com.talletia.zgesture.sensorcontrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Vibrator;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.talletia.zgesture.sensorrec.SensorCallRecognizer;
import com.talletia.zgesture.sensorrec.SensorCloseRecognizer;
import com.talletia.zgesture.setting.GestureSetting;
import com.talletia.zgesture.tools.GLog;
import com.talletia.zgesture.tools.PhoneUtils;

import java.util.ArrayList;

public class ChangeToReceiverControl {

    /**
     * Shared instance, set by getInstance and cleared by destory.
     */
    private static ChangeToReceiverControl mInstance          = null;
    private Context                        context;
    private GestureSetting                 mGestureSetting;
    private SensorCloseRecognizer          closeRecog;
    private SensorCallRecognizer           callRecog;

    /**
     * Mirror of the setting_change_to_receiver switch. It is checked on each call-state change and
     * on each close or call broadcast.
     */
    private boolean                        bSwitch            = false;
    /**
     * Created during construction, so it posts to the Looper of the thread that first calls
     * getInstance. On a thread without a Looper, construction throws.
     */
    private Handler                        mHandler           = new Handler();

    private Vibrator                       vibrator;
    /**
     * One PhoneUtils, kept for the speaker check and the switch to earpiece in callReceiver.
     */
    private PhoneUtils                     phone;

    /**
     * Drops only the call recognizer. The close recognizer stays registered, so a later open
     * report can bring call sensing back.
     */
    private Runnable                       mUnregCallRunnable = new Runnable() {
                                                                  @Override
                                                                  public void run() {
                                                                      callRecog.unRegisterClient(ChangeToReceiverControl.this.getClass()
                                                                              .getName());
                                                                  }
                                                              };

    private PhoneStateListener             phoneStateListener = new PhoneStateListener() {

                                                                  public void onCallStateChanged(int state,
                                                                          String incomingNumber) {
                                                                      switch (state) {
                                                                          // When the call is over, both recognizers are
                                                                          // dropped whatever bSwitch is, so nothing stays
                                                                          // registered after a call.
                                                                          case TelephonyManager.CALL_STATE_IDLE:
                                                                              callRecog
                                                                                      .unRegisterClient(ChangeToReceiverControl.this.getClass()
                                                                                              .getName());
                                                                              closeRecog
                                                                                      .unRegisterClient(ChangeToReceiverControl.this.getClass()
                                                                                              .getName());
                                                                              break;
                                                                          // For an answered or outgoing call, both recognizers
                                                                          // are registered so the gesture works during the
                                                                          // call. With the switch off nothing is registered.
                                                                          case TelephonyManager.CALL_STATE_OFFHOOK:
                                                                              if (bSwitch) {
                                                                                  callRecog.registerClient(ChangeToReceiverControl.this
                                                                                          .getClass().getName());
                                                                                  closeRecog.registerClient(ChangeToReceiverControl.this
                                                                                          .getClass().getName());
                                                                              }
                                                                              break;
                                                                          // Ringing registers the same pair as OFFHOOK, so
                                                                          // sensing starts before the call is answered.
                                                                          case TelephonyManager.CALL_STATE_RINGING:
                                                                              // 来电等待接听
                                                                              if (bSwitch) {
                                                                                  callRecog.registerClient(ChangeToReceiverControl.this
                                                                                          .getClass().getName());
                                                                                  closeRecog.registerClient(ChangeToReceiverControl.this
                                                                                          .getClass().getName());
                                                                              }
                                                                              break;
                                                                      }
                                                                  }
                                                              };

    private BroadcastReceiver              switchBroadcast    = new BroadcastReceiver() {
                                                                  @Override
                                                                  public void onReceive(Context context, Intent intent) {
                                                                      mGestureSetting.reloadSetting();
                                                                      // Reloads, then reads. A change takes effect at the
                                                                      // next call-state change and the next gesture
                                                                      // broadcast, and leaves current registrations alone.
                                                                      bSwitch = mGestureSetting
                                                                              .getValue("setting_change_to_receiver");
                                                                  }
                                                              };

    private BroadcastReceiver              closeReceiver      = new BroadcastReceiver() {
                                                                  @Override
                                                                  public void onReceive(Context context, Intent intent) {
                                                                      boolean bRecogRegistered = false;
                                                                      if (intent != null) {
                                                                          // The receiver acts only when this class name is
                                                                          // among the ids the close recognizer sent.
                                                                          ArrayList<String> ids = intent
                                                                                  .getStringArrayListExtra("ids");
                                                                          for (int i = 0; i < ids.size(); i++) {
                                                                              if (ids.get(i).equals(ChangeToReceiverControl.this.getClass().getName())) {
                                                                                  bRecogRegistered = true;
                                                                                  break;
                                                                              }
                                                                          }
                                                                      }

                                                                      // Both the matched id and the switch are required; a
                                                                      // close report for another client is ignored.
                                                                      if (bRecogRegistered && bSwitch) {
                                                                          // A missing close extra counts as false, which leads
                                                                          // to re-registering the call recognizer.
                                                                          boolean bClosed = intent.getBooleanExtra("close",
                                                                                  false);
                                                                          if (bClosed) {
                                                                              // Example: a close report at 0 ms with no open
                                                                              // report drops the call recognizer at 1000 ms. A
                                                                              // close at 0 ms followed by an open at 400 ms
                                                                              // removes the pending drop, so the call recognizer
                                                                              // stays registered.
                                                                              mHandler.postDelayed(mUnregCallRunnable,
                                                                                      1000);
                                                                          } else {
                                                                              // removeCallbacks clears every pending post of the
                                                                              // runnable, so one open report cancels several
                                                                              // earlier close reports.
                                                                              mHandler.removeCallbacks(mUnregCallRunnable);
                                                                              callRecog.registerClient(ChangeToReceiverControl.this.getClass()
                                                                                      .getName());
                                                                          }
                                                                      }
                                                                  }
                                                              };

    private BroadcastReceiver              callReceiver       = new BroadcastReceiver() {
                                                                  @Override
                                                                  public void onReceive(Context context, Intent intent) {
                                                                      boolean bRecogRegistered = false;
                                                                      if (intent != null) {
                                                                          // Same ids matching, this time on broadcasts from
                                                                          // the call recognizer.
                                                                          ArrayList<String> ids = intent
                                                                                  .getStringArrayListExtra("ids");
                                                                          for (int i = 0; i < ids.size(); i++) {
                                                                              if (ids.get(i).equals(ChangeToReceiverControl.this.getClass().getName())) {
                                                                                  bRecogRegistered = true;
                                                                                  break;
                                                                              }
                                                                          }
                                                                      }

                                                                      if (bRecogRegistered && bSwitch) {
                                                                          // Nothing happens unless the speaker is active, so
                                                                          // repeated gestures while already on the earpiece
                                                                          // are ignored.
                                                                          if (phone.isSpeekerActivited()) {
                                                                              // A 30 ms vibration marks the switch.
                                                                              vibrator.vibrate(30);
                                                                              phone.changeToReceiver();
                                                                              Intent intent1 = new Intent();
                                                                              // Tells other parts of the app to redraw after the
                                                                              // audio route changes.
                                                                              intent1.setAction("com.talletia.zgesture.refreshUI");
                                                                              context.sendBroadcast(intent1);
                                                                          }
                                                                      }
                                                                  }
                                                              };

    private ChangeToReceiverControl(Context context) {

        super();

        GLog.debug("ChangeToReceiverControl");

        this.context = context;

        mGestureSetting = new GestureSetting(context);
        bSwitch = mGestureSetting.getValue("setting_change_to_receiver");

        // Both recognizers are created unregistered; the call-state listener registers them.
        closeRecog = new SensorCloseRecognizer(context);

        // 打电话
        callRecog = new SensorCallRecognizer(context);

        TelephonyManager tpm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // 监听通话状态
        tpm.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.talletia.zgesture.gesture_close");
        context.registerReceiver(closeReceiver, filter);

        filter = new IntentFilter();
        filter.addAction("com.talletia.zgesture.gesture_call");
        // Only senders holding com.talletia.zgesture.permission.GESTURE reach callReceiver.
        // closeReceiver and switchBroadcast take broadcasts from any sender.
        context.registerReceiver(callReceiver, filter, "com.talletia.zgesture.permission.GESTURE", null);

        filter = new IntentFilter();
        filter.addAction("com.talletia.zgesture.refreshSetting");
        context.registerReceiver(switchBroadcast, filter);

        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        phone = new PhoneUtils(context);
    }

    public static ChangeToReceiverControl getInstance(Context c) {
        // A null context gives null. After the first call the argument is ignored.
        if (c == null) return null;

        if (mInstance == null) {
            mInstance = new ChangeToReceiverControl(c);
        }
        return mInstance;
    }

    /**
     * Unregisters all three receivers, stops the listener and drops both recognizer clients.
     * unregisterReceiver throws IllegalArgumentException if this runs twice on one instance.
     */
    public void destory() {
        GLog.debug("ChangeToReceiverControl destory");

        context.unregisterReceiver(closeReceiver);
        context.unregisterReceiver(callReceiver);
        context.unregisterReceiver(switchBroadcast);

        TelephonyManager tpm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        tpm.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);

        callRecog.unRegisterClient(this.getClass().getName());
        closeRecog.unRegisterClient(this.getClass().getName());
        mInstance = null;

    }

}
