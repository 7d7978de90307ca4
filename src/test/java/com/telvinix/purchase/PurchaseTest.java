/*
 * Tests PurchaseManager against IabHelper's test store: products and paid purchases are added
 * through the test hooks, mostly before the game starts, and results are read both from the
 * listener's message list and from GameHost's native log. setUp clears the test store and tearDown
 * removes the listener and switches debug purchases off, because all of this is static state that
 * would otherwise carry into the next test. The JSON test builds PurchaseMessage objects alone and
 * starts no activity.
 */
package com.telvinix.purchase;

import static org.junit.Assert.*;

import com.telvinix.message.PurchaseMessage;
import com.telvinix.purchase.googlev3.IabHelper;
import com.telvinix.purchase.googlev3.Purchase;
import com.telvinix.purchase.googlev3.SkuDetails;
import com.telvinix.purchase.manager.PurchaseManager;
import com.telvinix.purchase.manager.PurchaseOperationListener;
import com.telvinix.sf.GameHost;
import com.telvinix.sf.MainActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
	private static final String FULL = "com.telvinix.sf.full_version";
	private static final String COINS = "com.telvinix.sf.coins_100";
	private static final String TEST_SKU = "android.test.purchased";
	/**
	 * Holds every message passed to the listener, in the order it arrived.
	 */
	private final List<PurchaseMessage> messages = new ArrayList<PurchaseMessage>();
	private final PurchaseOperationListener listener = new PurchaseOperationListener() {
		public void OnPurchaseOperationComplete(PurchaseMessage message) {
			messages.add(message);
		}
	};
	private ActivityController<MainActivity> controller;

	@Before
	public void setUp() {
		IabHelper.clearForTest();
	}

	@After
	public void tearDown() {
		PurchaseManager.removePurchaseListener(listener);
		PurchaseManager.toggleDebugPurchase(false);
		if (controller != null) {
			controller.pause().stop().destroy();
		}
	}

	private void startGame() throws Exception {
		controller = GameHost.start();
		GameHost.makeSurface(GameHost.gameView(controller.get()), 480, 800);
		PurchaseManager.addPurchaseListener(listener);
	}

	private static Map<String, String> sku(String sku) {
		return Collections.singletonMap("purchaseId", sku);
	}

	@Test(timeout = 20000)
	public void purchasesThroughGooglePlay() throws Exception {
		// Price text is reported without the currency symbol and spaces ("US$ 1 299,00 " gives
		// price=1299,00), and the amount is the micro value divided by a million (1299000000 gives
		// 1299.0USD). An amount that is not a number, "n/a", gives 0.0.
		IabHelper.addProductForTest(new SkuDetails(FULL, "Full", "All chapters", "US$ 1 299,00 ", "1299000000", "USD"));
		IabHelper.addProductForTest(new SkuDetails(COINS, "Coins", "100", "12,50 €", "n/a", "EUR"));
		startGame();
		// Product info reaches the game by the first frame; the extra 100 ms lets all of it be
		// logged.
		GameHost.awaitNative("appDraw");
		GameHost.run(100);
		String log = GameHost.nativeLog().toString();
		assertTrue(log, log.contains("ResponseProductInfo(\"" + FULL + "\"") && log.contains("price=1299,00")
				&& log.contains("priceAmount=1299.0USD") && log.contains("price=12,50") && log.contains("priceAmount=0.0EUR"));

		// The purchase is already paid in the test store, so unlock succeeds at once with the
		// product's title and the purchase JSON as data.
		IabHelper.addPaidPurchaseForTest(new Purchase(FULL, "{\"orderId\":\"1\"}", "sig"));
		PurchaseManager.unlock(sku(FULL));
		GameHost.awaitNative("OnSuccessfull(\"" + FULL + "\")");
		assertEquals(1, messages.size());
		PurchaseMessage message = messages.get(0);
		assertTrue(message.isSuccessful());
		assertEquals(FULL, message.getId());
		assertEquals("Full", message.getTitle());
		assertEquals("{\"orderId\":\"1\"}", message.getData());
		assertTrue(PurchaseManager.isPurchased(FULL));
		assertFalse(PurchaseManager.isPurchased(COINS));

		// Owned items are reported again as OnAlreadyPurchased, and consume removes ownership.
		PurchaseManager.refreshPurchasesInfo();
		GameHost.awaitNative("OnAlreadyPurchased(\"" + FULL + "\")");
		PurchaseManager.consume(FULL);
		GameHost.run(50);
		assertFalse(PurchaseManager.isPurchased(FULL));

		PurchaseManager.purchaseCurrency(sku(COINS));
		// COINS was never paid, so the request fails with error code 1, and a failed message is
		// the second entry in the list.
		GameHost.awaitNative("OnFail(\"\", 1)");
		assertFalse(messages.get(1).isSuccessful());
		assertEquals(1, messages.get(1).getErrorCode());
		assertFalse(PurchaseManager.isPurchased(COINS));

		PurchaseManager.goToShop();
		GameHost.awaitNative("nativeGoToShop()");
	}

	@Test(timeout = 20000)
	public void debugModeMapsToTestSkuAndBack() throws Exception {
		startGame();
		// In debug mode the requested SKU is swapped for the test SKU, and success is reported
		// under the requested id, COINS. isPurchased then answers true for FULL as well.
		PurchaseManager.toggleDebugPurchase(true);
		IabHelper.addPaidPurchaseForTest(new Purchase(TEST_SKU, "{}", ""));
		PurchaseManager.unlock(sku(COINS));
		GameHost.awaitNative("OnSuccessfull(\"" + COINS + "\")");
		assertTrue(PurchaseManager.isPurchased(FULL));

		// A second debug unlock, this time for FULL, fails with code 1.
		PurchaseManager.unlock(sku(FULL));
		GameHost.awaitNative("OnFail(\"" + FULL + "\", 1)");
		assertFalse(PurchaseManager.isPurchased(COINS));

		PurchaseManager.toggleDebugPurchase(false);
		assertFalse(PurchaseManager.isPurchased(COINS));
		// An unlock with no purchaseId and a consume of an unowned item add no messages, so the
		// count stays at 2.
		PurchaseManager.unlock(Collections.<String, String>emptyMap());
		PurchaseManager.consume(COINS);
		GameHost.run(100);
		assertEquals(2, messages.size());
	}

	@Test
	public void purchaseMessageJsonAndSuccessRule() throws Exception {
		// Each setter matches one JSON key (SKU, Billing, Title and so on), so both routes give
		// the same toString.
		PurchaseMessage message = PurchaseMessage.create().setBilling("GooglePlayV3").setId(FULL).setTitle("Full")
				.setDescription("d").setPrice("$1.99").setPriceAmount("1990000").setCurrencyCode("USD")
				.setData("{}").setSignature("sig").setErrorCode(0).setErrorMessage("OK");
		JSONObject json = new JSONObject().put("SKU", FULL).put("Billing", "GooglePlayV3").put("Title", "Full")
				.put("Description", "d").put("Price", "$1.99").put("PriceAmount", "1990000")
				.put("CurrencyCode", "USD").put("Data", "{}").put("Signature", "sig").put("ErrorCode", 0)
				.put("ErrorMessage", "OK");
		PurchaseMessage parsed = PurchaseMessage.create(json);
		assertEquals(message.toString(), parsed.toString());
		assertEquals("Purchase message. Billing: GooglePlayV3, Purchase ID: " + FULL + ", Title: Full, Description: d, "
				+ "Price: $1.99, Price amount: 1990000, Currency code: USD, Data: {}, Signature: sig, Error code: 0, "
				+ "Error message: OK", parsed.toString());
		assertTrue(parsed.isSuccessful());
		// Without a Signature key, create(json) returns null instead of a partial message.
		json.remove("Signature");
		assertNull(PurchaseMessage.create(json));

		// Success needs error code 0 and a billing name from a known set matched with case:
		// "Thumzap" passes and "googleplayv3" fails. A message with nothing set fails.
		assertTrue(message.setBilling("Thumzap").isSuccessful());
		assertFalse(message.setBilling("googleplayv3").isSuccessful());
		assertFalse(PurchaseMessage.create().isSuccessful());
		assertFalse(parsed.setErrorCode(7).isSuccessful());
	}
}
