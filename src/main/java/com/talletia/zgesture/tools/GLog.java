/*
 * Static wrappers that write messages to the Android log at debug, info or error level under one
 * shared tag, gated by a single constant switch.
 */
package com.talletia.zgesture.tools;

import android.util.Log;

public class GLog {

    public static final String TAG = "zgesture";
    public static final boolean ENABLE_LOG = true;
    
    public static int debug(String log) {
        if(ENABLE_LOG) {
            // The tag is also put in front of the text, and the Log call's return value is passed
            // back to the caller.
            return Log.d(TAG, TAG + ":" + log);
        }
        return -1;
    }
    
    public static int info(String log) {
        if(ENABLE_LOG) {
            return Log.i(TAG, TAG + ":" + log);
        }
        return -1;
    }
    
    public static int error(String log) {
        if(ENABLE_LOG) {
            return Log.e(TAG, TAG + ":" + log);
        }
        return -1;
    }
}
