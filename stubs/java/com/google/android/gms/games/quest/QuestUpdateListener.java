/* Stand-in for Google Play games quests (not available here): told when a quest's milestone is reached. */
package com.google.android.gms.games.quest;

public interface QuestUpdateListener {
	void onQuestCompleted(Quest quest);
}
