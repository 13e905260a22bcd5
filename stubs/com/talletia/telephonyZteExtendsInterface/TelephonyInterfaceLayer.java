/*
 * Stand-in for the vendor telephony layer of the phone's firmware, which only that firmware has.
 * It holds the two members PhoneUtils looks up and hands on to the platform's TelephonyManager:
 * a slot holds a card when its SIM state is known and not absent.
 */
package com.talletia.telephonyZteExtendsInterface;

import android.content.Context;
import android.telephony.TelephonyManager;

public class TelephonyInterfaceLayer {
    private final TelephonyManager telephony;

    private TelephonyInterfaceLayer(Context context) {
        telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static TelephonyInterfaceLayer getInstance(Context context) {
        return new TelephonyInterfaceLayer(context);
    }

    public boolean hasIccCard(int slot) {
        int state = telephony.getSimState(slot);
        return state != TelephonyManager.SIM_STATE_ABSENT && state != TelephonyManager.SIM_STATE_UNKNOWN;
    }
}
