/*
 * Tests PlayServicesWrapper inside a started MainActivity and checks it through the game's native
 * callbacks, Robolectric's queue of activities started for result, and the log. start() waits for
 * OnSignInSucceeded, so every test begins signed in. shown() idles the main looper, takes the next
 * started screen and asserts its request code; answer() feeds a result back as Android would.
 * Cloud saves go through initCloudSaves, then cloudSave or cloudLoad, and a new operation is
 * refused while isOperationInProgress is set. For that reason saveAndLoad and other steps wait
 * with idleUntilDone between operations.
 */
package com.telvinix.playservices;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.telvinix.sf.GameHost;
import com.telvinix.sf.MainActivity;
import com.telvinix.tools.TelvinixTools;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PlayServicesWrapperTest {
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private PlayServicesWrapper ps;

	@Before
	public void start() throws Exception {
		controller = GameHost.start();
		activity = controller.get();
		GameHost.makeSurface(GameHost.gameView(activity), 480, 800);
		ps = TelvinixTools.getTelvinixToolsInstance().getWrapperInstance(PlayServicesWrapper.class);
		GameHost.awaitNative("OnSignInSucceeded(\"\")");
	}

	@After
	public void stop() {
		controller.pause().stop().destroy();
	}

	/**
	 * Fails when the next screen was started with a different request code, and throws a
	 * NullPointerException when no screen was started at all.
	 */
	private Intent shown(int requestCode) {
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(requestCode, started.requestCode);
		return started.intent;
	}

	private void answer(Intent request, int resultCode, Intent data) {
		shadowOf(activity).receiveResult(request, resultCode, data);
	}

	private boolean logged(String tag, String message) {
		// Needs the whole message to match, unlike the substring search in OffersTest.
		return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.equals(message));
	}

	private File file(String name, byte[] data) throws Exception {
		return Files.write(new File(activity.getFilesDir(), name).toPath(), data).toFile();
	}

	private void idleUntilDone() throws Exception {
		// Polls for at most 300 rounds of GameHost.run(10) and returns quietly if the wrapper is
		// still busy; callers assert afterwards.
		for (int i = 0; i < 300 && ps.isOperationInProgress(); i++) {
			GameHost.run(10);
		}
	}

	private void saveAndLoad(Map<String, String> saves) throws Exception {
		ps.initCloudSaves(saves);
		ps.cloudSave();
		GameHost.awaitNative("OnCloudSaveSuccessful(\"\")");
		// The busy flag can outlast the save callback, so the load waits for it to clear; a load
		// started earlier would fail, as the double load in the last test shows.
		idleUntilDone();
		ps.cloudLoad();
		GameHost.awaitNative("OnCloudLoadSuccessful(\"\")");
		assertFalse(ps.isOperationInProgress());
	}

	@Test(timeout = 20000)
	public void progressQuestsShareAndSignInOut() throws Exception {
		// Without a real account, the player id and name are local placeholders.
		assertTrue(ps.getPlayerId().startsWith("local-"));
		assertTrue(ps.getPlayerDisplayName().startsWith("Player on "));
		// The quest's milestone needs 2 events of id ev-win with reward "gold". Resource names are
		// mapped to ids (event_win to ev-win, achievement_steps to ach-steps), so submitEvent with
		// a count of 2 completes it.
		Games.Quests.addQuest(activity, "q1", "Quest", "ev-win", "m1", 2, "gold".getBytes());
		ps.unlockAchievement("achievement_first");
		ps.unlockAchievement("achievement_steps");
		ps.incrementAchievement("achievement_steps", 2);
		ps.incrementAchievement("achievement_steps", 3);
		// The increments of 2 and 3 give 5 steps, and setting the step to 4 does not lower that,
		// so the screen below shows 5.
		ps.setAchievementStep("achievement_steps", 4);
		ps.submitScore("leaderboard_top", 100);
		ps.submitEvent("event_win", 2);
		GameHost.awaitNative("OnQuestCompleted(\"\", \"q1\", \"m1\", \"gold\", \"Quest\")");
		ps.claimQuest("q1", "m1");
		assertTrue(logged("GooglePlayServices", "Milestone m1 of quest q1 claimed"));

		ps.showAchievements();
		// Achievements, leaderboards and share all use request code 5001; the quest list uses
		// 7822.
		Intent shown = shown(5001);
		assertEquals("[ach-first, ach-steps]", shown.getStringArrayListExtra("unlocked").toString());
		assertEquals(5, shown.getBundleExtra("steps").getInt("ach-steps"));
		ps.showLeaderboard("leaderboard_top");
		assertEquals(100, shown(5001).getLongExtra("score", 0));
		ps.showLeaderboards();
		assertEquals(100, shown(5001).getBundleExtra("scores").getLong("lb-top"));
		ps.showQuestsActivity();
		assertEquals("[q1]", shown(7822).getStringArrayListExtra("quest_ids").toString());
		ps.share("come play");
		shown = shown(5001);
		assertEquals("come play", shown.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("https://play.google.com/store/apps/details?id=" + activity.getPackageName(),
				shown.getParcelableExtra("content_url").toString());

		ps.resetAchievements();
		// Resetting works in the background before it opens the achievements screen, so the loop
		// polls until a screen is started.
		for (int i = 0; i < 300 && shadowOf(activity).peekNextStartedActivityForResult() == null; i++) {
			GameHost.run(10);
		}
		assertEquals("[]", shown(5001).getStringArrayListExtra("unlocked").toString());

		ps.signOut();
		GameHost.awaitNative("OnSignOutSucceeded(\"\")");
		assertFalse(ps.isSignedIn());
		// Signing out also clears sign-in on start, and signIn sets both flags back at once.
		assertFalse(ps.isSignInOnStart());
		ps.signIn();
		assertTrue(ps.isSignedIn());
		assertTrue(ps.isSignInOnStart());
	}

	@Test(timeout = 20000)
	public void giftsAndWishesReachGame() throws Exception {
		ps.sendGift("take", "coins:5");
		// The gift screen uses request code 4722, and OnRequestReceived fires before the screen is
		// answered; the wish screen below uses 9722.
		Intent gift = shown(4722);
		GameHost.awaitNative("OnRequestReceived(\"\")");
		answer(gift, Activity.RESULT_OK, null);
		// RESULT_OK reports the gift as sent (true); the cancelled wish below reports false.
		GameHost.awaitNative("OnGiftActionCompleted(\"\", \"coins:5\", true)");
		ps.wishGift("give", "life");
		Intent wish = shown(9722);
		answer(wish, Activity.RESULT_CANCELED, null);
		GameHost.awaitNative("OnWishActionCompleted(\"\", \"life\", false)");

		ps.showRequestsActivity();
		Intent inbox = shown(7722);
		// The inbox screen (7722) is answered with its own intent as data. The gift comes back
		// with its id, payload and sender, which is this player because the gift was sent to self;
		// the wish comes back with its id and payload.
		answer(inbox, Activity.RESULT_OK, inbox);
		String giftId = gift.getStringExtra("request_id");
		GameHost.awaitNative("OnGiftRequestHandled(\"\", \"" + giftId + "\", \"coins:5\", \"" + ps.getPlayerId() + "\")");
		GameHost.awaitNative("OnWishRequestHandled(\"\", \"" + wish.getStringExtra("request_id") + "\", \"life\")");
		assertTrue(ps.hasRequests());
		// Accepting both pending requests empties the list once the main looper has run.
		ps.acceptRequest(giftId);
		ps.acceptRequest(wish.getStringExtra("request_id"));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ps.hasRequests());
	}

	@Test(timeout = 20000)
	public void cloudSaveAndLoadRestoreFiles() throws Exception {
		// The non-ASCII UTF-8 bytes check that text saves survive byte for byte.
		byte[] progress = "level=3\nname=Zo\u00eb".getBytes("UTF-8");
		file("save1.dat", progress);
		file("opts.cfg", "sound=on".getBytes());
		saveAndLoad(Map.of("progress", "save1.dat", "options", "opts.cfg"));
		// A load writes each file to its name plus ".tmp" and leaves the original in place.
		assertArrayEquals(progress, Files.readAllBytes(new File(activity.getFilesDir(), "save1.dat.tmp").toPath()));
		assertEquals("sound=on", new String(Files.readAllBytes(new File(activity.getFilesDir(), "opts.cfg.tmp").toPath())));
	}

	@Test(timeout = 20000)
	public void cloudRulesConflictsAndSignInResults() throws Exception {
		// A snapshot made elsewhere but never written fails the load and frees the next operation.
		GoogleApiClient client = new GoogleApiClient(activity);
		client.connect();
		Games.Snapshots.open(client, "snapshot", true).await();
		ps.initCloudSaves(Map.of("bin", "bin.dat"));
		ps.cloudLoad();
		GameHost.awaitNative("OnCloudLoadFailed(\"\")");
		idleUntilDone();

		// binary_snapshot makes the save keep raw bytes, which the 256-byte table of every value
		// from 0 to 255 checks exactly.
		ps.init(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(
				"<playservices><games binary_snapshot='true'/></playservices>".getBytes())).getDocumentElement());
		byte[] binary = new byte[256];
		for (int i = 0; i < binary.length; i++) {
			binary[i] = (byte) i;
		}
		file("bin.dat", binary);
		saveAndLoad(Map.of("bin", "bin.dat"));
		assertArrayEquals(binary, Files.readAllBytes(new File(activity.getFilesDir(), "bin.dat.tmp").toPath()));

		ShadowLog.clear();
		ps.cloudLoad();
		// The second load is refused while the first one runs, so one load fails and one succeeds.
		ps.cloudLoad();
		GameHost.awaitNative("OnCloudLoadFailed(\"\")");
		GameHost.awaitNative("OnCloudLoadSuccessful(\"\")");

		// Opened before the save, this copy conflicts with the save once it is committed. The 5 ms
		// pause puts its commit strictly after the save, and the resolution picks the later
		// contents, "newer".
		Snapshot stale = Games.Snapshots.open(client, "snapshot", true).await().getSnapshot();
		ps.cloudSave();
		GameHost.awaitNative("OnCloudSaveSuccessful(\"\")");
		idleUntilDone();
		Thread.sleep(5);
		stale.getSnapshotContents().writeBytes("newer".getBytes());
		Games.Snapshots.commitAndClose(client, stale, new SnapshotMetadataChange.Builder().build());
		Snapshot resolved = ps.processSnapshotOpenResult(Games.Snapshots.open(client, "snapshot", true).await(), 0);
		assertEquals("newer", new String(resolved.getSnapshotContents().readFully()));

		ShadowLog.clear();
		ps.showAchievements();
		// Result code 10001 from a Play screen is treated as a sign-out: the game is told, and
		// sign-in on start is cleared.
		answer(shown(5001), 10001, null);
		GameHost.awaitNative("OnSignOutSucceeded(\"\")");
		assertFalse(ps.isSignInOnStart());
		ps.cloudSave();
		ps.unlockAchievement("achievement_first");
		// While signed out, the save fails and the unlock is not carried out.
		GameHost.awaitNative("OnCloudSaveFailed(\"\")");
		assertFalse(logged("GooglePlayServices", "Achievement ach-first unlocked"));
		// Request 9001 with RESULT_CANCELED is reported to the game as a failed sign-in with code
		// 0.
		ps.handleActivityResult(9001, Activity.RESULT_CANCELED, null);
		GameHost.awaitNative("OnSignInFailed(\"\", 0)");
	}
}
