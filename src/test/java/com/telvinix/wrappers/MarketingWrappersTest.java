/*
 * Robolectric tests for the ad, analytics, promotion and dialog wrappers that TelvinixTools loads
 * at app start. The SDK classes these wrappers call write their calls to Android log tags. log,
 * count and events read those lines back from ShadowLog, so most checks compare log lines. tools
 * builds an extra TelvinixTools instance from given XML to reach settings the app's own instance
 * does not use. appodeal changes private static state of the Appodeal class by reflection. Checks
 * on store links, mail, dialogs and screens read the started intents through next.
 */
package com.telvinix.wrappers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.alawar.marketing.moregames.FeedbackActivity;
import com.alawar.marketing.moregames.MoreGamesActivity;
import com.alawar_utils.AlawarSubscriber.SubscriberActivity;
import com.appodeal.ads.Appodeal;
import com.telvinix.GameActivity;
import com.telvinix.Utils;
import com.telvinix.alawarmarketing.AlawarMarketingWrapper;
import com.telvinix.appodeal.AppodealWrapper;
import com.telvinix.chartboost.ChartboostWrapper;
import com.telvinix.cuebiq.CuebiqWrapper;
import com.telvinix.flurry.FlurryAgentWrapper;
import com.telvinix.message.PurchaseMessage;
import com.telvinix.newsletter.NewsletterWrapper;
import com.telvinix.ogury.OguryWrapper;
import com.telvinix.promo.CrossPromoWrapper;
import com.telvinix.purchase.googlev3.IabHelper;
import com.telvinix.purchase.googlev3.Purchase;
import com.telvinix.purchase.googlev3.SkuDetails;
import com.telvinix.purchase.manager.PurchaseManager;
import com.telvinix.ratemyapp.RateMyApp;
import com.telvinix.ratemyapp.RateMyAppActivity;
import com.telvinix.sf.GameHost;
import com.telvinix.sf.MainActivity;
import com.telvinix.tellafriend.TellAFriendWrapper;
import com.telvinix.tools.TelvinixTools;
import com.telvinix.tools.TelvinixWrapper;

import io.presage.Presage;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

@RunWith(RobolectricTestRunner.class)
public class MarketingWrappersTest {
	/**
	 * Log tags under which each SDK class records its calls.
	 */
	private static final String FL = "FlurryStandIn", AD = "AppodealStandIn", CB = "ChartboostStandIn",
			AF = "AppsFlyerStandIn", AJ = "AppjoltStandIn", PW = "PushwooshStandIn";

