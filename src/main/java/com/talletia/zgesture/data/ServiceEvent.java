/*
 * Message codes for service events, grouped by hundreds: recognition start, stop and cancel at 0
 * to 2, text-to-speech at 101 to 102, and dialing at 201.
 */
package com.talletia.zgesture.data;

public class ServiceEvent {
    public final static int MSG_RECOGNITION_START = 0;
    public final static int MSG_RECOGNITION_STOP = 1;
    public final static int MSG_RECOGNITION_CANCEL = 2;
    public final static int MSG_TTS_START = 101;
    public final static int MSG_TTS_STOP = 102;
    public final static int MSG_DO_DIAL = 201;
}
