/* Stand-in for the Supersonic ads settings object (not available here): keeps whether credits are reported to the app
 * (client-side callbacks) or left for the publisher's server. */
package com.supersonic.adapters.supersonicads;

import android.util.Log;

import com.supersonic.mediationsdk.logger.SupersonicLogger;

public class SupersonicConfig {
    private static SupersonicConfig sInstance = null;

    private volatile boolean mClientSideCallbacks = false;

    private SupersonicConfig() {
    }

    public static synchronized SupersonicConfig getConfigObj() {
        if (sInstance == null) {
            sInstance = new SupersonicConfig();
        }
        return sInstance;
    }

    public void setClientSideCallbacks(boolean clientSideCallbacks) {
        Log.i(SupersonicLogger.TAG, "setClientSideCallbacks(" + clientSideCallbacks + ")");
        mClientSideCallbacks = clientSideCallbacks;
    }

    public boolean getClientSideCallbacks() {
        return mClientSideCallbacks;
    }
}
