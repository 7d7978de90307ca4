/* Stand-in for Google Play games requests (not available here): told when a request reaches or leaves the inbox. */
package com.google.android.gms.games.request;

public interface OnRequestReceivedListener {
	void onRequestReceived(GameRequest request);

	void onRequestRemoved(String requestId);
}
