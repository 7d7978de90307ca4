/*
 * Robolectric tests that start MainActivity through GameHost with a 480 by 800 surface and drive
 * the FacebookWrapper taken from TelvinixTools. shown() idles the main looper and returns the next
 * activity started for a result, or null when none was started. answer() and press() deliver a
 * result back to the game activity. GameHost.awaitNative waits for the expected native call, so
 * each share's outcome is checked by its request number.
 */
package com.telvinix.facebook;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.facebook.FacebookActivity;
import com.facebook.share.widget.ShareDialog;
import com.telvinix.sf.GameHost;
import com.telvinix.sf.MainActivity;
import com.telvinix.tools.TelvinixTools;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class FacebookWrapperTest {
	private ActivityController<MainActivity> controller;
	private ShadowActivity activity;
	private FacebookWrapper fb;

	@Before
	public void start() throws Exception {
		controller = GameHost.start();
		GameHost.makeSurface(GameHost.gameView(controller.get()), 480, 800);
		activity = shadowOf(controller.get());
		fb = TelvinixTools.getTelvinixToolsInstance().getWrapperInstance(FacebookWrapper.class);
	}

	@After
	public void stop() {
		controller.pause().stop().destroy();
	}

	private Intent shown() {
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult started = activity.getNextStartedActivityForResult();
		return started == null ? null : started.intent;
	}

	private void answer(Intent request, int result, String extra, String value) {
		activity.receiveResult(request, result, new Intent().putExtra(extra, value));
	}

	private void press(Intent request, String button) {
		// Builds the real share screen from the request, clicks every Button with the given text,
		// checks that the screen finished, and passes its result code and intent back to the game
		// activity.
		Activity screen = Robolectric.buildActivity(FacebookActivity.class, request).setup().get();
		ArrayList<View> found = new ArrayList<View>();
		screen.getWindow().getDecorView().findViewsWithText(found, button, View.FIND_VIEWS_WITH_TEXT);
		for (View v : found) {
			if (v instanceof Button) {
				v.performClick();
			}
		}
		assertTrue(screen.isFinishing());
		activity.receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	@Test(timeout = 20000)
	public void shareReachesGameAndPageOpens() throws Exception {
		// The app link is expected to be a store search for the package name, and pressing Share
		// reports success for request 7.
		fb.shareAppLinkWithImage("T", "D", "https://example.com/i.png", 7);
		Intent share = shown();
		assertEquals("https://play.google.com/store/search?q=" + controller.get().getPackageName(),
				share.getStringExtra(ShareDialog.EXTRA_LINK));
		assertEquals("https://example.com/i.png", share.getStringExtra(ShareDialog.EXTRA_IMAGE));
		press(share, "Share");
		GameHost.awaitNative("onFacebookSuccessSharing(7, \"\")");

		fb.shareCustomLink("T", "D", "https://example.com/c", 8);
		share = shown();
		assertEquals("https://example.com/c", share.getStringExtra(ShareDialog.EXTRA_LINK));
		// A custom link without an image sends no image extra; Cancel reports failure code 1 for
		// request 8.
		assertNull(share.getStringExtra(ShareDialog.EXTRA_IMAGE));
		press(share, "Cancel");
		GameHost.awaitNative("onFacebookFailSharing(1, 8, \"\")");

		fb.openPage();
		// openPage starts its activity directly, not for a result.
		assertEquals("https://example.com/telvinix", activity.getNextStartedActivity().getDataString());
	}

	@Test(timeout = 20000)
	public void busyErrorAndOfflineSharesFail() throws Exception {
		fb.shareAppLink("T", "D", 9);
		Intent share = shown();
		// Starting a second share while request 9 is pending shows nothing and fails request 10
		// with code 2.
		fb.shareCustomLinkWithImage("T", "D", "https://example.com/c", "https://example.com/i.png", 10);
		assertNull(shown());
		GameHost.awaitNative("onFacebookFailSharing(2, 10, \"\")");
		// An OK result that carries an error extra still counts as failure code 3.
		answer(share, Activity.RESULT_OK, ShareDialog.EXTRA_ERROR, "boom");
		GameHost.awaitNative("onFacebookFailSharing(3, 9, \"\")");

		// A share screen that cannot be shown fails that share and leaves the next one free.
		shadowOf(controller.get().getApplication()).checkActivities(true);
		ComponentName screen = new ComponentName(controller.get(), FacebookActivity.class);
		ActivityInfo info = shadowOf(controller.get().getPackageManager()).removeActivity(screen);
		fb.shareAppLink("T", "D", 12);
		GameHost.awaitNative("onFacebookFailSharing(3, 12, \"\")");
		shadowOf(controller.get().getPackageManager()).addOrUpdateActivity(info);
		fb.shareAppLink("T", "D", 13);
		assertNotNull(shown());

		ConnectivityManager cm = (ConnectivityManager) controller.get().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, request 11 is never shown and fails with code 4.
		shadowOf(cm).setActiveNetworkInfo(null);
		fb.shareAppLink("T", "D", 11);
		assertNull(shown());
		GameHost.awaitNative("onFacebookFailSharing(4, 11, \"\")");
		// In this test no share may ever report success.
		assertFalse(GameHost.nativeLog().toString().contains("onFacebookSuccessSharing"));
	}
}
