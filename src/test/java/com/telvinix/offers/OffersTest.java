/*
 * Robolectric tests drive the offers layer through a running MainActivity: each test starts the
 * game host with a 480x800 game surface, calls the static OffersManager methods and checks what
 * comes out. Results show up in three places: activities started for result (the debug catalog),
 * lines logged under the "Supersonic" tag, and calls recorded by GameHost's native log, which
 * awaitNative waits for. With debug offers on, the catalog opens TestOfferActivity, and answer()
 * hands that screen's result back to MainActivity, after which the game sees OnOfferInstalled with
 * an id and an amount. tearDown destroys the controller, so every test gets a fresh activity.
 */
package com.telvinix.offers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.supersonic.adapters.supersonicads.SupersonicConfig;
import com.telvinix.offers.manager.OffersManager;
import com.telvinix.offers.manager.TestOfferActivity;
import com.telvinix.offers.supersonic.SupersonicOffers;
import com.telvinix.sf.GameHost;
import com.telvinix.sf.MainActivity;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OffersTest {
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		controller = GameHost.start();
		activity = controller.get();
		GameHost.makeSurface(GameHost.gameView(activity), 480, 800);
	}

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
	}

	/**
	 * Builds a map from alternating keys and values, so params("a", "1", "b", "2") gives {a=1,
	 * b=2}. No arguments gives an empty map, and a repeated key keeps its last value. An odd count
	 * throws ArrayIndexOutOfBoundsException when it reads index i + 1.
	 */
	private static Map<String, String> params(String... keysAndValues) {
		Map<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	/** Opens the debug catalog and starts the TestOfferActivity it asked for. */
	private TestOfferActivity openFakeCatalog(Map<String, String> params, boolean currency) {
		OffersManager.openCatalog(params);
		// Runs whatever is queued on the main looper, so that a start posted there is recorded
		// before it is peeked.
		shadowOf(Looper.getMainLooper()).idle();
		// Peeking leaves the request in the queue, so answer() can later take it with
		// getNextStartedActivityForResult.
		Intent intent = shadowOf(activity).peekNextStartedActivityForResult().intent;
		assertEquals(TestOfferActivity.class.getName(), intent.getComponent().getClassName());
		// The default is the opposite of the expected value, so a missing extra fails in either
		// case.
		assertEquals(currency, intent.getBooleanExtra("isCurrency", !currency));
		return Robolectric.buildActivity(TestOfferActivity.class, intent).setup().get();
	}

	/** Hands the offer screen's answer back to MainActivity as Android would. */
	private void answer(TestOfferActivity offer) {
		ShadowActivity shadow = shadowOf(offer);
		// Takes the pending request off the queue and delivers the offer screen's result code and
		// data to MainActivity against it.
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(request.intent, shadow.getResultCode(), shadow.getResultIntent());
	}

	@Test(timeout = 20000)
	public void debugOffersComeBackAsInstalled() throws Exception {
		OffersManager.toggleDebugOffers(true);
		assertTrue(OffersManager.isAvailable(params()));
		TestOfferActivity offer = openFakeCatalog(params("isCurrency", "true", "appId", "coins"), true);
		// A currency catalog hides the chapter button and leaves the amount field and the earn
		// button for the player.
		assertEquals(View.GONE, offer.findViewById(R.id.unlock_chapter_button).getVisibility());
		((EditText) offer.findViewById(R.id.editText1)).setText("25");
		offer.findViewById(R.id.earn_coins_button).performClick();
		assertTrue(offer.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(offer).getResultCode());
		answer(offer);
		// The typed amount "25" reaches the game as the float 25.0, paired with the appId.
		GameHost.awaitNative("OnOfferInstalled(\"coins\", 25.0)");
	}

	@Test(timeout = 20000)
	public void debugCatalogRulesAndRefusals() throws Exception {
		OffersManager.toggleDebugOffers(true);
		// No isCurrency extra means an item catalog, which the game answers with the itemId and an
		// amount of 1.0.
		TestOfferActivity offer = openFakeCatalog(params("itemId", "chapter2", "appId", "x"), false);
		assertEquals(View.GONE, offer.findViewById(R.id.earn_coins_button).getVisibility());
		assertEquals(View.GONE, offer.findViewById(R.id.editText1).getVisibility());
		offer.findViewById(R.id.unlock_chapter_button).performClick();
		answer(offer);
		GameHost.awaitNative("OnOfferInstalled(\"chapter2\", 1.0)");

		offer = openFakeCatalog(params("isCurrency", "true", "appId", "gold"), true);
		// With no amount typed, the screen stays open and only shows a toast; the cancelled result
		// is then delivered to clear the pending request.
		offer.findViewById(R.id.earn_coins_button).performClick();
		assertFalse(offer.isFinishing());
		assertEquals("Не указано желаемое количество валюты", ShadowToast.getTextOfLatestToast());
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
				Activity.RESULT_CANCELED, new Intent());

		// isCurrency with an itemId but no appId starts no screen. After 200 ms nothing naming
		// "gold" has reached the game, which also covers the cancelled request above.
		OffersManager.openCatalog(params("isCurrency", "true", "itemId", "gold"));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		GameHost.run(200);
		assertFalse(GameHost.nativeLog().toString(), GameHost.nativeLog().toString().contains("gold"));
	}

	@Test(timeout = 20000)
	public void supersonicOffersReachTheGame() throws Exception {
		// The offerwall user id joins the Android id and the serial with "_", as the init log line
		// shows it.
		String user = "userId:" + com.telvinix.Utils.getAndroidId(activity) + "_" + com.telvinix.Utils.getSerial();
		assertTrue(logged("initOfferwall(appKey:test-app-id, " + user + ")"));
		// The integration check runs only when init is called with check_integration set to
		// "true", as happens further down.
		assertFalse(logged("Integration check"));
		assertTrue(OffersManager.isAvailable(params("rewarded_video", "true")));
		assertTrue(OffersManager.isAvailable(params()));

		// With debug offers off, the catalog goes to the Supersonic offerwall, starts no activity,
		// and reports the item with an amount of 1.0.
		OffersManager.openCatalog(params("itemId", "gems"));
		GameHost.awaitNative("OnOfferInstalled(\"gems\", 1.0)");
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(logged("showOfferwall()"));
		assertFalse(logged("showRewardedVideo"));

		// Re-running init with reward_scale 2.5 makes the rewarded-video path report the placement
		// name as the id and 2.5 as the amount.
		SupersonicOffers.instance.init(activity, params("reward_scale", "2.5", "check_integration", "true"));
		assertTrue(logged("Integration check for " + activity.getPackageName()));
		OffersManager.openCatalog(params("itemId", "gems", "rewarded_video", "true", "placement", "Home"));
		GameHost.awaitNative("OnOfferInstalled(\"Home\", 2.5)");
		assertTrue(logged("showRewardedVideo(placement:Home)"));
	}

	@Test(timeout = 20000)
	public void creditFromEarlierSessionReachesGameAtStart() throws Exception {
		// An offer finished after the catalog closed: the provider keeps its credit for a later session.
		SupersonicConfig.getConfigObj().setClientSideCallbacks(false);
		OffersManager.openCatalog(params("itemId", "chapter3"));
		shadowOf(Looper.getMainLooper()).idle();
		// The credit stays with the provider and is logged as kept instead of reaching the game.
		assertTrue(logged("1 credits kept"));
		// Destroying the controller ends the session, and the next start stands in for a new
		// launch.
		controller.pause().stop().destroy();
		// A new process: client-side callbacks start off, as the line above left them.
		controller = GameHost.start();
		GameHost.makeSurface(GameHost.gameView(controller.get()), 480, 800);
		// The kept credit is delivered to the game once the new session is running.
		GameHost.awaitNative("OnOfferInstalled(\"chapter3\", 1.0)");
	}

	@Test(timeout = 20000)
	public void supersonicVideoNeedsNetwork() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, rewarded video is reported unavailable while the offerwall stays
		// available. SupersonicOffers.isAvailable gives false for null params here.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertFalse(OffersManager.isAvailable(params("rewarded_video", "true")));
		assertTrue(OffersManager.isAvailable(params("rewarded_video", "false")));
		assertFalse(SupersonicOffers.instance.isAvailable(null));
	}

	/**
	 * Matches a substring of any message under the "Supersonic" tag.
	 */
	private static boolean logged(String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Supersonic")) {
			if (item.msg.contains(text)) {
				return true;
			}
		}
		return false;
	}
}
