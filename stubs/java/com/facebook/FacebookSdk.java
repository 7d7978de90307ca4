/* Stand-in for the Facebook SDK (not available here): keeps the application context it is initialised with. */
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class FacebookSdk {

    static final String TAG = "FacebookStandIn";

    private static Context sContext;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
        sContext = context.getApplicationContext();
        Log.i(TAG, "sdkInitialize " + sContext.getPackageName());
    }
}
