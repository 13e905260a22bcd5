/*
 * Stand-in for the multi-SIM telephony manager of the phone's Qualcomm firmware, which only such a
 * phone has. It holds the two members PhoneUtils looks up and hands on to the platform's
 * TelephonyManager for the number of SIM slots.
 */
package android.telephony;

public class MSimTelephonyManager {
    private static final MSimTelephonyManager DEFAULT = new MSimTelephonyManager();

    public static MSimTelephonyManager getDefault() {
        return DEFAULT;
    }

    public int getPhoneCount() {
        return TelephonyManager.getDefault().getPhoneCount();
    }
}
