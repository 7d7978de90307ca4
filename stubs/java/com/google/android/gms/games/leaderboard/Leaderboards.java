/* Stand-in for Google Play games leaderboards (not available here): keeps the best (highest) score per
 * leaderboard on the device, per application; the leaderboard intents carry what they show. */
package com.google.android.gms.games.leaderboard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

public final class Leaderboards {
	private static final String TAG = "GooglePlayServices";
	private static final String ACTION_SHOW_LEADERBOARD = "com.google.android.gms.games.SHOW_LEADERBOARD";
	private static final String ACTION_SHOW_LEADERBOARDS = "com.google.android.gms.games.SHOW_ALL_LEADERBOARDS";

	private final Map<Context, Map<String, Long>> mScores = new WeakHashMap<Context, Map<String, Long>>();

	private Map<String, Long> scores(GoogleApiClient client) {
		return client.state(mScores, LinkedHashMap::new);
	}

	public synchronized void submitScore(GoogleApiClient client, String leaderboardId, long score) {
		Map<String, Long> scores = scores(client);
		Long best = scores.get(leaderboardId);
		// A higher score always counts as better here, while Play games leaderboards can rank
		// lower scores first.
		if (best == null || score > best) {
			scores.put(leaderboardId, score);
		}
		Log.i(TAG, "Score " + score + " submitted to " + leaderboardId + ", best " + scores.get(leaderboardId));
	}

	public synchronized Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
		Intent intent = new Intent(ACTION_SHOW_LEADERBOARD);
		intent.putExtra("leaderboard_id", leaderboardId);
		Long best = scores(client).get(leaderboardId);
		if (best != null) {
			intent.putExtra("score", best.longValue());
		}
		return intent;
	}

	public synchronized Intent getAllLeaderboardsIntent(GoogleApiClient client) {
		Bundle scores = new Bundle();
		for (Map.Entry<String, Long> entry : scores(client).entrySet()) {
			scores.putLong(entry.getKey(), entry.getValue());
		}
		Intent intent = new Intent(ACTION_SHOW_LEADERBOARDS);
		intent.putExtra("scores", scores);
		return intent;
	}
}
