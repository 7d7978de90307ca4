/* Stand-in for Google Play games quests (not available here): quests are set up on the game's console,
 * so here they are added on the device with addQuest (per application); event increments move them on,
 * a reached milestone is reported to the registered listener and can then be claimed once. */
package com.google.android.gms.games.quest;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class Quests {
	private static final String TAG = "GooglePlayServices";
	private static final String ACTION_SHOW_QUESTS = "com.google.android.gms.games.SHOW_QUESTS";

	private static final class State {
		final Map<String, Quest> quests = new LinkedHashMap<String, Quest>();
		QuestUpdateListener listener;
	}

	private final Map<Context, State> mStates = new WeakHashMap<Context, State>();

	private State state(Context context) {
		return mStates.computeIfAbsent(context.getApplicationContext(), app -> new State());
	}

	private State state(GoogleApiClient client) {
		return client.state(mStates, State::new);
	}

	/** Stand-in only: sets up a quest that is complete once eventId has gone up by targetCount. */
	public synchronized void addQuest(Context context, String questId, String name, String eventId,
			String milestoneId, long targetCount, byte[] completionRewardData) {
		Milestone milestone = new Milestone(milestoneId, targetCount, completionRewardData.clone());
		state(context).quests.put(questId, new Quest(questId, name, eventId, milestone));
		Log.i(TAG, "Quest " + questId + " follows event " + eventId + " up to " + targetCount);
	}

	/** Stand-in only: called by the events stand-in for every increment. */
	public void onEventIncremented(GoogleApiClient client, String eventId, int amount) {
		List<Quest> completed = new ArrayList<Quest>();
		QuestUpdateListener listener;
		synchronized (this) {
			State state = state(client);
			listener = state.listener;
			for (Quest quest : state.quests.values()) {
				Milestone milestone = quest.getCurrentMilestone();
				if (quest.mEventId.equals(eventId) && !milestone.isComplete()) {
					milestone.mCurrentCount += amount;
					if (milestone.isComplete()) {
						completed.add(quest);
					}
				}
			}
		}
		for (final Quest quest : completed) {
			Log.i(TAG, "Quest " + quest.getQuestId() + " completed");
			if (listener != null) {
				final QuestUpdateListener target = listener;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						target.onQuestCompleted(quest);
					}
				});
			}
		}
	}

	public synchronized void registerQuestUpdateListener(GoogleApiClient client, QuestUpdateListener listener) {
		state(client).listener = listener;
	}

	public synchronized Intent getQuestsIntent(GoogleApiClient client, int[] questSelectors) {
		Intent intent = new Intent(ACTION_SHOW_QUESTS);
		intent.putExtra("quest_selectors", questSelectors);
		// This stub lists every quest and only passes the selectors on as an extra, whereas Play
		// games shows only quests in the selected states.
		intent.putStringArrayListExtra("quest_ids", new ArrayList<String>(state(client).quests.keySet()));
		return intent;
	}

	/**
	 * This stub returns nothing and only logs, whereas Play games' claim returns a PendingResult
	 * with the outcome.
	 */
	public synchronized void claim(GoogleApiClient client, String questId, String milestoneId) {
		Quest quest = state(client).quests.get(questId);
		Milestone milestone = quest != null ? quest.getCurrentMilestone() : null;
		if (milestone == null || !milestone.getMilestoneId().equals(milestoneId)) {
			Log.w(TAG, "Claim: no milestone " + milestoneId + " in quest " + questId);
		} else if (!milestone.isComplete() || milestone.mClaimed) {
			Log.w(TAG, "Claim: milestone " + milestoneId + " of quest " + questId + " is not claimable");
		} else {
			milestone.mClaimed = true;
			Log.i(TAG, "Milestone " + milestoneId + " of quest " + questId + " claimed");
		}
	}
}
