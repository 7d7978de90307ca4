/*
 * Tests TwitterWrapper against the shared TwitterApiStandIn, which keeps each status it receives
 * along with its text, media size and access token. start launches the app through GameHost and
 * clears the kept statuses. signInInBrowser acts as the browser: it waits for the sign-in intent,
 * follows it over HTTP and returns the redirect to the activity as a new intent. The tests check
 * that a tweet or photo requested before sign-in is held and sent once sign-in completes. They
 * also check that a stored token the server refuses is blanked in the twitter_preferences file, so
 * sign-in is asked for again.
 */
package com.telvinix.twitter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.telvinix.sf.GameHost;
import com.telvinix.sf.MainActivity;
import com.telvinix.tools.TelvinixTools;
import com.telvinix.twitter.stub.TwitterApiStandIn;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TwitterWrapperTest {
	private ActivityController<MainActivity> controller;
	private TwitterApiStandIn api;
	private TwitterWrapper tw;

	private void start() throws Exception {
		controller = GameHost.start();
		api = TwitterApiStandIn.shared();
		// The shared object keeps statuses across tests, so they are cleared before each test
		// reads them.
		api.clearStatuses();
		tw = TelvinixTools.getTelvinixToolsInstance().getWrapperInstance(TwitterWrapper.class);
	}

	@After
	public void stop() {
		controller.pause().stop().destroy();
	}

	/** Plays the browser: opens the sign-in page the wrapper started and returns to the app. */
	private void signInInBrowser() throws Exception {
		Intent browser = null;
		// The sign-in page is not started at once, so this polls up to 500 rounds of
		// GameHost.run(10) until an intent appears.
		for (int i = 0; i < 500 && browser == null; i++) {
			GameHost.run(10);
			browser = shadowOf(controller.get()).getNextStartedActivity();
		}
		Uri page = browser.getData();
		assertTrue(page.toString(), page.toString().startsWith(api.getBaseUrl() + "oauth/authenticate?"));
		HttpURLConnection c = (HttpURLConnection) new URL(page.toString()).openConnection();
		// Redirects are not followed, so the 302 and its Location header can be read; that
		// Location is handed back to the activity as a VIEW intent, as a browser returning to the
		// app would.
		c.setInstanceFollowRedirects(false);
		assertEquals(302, c.getResponseCode());
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(c.getHeaderField("Location"))));
	}

	private SharedPreferences prefs() {
		return controller.get().getSharedPreferences("twitter_preferences", 0);
	}

	@Test(timeout = 20000)
	public void tweetAndPhotoAfterBrowserSignIn() throws Exception {
		start();
		// Before sign-in the tweet returns false and nothing is sent; after sign-in the held tweet
		// goes out exactly once and is reported as onTweet(5, "") with no onTweet(-1, ...).
		assertFalse(tw.tweet("hello", 5));
		assertTrue(api.getStatuses().isEmpty());
		signInInBrowser();
		List<TwitterApiStandIn.ReceivedStatus> sent = api.getStatuses();
		assertEquals(1, sent.size());
		assertEquals("hello", sent.get(0).text);
		assertEquals(1, GameHost.nativeLog().stream().filter(m -> m.equals("onTweet(5, \"\")")).count());
		assertFalse(GameHost.nativeLog().stream().anyMatch(m -> m.startsWith("onTweet(-1, ")));

		File image = new File(controller.get().getFilesDir(), "shot.png");
		Files.write(image.toPath(), new byte[] {1, 2, 3, 4, 5});
		// After sign-in, publishPhoto returns true and the status is already recorded when it
		// returns; mediaBytes 5 matches the five bytes written.
		assertTrue(tw.publishPhoto(image.getPath(), "pic", 6));
		sent = api.getStatuses();
		assertEquals(2, sent.size());
		assertEquals("pic", sent.get(1).text);
		assertEquals(5, sent.get(1).mediaBytes);
		// The second status reuses the access token that the first sign-in produced.
		assertEquals(sent.get(0).accessToken, sent.get(1).accessToken);
		assertTrue(GameHost.nativeLog().contains("onTweet(6, \"\")"));

		tw.OpenPage();
		assertEquals("https://example.com/telvinix", shadowOf(controller.get()).getNextStartedActivity().getDataString());
	}

	@Test(timeout = 20000)
	public void refusedTokenIsClearedAndSignInAskedAgain() throws Exception {
		start();
		// commit writes synchronously, so the wrapper reads this token on the very next call.
		prefs().edit().putString("oauth_token", "1-kept").putString("oauth_token_secret", "s").commit();
		assertFalse(tw.tweet("refused", 3));
		// The refused token is overwritten with an empty string rather than removed, so getString
		// returns "" and not the null default.
		assertEquals("", prefs().getString("oauth_token", null));
		assertTrue(api.getStatuses().isEmpty());

		File image = new File(controller.get().getFilesDir(), "shot.png");
		Files.write(image.toPath(), new byte[] {9, 9, 9});
		prefs().edit().putString("oauth_token", "1-kept").putString("oauth_token_secret", "s").commit();
		assertFalse(tw.publishPhoto(image.getPath(), "refused", 8));
		assertEquals("", prefs().getString("oauth_token", null));
		assertFalse(GameHost.nativeLog().stream().anyMatch(m -> m.startsWith("onTweet(3, ") || m.startsWith("onTweet(8, ")));
		// The requests refused with ids 3 and 8 are dropped; only this later one is held and sent
		// after sign-in, with the three bytes of the file, and reported once as onTweet(4, ...).
		assertFalse(tw.publishPhoto(image.getPath(), "later", 4));
		signInInBrowser();
		assertEquals("later", api.getStatuses().get(0).text);
		assertEquals(3, api.getStatuses().get(0).mediaBytes);
		assertEquals(1, GameHost.nativeLog().stream().filter(m -> m.startsWith("onTweet(4, ")).count());
	}
}
