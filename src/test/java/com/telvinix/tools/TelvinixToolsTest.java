/*
 * Robolectric tests of TelvinixTools, the object that loads wrappers from XML settings and passes
 * activity calls on to them. The first test starts MainActivity through GameHost.start. It checks
 * that the unnamed lookup and the lookup by the empty name return the same instance. It also
 * checks that a wrapper put into the wrapper map afterwards receives lifecycle, result, intent and
 * purchase calls in order. Other tests build named instances from hand-written settings to see
 * which tags load and where loading stops, add and remove the wait overlay on the game view, and
 * read the VIEW intents that URL and store-page calls start.
 */
package com.telvinix.tools;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.telvinix.GameActivity;
import com.telvinix.PostCallback;
import com.telvinix.cuebiq.CuebiqWrapper;
import com.telvinix.flurry.FlurryAgentWrapper;
import com.telvinix.message.PurchaseMessage;
import com.telvinix.purchase.manager.PurchaseManager;
import com.telvinix.sf.GameHost;
import com.telvinix.sf.MainActivity;
import com.telvinix.support.SupportWrapper;

import java.io.ByteArrayInputStream;
import java.util.Collections;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.w3c.dom.Node;

@RunWith(RobolectricTestRunner.class)
public class TelvinixToolsTest {

	/**
	 * Each override appends one word to calls, so a single string comparison checks both which
	 * callbacks ran and in what order; intent, purchase and result entries also carry the action,
	 * id or request/result codes.
	 */
	static class Recorder extends TelvinixWrapper {
		final StringBuilder calls = new StringBuilder();

		@Override public void onPause() { calls.append("pause "); }
		@Override public void onStop() { calls.append("stop "); }
		@Override public void onRestart() { calls.append("restart "); }
		@Override public void onStart() { calls.append("start "); }
		@Override public void onResume() { calls.append("resume "); }
		@Override public void onDestroy() { calls.append("destroy "); }
		@Override public void onSaveInstanceState(Bundle b) { calls.append("save "); }
		@Override public void onNewIntent(Intent i) { calls.append("intent:" + i.getAction() + " "); }
		@Override public void processMessage(PurchaseMessage m) { calls.append("purchase:" + m.getId() + " "); }
		@Override public void handleActivityResult(int req, int res, Intent d) {
			calls.append("result:" + req + "/" + res + " ");
		}
	}

