/* Stand-in for Google Play games requests (not available here): the local player is sender and recipient,
 * so a request sent through getSendIntent goes straight into the device's inbox (per application), the
 * registered listener hears of it, loads and the inbox intent list it until it is accepted or expires. */
package com.google.android.gms.games.request;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class Requests {
	public static final int REQUEST_DIRECTION_INBOUND = 0;

	private static final String TAG = "GooglePlayServices";
	private static final String ACTION_SEND_REQUEST = "com.google.android.gms.games.SEND_REQUEST";
	private static final String ACTION_SHOW_INBOX = "com.google.android.gms.games.SHOW_REQUEST_INBOX";
	/** Ids of the requests an inbox intent shows; an inbox response carrying them hands those requests back. */
	private static final String EXTRA_REQUEST_IDS = "com.google.android.gms.games.REQUEST_IDS";
	private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

	private static final class State {
		final Map<String, GameRequest> inbox = new LinkedHashMap<String, GameRequest>();
		OnRequestReceivedListener listener;
	}

	private final Map<Context, State> mStates = new WeakHashMap<Context, State>();
	/** Every request sent, by id, so an inbox response (which names no client) can be read back. */
	private final Map<String, GameRequest> mById = new HashMap<String, GameRequest>();
	private int mLastId;

	private State state(GoogleApiClient client) {
		return client.state(mStates, State::new);
	}

	public static final class LoadRequestsResult implements Result {
		private final Status mStatus;
		private final int mRequestTypes;
		private final List<GameRequest> mRequests;

		LoadRequestsResult(Status status, int requestTypes, List<GameRequest> requests) {
			mStatus = status;
			mRequestTypes = requestTypes;
			mRequests = requests;
		}

		@Override
		public Status getStatus() {
			return mStatus;
		}

		/** Null for a type the load did not ask for. */
		public GameRequestBuffer getRequests(int requestType) {
			if ((mRequestTypes & requestType) == 0) {
				return null;
			}
			List<GameRequest> ofType = new ArrayList<GameRequest>();
			for (GameRequest request : mRequests) {
				if (request.getType() == requestType) {
					ofType.add(request);
				}
			}
			return new GameRequestBuffer(ofType);
		}
	}

	/** The local inbox holds what the local player both sent and received, so the direction changes nothing. */
	public synchronized PendingResult<LoadRequestsResult> loadRequests(GoogleApiClient client, int requestDirection,
			int types, int sortOrder) {
		List<GameRequest> open = new ArrayList<GameRequest>();
		long now = System.currentTimeMillis();
		for (GameRequest request : state(client).inbox.values()) {
			if (request.isOpen(now)) {
				open.add(request);
			}
		}
		Log.i(TAG, "Loaded " + open.size() + " requests (direction " + requestDirection + ", types " + types
				+ ", sort " + sortOrder + ")");
		return new PendingResult<LoadRequestsResult>(
				new LoadRequestsResult(new Status(GamesStatusCodes.STATUS_OK), types, open));
	}

	public synchronized void registerRequestListener(GoogleApiClient client, OnRequestReceivedListener listener) {
		state(client).listener = listener;
	}

	/**
	 * This stub returns nothing, whereas Play games' acceptRequests returns a PendingResult with
	 * the outcome for each request.
	 */
	public void acceptRequests(GoogleApiClient client, List<String> requestIds) {
		OnRequestReceivedListener listener;
		List<String> removed = new ArrayList<String>();
		synchronized (this) {
			State state = state(client);
			listener = state.listener;
			for (String id : requestIds) {
				GameRequest request = state.inbox.remove(id);
				if (request != null) {
					request.mPending = false;
					removed.add(id);
					Log.i(TAG, "Request " + id + " accepted");
				} else {
					Log.w(TAG, "Request " + id + " is not in the inbox");
				}
			}
		}
		for (final String id : removed) {
			if (listener != null) {
				final OnRequestReceivedListener target = listener;
				post(new Runnable() {
					@Override
					public void run() {
						target.onRequestRemoved(id);
					}
				});
			}
		}
	}

	public synchronized Intent getInboxIntent(GoogleApiClient client) {
		ArrayList<String> ids = new ArrayList<String>();
		long now = System.currentTimeMillis();
		for (GameRequest request : state(client).inbox.values()) {
			if (request.isOpen(now)) {
				ids.add(request.getRequestId());
			}
		}
		Intent intent = new Intent(ACTION_SHOW_INBOX);
		intent.putStringArrayListExtra(EXTRA_REQUEST_IDS, ids);
		return intent;
	}

	/** A lifetime of zero or less keeps the request until it is accepted. */
	public Intent getSendIntent(GoogleApiClient client, int type, byte[] data, int requestLifetimeDays, Bitmap icon,
			String description) {
		final GameRequest request;
		final OnRequestReceivedListener listener;
		synchronized (this) {
			State state = state(client);
			long now = System.currentTimeMillis();
			// Play games reads -1 as the server's default lifetime and takes at most
			// getMaxLifetimeDays days, and it also limits the payload size; this stub checks
			// neither.
			long expiresAt = requestLifetimeDays > 0 ? now + requestLifetimeDays * DAY_MILLIS : Long.MAX_VALUE;
			request = new GameRequest("request-" + (++mLastId), Games.Players.getCurrentPlayer(client),
					data.clone(), type, expiresAt);
			// The request is stored as soon as the intent is built; Play games sends it only after
			// the player picks recipients in the launched screen.
			state.inbox.put(request.getRequestId(), request);
			mById.put(request.getRequestId(), request);
			listener = state.listener;
		}
		Log.i(TAG, "Request " + request.getRequestId() + " of type " + type + " sent to the local inbox: "
				+ description);
		if (listener != null) {
			post(new Runnable() {
				@Override
				public void run() {
					listener.onRequestReceived(request);
				}
			});
		}
		Intent intent = new Intent(ACTION_SEND_REQUEST);
		intent.putExtra("request_id", request.getRequestId());
		intent.putExtra("type", type);
		intent.putExtra("data", data);
		intent.putExtra("lifetime_days", requestLifetimeDays);
		intent.putExtra("description", description);
		return intent;
	}

	/** The requests named by the response that are still waiting in an inbox; empty if it names none. */
	public synchronized ArrayList<GameRequest> getGameRequestsFromInboxResponse(Intent response) {
		ArrayList<GameRequest> requests = new ArrayList<GameRequest>();
		ArrayList<String> ids = response != null ? response.getStringArrayListExtra(EXTRA_REQUEST_IDS) : null;
		if (ids != null) {
			long now = System.currentTimeMillis();
			for (String id : ids) {
				GameRequest request = mById.get(id);
				if (request != null && request.isOpen(now)) {
					requests.add(request);
				}
			}
		}
		return requests;
	}

	private static void post(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}
}
