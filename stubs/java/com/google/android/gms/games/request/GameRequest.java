/* Stand-in for Google Play games requests (not available here): a gift or wish sent by the local player
 * into the device's local inbox. */
package com.google.android.gms.games.request;

import com.google.android.gms.games.Player;

public final class GameRequest {
	public static final int TYPE_GIFT = 1;
	public static final int TYPE_WISH = 2;

	private final String mRequestId;
	private final Player mSender;
	private final byte[] mData;
	private final int mType;
	final long mExpiresAt;
	boolean mPending = true;

	GameRequest(String requestId, Player sender, byte[] data, int type, long expiresAt) {
		mRequestId = requestId;
		mSender = sender;
		mData = data;
		mType = type;
		mExpiresAt = expiresAt;
	}

	public String getRequestId() {
		return mRequestId;
	}

	public Player getSender() {
		return mSender;
	}

	public byte[] getData() {
		return mData.clone();
	}

	public int getType() {
		return mType;
	}

	boolean isOpen(long now) {
		return mPending && now < mExpiresAt;
	}
}
