/* Stand-in for Google Play games achievements (not available here): keeps steps and unlocked achievements
 * on the device, per application, until the management API stand-in resets them; the achievements
 * intent carries what it shows. */
package com.google.android.gms.games.achievement;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class Achievements {
	private static final String TAG = "GooglePlayServices";
	private static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";

	private static final class State {
		final Map<String, Integer> steps = new LinkedHashMap<String, Integer>();
		final Set<String> unlocked = new LinkedHashSet<String>();
	}

	private final Map<Context, State> mStates = new WeakHashMap<Context, State>();

	private State state(GoogleApiClient client) {
		return client.state(mStates, State::new);
	}

	public synchronized void increment(GoogleApiClient client, String id, int numSteps) {
		State state = state(client);
		Integer old = state.steps.get(id);
		// This stub keeps no step total, so steps are never capped and never unlock the
		// achievement, unlike Play games.
		int steps = (old != null ? old : 0) + numSteps;
		state.steps.put(id, steps);
		Log.i(TAG, "Achievement " + id + " incremented by " + numSteps + " to " + steps);
	}

	/** Steps only go up: a lower count than the one held is ignored. */
	public synchronized void setStepsImmediate(GoogleApiClient client, String id, int numSteps) {
		State state = state(client);
		Integer old = state.steps.get(id);
		if (old == null || numSteps > old) {
			state.steps.put(id, numSteps);
		}
		Log.i(TAG, "Achievement " + id + " steps set to " + state.steps.get(id));
	}

	public synchronized void unlock(GoogleApiClient client, String id) {
		state(client).unlocked.add(id);
		Log.i(TAG, "Achievement " + id + " unlocked");
	}

	/** Clears the steps and unlocked achievements of the application's player. */
	public synchronized void reset(Context context) {
		mStates.remove(context.getApplicationContext());
		Log.i(TAG, "Achievements reset");
	}

	public synchronized Intent getAchievementsIntent(GoogleApiClient client) {
		State state = state(client);
		Bundle steps = new Bundle();
		for (Map.Entry<String, Integer> entry : state.steps.entrySet()) {
			steps.putInt(entry.getKey(), entry.getValue());
		}
		Intent intent = new Intent(ACTION_SHOW_ACHIEVEMENTS);
		intent.putStringArrayListExtra("unlocked", new ArrayList<String>(state.unlocked));
		intent.putExtra("steps", steps);
		return intent;
	}
}
