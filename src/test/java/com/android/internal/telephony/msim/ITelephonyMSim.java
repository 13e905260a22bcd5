/*
 * The multi-SIM telephony binder of the test's dual-SIM phone firmware, which PhoneUtils looks up
 * by name: each slot's call state is set by the test, and each call made is recorded.
 */
package com.android.internal.telephony.msim;

import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

public interface ITelephonyMSim {

    class Stub {
        public static int[] states = new int[2];
        public static final List<String> calls = new ArrayList<>();

        public static Phone asInterface(IBinder binder) {
            return new Phone();
        }
    }

    class Phone {
        public int getCallState(int slot) {
            return Stub.states[slot];
        }

        public void endCall(int slot) {
            Stub.calls.add("endCall " + slot);
        }
    }
}