	/**
	 * Wraps the fragment in a <tools> root and returns that root, the element initApplication and
	 * init read; for example "<bogus/>" becomes <tools><bogus/></tools>.
	 */
	private static Node tools(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(("<tools>" + xml + "</tools>").getBytes("UTF-8")))
				.getDocumentElement();
	}

	@Test(timeout = 20000)
	public void wrappersLoadFromSettingsAndGetEveryCall() throws Exception {
		ActivityController<MainActivity> c = GameHost.start();
		TelvinixTools tools = TelvinixTools.getTelvinixToolsInstance("");
		assertSame(tools, TelvinixTools.getTelvinixToolsInstance());
		// The count of 17 is what the app's own settings are expected to load.
		assertEquals(17, tools.getWrappersMap().size());
		FlurryAgentWrapper flurry = tools.getWrapperInstance(FlurryAgentWrapper.class);
		assertSame(flurry, flurry.getInstance());
		Recorder r = new Recorder();
		// The recorder is added to the map only after loading, so it sees only calls made from
		// here on; that is why the expected string starts at pause rather than create.
		tools.getWrappersMap().put(Recorder.class, r);

		// The controller's restart runs onRestart and then onStart, which is why "restart start"
		// appears together in the expected string.
		c.pause().stop().restart().resume();
		shadowOf(c.get()).callOnActivityResult(7, 3, null);
		c.newIntent(new Intent("ping"));
		// A successful purchase reported to PurchaseManager must reach every wrapper's
		// processMessage, showing up here as "purchase:sku".
		PurchaseManager.onSuccessfull("sku", PurchaseMessage.create().setId("sku"));
		c.saveInstanceState(new Bundle()).pause().stop().destroy();
		assertEquals("pause stop restart start resume result:7/3 intent:ping purchase:sku "
				+ "save pause stop destroy ", r.calls.toString());
	}

	@Test
	public void loadingSkipsUnknownNamesAndStopsOnFailingWrapper() throws Throwable {
		ActivityController<MainActivity> c = GameHost.start();
		// Constructing with a name registers the instance under that name; a name that was never
		// constructed looks up as null.
		TelvinixTools tools = new TelvinixTools("second");
		assertSame(tools, TelvinixTools.getTelvinixToolsInstance("second"));
		assertNull(TelvinixTools.getTelvinixToolsInstance("none"));
		// A newer instance with the same name takes over the registration, and finalizing the
		// older one must not remove the newer one.
		TelvinixTools replaced = new TelvinixTools("second");
		tools = new TelvinixTools("second");
		replaced.finalize();
		assertSame(tools, TelvinixTools.getTelvinixToolsInstance("second"));
		tools.setApplicationContext(c.get().getApplicationContext());
		// Holds one unknown tag and one tell_a_friend with an unknown type, so skipping and
		// failing can be checked separately.
		Node settings = tools("<bogus/><tell_a_friend type='unknown'/>");
		tools.initApplication(settings);
		// The unknown tag is skipped without error, leaving a single entry in the map.
		assertEquals(1, tools.getWrappersMap().size());
		assertNull(tools.getWrapperInstance(CuebiqWrapper.class));
		tools.setGameActivity(c.get());
		try {
			// The tell_a_friend type is checked in init, not initApplication, and the exception
			// message ends with the tag name.
			tools.init(settings);
			fail("unknown tell-a-friend type accepted");
		} catch (IllegalStateException e) {
			assertTrue(e.getMessage().endsWith("tell_a_friend"));
		}

		TelvinixTools noKey = new TelvinixTools("third");
		// A package name the test expects to have no Cuebiq key, so loading <cuebiq/> throws.
		noKey.setApplicationContext(new ContextWrapper(c.get().getApplicationContext()) {
			@Override
			public String getPackageName() {
				return "no.such.package";
			}
		});
		try {
			noKey.initApplication(tools("<support/><cuebiq/><flurry/>"));
			fail("cuebiq loaded without a key");
		} catch (IllegalStateException e) {
			// Tags load in document order and loading stops at the one that throws: support is in
			// the map, cuebiq is not, and flurry after it is never reached.
			assertEquals(Collections.singleton(SupportWrapper.class), noKey.getWrappersMap().keySet());
		}
		c.pause().stop().destroy();
	}

	@Test(timeout = 20000)
	public void waitOverlayCoversGameViewAndTakesBackPress() throws Exception {
		ActivityController<MainActivity> c = GameHost.start();
		MainActivity activity = c.get();
		TelvinixTools tools = TelvinixTools.getTelvinixToolsInstance();
		ViewGroup view = (ViewGroup) activity.getView();
		int children = view.getChildCount();
		// Showing twice must still add only one overlay. The main looper is idled before counting
		// children because the change is only seen after it runs.
		tools.showWaitActivity();
		tools.showWaitActivity();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(children + 1, view.getChildCount());
		LinearLayout overlay = (LinearLayout) view.getChildAt(children);
		assertTrue(overlay.getChildAt(0) instanceof ProgressBar);
		// While the overlay is up, TelvinixTools claims the back press, and the activity's own
		// back press then does not finish it.
		assertTrue(tools.onBackPressed());
		activity.onBackPressed();
		assertFalse(activity.isFinishing());

		// A second hide after the overlay is gone must do nothing, leaving the child count back
		// where it started.
		tools.hideWaitActivity();
		tools.hideWaitActivity();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(children, view.getChildCount());
		tools.showWaitActivity();
		shadowOf(Looper.getMainLooper()).idle();
		// Showing again reuses the same overlay object rather than building a new one.
		assertSame(overlay, view.getChildAt(children));
		c.pause().stop().destroy();
	}

	/**
	 * Its application context returns resources whose getIdentifier gives a platform drawable id
	 * for "wait_layout" and 0 for any other name, so the overlay finds an image to show.
	 */
	public static class Host extends Activity {
		@Override
		public Context getApplicationContext() {
			// Captured from the activity's own resources outside the wrappers, so the nested
			// Resources is built from them rather than from itself.
			final Resources base = super.getResources();
			return new ContextWrapper(super.getApplicationContext()) {
				@Override
				public Resources getResources() {
					return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
						@Override
						public int getIdentifier(String name, String type, String pkg) {
							return "wait_layout".equals(name) ? android.R.drawable.star_on : 0;
						}
					};
				}
			};
		}
	}

	@Test
	public void waitOverlayShowsCustomDrawable() throws Exception {
		final Activity host = Robolectric.buildActivity(Host.class).setup().get();
		final FrameLayout frame = new FrameLayout(host);
		TelvinixTools tools = new TelvinixTools("custom");
		tools.setGameActivity(new GameActivity() {
			public Activity getActivity() { return host; }
			public View getView() { return frame; }
			public PostCallback getCallback() { return null; }
		});
		tools.showWaitActivity();
		shadowOf(Looper.getMainLooper()).idle();
		View image = ((LinearLayout) frame.getChildAt(0)).getChildAt(0);
		assertNotNull(((ImageView) image).getDrawable());
		// The expected width is 150 dp in pixels, truncated by the int cast: density 1.0 gives 150
		// and 1.5 gives 225.
		assertEquals((int) (150 * host.getResources().getDisplayMetrics().density), image.getLayoutParams().width);
	}

	@Test
	public void openUrlMarketPageAndVersion() throws Exception {
		ActivityController<MainActivity> c = GameHost.start();
		TelvinixTools tools = TelvinixTools.getTelvinixToolsInstance();
		// Drains the activities started during startup, so the loop below reads only the intents
		// from this test.
		while (shadowOf(c.get()).getNextStartedActivity() != null) {
		}
		tools.openURL("https://example.com/a");
		// An empty package name falls back to the app's own package, com.telvinix.sf, as the
		// expected URLs show.
		tools.openMarketPage("");
		tools.openMarketPage("com.other");
		String store = "https://play.google.com/store/apps/details?id=";
		// The URLs are listed newest first, the order in which getNextStartedActivity hands them
		// out.
		for (String url : new String[] { store + "com.other", store + "com.telvinix.sf", "https://example.com/a" }) {
			Intent intent = shadowOf(c.get()).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertEquals(url, intent.getDataString());
		}
		assertEquals("1.0.1", tools.getApplicationVersion());
		c.pause().stop().destroy();
	}
}
