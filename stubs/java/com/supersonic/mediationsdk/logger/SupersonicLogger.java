/* Stand-in for the Supersonic mediation SDK logger (not available here): writes every message to android.util.Log under one tag. */
package com.supersonic.mediationsdk.logger;

import android.util.Log;

public class SupersonicLogger {
    public static final String TAG = "Supersonic";

    /** Where a message comes from. */
    public enum SupersonicTag {
        ADAPTER_API,
        NATIVE
    }

    /** level: 0 verbose, 1 info, 2 warning, 3 and above error. */
    public static void log(SupersonicTag tag, String message, int level) {
        String line = tag + ": " + message;
        if (level <= 0) {
            Log.v(TAG, line);
        } else if (level == 1) {
            Log.i(TAG, line);
        } else if (level == 2) {
            Log.w(TAG, line);
        } else {
            Log.e(TAG, line);
        }
    }
}