	private static List<String> log(String tag) {
		List<String> out = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			out.add(item.msg);
		}
		return out;
	}

	/**
	 * Counts the messages under tag that start with prefix; ShadowLog keeps lines until it is
	 * cleared, so counts add up across a whole test.
	 */
	private static int count(String tag, String prefix) {
		int n = 0;
		for (String m : log(tag)) {
			n += m.startsWith(prefix) ? 1 : 0;
		}
		return n;
	}

	/** Flurry events sent, as "id" or "id {params}". */
	private static List<String> events() {
		List<String> out = new ArrayList<String>();
		for (String m : log(FL)) {
			if (m.startsWith("onEvent ")) {
				// Drops the 8-character "onEvent " prefix and any " (no open session)" and user
				// suffix, so "onEvent Level_2 {arg=5} user=u" becomes "Level_2 {arg=5}".
				out.add(m.substring(8).replaceAll("( \\(no open session\\))? user=.*", ""));
			}
		}
		return out;
	}

	private static <T extends TelvinixWrapper> T w(Class<T> type) {
		return TelvinixTools.getTelvinixToolsInstance().getWrapperInstance(type);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Intent next(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	/**
	 * Idles the main looper and drains the intents started during startup, so a test's next() sees
	 * only intents it caused.
	 */
	private static MainActivity start() throws Exception {
		MainActivity a = GameHost.start().get();
		idle();
		while (next(a) != null) {
		}
		return a;
	}

	private static Node node(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(xml))).getDocumentElement();
	}

	/** A second tools instance loaded as MainActivity loads its own, from other settings. */
	private static TelvinixTools tools(MainActivity a, String xml) throws Exception {
		Node n = node("<t>" + xml + "</t>");
		TelvinixTools t = new TelvinixTools("t");
		// The order matches the app's own loading: application context before initApplication,
		// then onCreateApplication, then the game activity before init. Wrappers such as
		// tell_a_friend fail in init if their settings are bad, so tools throws in that case.
		t.setApplicationContext(a.getApplicationContext());
		t.initApplication(n);
		t.onCreateApplication();
		t.setGameActivity((GameActivity) a);
		t.init(n);
		return t;
	}

	/**
	 * With name "load" and an Integer, calls Appodeal's private static load(int) and returns its
	 * result; otherwise sets the private static field called name to value and returns null.
	 */
	private static Object appodeal(String name, Object value) throws Exception {
		if (value instanceof Integer && name.equals("load")) {
			Method m = Appodeal.class.getDeclaredMethod("load", int.class);
			m.setAccessible(true);
			return m.invoke(null, value);
		}
		Field f = Appodeal.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
		return null;
	}

	@Test
	public void flurrySessionsAndEvents() throws Exception {
		ActivityController<MainActivity> c = GameHost.start();
		// One session starts when the activity starts, and pause then stop ends it once.
		assertEquals(1, count(FL, "onStartSession"));
		w(FlurryAgentWrapper.class).onLevelStart("3");
		assertEquals(Arrays.asList("Level_3_Start"), events());
		c.pause().stop();
		assertEquals(1, count(FL, "onEndSession"));
	}

	@Test
	public void flurryListsUniqueToastsAndButtons() throws Exception {
		MainActivity a = start();
		FlurryAgentWrapper f = w(FlurryAgentWrapper.class);
		f.onCustomEvent("Level_1_Start");
		f.onCustomEvent("xLevel_1");
		f.onCustomEvent("IAPCatalog_Open_2");
		f.onCustomEvent("Debug_1");
		f.onCustomEvent("Level_2", "5");
		f.onFacebookButton();
		f.onUniqueCustomEvent("Level_U");
		f.onUniqueCustomEvent("Level_U");
		// With the app's settings, Level_1_Start, Level_2 with its argument, the Facebook tap and
		// the first unique event are sent, while xLevel_1, IAPCatalog_Open_2, Debug_1 and the
		// repeated unique event are not; no toast is shown.
		assertEquals(Arrays.asList("Level_1_Start", "Level_2 {arg=5}", "Facebook_Tap", "Level_U"), events());
		assertEquals(0, ShadowToast.shownToastCount());

		// Both lists are set and A_1 matches both, yet it is still sent, with a toast of "id:arg";
		// B, which is not on the white list, is dropped.
		f = tools(a, "<flurry show_toasts='true'><white_list><event id='A_.*'/></white_list>"
				+ "<black_list><event id='A_1'/></black_list></flurry>").getWrapperInstance(FlurryAgentWrapper.class);
		// Clears the log so events() sees only the calls made by the new instance.
		ShadowLog.clear();
		f.onCustomEvent("A_1", "x");
		f.onCustomEvent("B");
		assertEquals(Arrays.asList("A_1 {arg=x}"), events());
		assertEquals("A_1:x", ShadowToast.getTextOfLatestToast());

		// The black-list pattern is checked against the whole id, so Debug_1 is dropped but
		// My_Debug_1 still goes through.
		f = tools(a, "<flurry><black_list><event id='Debug_.*'/></black_list></flurry>")
				.getWrapperInstance(FlurryAgentWrapper.class);
		ShadowLog.clear();
		f.onCustomEvent("Debug_1");
		f.onCustomEvent("My_Debug_1");
		f.onCustomEvent("Other");
		assertEquals(Arrays.asList("My_Debug_1", "Other"), events());
	}

	@Test(timeout = 20000)
	public void appodealInterstitialVideoAndBanner() throws Exception {
		ActivityController<MainActivity> c = GameHost.start();
		// The game view is given a 480 by 800 surface before any ad is requested.
		GameHost.makeSurface(GameHost.gameView(c.get()), 480, 800);
		idle();
		AppodealWrapper ad = w(AppodealWrapper.class);
		ad.showInterstitial();
		assertEquals(1, count(AD, "show 1"));
		ad.showRewardedVideo();
		idle();
		// With video loaded, showRewardedVideo reports result 0 to native code and no result 1
		// follows within 100 more run steps; once sLoadedTypes is 0 it reports result 2.
		GameHost.awaitNative("showRewardedVideoResult(\"\", 0)");
		GameHost.run(100);
		assertFalse(GameHost.nativeLog().contains("showRewardedVideoResult(\"\", 1)"));
		appodeal("sLoadedTypes", 0);
		ad.showRewardedVideo();
		GameHost.awaitNative("showRewardedVideoResult(\"\", 2)");
		appodeal("load", 4);
		idle();
		ad.showBanner();
		idle();
		c.pause().resume();
		// A banner shown earlier makes resume call the SDK's onResume with types=8 exactly once.
		assertEquals(1, count(AD, "onResume types=8"));
		c.pause().stop().destroy();
	}

	@Test
	public void appodealBannerBeforeLoadAndHide() throws Exception {
		ActivityController<MainActivity> c = GameHost.start();
		idle();
		AppodealWrapper ad = w(AppodealWrapper.class);
		appodeal("sLoadedTypes", 0);
		ad.showBanner();
		idle();
		// With nothing loaded the banner is not shown at once; it is shown when load(4) later
		// runs.
		assertEquals(0, count(AD, "show 8"));
		appodeal("load", 4);
		idle();
		assertEquals(1, count(AD, "show 8"));
		ad.hideBanner();
		assertTrue(log(AD).contains("hide 8"));
		c.pause().resume();
		appodeal("load", 4);
		idle();
		// After hideBanner, resume does not call onResume, and a later load does not show the
		// banner again, so the count stays 1.
		assertEquals(0, count(AD, "onResume"));
		assertEquals(1, count(AD, "show 8"));
	}

	@Test
	public void chartboostLifecycleAdsAndBack() throws Exception {
		ActivityController<MainActivity> c = GameHost.start();
		MainActivity a = c.get();
		assertTrue(log(CB).contains("startWithAppId test-app-id"));
		ChartboostWrapper cb = w(ChartboostWrapper.class);
		cb.showInterstitial("Main");
		cb.showMoreApps("Menu");
		// Ads are requested only after the SDK was started with the app id and the activity is
		// started and resumed.
		assertTrue(log(CB).contains("showInterstitial Main appId=test-app-id started=true resumed=true"));
		assertTrue(log(CB).contains("showMoreApps Menu appId=test-app-id started=true resumed=true"));
		a.onBackPressed();
		assertTrue(log(CB).contains("onBackPressed"));
		// The back press is passed to the SDK, and here the activity still finishes.
		assertTrue(a.isFinishing());
		c.pause().stop().destroy();
		// Each lifecycle step is logged once together with the activity's toString.
		for (String step : new String[] {"onCreate", "onStart", "onResume", "onPause", "onStop", "onDestroy"}) {
			assertEquals(step, 1, count(CB, step + " " + a));
		}
	}

	@Test
	public void purchaseTrackingOfSuccessfulPurchasesOnly() throws Exception {
		String sku = "com.telvinix.sf.coins_100";
		// Clears IabHelper and PurchaseManager's listener list, which are static and hold entries
		// from earlier tests, so only this test's wrappers track the purchase.
		IabHelper.clearForTest();
		Field l = PurchaseManager.class.getDeclaredField("sPurchaseListeners");
		l.setAccessible(true);
		((List<?>) l.get(null)).clear();
		IabHelper.addProductForTest(new SkuDetails(sku, "Coins", "100 coins", "$0.99", "990000", "USD"));
		MainActivity a = start();
		assertTrue(log(AF).contains("init devKey=YOUR_APPSFLYER_DEV_KEY"));
		IabHelper.addPaidPurchaseForTest(new Purchase(sku, "{\"o\":1}", "sig"));
		java.util.Map<String, String> p = Collections.singletonMap("purchaseId", sku);
		PurchaseManager.unlock(p);
		idle();
		// One paid purchase is tracked once by Chartboost with the product's title, description,
		// price, currency, data and signature.
		assertEquals(1, count(CB, "trackInAppGooglePlayPurchaseEvent title=Coins description=100 coins price=$0.99"
				+ " currency=USD productId=" + sku + " data={\"o\":1} signature=sig"));
		String ev = null;
		for (String m : log(AF)) {
			// Keeps the last af_purchase line logged, which must carry the revenue, product id and
			// currency.
			ev = m.startsWith("trackEvent af_purchase ") ? m : ev;
		}
		for (String part : new String[] {"af_revenue=$0.99", "af_content_id=" + sku, "af_currency=USD"}) {
			assertTrue(ev, ev.contains(part));
		}
		ShadowLog.clear();
		PurchaseManager.unlock(p);
		idle();
		TelvinixTools off = tools(a, "<apps_flyer purchase_tracking='false'/><chartboost/>");
		off.processPurchaseMessage(PurchaseMessage.create().setBilling("GooglePlayV3").setId(sku));
		TelvinixTools on = tools(a, "<apps_flyer purchase_tracking='true'/><chartboost purchase_tracking='true'/>");
		on.processPurchaseMessage(PurchaseMessage.create().setBilling("GooglePlayV3").setErrorCode(1));
		on.processPurchaseMessage(PurchaseMessage.create().setBilling("Other"));
		on.processPurchaseMessage(null);
		// Nothing is tracked by any of these: the second unlock, tracking turned off, a message
		// with an error code, another billing type or a null message.
		assertEquals(0, count(AF, "trackEvent") + count(CB, "trackIn"));
		// Leaves IabHelper empty for later tests.
		IabHelper.clearForTest();
	}

	@Test
	public void cuebiqStartsWithKeyAndMissingKeyStopsLoading() throws Exception {
		MainActivity a = start();
		List<String> cq = log("CuebiqStandIn");
		int init = cq.indexOf("initialize appKey=test-app-key");
		// Logging is enabled before the SDK is initialized with the app key.
		assertTrue(cq.toString(), init > cq.indexOf("enableLogging") && cq.indexOf("enableLogging") >= 0);
		TelvinixTools t = new TelvinixTools("t");
		// A package name that the test expects to have no Cuebiq key, so initApplication throws
		// and the wrapper is never added.
		t.setApplicationContext(new ContextWrapper(a.getApplicationContext()) {
			@Override
			public String getPackageName() {
				return "no.such.app";
			}
		});
		try {
			t.initApplication(node("<t><cuebiq/></t>"));
			fail();
		} catch (IllegalStateException expected) {
		}
		assertNull(t.getWrapperInstance(CuebiqWrapper.class));
	}

	@Test
	public void appjoltEulaOnlyOnPlayInstallWhenAsked() throws Exception {
		MainActivity a = start();
		assertTrue(log(AJ).contains("init " + a.getPackageName()));
		assertEquals(0, count(AJ, "showEULA"));
		// The EULA is shown only when the installer is the Play Store, so the installer is set and
		// the app is started again.
		a.getPackageManager().setInstallerPackageName(a.getPackageName(), "com.android.vending");
		a = start();
		assertEquals(1, count(AJ, "showEULA"));
		ShadowLog.clear();
		// show_eula='no' suppresses the EULA even with the Play Store installer.
		tools(a, "<appjolt show_eula='no'/>").onCreate(null);
		assertEquals(0, count(AJ, "showEULA"));
	}

	@Test(timeout = 20000)
	public void oguryInterstitialFoundOrNot() throws Exception {
		start();
		assertTrue(log("PresageStandIn").contains("started"));
		OguryWrapper o = w(OguryWrapper.class);
		assertTrue(o.showInterstitial());
		Field f = Presage.class.getDeclaredField("mStarted");
		f.setAccessible(true);
		// With the SDK marked not started, showInterstitial returns false.
		f.setBoolean(Presage.getInstance(), false);
		assertFalse(o.showInterstitial());
	}

	@Test
	public void pushwooshRegistrationAndPushIntents() throws Exception {
		ActivityController<MainActivity> c = GameHost.start();
		idle();
		assertTrue(log(PW).contains("PushManager appId=test-app-id senderId=test-sender-id"));
		assertEquals(1, count(PW, "onStartup appId=test-app-id senderId=test-sender-id"));
		c.newIntent(new Intent().putExtra("PUSH_RECEIVE_EVENT", "{}"));
		c.newIntent(new Intent().putExtra("UNREGISTER_EVENT", "x").putExtra("REGISTER_EVENT", "y"));
		c.newIntent(new Intent());
		// A push extra logs "Push recieved", a register extra logs "Register event" even when an
		// unregister extra is also present, and an intent with neither extra logs nothing.
		assertEquals(Arrays.asList("Push recieved", "Register event"), log("TelvinixPushWooshWrapper"));
	}

	@Test
	public void crossPromoStoreLinks() throws Exception {
		MainActivity a = start();
		CrossPromoWrapper p = w(CrossPromoWrapper.class);
		// With no argument the default target is promoted; a named target maps to another package.
		// Both carry a URL-encoded utm_source referrer.
		p.promote();
		assertEquals("https://play.google.com/store/apps/details?id=com.example.othergame&referrer=utm_source%3Dtelvinix_sf",
				next(a).getDataString());
		p.promote("target_sequel");
		assertEquals("https://play.google.com/store/apps/details?id=com.example.sequel&referrer=utm_source%3Dtelvinix_sf",
				next(a).getDataString());
	}

	@Test
	public void crossPromoTrackingLinksAndMissingParts() throws Exception {
		MainActivity a = start();
		w(CrossPromoWrapper.class).promote("target_none");
		tools(a, "<cross_promo type='appsflyer' target='g.x'/>").getWrapperInstance(CrossPromoWrapper.class).promote();
		tools(a, "<cross_promo type='other' target='g.x'/>").getWrapperInstance(CrossPromoWrapper.class).promote();
		// An unknown target, an appsflyer link without pid and referer, and an unknown type all
		// start nothing.
		assertNull(next(a));
		tools(a, "<cross_promo type='appsflyer' target='g.x' pid='P' referer='R'/>")
				.getWrapperInstance(CrossPromoWrapper.class).promote();
		assertEquals("http://app.appsflyer.com/g.x?pid=P&c=R", next(a).getDataString());
		// With no type a store link is built, and the referrer falls back to the app's package
		// name.
		tools(a, "<cross_promo target='g.x'/>").getWrapperInstance(CrossPromoWrapper.class).promote();
		assertEquals("https://play.google.com/store/apps/details?id=g.x&referrer=utm_source%3D" + a.getPackageName(),
				next(a).getDataString());
	}

	/**
	 * Expects a chooser that wraps a SEND intent of type message/rfc822 and returns the inner
	 * intent.
	 */
	private static Intent mail(MainActivity a) {
		Intent chooser = next(a);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent i = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, i.getAction());
		assertEquals("message/rfc822", i.getType());
		return i;
	}

	@Test
	public void tellAFriendMailWithStoreLinks() throws Exception {
		MainActivity a = start();
		w(TellAFriendWrapper.class).sendmail("Try it", "%s %s | %s %s");
		Intent i = mail(a);
		assertEquals("Try it", i.getStringExtra(Intent.EXTRA_SUBJECT));
		String game = "https://play.google.com/store/search?q=" + a.getPackageName();
		String other = "https://play.google.com/store/search?q=Alawar+Entertainment,+Inc.&c=apps";
		// The four placeholders get the game link twice and the publisher search link twice, in
		// that order.
		assertEquals(game + " " + game + " | " + other + " " + other, i.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
	}

	@Test
	public void tellAFriendTypes() throws Exception {
		MainActivity a = start();
		tools(a, "<tell_a_friend type='kindle'/>").getWrapperInstance(TellAFriendWrapper.class).sendmail("S", "%s %s");
		String game = "http://www.amazon.com/gp/mas/dl/android?p=" + a.getPackageName();
		// The kindle type uses an Amazon link, and the second placeholder gets it with
		// "&showAll=1" added.
		assertEquals(game + " " + game + "&showAll=1", mail(a).getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
		// An unknown type and a missing type both make init throw.
		for (String bad : new String[] {"<tell_a_friend type='x'/>", "<tell_a_friend/>"}) {
			try {
				tools(a, bad);
				fail(bad);
			} catch (IllegalStateException expected) {
			}
		}
	}

	/**
	 * Opens the dialog through the wrapper and then builds the started RateMyAppActivity from that
	 * same intent.
	 */
	private static RateMyAppActivity dialog(MainActivity a) {
		w(RateMyApp.class).rateMyApp("Head", "Text", "No", "Rate", "Later");
		Intent i = next(a);
		assertEquals(RateMyAppActivity.class.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(RateMyAppActivity.class, i).setup().get();
	}

	/**
	 * Clicks the button and requires that the dialog finishes itself.
	 */
	private static void click(Activity d, int id) {
		d.findViewById(id).performClick();
		assertTrue(d.isFinishing());
	}

	@Test
	public void rateMyAppRateOpensStoreAndMarksRated() throws Exception {
		MainActivity a = start();
		RateMyAppActivity d = dialog(a);
		int icon = Utils.getResourceId(a, "drawable", "icon");
		assertNotEquals(0, icon);
		assertEquals(icon, d.getApplicationInfo().icon);
		int[] ids = {R.id.rate_my_app_header, R.id.rate_text, R.id.button_no_thanks, R.id.button_rate_it,
				R.id.button_remind_me_later};
		String[] texts = {"Head", "Text", "No", "Rate", "Later"};
		for (int k = 0; k < ids.length; k++) {
			// The five strings passed to rateMyApp fill the header, text and three buttons in
			// order.
			assertEquals(texts[k], ((TextView) d.findViewById(ids[k])).getText().toString());
		}
		click(d, R.id.button_rate_it);
		assertEquals("market://details?id=" + a.getPackageName(), next(a).getDataString());
		assertTrue(w(RateMyApp.class).isRated());
		assertEquals(Arrays.asList("RateIT_Yes"), events());
		w(RateMyApp.class).rateMyApp("Head", "Text", "No", "Rate", "Later");
		// Once rated, asking again starts no dialog.
		assertNull(next(a));
	}

	@Test
	public void rateMyAppLaterAndNoThanks() throws Exception {
		MainActivity a = start();
		click(dialog(a), R.id.button_remind_me_later);
		// "Later" leaves the app unrated and opens nothing; "No thanks" marks it rated without
		// opening the store. Each button sends its own event.
		assertFalse(w(RateMyApp.class).isRated());
		click(dialog(a), R.id.button_no_thanks);
		assertTrue(w(RateMyApp.class).isRated());
		assertNull(next(a));
		assertEquals(Arrays.asList("RateIT_Later", "RateIT_No"), events());
	}

	@Test
	public void newsletterSubscriptionScreen() throws Exception {
		MainActivity a = start();
		w(NewsletterWrapper.class).subscribe();
		Intent i = next(a);
		assertEquals(SubscriberActivity.class.getName(), i.getComponent().getClassName());
		// The subscription screen gets the product name from the app's settings.
		assertEquals("Test Game", i.getStringExtra(SubscriberActivity.EXTRA_PRODUCT_NAME));
	}

	@Test
	public void marketingScreensAndMoreGamesAfterFiveMinutesAway() throws Exception {
		ActivityController<MainActivity> c = GameHost.start();
		MainActivity a = c.get();
		while (next(a) != null) {
		}
		AlawarMarketingWrapper m = w(AlawarMarketingWrapper.class);
		m.showMoreApps();
		assertEquals(MoreGamesActivity.class.getName(), next(a).getComponent().getClassName());
		m.showFeedback();
		assertEquals(FeedbackActivity.class.getName(), next(a).getComponent().getClassName());
		// The callbacks read System.currentTimeMillis (not faked here): time away = pause time moved back.
		Field f = AlawarMarketingWrapper.class.getDeclaredField("mLifecycleCallbacks");
		f.setAccessible(true);
		Object cb = f.get(m);
		Field start = cb.getClass().getDeclaredField("mStartTime");
		start.setAccessible(true);
		c.pause();
		// Moving the stored time back 299 s keeps the time away under 300 s, so resuming shows
		// nothing; after the next pause, 301 s goes past it and More Games opens.
		start.setLong(cb, start.getLong(cb) - 299000);
		c.resume().pause();
		assertNull(next(a));
		start.setLong(cb, start.getLong(cb) - 301000);
		c.resume();
		assertEquals(MoreGamesActivity.class.getName(), next(a).getComponent().getClassName());
	}
}
