/* Stand-in for Google Play games quests (not available here): the goal of a quest, its reward and whether it was claimed. */
package com.google.android.gms.games.quest;

public final class Milestone {
	private final String mMilestoneId;
	private final byte[] mCompletionRewardData;
	final long mTargetCount;
	long mCurrentCount;
	boolean mClaimed;

	Milestone(String milestoneId, long targetCount, byte[] completionRewardData) {
		mMilestoneId = milestoneId;
		mTargetCount = targetCount;
		mCompletionRewardData = completionRewardData;
	}

	public String getMilestoneId() {
		return mMilestoneId;
	}

	public byte[] getCompletionRewardData() {
		return mCompletionRewardData.clone();
	}

	boolean isComplete() {
		return mCurrentCount >= mTargetCount;
	}
}
