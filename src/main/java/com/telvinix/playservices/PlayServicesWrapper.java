/*
 * Connects a game to Google Play Games services and Google+: sign-in, achievements, leaderboards,
 * events, quests, gift and wish requests, sharing and snapshot cloud saves all run through one
 * GameHelper, and results go back to the game through a PlayServicesCallback. init reads the XML
 * configuration and picks the API clients and snapshot charset, and onGameStarted builds the
 * helper from them, so init must run first. Most public calls are dropped unless the player is
 * signed in. Cloud save packs a JSON object of save keys and local file contents into one zipped
 * snapshot; cloud load unpacks it into ".tmp" files. The mCloudOperationInProgress flag and the
 * wait screen are shared by sign-in and both cloud operations, so none of the cloud operations
 * starts while another is pending.
 */
package com.telvinix.playservices;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.quest.Quest;
import com.google.android.gms.games.quest.QuestUpdateListener;
import com.google.android.gms.games.request.GameRequest;
import com.google.android.gms.games.request.GameRequestBuffer;
import com.google.android.gms.games.request.OnRequestReceivedListener;
import com.google.android.gms.games.request.Requests;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.PlusShare;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.telvinix.TelvinixException;
import com.telvinix.Utils;
import com.telvinix.diag.Log;
import com.telvinix.tools.CloudSave;
import com.telvinix.tools.TelvinixWrapper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * External interface for Games-Plus-Snapshots API: handles game's requests and shares,
 * shows achievements and leaderboards, resets achievements using a testing account,
 * saves and loads data via snapshots.
 */
