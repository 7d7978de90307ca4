/*
 * Runs the nested Session test through JUnitCore, prints any failure traces and exits with 0 when
 * the test passed, otherwise 1. Session starts MainActivity through GameHost, waits for a frame,
 * taps, then pauses, resumes and tears down. It finally prints every line the native game logged,
 * each prefixed with its tag.
 */
package com.telvinix.sf;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the program under Robolectric as Android would, plays a short session and prints what the
 * native game received: frames, a tap, pause, resume and stop.
 */
public final class StartGame {
	public static void main(String[] args) {
		Result result = new JUnitCore().run(Session.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Session {
		@Test
		public void play() throws Exception {
			ActivityController<MainActivity> controller = GameHost.start();
			GameView view = GameHost.gameView(controller.get());
			GameHost.makeSurface(view, 480, 800);
			GameHost.awaitNative("appDraw");

			long now = SystemClock.uptimeMillis();
			// The release comes 50 ms after the press at the same point. Running for 500 ms
			// afterwards gives time for the tap to be confirmed.
			view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 200, 0));
			view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, 200, 0));
			GameHost.run(500);
			GameHost.awaitNative("onTap");

			controller.pause();
			GameHost.run(100);
			controller.resume();
			GameHost.run(300);
			controller.pause().stop().destroy();

			for (String message : GameHost.nativeLog()) {
				System.out.println(GameHost.NATIVE_TAG + ": " + message);
			}
		}
	}
}
