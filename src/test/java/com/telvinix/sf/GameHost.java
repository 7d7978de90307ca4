package com.telvinix.sf;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import com.telvinix.playservices.stub.PlayGamesServerStandIn;
import com.telvinix.twitter.stub.TwitterApiStandIn;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Does the host's part that Robolectric leaves out: a fresh start of MainActivity, the game view's
 * surface, and the native game's log.
 */
public final class GameHost {
	public static final String NATIVE_TAG = "NativeGame";

	private GameHost() {
	}

	/** Clears the one-time state of the managers so each run starts as a new process would. */
	public static void reset() throws Exception {
		// Both flags are static fields, so they keep their values from an earlier start unless set
		// back to false here.
		Class<?> resources = Class.forName("com.telvinix.resourcesmanager.ResourcesManager");
		Field inited = resources.getDeclaredField("sIsInited");
		inited.setAccessible(true);
		inited.setBoolean(null, false);
		Field ready = MainActivity.class.getDeclaredField("sResourcesReady");
		ready.setAccessible(true);
		ready.setBoolean(null, false);
		// Later nativeLog and awaitNative calls then see only messages from this run.
		ShadowLog.clear();
	}

	/** Starts MainActivity as Android does: create, start, resume, visible. */
	public static ActivityController<MainActivity> start() throws Exception {
		reset();
		// The loopback servers of the stand-ins, where the settings point the program.
		TwitterApiStandIn.shared();
		PlayGamesServerStandIn.start(RuntimeEnvironment.getApplication());
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	public static GameView gameView(MainActivity activity) {
		ViewGroup layout = (ViewGroup) activity.getView();
		for (int i = 0; i < layout.getChildCount(); i++) {
			View child = layout.getChildAt(i);
			if (child instanceof GameView) {
				return (GameView) child;
			}
		}
		// Only direct children are searched; null when none is a GameView.
		return null;
	}

	/** Creates and sizes the game view's surface, which starts the game loop. */
	public static void makeSurface(GameView view, int width, int height) {
		SurfaceHolder holder = view.getHolder();
		// Each callback gets surfaceCreated before surfaceChanged, the order a real surface
		// follows; with no callbacks registered nothing happens.
		for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
		}
	}

	/** Lets the game thread run for a while and the UI thread handle what it posted. */
	public static void run(long millis) throws InterruptedException {
		// The real sleep lets the game thread, a real thread, advance, while idleFor moves the
		// paused main looper on by the same 10 ms so posted work runs.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
	}

	/** Waits until the native game has logged a message that starts with the prefix. */
	public static String awaitNative(String prefix) throws InterruptedException {
		// 300 rounds of run(10) bound the wait to a little over 3 s; the AssertionError message
		// carries the whole log for diagnosis.
		for (int i = 0; i < 300; i++) {
			for (String message : nativeLog()) {
				if (message.startsWith(prefix)) {
					return message;
				}
			}
			run(10);
		}
		throw new AssertionError("native game never got " + prefix + ", log: " + nativeLog());
	}

	/** What the native game stand-in received, in order. */
	public static List<String> nativeLog() {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(NATIVE_TAG)) {
			// Only INFO entries count; other levels under the same tag are left out.
			if (item.type == Log.INFO) {
				messages.add(item.msg);
			}
		}
		return messages;
	}
}