public class PlayServicesWrapper extends TelvinixWrapper implements GameHelper.GameHelperListener,
		CloudSave {

	private static final String TAG = "TelvinixGooglePlayWrapper";
	/**
	 * XML attribute and child element names that init reads from the plugin's configuration node.
	 */
	private static final String WRITE_LOG = "write_log";
	private static final String TEST_ACCOUNT = "test_account";
	private static final String MANAGEMENT_URL = "management_url";
	private static final String REQUEST_LIFETIME = "request_lifetime";
	private static final String GAMES = "games";
	private static final String SNAPSHOT = "snapshot";
	private static final String BINARY_SNAPSHOT = "binary_snapshot";
	private static final String PLUS = "plus";
	/**
	 * Request codes passed to startActivityForResult; handleActivityResult uses them to pick which
	 * callback reports the result.
	 */
	private static final int GIFT_REQUEST_ACTIVITY_CODE = 4722;
	private static final int WISH_REQUEST_ACTIVITY_CODE = 9722;
	/**
	 * Used both as the snapshot's name and as the name of the single zip entry inside it.
	 */
	private static final String SNAPSHOT_NAME = "snapshot";
	private static final int APP_STATE_KEY = 0;

	/**
	 * Request code for screens whose result this class does not examine; the result still passes
	 * to mGameHelper and super.
	 */
	private static final int RC_UNUSED = 5001;
	private static final int SHOW_REQUEST_ACTIVITY_CODE = 7722;
	private static final int SHOW_QUESTS_ACTIVITY_CODE = 7822;

	/**
	 * ISO-8859-1 maps each byte 0 to 255 to one char and back, so arbitrary bytes survive a String
	 * round trip: byte 0xFF becomes U+00FF and returns as 0xFF.
	 */
	private static final Charset CHARSET_ISO_8859_1 = Charset.forName("ISO-8859-1");
	private static final Charset CHARSET_UTF8 = Charset.forName("UTF-8");

	private GameHelper mGameHelper;
	private PlayServicesCallback mCallback;
	/**
	 * Allows one automatic reconnect after a failed first sign-in; cleared by a successful
	 * sign-in, by signIn and by the retry itself.
	 */
	private boolean mReconnectOnFirstLogin = true;
	/**
	 * Payload of the last gift or wish send, kept so handleActivityResult can report it when the
	 * send screen returns.
	 */
	private String mLastRequestPayload = "";
	/**
	 * Set by startOperation and cleared by finishOperation; cloudLoad and cloudSave refuse to
	 * start while it is true.
	 */
	private boolean mCloudOperationInProgress = false;
	/**
	 * Maps each save key to a file name under the app's files directory; read on background
	 * threads by cloudSave and by the load callback.
	 */
	private Map<String, String> mSaves = new ConcurrentHashMap<String, String>();
	/**
	 * Charset for encoding save files into the snapshot and decoding them back; init switches it
	 * to ISO-8859-1 when binary_snapshot is "true".
	 */
	private Charset mSnapshotCharset = CHARSET_UTF8;

	/**
	 * Reports completed quests with their reward data
	 */
	private QuestUpdateListener mQuestUpdateListener = new QuestUpdateListener() {
		@Override
		public void onQuestCompleted(Quest quest) {
			Log.i(TAG, "Quest completed. " + quest.getName());
			try {
				String rewardData = new String(quest.getCurrentMilestone().getCompletionRewardData(), CHARSET_UTF8);
				// Re-encodes the name with the platform default charset and reads the bytes back
				// as ISO-8859-1, the same conversion getPlayerDisplayName uses.
				String questName = new String(quest.getName().getBytes(), CHARSET_ISO_8859_1);
				Log.i(TAG, "Reward: " + rewardData);
				mCallback.onQuestCompleted(quest.getQuestId(), quest.getCurrentMilestone().getMilestoneId(),
						rewardData, questName);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Returns current player's id
	 */
	public String getPlayerId() {
		// mGameHelper must already exist, so this works only after onGameStarted.
		return Games.Players.getCurrentPlayerId(mGameHelper.getApiClient());
	}

	/**
	 * Returns current player's public name
	 */
	public String getPlayerDisplayName() {
		String name = Games.Players.getCurrentPlayer(mGameHelper.getApiClient()).getDisplayName();
		// Each byte of the default-charset encoding becomes one char: with UTF-8, "é" gives bytes
		// C3 A9 and so the two chars "Ã©".
		return new String(name.getBytes(), CHARSET_ISO_8859_1);
	}

	/**
	 * Handles results of sign-in, gift, wish and inbox activities
	 */
	@Override
	public void handleActivityResult(int requestCode, int resultCode, Intent intent) {
		// Before onGameStarted builds the helper, the whole result is ignored, including the super
		// call.
		if (mGameHelper != null) {
			// 10001: reconnect required, the user signed out from the games UI
			if (resultCode == 10001) {
				// Also writes the sign-out marker file, so the next launch does not connect
				// automatically.
				mGameHelper.disconnect();
				mCallback.onSignOutSucceeded();
				mGameHelper.setConnectOnStart(false);
				setSignInOnStart(false);
			}

			switch (requestCode) {
				case GIFT_REQUEST_ACTIVITY_CODE:
					// The send counts as completed only on RESULT_OK; anything else reports false
					// with the same stored payload.
					mCallback.onGiftActionCompleted(mLastRequestPayload, resultCode == Activity.RESULT_OK);
					break;
				case WISH_REQUEST_ACTIVITY_CODE:
					mCallback.onWishActionCompleted(mLastRequestPayload, resultCode == Activity.RESULT_OK);
					break;
				case SHOW_REQUEST_ACTIVITY_CODE:
					// Requests the player picked in the inbox are reported one by one through
					// handleInboxRequests.
					if (resultCode == Activity.RESULT_OK && intent != null) {
						ArrayList<GameRequest> requests =
								Games.Requests.getGameRequestsFromInboxResponse(intent);
						handleInboxRequests(requests);
					}
			}

			// The helper sees every result, including GameHelper.RC_RESOLVE from its own sign-in
			// resolution screens.
			mGameHelper.onActivityResult(requestCode, resultCode, intent);

			// Retry a failed first sign-in once by reconnecting
			if (mReconnectOnFirstLogin && requestCode == GameHelper.RC_RESOLVE &&
					resultCode != Activity.RESULT_OK) {
				// Cleared before reconnecting so the retry happens at most once per launch.
				mReconnectOnFirstLogin = false;
				mGameHelper.reconnectClient();
			}
			super.handleActivityResult(requestCode, resultCode, intent);
		}
	}

	/**
	 * Checks incoming requests
	 *
	 * @return true if it has requests
	 */
	public boolean hasRequests() {
		// Blocks the calling thread on await until the load finishes, so it belongs on a
		// background thread; returns false when not signed in.
		boolean result = false;
		if (isSignedIn()) {
			PendingResult<Requests.LoadRequestsResult> request = getRequestsPendingResult();
			result = hasRequests(request.await());
		}
		return result;
	}

	/**
	 * Notifies the game only when at least one gift or wish exists; nothing is reported when there
	 * are none or the player is not signed in.
	 */
	public void hasRequestsAsync() {
		if (isSignedIn()) {
			PendingResult<Requests.LoadRequestsResult> request = getRequestsPendingResult();
			request.setResultCallback(new ResultCallback<Requests.LoadRequestsResult>() {
				@Override
				public void onResult(Requests.LoadRequestsResult result) {
					if (hasRequests(result))
						mCallback.onRequestReceived();
				}
			});
		}
	}

	/**
	 * Checks requests
	 *
	 * @return true if has requests
	 */
	private boolean hasRequests(Requests.LoadRequestsResult requestsResult) {
		// True when the inbound result holds at least one gift or one wish; a null result or null
		// buffers count as none.
		boolean result = false;
		if (requestsResult != null) {
			GameRequestBuffer gifts = requestsResult.getRequests(GameRequest.TYPE_GIFT);
			GameRequestBuffer wishes = requestsResult.getRequests(GameRequest.TYPE_WISH);
			result = ((gifts != null && gifts.getCount() > 0) || (wishes != null &&
					wishes.getCount() > 0));
		} else {
			result = false;
		}

		return result;
	}

	/**
	 * Gets requests
	 *
	 * @return pending result
	 */
	private PendingResult<Requests.LoadRequestsResult> getRequestsPendingResult() {
		// Loads inbound requests only, with the type mask covering both gifts and wishes.
		return Games.Requests.loadRequests(mGameHelper.getApiClient(), Requests.REQUEST_DIRECTION_INBOUND,
				GameRequest.TYPE_GIFT | GameRequest.TYPE_WISH, // gifts and wishes
				0);
	}

	/**
	 * Increments some achievement with id and steps count
	 *
	 * @param key   resource's id with achievement's id
	 * @param steps count
	 */
	public void incrementAchievement(final String key, final int steps) {
		// The key is a string resource name resolved to the achievement id at run time on the UI
		// thread; the call is dropped when not signed in.
		if (isSignedIn()) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Games.Achievements.increment(mGameHelper.getApiClient(),
							Utils.getStringResource(getContext(), key), steps);

				}
			});
		}
	}

	/**
	 * Sends achievement's progress
	 *
	 * @param key   resource's id with achievement's id
	 * @param steps count
	 */
	public void setAchievementStep(final String key, final int steps) {
		// Unlike incrementAchievement, which adds steps, this sets the absolute step count.
		if (isSignedIn()) {
			if (mWriteLog) {
				Log.d(TAG, String.format("Send achievement step '%s' with amount '%d'", key, steps));
			}

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Games.Achievements.setStepsImmediate(mGameHelper.getApiClient(),
							Utils.getStringResource(getContext(), key), steps);
				}
			});
		}
	}

	/**
	 * Reads a plugin's properties from XML configuration file
	 *
	 * @param node
	 * @throws TelvinixException
	 */
	@Override
	public void init(Node node) throws TelvinixException {
		// Built first because every later result, from sign-in to cloud saves, is reported through
		// it.
		mCallback = new PlayServicesCallback(getGameActivity().getCallback(), getTelvinixTools().getId());

		Node attribute;
		NamedNodeMap attributes = node.getAttributes();

		// Each attribute is optional; a missing one keeps the field's default. write_log is parsed
		// with parseBoolean, so "TRUE" also enables it.
		attribute = attributes.getNamedItem(WRITE_LOG);
		if (attribute != null) {
			mWriteLog = Boolean.parseBoolean(attribute.getNodeValue());
		}

		attribute = attributes.getNamedItem(TEST_ACCOUNT);
		if (attribute != null) {
			mTestAccount = attribute.getNodeValue();
		}

		attribute = attributes.getNamedItem(MANAGEMENT_URL);
		if (attribute != null) {
			mManagementUrl = attribute.getNodeValue();
		}

		// A value that is not an integer is logged and mRequestLifetime stays at -1.
		attribute = attributes.getNamedItem(REQUEST_LIFETIME);
		if (attribute != null) {
			try {
				mRequestLifetime = Integer.parseInt(attribute.getNodeValue());
			} catch (NumberFormatException exception) {
				Log.e(TAG, "Error with getting request's lifetime occured. Defualt value used.");
			}
		}

		// Children named "games" and "plus" add client bits; other names are ignored. For example,
		// a games element with snapshot="true" plus a plus element gives CLIENT_GAMES |
		// CLIENT_SNAPSHOT | CLIENT_PLUS.
		NodeList items = node.getChildNodes();
		for (int i = 0; i < items.getLength(); i++) {
			node = items.item(i);
			String nodeName = node.getNodeName();
			if (nodeName.equals(GAMES)) {
				mClientsToUse |= GameHelper.CLIENT_GAMES;
				if (mWriteLog) {
					Log.i(TAG, "Adding games API");
				}
				boolean setSnapshot = false;
				boolean setBinarySnapshot = false;
				Node snapshot = node.getAttributes().getNamedItem(SNAPSHOT);
				Node binarySnapshot = node.getAttributes().getNamedItem(BINARY_SNAPSHOT);
				// Snapshot flags compare exactly with "true", so unlike write_log a value of
				// "TRUE" does not enable them.
				if (snapshot != null && "true".equals(snapshot.getNodeValue()))
					setSnapshot = true;
				if (binarySnapshot != null && "true".equals(binarySnapshot.getNodeValue()))
					setBinarySnapshot = true;

				if (setSnapshot || setBinarySnapshot) {
					mClientsToUse |= GameHelper.CLIENT_SNAPSHOT;
					// Binary saves switch to ISO-8859-1 so file bytes round-trip through the JSON
					// string unchanged.
					if (setBinarySnapshot)
						mSnapshotCharset = CHARSET_ISO_8859_1;

					if (mWriteLog) {
						Log.i(TAG, "Adding snapshot API");

					}
				}
			}
			if (nodeName.equals(PLUS)) {
				mClientsToUse |= GameHelper.CLIENT_PLUS;
				if (mWriteLog) {
					Log.i(TAG, "Adding plus API");
				}
			}
		}
	}

	/**
	 * Dereferences mGameHelper, so every signed-in check requires onGameStarted to have run.
	 */
	public boolean isSignedIn() {
		return mGameHelper.isSignedIn();
	}

	@Override
	public void onGameStarted() {
		// The helper is built only once, so mClientsToUse and the API options must be set by init
		// before the first onGameStarted.
		if (mGameHelper == null) {
			// Takes mClientsToUse as set by init; clients added to it later have no effect on this
			// helper.
			mGameHelper = new GameHelper(getGameActivity().getActivity(), mClientsToUse);
			mGameHelper.setMaxAutoSignInAttempts(1);
			mGameHelper.enableDebugLog(mWriteLog);

			mGameHelper.setGamesApiOptions(Games.GamesOptions.builder().setShowConnectingPopup(true).build());
			mGameHelper.setPlusApiOptions(Plus.PlusOptions.builder()
					.addActivityTypes("http://schemas.google.com/AddActivity",
							"http://schemas.google.com/CreateActivity").build());
		}

		// Runs on every game start; connecting is enabled only when no sign-out marker file
		// exists.
		mGameHelper.setup(this);
		mGameHelper.setConnectOnStart(isSignInOnStart());
		if (isSignInOnStart()) {
			mGameHelper.reconnectClient();
		}
	}

	@Override
	public void onSignInFailed() {
		// The error text is only logged; the callback receives the raw activity result code, or -1
		// when the helper holds no sign-in error.
		String error = new String();
		int result = -1;
		if (mGameHelper.getSignInError() != null) {
			result = mGameHelper.getSignInError().getActivityResultCode();
			switch (result) {
				case Activity.RESULT_CANCELED:
					error = "CANCELED";
					break;
				case 10003:
					error = "LICENSE_CHECK_FAILED";
					break;
				case 10004:
					error = "RESULT_APP_MISCONFIGURED";
					break;
				default:
					error = String.valueOf(mGameHelper.getSignInError().getActivityResultCode());
					break;
			}
		}
		Log.d(TAG, "Failed: " + error);
		// Hides the wait screen and clears the operation flag before the game hears of the
		// failure.
		finishOperation();
		mCallback.onSignInFailed(result);
	}

	@Override
	public void onSignInSucceeded() {
		// A success ends the first-login retry so a later failure is not retried.
		mReconnectOnFirstLogin = false;
		finishOperation();
		mCallback.onSignInSucceeded();
		// Listeners are registered on every success, including the synchronous one that signIn
		// triggers when already signed in.
		Games.Requests.registerRequestListener(mGameHelper.getApiClient(), mRequestListener);
		Games.Quests.registerQuestUpdateListener(mGameHelper.getApiClient(), mQuestUpdateListener);

		// Requests that arrived with the sign-in are reported the same way as ones picked in the
		// inbox.
		ArrayList<GameRequest> requests = mGameHelper.getRequests();
		if (requests != null && requests.size() > 0) {
			handleInboxRequests(requests);
		}
	}

	@Override
	public void onStart() {
		if (mGameHelper != null) {
			mGameHelper.onStart(getGameActivity().getActivity());
		}
	}

	@Override
	public void onDestroy() {
		if (mGameHelper != null) {
			// The helper is stopped only when the game is destroyed, not on each stop.
			mGameHelper.onStop();
		}
	}

	/**
	 * Sends gift request to another player
	 */
	public void sendGift(String messege, String data) {
		// The payload is sent as ISO-8859-1 bytes; see showGiftsActivity.
		if (isSignedIn()) {
			showGiftsActivity(false, messege, data);
		}
	}

	/**
	 * Shares a game's with friends message via Google+
	 */
	public void share(String messege) {
		if (isSignedIn()) {
			PlusShare.Builder builder = new PlusShare.Builder(getGameActivity().getActivity());
			builder.setType("text/plain");
			// The shared link always points at this package's store page.
			String url = "https://play.google.com/store/apps/details?id=" + getContext().getPackageName();
			builder.setContentUrl(Uri.parse(url));
			builder.setText(messege);
			if (mWriteLog) {
				Log.i(TAG, "Sharing " + url);
			}

			startShareDialog(builder);
		}
	}

	/**
	 * Shares a game's with friends message via Google+ with prefered image
	 */
	public void shareImage(String messege, String path) {
		if (isSignedIn()) {
			PlusShare.Builder builder = new PlusShare.Builder(getGameActivity().getActivity());
			Uri uri = Uri.parse(path);
			// The MIME type comes from the content resolver and is null for a URI it does not
			// know.
			String type = getContext().getContentResolver().getType(uri);

			builder.setText(messege);
			builder.addStream(uri);
			builder.setType(type);
			if (mWriteLog) {
				Log.i(TAG, "Sharing " + path);
			}

			startShareDialog(builder);
		}
	}

	/**
	 * Launched on the UI thread with RC_UNUSED, so the dialog's result is not examined here.
	 */
	private void startShareDialog(final PlusShare.Builder builder) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				getGameActivity().getActivity()
						.startActivityForResult(builder.getIntent(), RC_UNUSED);
			}
		});
	}

	/**
	 * Shows the achievements activity
	 */
	public void showAchievements() {
		if (isSignedIn()) {
			if (mWriteLog) {
				Log.i(TAG, "Showing achievements");
			}

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					getGameActivity().getActivity()
							.startActivityForResult(Games.Achievements
									.getAchievementsIntent(mGameHelper.getApiClient()), RC_UNUSED);
				}
			});
		}
	}

	/**
	 * Shows leaderboard with id
	 *
	 * @param key is a leaderboard's id
	 */
	public void showLeaderboard(final String key) {
		// The key is a string resource name that holds the leaderboard id.
		if (isSignedIn()) {
			if (mWriteLog) {
				Log.i(TAG, "Showing " + key + " leaderboard");
			}

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					getGameActivity().getActivity()
							.startActivityForResult(Games.Leaderboards
									.getLeaderboardIntent(mGameHelper.getApiClient(), Utils.getStringResource(getContext(), key)), RC_UNUSED);
				}
			});
		}
	}

	/**
	 * Shows all leaderboards
	 */
	public void showLeaderboards() {
		if (isSignedIn()) {
			if (mWriteLog) {
				Log.i(TAG, "Showing leaderboards");
			}

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					getGameActivity().getActivity()
							.startActivityForResult(Games.Leaderboards
									.getAllLeaderboardsIntent(mGameHelper.getApiClient()), RC_UNUSED);
				}
			});
		}
	}

	public void showQuestsActivity() {
		if (isSignedIn()) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The quest result comes back with SHOW_QUESTS_ACTIVITY_CODE; completed quests
					// reach the game through mQuestUpdateListener instead.
					int[] questSelectors = new int[]{3, 4, 101, 102, 2, 1};
					Intent intent = Games.Quests.getQuestsIntent(mGameHelper.getApiClient(), questSelectors);
					getGameActivity().getActivity().startActivityForResult(intent, SHOW_QUESTS_ACTIVITY_CODE);
				}
			});
		}
	}

	/**
	 * Requests the player picks come back through handleActivityResult's
	 * SHOW_REQUEST_ACTIVITY_CODE case.
	 */
	public void showRequestsActivity() {
		if (isSignedIn()) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					getGameActivity().getActivity().startActivityForResult(
							Games.Requests.getInboxIntent(mGameHelper.getApiClient()), SHOW_REQUEST_ACTIVITY_CODE);
				}
			});
		}
	}

	/**
	 * Starts sign-in
	 */
	public void signIn() {

		if (mGameHelper != null) {
			// Shows the wait screen; onSignInSucceeded or onSignInFailed hides it again. If
			// already signed in, the success path runs at once.
			startOperation();
			if (isSignedIn()) {
				onSignInSucceeded();
			} else {
				mGameHelper.beginUserInitiatedSignIn();
			}
			// A user-started sign-in replaces the automatic first-login retry and removes the
			// sign-out marker, so later launches connect on start.
			mReconnectOnFirstLogin = false;
			setSignInOnStart(true);
		}
	}

	/**
	 * Returns, should plugin connect on start
	 *
	 * @return false if user signed out
	 */
	public boolean isSignInOnStart() {
		// The marker file's existence means the player signed out; on a fresh install it is
		// absent, so sign-in on start is the default.
		return !(new File(getContext().getFilesDir(), ".isSignOutOnStart")).exists();
	}

	/**
	 * Signs out current authorized user
	 */
	public void signOut() {
		// Requires mGameHelper; unlike signIn, there is no null check.
		mGameHelper.signOut();
		mGameHelper.setConnectOnStart(false);
		mCallback.onSignOutSucceeded();
		setSignInOnStart(false);
	}

	/**
	 * Stores whether the plugin should sign in on start, using a marker file
	 */
	public void setSignInOnStart(boolean activate) {
		// createNewFile on an existing marker just returns false; an IOException is ignored, which
		// leaves sign-in on start enabled.
		if (!activate) {
			try {
				(new File(getContext().getFilesDir(), ".isSignOutOnStart")).createNewFile();
			} catch (IOException e) {
			}
		} else {
			// Deleting a marker that does not exist returns false and changes nothing.
			new File(getContext().getFilesDir(), ".isSignOutOnStart").delete();
		}
	}

	/**
	 * Increments a game event
	 */
	public void submitEvent(final String key, final int amount) {
		if (isSignedIn()) {
			Log.i(TAG, "Submit event: " + key + " " + amount);

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The key is resolved as a string resource name; an event is incremented by
					// amount, not set.
					Games.Events.increment(mGameHelper.getApiClient(),
							Utils.getStringResource(getContext(), key), amount);
				}
			});
		}
	}

	/**
	 * Sends score to leaderboard
	 */
	public void submitScore(final String key, final int score) {
		if (isSignedIn()) {
			Log.i(TAG, "Submit score: " + key + " " + score);

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Games.Leaderboards.submitScore(mGameHelper.getApiClient(),
							Utils.getStringResource(getContext(), key), score);
				}
			});
		}
	}

	/**
	 * Unlocks achievement with id
	 */
	public void unlockAchievement(final String key) {
		if (isSignedIn()) {
			Log.i(TAG, "Unlock achievement: " + key);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Only this method checks the resolved id; an empty or missing resource is
					// logged instead of sent.
					String achId = Utils.getStringResource(getContext(), key);
					if (achId != null && !achId.isEmpty())
						Games.Achievements.unlock(mGameHelper.getApiClient(), achId);
					else
						Log.e(TAG, "Achievement id not found");
				}
			});
		}
	}

	/**
	 * Sends wish request to another player
	 */
	public void wishGift(String messege, String data) {
		if (isSignedIn()) {
			showGiftsActivity(true, messege, data);
		}
	}

	private void handleInboxRequests(ArrayList<GameRequest> requests) {
		if (requests != null) {
			for (GameRequest r : requests) {
				String id = r.getRequestId();
				String sender = r.getSender().getPlayerId();
				// Decoded with ISO-8859-1 to mirror the encoding in showGiftsActivity, so the
				// payload round-trips byte for byte. Wishes are reported without the sender, and
				// other request types are skipped.
				String data = new String(r.getData(), CHARSET_ISO_8859_1);
				if (r.getType() == GameRequest.TYPE_GIFT) {
					mCallback.onGiftRequestHandled(id, data, sender);
				} else if (r.getType() == GameRequest.TYPE_WISH) {
					mCallback.onWishRequestHandled(id, data);
				}
			}
		}
	}

	/**
	 * Unlike most methods, this does not check sign-in; the single id is wrapped in a list and the
	 * accept result is not observed.
	 */
	public void acceptRequest(final String request) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ArrayList<String> req = new ArrayList<String>();
				req.add(request);
				Games.Requests.acceptRequests(mGameHelper.getApiClient(), req);
			}
		});
	}

	/**
	 * Also skips the sign-in check, and the claim result is not observed.
	 */
	public void claimQuest(final String quest, final String milestone) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Games.Quests.claim(mGameHelper.getApiClient(), quest, milestone);
			}
		});
	}

	/**
	 * Handles incoming requests
	 */
	private OnRequestReceivedListener mRequestListener = new OnRequestReceivedListener() {
		// Removals are ignored; a received gift or wish only signals the game, which then loads
		// the details through hasRequests or the inbox.
		@Override
		public void onRequestRemoved(String request) {
		}

		@Override
		public void onRequestReceived(GameRequest request) {
			if (request.getType() == GameRequest.TYPE_GIFT ||
					request.getType() == GameRequest.TYPE_WISH) {
				mCallback.onRequestReceived();
			}
		}
	};
	/**
	 * Passed as the request lifetime in showGiftsActivity; stays -1 unless init parses
	 * request_lifetime.
	 */
	private int mRequestLifetime = -1;

	private void showGiftsActivity(final boolean isWish, final String message, final String payload) {
		// Stored before posting to the UI thread so the payload is known when the send screen's
		// result arrives.
		mLastRequestPayload = payload;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The request uses the app's drawable resource named "icon" as its image; the
				// request code picks the wish or gift callback.
				byte[] data = payload.getBytes(CHARSET_ISO_8859_1);
				Intent intent = Games.Requests.getSendIntent(mGameHelper.getApiClient(),
						(isWish ? GameRequest.TYPE_WISH : GameRequest.TYPE_GIFT),
						data, mRequestLifetime,
						BitmapFactory.decodeResource(getContext().getResources(),
								Utils.getResourceId(getContext(), "drawable", "icon")), message);

				getGameActivity().getActivity().startActivityForResult(intent,
						isWish ? WISH_REQUEST_ACTIVITY_CODE :
								GIFT_REQUEST_ACTIVITY_CODE);
			}
		});
	}

	/**
	 * Test account used to reset achievements
	 */
	private String mTestAccount = "qa.tester@mail.example";

	/**
	 * Address of the games management API that resets achievements
	 */
	private String mManagementUrl = "https://www.googleapis.com/games/v1management";

	/**
	 * Bit mask of GameHelper client flags built by init and read once when onGameStarted creates
	 * the helper.
	 */
	private int mClientsToUse = 0;
	private boolean mWriteLog = false;

	/**
	 * Resets currently authorized player's achievement progress
	 */
	public void resetAchievements() {
		if (isSignedIn()) {
			// The token is requested for the configured test account, not for the signed-in
			// player; the "oauth2:" prefix marks the scope string for GoogleAuthUtil.
			String scopes = "oauth2:https://www.googleapis.com/auth/games";
			new ResetterTask(getContext(), mTestAccount, scopes).execute((Void)null);
		}
	}

	@Override
	public void cloudLoad() {
		// Not signed in, or a cloud or sign-in operation already pending, reports failure at once
		// without touching the snapshot.
		if (isSignedIn() && !mCloudOperationInProgress) {
			startOperation();
			// Opened without creating the snapshot, so a player with no save gets the failure
			// callback.
			PendingResult<Snapshots.OpenSnapshotResult> pendingResult = Games.Snapshots.open(mGameHelper.getApiClient(),
					SNAPSHOT_NAME, false);

			ResultCallback<Snapshots.OpenSnapshotResult> callback = new ResultCallback<Snapshots.OpenSnapshotResult>() {
				@Override
				public void onResult(Snapshots.OpenSnapshotResult openSnapshotResult) {
					if (openSnapshotResult.getStatus().isSuccess()) {
						try {
							byte[] buffer = openSnapshotResult.getSnapshot().getSnapshotContents().readFully();
							ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
							ByteArrayOutputStream sourceContent = new ByteArrayOutputStream();
							ZipInputStream zis = new ZipInputStream(bais);
							// Only the first zip entry is read, matching the single entry
							// writeSnapshot creates.
							ZipEntry entry = zis.getNextEntry();
							int numOfRead = 0;
							byte[] dataBuffer = new byte[2048];
							while ((numOfRead = zis.read(dataBuffer)) != -1) {
								sourceContent.write(dataBuffer, 0, numOfRead);
							}

							zis.closeEntry();
							zis.close();

							// Must use the same charset writeSnapshot used; changing
							// binary_snapshot between builds decodes older saves differently.
							String readData = new String(sourceContent.toByteArray(), mSnapshotCharset);
							Gson gson = new Gson();
							JsonObject jsonObj = gson.fromJson(readData, JsonObject.class);

							String dir = getContext().getFilesDir() + "//";
							Iterator iter = mSaves.entrySet().iterator();
							// Each key found in the JSON is written to its mapped file name plus
							// ".tmp", not to the live file. For example, {"progress"->"save.dat"}
							// and JSON {"progress":"abc"} give files/save.dat.tmp holding "abc".
							// Missing keys and empty values write nothing.
							while (iter.hasNext()) {
								Map.Entry<String, String> pair = (Map.Entry<String, String>) iter.next();
								JsonElement element = jsonObj.get(pair.getKey());
								if (element != null) {
									byte[] dataBytes = element.getAsString().getBytes(mSnapshotCharset);
									if (dataBytes.length != 0) {
										String filename = dir + pair.getValue() + ".tmp";
										DataOutputStream os = new DataOutputStream(new FileOutputStream(filename));
										os.write(dataBytes);
										os.close();
									}
								}
							}

							Log.e(TAG, "Snapshot loaded");
							mCallback.onCloudLoadSuccessful();
						} catch (IOException | RuntimeException e) {
							// Runtime errors come from contents that are empty or not JSON.
							Log.e(TAG, "Can't read data from snapshot");
							e.printStackTrace();
							mCallback.onCloudLoadFailed();
						}
					} else {
						Log.e(TAG, "Can't load snapshot");
						mCallback.onCloudLoadFailed();
					}
					// Reached on success and on every failure inside the callback, so the flag and
					// wait screen are always cleared once the open completes.
					finishOperation();
				}
			};
			pendingResult.setResultCallback(callback);
		} else {
			mCallback.onCloudLoadFailed();
		}
	}

	@Override
	public void cloudSave() {
		if (isSignedIn() && !mCloudOperationInProgress) {
			// Runs in an AsyncTask because every Snapshots call below blocks on await;
			// onPreExecute and onPostExecute set and clear the flag on the UI thread.
			AsyncTask<Void, Void, Void> saveTask = new AsyncTask<Void, Void, Void>() {
				@Override
				protected void onPreExecute() {
					startOperation();
				}

				@Override
				protected Void doInBackground(Void... params) {
					// Opened with create enabled, so the first save makes the snapshot.
					Snapshots.OpenSnapshotResult open = Games.Snapshots.open(mGameHelper.getApiClient(),
							SNAPSHOT_NAME, true).await();
					// Open again if the snapshot came without contents; a failed open holds no snapshot
					if (open.getSnapshot() != null && open.getSnapshot().getSnapshotContents() == null) {
						open = Games.Snapshots.open(mGameHelper.getApiClient(),
								SNAPSHOT_NAME, true).await();
					}
					// Conflicts are resolved before writing; a null snapshot means the open failed
					// or conflicts remained.
					Snapshot snapshot = processSnapshotOpenResult(open, 0);
					if (snapshot == null) {
						Log.e(TAG, "Error opening snapshot: " + open.toString());
						// Save callbacks fire on the task's worker thread, both here and in
						// writeSnapshot.
						mCallback.onCloudSaveFailed();
					} else {
						Log.v(TAG, "Write snapshot.");
						writeSnapshot(snapshot);
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void res) {
					finishOperation();
				}
			};
			saveTask.execute();
		} else {
			mCallback.onCloudSaveFailed();
		}
	}

	/**
	 * Caps conflict resolution rounds in processSnapshotOpenResult.
	 */
	static final int MAX_SNAPSHOT_RESOLVE_RETRIES = 3;

	Snapshot processSnapshotOpenResult(Snapshots.OpenSnapshotResult result, int retryCount) {
		// The count is raised before use: the first call, with 0, runs as round 1.
		retryCount++;

		int status = result.getStatus().getStatusCode();
		Log.v(TAG, "Save Result status: " + status);

		Snapshot resolvedSnapshot = null;
		// Both OK and contents-unavailable return the snapshot; in the second case its contents
		// may be null, which writeSnapshot checks.
		if (status == GamesStatusCodes.STATUS_OK) {
			return result.getSnapshot();
		} else if (status == GamesStatusCodes.STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE) {
			return result.getSnapshot();
		} else if (status == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT) {
			Snapshot snapshot = result.getSnapshot();
			Snapshot conflictSnapshot = result.getConflictingSnapshot();

			// Resolve between conflicts by selecting the newest of the conflicting snapshots.
			resolvedSnapshot = snapshot;

			// The newer last-modified time wins; on a tie the opened snapshot is kept.
			if (snapshot.getMetadata().getLastModifiedTimestamp() <
					conflictSnapshot.getMetadata().getLastModifiedTimestamp()) {
				resolvedSnapshot = conflictSnapshot;
			}

			Snapshots.OpenSnapshotResult resolveResult = Games.Snapshots.resolveConflict(
					mGameHelper.getApiClient(), result.getConflictId(), resolvedSnapshot).await();

			// Trace from 0: rounds 1 and 2 recurse on the resolve result; round 3 still calls
			// resolveConflict but drops its result and returns null.
			if (retryCount < MAX_SNAPSHOT_RESOLVE_RETRIES) {
				// Recursively attempt again
				return processSnapshotOpenResult(resolveResult, retryCount);
			} else {
				// Failed, log error
				Log.e(TAG, "Could not resolve snapshot conflicts");
				return null;
			}
		} else {
			// Any other status, such as a network error, yields null and a save failure.
			return null;
		}
	}

	private void writeSnapshot(Snapshot snapshot) {
		// Save the data to the current snapshot
		if (snapshot.getSnapshotContents() == null) {
			Log.e(TAG, "ERROR! SNAPSHOT CONTENT IS EMPTY");
			mCallback.onCloudSaveFailed();
		} else {
			// The JSON text of all save files, encoded in mSnapshotCharset, is zipped as one entry
			// that cloudLoad reads back.
			byte[] data = createSaveObject().toString().getBytes(mSnapshotCharset);
			ByteArrayOutputStream sourceContent = new ByteArrayOutputStream(data.length);
			ZipOutputStream output = new ZipOutputStream(sourceContent);
			try {
				output.putNextEntry(new ZipEntry(SNAPSHOT_NAME));
				output.write(data, 0, data.length);
				output.closeEntry();
				output.flush();
				output.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Write the newly updated data back to the snapshot
			snapshot.getSnapshotContents().writeBytes(sourceContent.toByteArray());

			// Create the change operation
			SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder()
					.fromMetadata(snapshot.getMetadata())
					.setDescription("Modified data at: " + Calendar.getInstance().getTime())
					.setPlayedTimeMillis(0)
					.build();

			// Commit the operation
			Snapshots.CommitSnapshotResult commitResult =
					Games.Snapshots.commitAndClose(mGameHelper.getApiClient(), snapshot,
							metadataChange).await();

			if (!commitResult.getStatus().isSuccess()) {
				// Log the error
				Log.w(TAG, "Failed to commit Snapshot.");
				mCallback.onCloudSaveFailed();
				return;
			}
			mCallback.onCloudSaveSuccessful();
			Log.w(TAG, "Shanpshot commited.");
		}
	}

	public JsonObject createSaveObject() {
		// Reads each mapped file, without the ".tmp" suffix, whole in mSnapshotCharset. For
		// example, {"progress"->"save.dat"} with a file holding "abc" gives {"progress":"abc"};
		// unreadable or empty files are left out.
		JsonObject root = new JsonObject();

		String dir = getContext().getFilesDir() + "//";
		Iterator iter = mSaves.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, String> pair = (Map.Entry<String, String>) iter.next();
			String filename = dir + pair.getValue();
			File f = new File(filename);
			String str = new String();
			try {
				str = FileUtils.readFileToString(f, mSnapshotCharset);
			} catch (IOException e) {
				Log.e(TAG, "Can't read data from file: " + filename);
				e.printStackTrace();
			}

			if (str != null && !str.isEmpty()) {
				root.addProperty(pair.getKey(), str);
			}
		}

		return root;
	}

	@Override
	public void initCloudSaves(Map<String, String> savesMap) {
		// Replaces the whole mapping, so keys absent from savesMap are no longer saved or loaded.
		mSaves.clear();
		mSaves.putAll(savesMap);

		if (mWriteLog) {
			Log.v(TAG, "Init cloud saves:");
			Iterator iter = mSaves.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, String> pair = (Map.Entry<String, String>) iter.next();
				Log.v(TAG, String.format("%s : %s", pair.getKey(), pair.getValue()));
			}
		}
	}

	public boolean isOperationInProgress() {
		return mCloudOperationInProgress;
	}

	private void startOperation() {
		// Always paired with finishOperation so the wait screen and the flag change together.
		mCloudOperationInProgress = true;
		getTelvinixTools().showWaitActivity();
	}

	private void finishOperation() {
		mCloudOperationInProgress = false;
		getTelvinixTools().hideWaitActivity();
	}

	/**
	 * Runs off the UI thread because getToken and the HTTP call block.
	 */
	private class ResetterTask extends AsyncTask<Void, Void, Void> {

		public Context mContext;
		public String mAccountName;
		public String mScope;

		public ResetterTask(Context context, String account, String scope) {
			mContext = context;
			mAccountName = account;
			mScope = scope;
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				// Any failure here, from the token to the request, falls to the outer catch and is
				// only logged.
				String accesstoken = GoogleAuthUtil.getToken(mContext, mAccountName, mScope);
				HttpClient httpClient = new DefaultHttpClient();
				// POSTs to the configured management URL's achievements reset path, with the token
				// as a query parameter.
				HttpPost httpPost = new HttpPost(
						mManagementUrl + "/achievements/reset?access_token=" + accesstoken);
				HttpResponse response = httpClient.execute(httpPost);
				Header[] headers = response.getAllHeaders();
				for (Header header : headers) {
					Log.e(TAG, "Header. Name: " + header.getName() + ", Value: " + header.getValue());
				}
				// The body is read whenever the length is not 0, including -1 for an unknown
				// length, and only logged.
				if (response.getEntity().getContentLength() != 0) {
					StringBuilder builder = new StringBuilder();
					try {
						BufferedReader reader = new BufferedReader(new InputStreamReader(
								response.getEntity().getContent()), 65728);

						String line = null;
						while ((line = reader.readLine()) != null) {
							builder.append(line);
						}
						reader.close();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}

					Log.e(TAG, "FINAL RESULT: " + builder.toString());
				}
				Log.w(TAG, "Reset achievements done.");
				httpClient.getConnectionManager().shutdown();
			} catch (Exception e) {
				Log.e(TAG, "Failed to reset: " + e.getMessage(), e);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Opens the achievements screen whether or not the reset worked; showAchievements
			// checks sign-in again.
			showAchievements();
		}
	}

}
