/* Stand-in for Google Play games requests (not available here): the requests of one type that a load found. */
package com.google.android.gms.games.request;

import java.util.ArrayList;
import java.util.List;

public final class GameRequestBuffer {
	private final List<GameRequest> mRequests;

	GameRequestBuffer(List<GameRequest> requests) {
		mRequests = new ArrayList<GameRequest>(requests);
	}

	public int getCount() {
		return mRequests.size();
	}
}
