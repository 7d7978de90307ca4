/* Stand-in for the Cuebiq location SDK (not available here): keeps the app key and logs what it is given. */
package com.cuebiq.cuebiqsdk;

import android.content.Context;
import android.util.Log;

public final class CuebiqSDK {

    private static final String TAG = "CuebiqStandIn";

    private static boolean sLogging = false;
    private static String sAppKey;
    private static Context sContext;

    private CuebiqSDK() {
    }

    public static synchronized void enableLogging() {
        sLogging = true;
        Log.i(TAG, "enableLogging");
    }

    public static synchronized void initialize(Context context, String appKey) {
        sContext = context.getApplicationContext();
        sAppKey = appKey;
        Log.i(TAG, "initialize appKey=" + appKey);
        if (sLogging) {
            Log.d(TAG, "initialized for " + sContext.getPackageName());
        }
    }
}
