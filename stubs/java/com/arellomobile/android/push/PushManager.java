/* Stand-in for the Pushwoosh push SDK (not available here): keeps its ids and logs startup; no push service is contacted. */
package com.arellomobile.android.push;

import android.content.Context;
import android.util.Log;

public class PushManager {

    private static final String TAG = "PushwooshStandIn";

    private final String mAppId;
    private final String mSenderId;
    private boolean mStarted = false;

    public PushManager(Context context, String appId, String senderId) {
        mAppId = appId;
        mSenderId = senderId;
        Log.i(TAG, "PushManager appId=" + appId + " senderId=" + senderId);
    }

    public synchronized void onStartup(Context context) {
        if (mStarted) {
            Log.i(TAG, "onStartup again, already started");
            return;
        }
        mStarted = true;
        Log.i(TAG, "onStartup appId=" + mAppId + " senderId=" + mSenderId + " (not registered: no push service here)");
    }
}
