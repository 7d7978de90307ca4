/*
 * Robolectric tests that run the Flurry rewarded video adapter the way the mediation SDK would.
 * The adapter is created by reflection through its static getInstance, and a listener records each
 * callback as a short string. run() idles the main looper and returns the events gathered since
 * the last call. The config singleton's private mJsonSettings field is set to a fresh JSONObject,
 * so each test changes settings by editing that object.
 */
package com.supersonic.adapters.flurry;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.supersonic.mediationsdk.AbstractAdapter;
import com.supersonic.mediationsdk.config.AbstractAdapterConfig;
import com.supersonic.mediationsdk.logger.SupersonicError;
import com.supersonic.mediationsdk.model.Placement;
import com.supersonic.mediationsdk.sdk.RewardedVideoAdapterApi;
import com.supersonic.mediationsdk.sdk.RewardedVideoManagerListener;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FlurryAdapterTest {
	private final List<String> events = new ArrayList<String>();
	private final FlurryConfig config = FlurryConfig.getConfigObj();
	private JSONObject settings;
	private RewardedVideoAdapterApi adapter;
	private Activity activity;

	/** The mediation SDK's part: the settings it received, and the adapter made by reflection. */
	@Before
	public void setUp() throws Exception {
		// Reflection reaches the private field; because config holds this very object, later puts
		// are seen by its checks.
		Field field = AbstractAdapterConfig.class.getDeclaredField("mJsonSettings");
		field.setAccessible(true);
		settings = new JSONObject();
		field.set(config, settings);
		config.setApiKey("flurry-key");
		config.setAdSpace("video_space");
		// Loaded by class name, and the static getInstance(String, String) is invoked with a null
		// receiver.
		adapter = (RewardedVideoAdapterApi) Class.forName("com.supersonic.adapters.flurry.FlurryAdapter")
				.getMethod("getInstance", String.class, String.class).invoke(null, "Flurry", "");
		adapter.setRewardedVideoListener(new RewardedVideoManagerListener() {
			public void onRewardedVideoInitSuccess(AbstractAdapter a) {
				events.add("initSuccess");
			}

			public void onRewardedVideoInitFail(SupersonicError error, AbstractAdapter a) {
				events.add("initFail " + error.getErrorMessage());
			}

			public void onRewardedVideoAdOpened(AbstractAdapter a) {
				events.add("opened");
			}

			public void onRewardedVideoAdClosed(AbstractAdapter a) {
				events.add("closed");
			}

			public void onVideoAvailabilityChanged(boolean available, AbstractAdapter a) {
				events.add("available " + available);
			}

			public void onVideoEnd(AbstractAdapter a) {
				events.add("end");
			}

			public void onRewardedVideoAdRewarded(Placement placement, AbstractAdapter a) {
				events.add("rewarded " + placement.getRewardName());
			}
		});
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private List<String> run() {
		// Runs every task posted to the main looper so queued callbacks fire, then copies and
		// clears the list so each call returns only new events.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> happened = new ArrayList<String>(events);
		events.clear();
		return happened;
	}

	@Test
	public void rewardedVideoThroughFlurry() {
		// In test mode the expected order is init success and availability, then the show sequence
		// ending with the video available again.
		config.setTestMode(true);
		adapter.initRewardedVideo(activity, "app", "user1");
		assertEquals("[initSuccess, available true]", run().toString());
		assertTrue(adapter.isRewardedVideoAvailable());
		adapter.showRewardedVideo("Home");
		assertEquals("[opened, available false, end, rewarded Home, closed, available true]", run().toString());
		assertTrue(adapter.isRewardedVideoAvailable());
	}

	@Test
	public void sessionLimitStopsVideos() throws Exception {
		// With a limit of one, the video is no longer available after a single show, and a new
		// initRewardedVideo makes it available again.
		settings.put("maxVideosPerSession", 1);
		adapter.initRewardedVideo(activity, "app", "user1");
		run();
		adapter.showRewardedVideo("Home");
		assertEquals("[opened, available false, end, rewarded Home, closed]", run().toString());
		assertFalse(adapter.isRewardedVideoAvailable());

		adapter.initRewardedVideo(activity, "app", "user1");
		assertEquals("[initSuccess, available true]", run().toString());
	}

	@Test
	public void configValidation() throws Exception {
		assertTrue(config.isConfigValid().isValid());
		// The string "FALSE" reads as test mode off, and an unchecked value for
		// maxVideosPerIteration leaves the config valid.
		settings.put("testMode", "FALSE").put("maxVideosPerSession", 3).put("maxVideosPerIteration", "any");
		assertTrue(config.isConfigValid().isValid());
		assertFalse(config.isEnabledTestMode());

		// Each pair alone must make the config invalid; the loop puts back the earlier value, and
		// for an absent key opt gives null, so the key is removed again.
		String[][] invalid = { { "apiKey", null }, { "adSpace", " " }, { "testMode", "yes" },
				{ "maxVideosPerSession", "0" }, { "maxVideosPerSession", "many" } };
		for (String[] keyValue : invalid) {
			Object before = settings.opt(keyValue[0]);
			settings.put(keyValue[0], keyValue[1]);
			assertFalse(keyValue[0], config.isConfigValid().isValid());
			settings.put(keyValue[0], before);
		}
		// A Boolean true is rejected, though the string "FALSE" passed earlier.
		settings.put("testMode", true);
		assertFalse(config.isConfigValid().isValid());

		adapter.initRewardedVideo(activity, "app", "user1");
		// Init with an invalid config reports only a failure, carrying the validation message.
		assertEquals("[initFail Flurry - testMode value is not valid]", run().toString());
		settings.remove("adSpace");
		// Once the key is removed, the message is the "(missing)" form.
		assertEquals("Flurry - adSpace value is not valid (missing)",
				config.isConfigValid().getSupersonicError().getErrorMessage());
	}
}
