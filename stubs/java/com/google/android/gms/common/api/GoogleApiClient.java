/* Stand-in for Google Play services (not available here): the connection of the local player; the games
 * stand-ins keep their data per application of the context it was built with. */
package com.google.android.gms.common.api;

import android.content.Context;

import java.util.Map;
import java.util.function.Supplier;

public class GoogleApiClient {
	private final Context mContext;
	private boolean mConnected;

	public GoogleApiClient(Context context) {
		mContext = context;
	}

	public Context getContext() {
		return mContext;
	}

	public synchronized void connect() {
		// Connects at once in this stub; Play services connects asynchronously.
		mConnected = true;
	}

	public synchronized void disconnect() {
		mConnected = false;
	}

	public synchronized boolean isConnected() {
		return mConnected;
	}

	/** The data a games stand-in keeps for this client's application, made on first use. */
	public <T> T state(Map<Context, T> states, Supplier<T> make) {
		if (!isConnected()) {
			throw new IllegalStateException("GoogleApiClient is not connected yet.");
		}
		return states.computeIfAbsent(mContext.getApplicationContext(), app -> make.get());
	}
}
