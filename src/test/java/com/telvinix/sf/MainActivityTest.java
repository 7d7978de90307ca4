package com.telvinix.sf;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.view.SurfaceHolder;
import android.view.ViewConfiguration;

import com.telvinix.tools.TelvinixTools;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private ActivityController<MainActivity> c;

	@Before
	public void start() throws Exception {
		c = GameHost.start();
	}

	@After
	public void end() {
		// Runs even when a test relaunched the activity, because the thread is held in a static
		// field, not on the controller.
		MainActivity.gameThread.requestExit();
	}

	private GameView view;
	/**
	 * Event times start at the current uptime. Each touch adds 10 ms, so every event is later than
	 * the one before it.
	 */
	private long time = SystemClock.uptimeMillis();

	/**
	 * Takes one x,y pair per pointer and gives the pointers ids 0, 1 and so on. For example,
	 * touch(ACTION_MOVE, 50, 400, 250, 400) moves pointer 0 to (50,400) and pointer 1 to
	 * (250,400).
	 */
	private void touch(int action, float... xy) {
		int n = xy.length / 2;
		PointerProperties[] props = new PointerProperties[n];
		PointerCoords[] coords = new PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		time += 10;
		// Down time and event time are the same, and there are no meta or button states and no
		// edge flags.
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	/**
	 * Resets the event clock after idling so the next touch comes after the wait, as the gesture
	 * detection measures time.
	 */
	private void idle(long ms) throws InterruptedException {
		GameHost.run(ms);
		time = SystemClock.uptimeMillis();
	}

	@Test(timeout = 20000)
	public void touchesAndGesturesReachTheGame() throws Exception {
		view = GameHost.gameView(c.get());
		GameHost.makeSurface(view, 480, 800);
		GameHost.awaitNative("runGame start");
		// Waiting longer than the double-tap timeout lets a single tap be confirmed and keeps the
		// next gesture from being read as its second tap.
		int tapWait = ViewConfiguration.getDoubleTapTimeout() + 50;

		touch(MotionEvent.ACTION_DOWN, 100, 200);
		touch(MotionEvent.ACTION_UP, 100, 200);
		idle(tapWait);
		GameHost.awaitNative("onTap(100.0, 200.0)");
		// A touch report carries the pointer count followed by lists of x and y values.
		GameHost.awaitNative("onTouchBegin(1, [100], [200], 0)");
		GameHost.awaitNative("onTouchEnd(1, [100], [200], 0)");

		idle(tapWait);
		touch(MotionEvent.ACTION_DOWN, 50, 60);
		touch(MotionEvent.ACTION_UP, 50, 60);
		idle(60);
		// This second tap starts only 60 ms after the first, which is inside the double-tap
		// timeout.
		touch(MotionEvent.ACTION_DOWN, 50, 60);
		touch(MotionEvent.ACTION_UP, 50, 60);
		GameHost.awaitNative("onDoubleTap(50.0, 60.0)");

		idle(tapWait);
		touch(MotionEvent.ACTION_DOWN, 10, 300);
		touch(MotionEvent.ACTION_MOVE, 100, 300);
		touch(MotionEvent.ACTION_MOVE, 200, 300);
		touch(MotionEvent.ACTION_UP, 200, 300);
		// The drag is first reported at the first move, to x=100, not at the press at x=10. Its
		// last number then counts 1, 2 and 3 through begin, move and release.
		GameHost.awaitNative("onDrag(100.0, 300.0, 0, 1)");
		GameHost.awaitNative("onDrag(200.0, 300.0, 0, 2)");
		GameHost.awaitNative("onDrag(200.0, 300.0, 0, 3)");
		GameHost.awaitNative("onTouchMove(1, [200], [300], 0)");

		idle(tapWait);
		touch(MotionEvent.ACTION_DOWN, 100, 400);
		// The pointer index is shifted into the action, so this marks pointer 1 going down at
		// (200,400) while pointer 0 stays at (100,400).
		touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 400, 200, 400);
		touch(MotionEvent.ACTION_MOVE, 50, 400, 250, 400);
		touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50, 400, 250, 400);
		touch(MotionEvent.ACTION_UP, 50, 400);
		GameHost.awaitNative("onTouchBegin(2, [100,200], [400,400], 0)");
		// The fingers start 100 apart around a centre of (150,400). Moving them to 50 and 250
		// doubles the distance to a scale of 2.0 with the same centre, and lifting a finger ends
		// the pinch with last number 3.
		GameHost.awaitNative("onPinch(1.0, 150.0, 400.0, 0.0, 1)");
		GameHost.awaitNative("onPinch(2.0, 150.0, 400.0, 0.0, 2)");
		GameHost.awaitNative("onPinch(2.0, 150.0, 400.0, 0.0, 3)");
	}

	/**
	 * Checks the log once without waiting, unlike awaitNative, so it suits checks that a message
	 * is absent.
	 */
	private static boolean logged(String prefix) {
		for (String m : GameHost.nativeLog()) {
			if (m.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

	private static SurfaceHolder.Callback[] callbacks(GameView view) {
		return shadowOf(view).getFakeSurfaceHolder().getCallbacks().toArray(new SurfaceHolder.Callback[0]);
	}

	@Test
	public void startLoadsEveryWrapperNamedInGameXml() throws Exception {
		// The registry is read by reflection from WrappersConstructor's static map. Its values
		// must be exactly the keys of the wrappers TelvinixTools loaded: none missing and none
		// extra.
		Field f = Class.forName("com.telvinix.tools.WrappersConstructor").getDeclaredField("wrappersMap");
		f.setAccessible(true);
		Map<?, ?> registry = (Map<?, ?>) f.get(null);
		assertEquals(new HashSet<Object>(registry.values()),
				TelvinixTools.getTelvinixToolsInstance().getWrappersMap().keySet());
		assertNotNull(GameHost.gameView(c.get()));
	}

	@Test(timeout = 20000)
	public void startedGameLoopDrawsFramesAndEndsOnExit() throws Exception {
		GameHost.makeSurface(GameHost.gameView(c.get()), 480, 800);
		GameHost.awaitNative("runGame start");
		GameHost.awaitNative("onRenderRectChanged(480, 800)");
		GameHost.awaitNative("appDraw frame");
		MainActivity.gameThread.requestExit();
		// These checks come straight after requestExit, so they expect it to return only once the
		// game has logged stop() and its end. The absence of the 0-frame ending shows that frames
		// were counted.
		assertTrue(logged("stop()"));
		assertFalse(logged("runGame end (0 frames)"));
		assertTrue(logged("runGame end"));
	}

	@Test(timeout = 20000)
	public void relaunchInSameProcessStartsGameAndRotationResizes() throws Exception {
		GameHost.makeSurface(GameHost.gameView(c.get()), 480, 800);
		GameHost.awaitNative("appDraw frame");
		c.pause().stop().destroy();
		ShadowLog.clear();

		// Builds a second activity without GameHost.reset, so the static state of the first launch
		// is still set, as in a relaunch in the same process.
		c = Robolectric.buildActivity(MainActivity.class).setup();
		assertFalse(c.get().isFinishing());
		GameView view = GameHost.gameView(c.get());
		GameHost.makeSurface(view, 480, 800);
		GameHost.awaitNative("appDraw frame");

		MainActivity before = c.get();
		Configuration landscape = new Configuration(before.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		c.configurationChange(landscape);
		// Getting the same instance back means the configuration change did not recreate the
		// activity.
		assertSame(before, c.get());
		for (SurfaceHolder.Callback cb : callbacks(view)) {
			cb.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, 800, 480);
		}
		GameHost.awaitNative("onRenderRectChanged(800, 480)");
		// The log was cleared before the relaunch, so a single start means the rotation resized
		// the running game instead of starting another.
		assertEquals(1, GameHost.nativeLog().stream().filter(m -> m.startsWith("runGame start")).count());
	}

	@Test(timeout = 20000)
	public void lifecycleReachesGameAndExitFinishes() throws Exception {
		MainActivity a = c.get();
		GameView view = GameHost.gameView(a);
		GameHost.makeSurface(view, 480, 800);
		GameHost.awaitNative("appDraw frame");
		c.pause();
		GameHost.awaitNative("pause()");
		// The surface size changes while the game is paused, and the new size must still reach the
		// game after resume.
		for (SurfaceHolder.Callback cb : callbacks(view)) {
			cb.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, 800, 480);
		}
		c.resume();
		GameHost.awaitNative("resume()");
		GameHost.awaitNative("onRenderRectChanged(800, 480)");

		for (SurfaceHolder.Callback cb : callbacks(view)) {
			cb.surfaceDestroyed(view.getHolder());
		}
		ShadowLog.clear();
		// Runs for over a second with no surface to show that the loop does not draw until a new
		// surface arrives.
		GameHost.run(1100);
		assertFalse("drew without a surface", logged("appDraw"));
		for (SurfaceHolder.Callback cb : callbacks(view)) {
			cb.surfaceCreated(view.getHolder());
			cb.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, 480, 800);
		}
		GameHost.awaitNative("onRenderRectChanged(480, 800)");
		GameHost.awaitNative("appDraw frame");

		TelvinixTools tools = TelvinixTools.getTelvinixToolsInstance();
		tools.showWaitActivity();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowLog.clear();
		// While the wait screen is up, back is not used to finish the activity. It reaches the
		// ChartboostStandIn first, which logs it.
		a.onBackPressed();
		assertFalse(a.isFinishing());
		assertEquals("onBackPressed", ShadowLog.getLogsForTag("ChartboostStandIn").get(0).msg);
		tools.hideWaitActivity();
		shadowOf(Looper.getMainLooper()).idle();

		MainActivity.gameThread.stopGame();
		// stopGame finishes the activity only after the main looper has run what it posted.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
		c.pause().stop().destroy();
		assertTrue(logged("runGame end"));
	}

	@Test(timeout = 20000)
	public void lifecycleCallsReturnAfterTheGameThrew() throws Exception {
		// A game whose runGame throws straight away, so its thread dies at start.
		GameThread game = new GameThread() {
			@Override
			public void runGame() {
				throw new IllegalStateException("game crashed");
			}
		};
		game.onViewCreated(GameHost.gameView(c.get()), null, 0);
		game.surfaceCreated();
		// surfaceChanged starts the game and runs on a daemon thread, so a hang there cannot hold
		// up the test.
		Thread start = new Thread(() -> game.surfaceChanged(480, 800));
		start.setDaemon(true);
		start.start();
		Field f = GameThread.class.getDeclaredField("mThread");
		f.setAccessible(true);
		((Thread) f.get(game)).join(5000);
		Thread pause = new Thread(game::onPause);
		pause.setDaemon(true);
		pause.start();
		pause.join(5000);
		assertFalse("pause waited for a game thread that had died", pause.isAlive());
	}

	@Test(timeout = 20000)
	public void gameThreadServices() throws Exception {
		MainActivity a = c.get();
		GameHost.makeSurface(GameHost.gameView(a), 480, 800);
		GameThread game = MainActivity.gameThread;

		// Capacity 1 is enough for the single name the posted task records. The poll below waits
		// up to 5 s for it.
		final ArrayBlockingQueue<String> ran = new ArrayBlockingQueue<String>(1);
		game.post(new Runnable() {
			@Override
			public void run() {
				ran.add(Thread.currentThread().getName());
			}
		});
		assertEquals("GameThread", ran.poll(5, TimeUnit.SECONDS));

		game.showMessage("Caption", "Text");
		game.showLink("https://example.com/page");
		// Both requests are posted to the UI thread, so the main looper has to run before the
		// dialog and the intent can be seen.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		assertEquals("Caption", shadowOf(d).getTitle().toString());
		assertEquals("Text", shadowOf(d).getMessage().toString());
		Intent link = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("https://example.com/page", link.getDataString());

		assertEquals(a.getFilesDir().getAbsolutePath(), game.getFilesDir());
		assertEquals(a.getExternalFilesDir(null).getAbsolutePath(), game.getExternalsFilesDir());
		assertArrayEquals(new int[] { 480, 800 }, game.getScreenSize());
		assertEquals(a.getPackageResourcePath(), game.getResourcesPackagePath());
		Locale old = Locale.getDefault();
		// The default locale is process-wide, so it is restored in finally even if the check
		// fails.
		Locale.setDefault(Locale.FRANCE);
		try {
			assertEquals("fr", game.getSystemLanguage());
		} finally {
			Locale.setDefault(old);
		}
	}

	@Test(timeout = 20000)
	public void gameThreadRequestsBeforeStart() throws Exception {
		GameView view = GameHost.gameView(c.get());
		SurfaceHolder h = view.getHolder();
		// Pausing before any surface exists means the game must start in a paused state later.
		c.pause();
		for (SurfaceHolder.Callback cb : callbacks(view)) {
			cb.surfaceChanged(h, PixelFormat.RGBA_8888, 480, 800);
		}
		GameHost.run(100);
		assertFalse("started before surfaceCreated", logged("runGame"));
		for (SurfaceHolder.Callback cb : callbacks(view)) {
			cb.surfaceCreated(h);
			// A width of 0 is not enough to start the game, even with a surface.
			cb.surfaceChanged(h, PixelFormat.RGBA_8888, 0, 800);
		}
		GameHost.run(100);
		assertFalse("started with zero width", logged("runGame"));
		// The starting call runs on its own daemon thread, so a start that waits forever on a
		// paused game fails the check below instead of hanging the test.
		Thread t = new Thread(() -> {
			for (SurfaceHolder.Callback cb : callbacks(view)) {
				cb.surfaceChanged(h, PixelFormat.RGBA_8888, 480, 800);
			}
		});
		t.setDaemon(true);
		t.start();
		t.join(5000);
		assertFalse("start of a game paused before start hung", t.isAlive());
		GameHost.awaitNative("onRenderRectChanged(480, 800)");
		// The size is reported but no frame is drawn until the resume below.
		GameHost.run(1100);
		assertFalse("paused before start but drew", logged("appDraw"));
		c.resume();
		GameHost.awaitNative("resume()");
		GameHost.awaitNative("appDraw frame");
	}
}
