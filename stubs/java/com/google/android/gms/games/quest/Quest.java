/* Stand-in for Google Play games quests (not available here): a quest that follows one event up to the
 * target of its single milestone. */
package com.google.android.gms.games.quest;

public final class Quest {
	private final String mQuestId;
	private final String mName;
	final String mEventId;
	private final Milestone mMilestone;

	Quest(String questId, String name, String eventId, Milestone milestone) {
		mQuestId = questId;
		mName = name;
		mEventId = eventId;
		mMilestone = milestone;
	}

	public String getQuestId() {
		return mQuestId;
	}

	public String getName() {
		return mName;
	}

	public Milestone getCurrentMilestone() {
		return mMilestone;
	}
}
