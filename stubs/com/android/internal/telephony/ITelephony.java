/*
 * Stand-in for the phone firmware's hidden telephony binder interface, declaring only the calls
 * PhoneUtils makes so that the project compiles. The phone's platform supplies the real
 * interface; under Robolectric, android-all's own ITelephony is loaded instead of this one.
 */
package com.android.internal.telephony;

import android.os.RemoteException;

public interface ITelephony {
    void answerRingingCall() throws RemoteException;

    void endCall() throws RemoteException;

    int getCallStateGemini(int simId) throws RemoteException;

    void answerRingingCallGemini(int simId) throws RemoteException;

    void endCallGemini(int simId) throws RemoteException;
}
