/* Stand-in for the Supersonic mediation SDK event reporter (not available here): logs the events it is told about,
 * there is no server to send them to. */
package com.supersonic.mediationsdk.events;

import android.util.Log;

import com.supersonic.mediationsdk.logger.SupersonicLogger;

public class EventsHelper {
    private static EventsHelper sInstance = null;

    private EventsHelper() {
    }

    public static synchronized EventsHelper getInstance() {
        if (sInstance == null) {
            sInstance = new EventsHelper();
        }
        return sInstance;
    }

    public void notifyInitRewardedVideoEvent(String providerName) {
        Log.i(SupersonicLogger.TAG, "event: init rewarded video, provider " + providerName);
    }

    public void notifyShowRewardedVideoEvent(String providerName, String placementName) {
        Log.i(SupersonicLogger.TAG, "event: show rewarded video, provider " + providerName + ", placement " + placementName);
    }
}
