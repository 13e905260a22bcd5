/*
 * Answers or ends phone calls and switches call audio between speaker and receiver, choosing at
 * construction between a single-SIM path and two multi-SIM paths. The constructor probes the
 * platform by reflection and fixes isQualcomm, isMTK and phoneCount for the life of the object.
 * The public call methods funnel an action code into doAction, which picks the handler from those
 * fields. Each handler reaches a hidden telephony binder by reflection. The multi-SIM handlers
 * first read both slots' call states into state0 and state1, then act on them. Failures are caught
 * and logged, so callers never see an exception.
 */
package com.talletia.zgesture.tools;

import android.content.Context;
import android.media.AudioManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.android.internal.telephony.ITelephony;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class PhoneUtils {

    private static final String TAG = "DMPhoneUtils";

    /**
     * Action codes passed to doAction; every handler acts only on answer or hang-up, so any other
     * value does nothing.
     */
    private static final int ANSWER_RINGING_CALL = 1;
    private static final int SILENCE_RINGER = 2;
    private static final int HANG_UP = 3;

    /**
     * Call states of slots 0 and 1, overwritten by each multi-SIM handler before it reads them.
     */
    private int state0 = TelephonyManager.CALL_STATE_IDLE;
    private int state1 = TelephonyManager.CALL_STATE_IDLE;

    /**
     * Set at most one of these, once, by checkPlatformAndPhonecount.
     */
    private boolean isQualcomm = false;
    private boolean isMTK = false;

    protected Context context;
    /**
     * Supported slot count: 1 unless the platform probe reports exactly 2; read by
     * getActivatedPhoneCount and doAction.
     */
    private int phoneCount = 1;

    /**
     * The probe runs here, so the platform flags and phoneCount are fixed before any action method
     * can be called.
     */
    public PhoneUtils(Context ctx) {
        this.context = ctx;
        this.checkPlatformAndPhonecount();
    }

    /**
     * Asks the vendor telephony layer, through reflection, whether slots 0 and 1 hold a card.
     * Returns 2 only when both do and phoneCount > 1, 1 when slot 0 has a card, and 0 otherwise.
     * So oneHas=false, twoHas=true gives 0, and any reflection failure also gives 0.
     */
    public int getActivatedPhoneCount() {
        boolean oneHas = false;
        boolean twoHas = false;

        int ret = 0;

        try {
            Class<?> zteTelephonyLayerClass = Class
                    .forName("com.talletia.telephonyZteExtendsInterface.TelephonyInterfaceLayer");

            // get zte telephony layer instance

            Method getInstanceMethod = zteTelephonyLayerClass
                    .getMethod("getInstance", Context.class);

            // getInstance is static, so invoke gets null as its receiver.
            Object zteTelephonyLayer = getInstanceMethod
                    .invoke(null, context);

            // get phone has card or not .

            Method hasIccCardMethod = zteTelephonyLayerClass
                    .getMethod("hasIccCard", int.class);

            oneHas = (Boolean) hasIccCardMethod.invoke(
                    zteTelephonyLayer, 0);

            twoHas = (Boolean) hasIccCardMethod.invoke(
                    zteTelephonyLayer, 1);

            GLog.debug("oneHas=" + oneHas);
            GLog.debug("twoHas=" + twoHas);

            if (oneHas && twoHas && this.phoneCount > 1) {
                ret = 2;
            } else if (oneHas) {
                ret = 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * checkIsQualcommMsim runs first, so if SmsMessage has both probe methods only isQualcomm is
     * set. phoneCount becomes 2 only when the matching count lookup returns exactly 2; a result of
     * 3 leaves it at 1.
     */
    private void checkPlatformAndPhonecount() {
        if (this.checkIsQualcommMsim()) {
            GLog.debug("IsQualcomm");
            isQualcomm = true;
            if (getPhoneCountForQualcomm() == 2) {
                phoneCount = 2;
            }
        } else if (this.checkIsMTKMsim()) {
            GLog.debug("IsMTK");
            isMTK = true;
            if (getPhoneCountForMTK() == 2) {
                phoneCount = 2;
            }
        }

        GLog.debug("phoneCount=" + this.phoneCount);
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    private boolean checkIsMTKMsim() {
        // The platform is recognised by whether SmsMessage exposes a public no-argument method
        // with this name.
        return isClassMethodExist(SmsMessage.class, "getMessageSimId", null);
    }

    private boolean checkIsQualcommMsim() {
        return isClassMethodExist(SmsMessage.class, "getSubId", null);
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    private boolean isClassMethodExist(Class cls, String methodname,
            Class[] args) {
        boolean exist = false;
        try {
            cls.getMethod(methodname, args);
            exist = true;
        } catch (Exception e) {
        }
        return exist;
    }

    /**
     * Defaults to 1 if the class or methods are missing or any call throws.
     */
    private int getPhoneCountForQualcomm() {
        int ret = 1;
        try {
            Class<?> multiSimManagerClass = Class
                    .forName("android.telephony.MSimTelephonyManager");
            Method getDefaultMethod = multiSimManagerClass
                    .getMethod("getDefault");

            // getDefault is static, so the Class object passed as receiver is ignored by invoke.
            Object multiSimManager = getDefaultMethod
                    .invoke(multiSimManagerClass);

            Method getPhoneCount = multiSimManagerClass
                    .getMethod("getPhoneCount");
            ret = (Integer) getPhoneCount.invoke(multiSimManager);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Maps the static boolean field to 2 slots when true, and to 1 when it is false or cannot be
     * read.
     */
    private int getPhoneCountForMTK() {
        boolean isMsim = false;
        try {
            Class<?> sClazz = Class
                    .forName("com.mediatek.common.featureoption.FeatureOption");
            Field geminiSupportField = sClazz.getField("MTK_GEMINI_SUPPORT");
            isMsim = (Boolean) geminiSupportField.get(sClazz);
            GLog.debug("getPhoneCountForMTK, isMsim = " + isMsim);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isMsim ? 2 : 1;
    }

    /**
     * Routes to a multi-SIM handler only when phoneCount is 2. phoneCount is raised to 2 only
     * together with one of the platform flags, so one inner branch always runs. All other cases
     * take the single-SIM path.
     */
    private void doAction(int option) {
        if (this.phoneCount == 2) {
            if (this.isQualcomm) {
                doActionForQualcommMsim(option);
            } else if (this.isMTK) {
                doActionForMTKMsim(option);
            }
        } else {
            doActionForSingleSim(option);
        }
    }

    /**
     * Unlike answerRingingCall, this entry point is not synchronized.
     */
    public void doHungupAction() {
        doAction(HANG_UP);
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    private void doActionForSingleSim(int action) {
        GLog.debug("doActionForSingleSim");
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        try {
            Class<TelephonyManager> c = TelephonyManager.class;
            Method getITelephonyMethod = c.getDeclaredMethod("getITelephony",
                    (Class[]) null);
            getITelephonyMethod.setAccessible(true);
            ITelephony iTelephony = (ITelephony) getITelephonyMethod
                    .invoke(telephonyManager, (Object[]) null);
            if (action == ANSWER_RINGING_CALL) {
                GLog.debug("---->ANSWER_RINGING_CALL");
                try {
                    iTelephony.answerRingingCall();
                } catch (Exception e) {
                    // A failed answer is reported only through a short toast. A failed endCall
                    // falls through to the outer catch and is only logged.
                    Toast.makeText(
                            context,
                            "电话接通失败，请确认是否是预置应用",
                            Toast.LENGTH_SHORT).show();
                }
                
            } else {
                if (action == HANG_UP) {
                    GLog.debug("---->HANG_UP");
                    iTelephony.endCall();
                }
            }
        } catch (Exception e) {
            GLog.error("Exception e = " + e);
            e.printStackTrace();
        }
    }

    /**
     * Gets the phone_msim service binder from ServiceManager and turns it into an ITelephonyMSim
     * proxy through the nested Stub's asInterface. It then reads both slots' call states and acts
     * on them. If no nested class named Stub exists, nothing happens and nothing is logged.
     */
    private void doActionForQualcommMsim(int option) {
        GLog.debug("doActionForQualcommMsim");
        try {
            Class<?> serviceManagerClazz = Class
                    .forName("android.os.ServiceManager");
            Method getService = serviceManagerClazz.getMethod("getService",
                    String.class);
            Object phoneMsimService = getService.invoke(null, "phone_msim");
            Class<?> iTelephonyMsimClazz = Class
                    .forName("com.android.internal.telephony.msim.ITelephonyMSim");
            Class<?> stubClazz = null;
            Class<?>[] classes = iTelephonyMsimClazz.getDeclaredClasses();
            for (Class<?> clazz : classes) {
                if (clazz.getSimpleName().equals("Stub")) {
                    stubClazz = clazz;
                    break;
                }
            }
            if (stubClazz != null) {
                Class<?> iBinderClazz = Class.forName("android.os.IBinder");
                Method asInterfaceMethod = stubClazz.getDeclaredMethod(
                        "asInterface", iBinderClazz);
                Object telephonyMsim = asInterfaceMethod.invoke(null,
                        phoneMsimService);

                // getDeclaredMethod searches only the proxy's runtime class, so these methods must
                // be declared there, not inherited.
                Method getCallStateMethod = telephonyMsim.getClass()
                        .getDeclaredMethod("getCallState", int.class);
                state0 = (Integer) getCallStateMethod.invoke(telephonyMsim, 0);
                state1 = (Integer) getCallStateMethod.invoke(telephonyMsim, 1);
                GLog.debug("getCallStateMethod state0:" + state0 + ",state1:" + state1);

                if ((state0 == TelephonyManager.CALL_STATE_RINGING || state1 == TelephonyManager.CALL_STATE_RINGING)
                        && option == ANSWER_RINGING_CALL) {
                    GLog.debug("---->ANSWER_RINGING_CALL");
                    Method answerRingingCallMethod = telephonyMsim.getClass()
                            .getDeclaredMethod("answerRingingCall", int.class);
                    // When both slots ring, slot 0 is answered. Slot 1 is answered only when slot
                    // 0 is not ringing, e.g. state0=IDLE, state1=RINGING answers slot 1.
                    if (state0 == TelephonyManager.CALL_STATE_RINGING) {
                        answerRingingCallMethod.invoke(telephonyMsim, 0);
                        GLog.debug("answerRingingCallMethod---->0");
                    } else {
                        answerRingingCallMethod.invoke(telephonyMsim, 1);
                        GLog.debug("answerRingingCallMethod---->1");
                    }
                } else {
                    // An answer request with no slot ringing ends up here and does nothing,
                    // because option is not HANG_UP. A hang-up runs when either slot is ringing or
                    // off-hook and ends slot 1's call, or slot 0's when slot 1 is idle.
                    if ((state0 == TelephonyManager.CALL_STATE_RINGING
                            || state1 == TelephonyManager.CALL_STATE_RINGING
                            || state0 == TelephonyManager.CALL_STATE_OFFHOOK || state1 == TelephonyManager.CALL_STATE_OFFHOOK)
                            && option == HANG_UP) {
                        GLog.debug("---->HANG_UP");
                        Method endCallMethod = telephonyMsim.getClass()
                                .getDeclaredMethod("endCall", int.class);
                        int slot = state1 == TelephonyManager.CALL_STATE_IDLE ? 0 : 1;
                        endCallMethod.invoke(telephonyMsim, slot);
                        GLog.debug("endCallMethod---->" + slot);
                    }
                }
            }
        } catch (Exception e) {
            GLog.error("Exception e = " + e);
            e.printStackTrace();
        }
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    private void doActionForMTKMsim(int option) {
        GLog.debug("doActionForMTKMsim");
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        Class<TelephonyManager> c = TelephonyManager.class;
        Method getITelephonyMethod;
        try {
            getITelephonyMethod = c.getDeclaredMethod("getITelephony",
                    (Class[]) null);
            getITelephonyMethod.setAccessible(true);
            ITelephony telephony = (ITelephony) getITelephonyMethod
                    .invoke(telephonyManager, (Object[]) null);

            state0 = telephony.getCallStateGemini(0);
            state1 = telephony.getCallStateGemini(1);
            if ((state0 == TelephonyManager.CALL_STATE_RINGING || state1 == TelephonyManager.CALL_STATE_RINGING)
                    && option == ANSWER_RINGING_CALL) {
                GLog.debug("---->ANSWER_RINGING_CALL");
                telephony.answerRingingCallGemini(state0 == TelephonyManager.CALL_STATE_RINGING ? 0 : 1);
            } else {
                if ((state0 == TelephonyManager.CALL_STATE_RINGING
                        || state1 == TelephonyManager.CALL_STATE_RINGING
                        || state0 == TelephonyManager.CALL_STATE_OFFHOOK || state1 == TelephonyManager.CALL_STATE_OFFHOOK)
                        && option == HANG_UP) {
                    GLog.debug("---->HANG_UP");
                    telephony.endCallGemini(state1 == TelephonyManager.CALL_STATE_IDLE ? 0 : 1);
                }
            }

        } catch (Exception e) {
            GLog.error("Exception e = " + e);
            e.printStackTrace();
        }
    }

    // 接听电话
    public synchronized void answerRingingCall() {
        GLog.debug("answerRingingCall ----  1");
        // Synchronized on this instance, so overlapping answer requests through one object run one
        // after another.
        doAction(ANSWER_RINGING_CALL);
    }

    /**
     * Reports whether audio goes to the speakerphone; returns false if getting or querying
     * AudioManager throws.
     */
    public boolean isSpeekerActivited() {
        boolean ret = false;

        try {
            AudioManager mAudioManager = (AudioManager) context
                    .getSystemService(Context.AUDIO_SERVICE);
            ret = mAudioManager.isSpeakerphoneOn();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Switches the speakerphone off only when it is on; changeToSpeeker below is the mirror case.
     */
    public void changeToReceiver() {
        GLog.debug("changeToReceiver");
        try {
            AudioManager audioManager = (AudioManager) context
                    .getSystemService(Context.AUDIO_SERVICE);
            if (audioManager.isSpeakerphoneOn()) {
                audioManager.setSpeakerphoneOn(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void changeToSpeeker() {
        GLog.debug("changeToSpeeker");
        try {

            AudioManager audioManager = (AudioManager) context
                    .getSystemService(Context.AUDIO_SERVICE);
            if (!audioManager.isSpeakerphoneOn()) {
                audioManager.setSpeakerphoneOn(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
