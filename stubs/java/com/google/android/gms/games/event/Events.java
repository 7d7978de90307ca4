/* Stand-in for Google Play games events (not available here): counts events on the device, per
 * application, and passes each increment on to the quests that follow the event. */
package com.google.android.gms.games.event;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public final class Events {
	private static final String TAG = "GooglePlayServices";

	private final Map<Context, Map<String, Long>> mCounts = new WeakHashMap<Context, Map<String, Long>>();

	public void increment(GoogleApiClient client, String eventId, int incrementAmount) {
		long count;
		synchronized (this) {
			Map<String, Long> counts = client.state(mCounts, HashMap::new);
			Long old = counts.get(eventId);
			count = (old != null ? old : 0) + incrementAmount;
			counts.put(eventId, count);
		}
		Log.i(TAG, "Event " + eventId + " incremented by " + incrementAmount + " to " + count);
		Games.Quests.onEventIncremented(client, eventId, incrementAmount);
	}
}
