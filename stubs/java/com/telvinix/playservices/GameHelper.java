/* Stand-in for Google's GameHelper sign-in helper (not available here): the local player signs in at once
 * through the Play services stand-in client, and the listener hears of it right away. */
package com.telvinix.playservices;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.request.GameRequest;
import com.google.android.gms.plus.Plus;

import java.util.ArrayList;

public class GameHelper {
	public static final int CLIENT_GAMES = 0x01;
	public static final int CLIENT_PLUS = 0x02;
	public static final int CLIENT_SNAPSHOT = 0x08;

	/** Request code of the sign-in resolution activity. */
	static final int RC_RESOLVE = 9001;
	private static final String TAG = "GameHelper";

	public interface GameHelperListener {
		void onSignInFailed();

		void onSignInSucceeded();
	}

	public static class SignInFailureReason {
		private final int mActivityResultCode;

		SignInFailureReason(int activityResultCode) {
			mActivityResultCode = activityResultCode;
		}

		public int getActivityResultCode() {
			return mActivityResultCode;
		}
	}

	private Activity mActivity;
	private final int mRequestedClients;
	private GoogleApiClient mClient;
	private GameHelperListener mListener;
	private boolean mConnectOnStart = true;
	private boolean mDebugLog;
	private SignInFailureReason mSignInFailureReason;
	private ArrayList<GameRequest> mRequests;

	public GameHelper(Activity activity, int clientsToUse) {
		mActivity = activity;
		mRequestedClients = clientsToUse;
	}

	public void setMaxAutoSignInAttempts(int max) {
		// Sign-in never asks the user here, so there are no attempts to count.
		debugLog("Max auto sign-in attempts: " + max);
	}

	public void enableDebugLog(boolean enabled) {
		mDebugLog = enabled;
	}

	public void setGamesApiOptions(Games.GamesOptions options) {
		debugLog("Games options: " + options);
	}

	public void setPlusApiOptions(Plus.PlusOptions options) {
		debugLog("Plus options: " + options);
	}

	public void setup(GameHelperListener listener) {
		mListener = listener;
		if (mClient == null) {
			mClient = new GoogleApiClient(mActivity);
			debugLog("Client built for clients 0x" + Integer.toHexString(mRequestedClients));
		}
	}

	public GoogleApiClient getApiClient() {
		if (mClient == null) {
			throw new IllegalStateException("No GoogleApiClient. Did you call setup()?");
		}
		return mClient;
	}

	public boolean isSignedIn() {
		return mClient != null && mClient.isConnected();
	}

	public void setConnectOnStart(boolean connectOnStart) {
		mConnectOnStart = connectOnStart;
	}

	public void onStart(Activity activity) {
		mActivity = activity;
		if (mConnectOnStart && !isSignedIn()) {
			connect();
		}
	}

	public void onStop() {
		disconnect();
	}

	public void beginUserInitiatedSignIn() {
		mConnectOnStart = true;
		if (!isSignedIn()) {
			connect();
		} else if (mListener != null) {
			mListener.onSignInSucceeded();
		}
	}

	public void reconnectClient() {
		disconnect();
		connect();
	}

	public void signOut() {
		mConnectOnStart = false;
		if (isSignedIn()) {
			mClient.disconnect();
			Log.i(TAG, "Signed out");
		}
	}

	public void disconnect() {
		if (isSignedIn()) {
			mClient.disconnect();
			debugLog("Disconnected");
		}
	}

	public SignInFailureReason getSignInError() {
		return mSignInFailureReason;
	}

	/** Requests the activity was started with (an inbox response in its intent), as of the last sign-in. */
	public ArrayList<GameRequest> getRequests() {
		return mRequests;
	}

	public void onActivityResult(int requestCode, int responseCode, Intent intent) {
		if (requestCode != RC_RESOLVE) {
			return;
		}
		if (responseCode == Activity.RESULT_OK) {
			connect();
		} else {
			mSignInFailureReason = new SignInFailureReason(responseCode);
			Log.w(TAG, "Sign-in failed with result " + responseCode);
			if (mListener != null) {
				mListener.onSignInFailed();
			}
		}
	}

	private void connect() {
		getApiClient().connect();
		mSignInFailureReason = null;
		mRequests = Games.Requests.getGameRequestsFromInboxResponse(mActivity.getIntent());
		Log.i(TAG, "Signed in");
		if (mListener != null) {
			mListener.onSignInSucceeded();
		}
	}

	private void debugLog(String message) {
		if (mDebugLog) {
			Log.d(TAG, message);
		}
	}
}
