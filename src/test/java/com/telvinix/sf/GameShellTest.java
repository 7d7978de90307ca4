/*
 * Checks four parts of the shell one at a time, without a running game loop: what the pinch
 * recognizer reports to the native game's log, the depth EglHelper chooses, the AudioTrack
 * wrapper's control of the platform track it holds, and WaitActivity's spinner and back key. Only
 * the pinch test reads the shared log through GameHost, so it clears that log first.
 */
package com.telvinix.sf;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.telvinix.WaitActivity;
import com.telvinix.sf.gestures.PinchGestureRecognizer;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GameShellTest {
	@Test
	public void pinchIgnoresThirdFinger() throws Exception {
		// Loads MainActivity so its static initializer has run before the recognizer reports
		// anything.
		Class.forName(MainActivity.class.getName());
		// Clears the log so the comparison below sees only this test's messages.
		ShadowLog.clear();
		PinchGestureRecognizer pinch = new PinchGestureRecognizer();
		pinch.onTouchBegin(0, 0, 0);
		pinch.onTouchBegin(1, 100, 0);
		// A third finger does not join the pinch, so its begin, move and end below add nothing to
		// the log.
		pinch.onTouchBegin(2, 500, 500);
		pinch.onTouchMove(2, 600, 600);
		pinch.onTouchEnd(2, 600, 600);
		pinch.onTouchMove(1, 200, 0);
		pinch.onTouchEnd(1, 200, 0);
		pinch.onTouchBegin(3, 0, 50);
		// Fingers at (0,0) and (100,0) give scale 1.0 and centre (50,0). Moving finger 1 to
		// (200,0) doubles the distance, so the scale is 2.0 and the centre is (100,0). Lifting
		// finger 1 repeats those values with last number 3. Finger 3 at (0,50) then pairs with
		// finger 0, which restarts at 1.0 with centre (0,25).
		assertArrayEquals(new Object[] { "onPinch(1.0, 50.0, 0.0, 0.0, 1)", "onPinch(2.0, 100.0, 0.0, 0.0, 2)",
				"onPinch(2.0, 100.0, 0.0, 0.0, 3)", "onPinch(1.0, 0.0, 25.0, 0.0, 1)" },
				GameHost.nativeLog().toArray());
	}

	@Test
	public void chooseDepthRules() {
		EglHelper egl = new EglHelper();
		DisplayMetrics m = new DisplayMetrics();
		m.densityDpi = DisplayMetrics.DENSITY_MEDIUM;
		// A requested depth of 16, 24 or 32 is kept. A request of 0 becomes 16 at medium density
		// and 32 at high density. Null metrics with a request of 8 gives 16.
		assertEquals(24, egl.chooseDepth(m, 24));
		assertEquals(16, egl.chooseDepth(m, 16));
		assertEquals(32, egl.chooseDepth(m, 32));
		assertEquals(16, egl.chooseDepth(m, 0));
		assertEquals(16, egl.chooseDepth(null, 8));
		m.densityDpi = DisplayMetrics.DENSITY_HIGH;
		assertEquals(32, egl.chooseDepth(m, 0));
		assertEquals(16, egl.chooseDepth(m, 16));
	}

	@Test
	public void soundThroughPlatformTrack() throws Exception {
		// The shadow's minimum buffer size is what the wrapper's static getMinBufferSize must pass
		// through.
		ShadowAudioTrack.setMinBufferSize(4096);
		assertEquals(4096, AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO,
				AudioFormat.ENCODING_PCM_16BIT));
		AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO,
				AudioFormat.ENCODING_PCM_16BIT, 4096, android.media.AudioTrack.MODE_STREAM);
		// Reads the wrapped platform track so each state change can be checked on it directly.
		Field f = AudioTrack.class.getDeclaredField("mTrack");
		f.setAccessible(true);
		android.media.AudioTrack platform = (android.media.AudioTrack) f.get(track);
		track.play();
		assertEquals(android.media.AudioTrack.PLAYSTATE_PLAYING, platform.getPlayState());
		// Writing 1024 bytes from offset 512 of a 2048-byte buffer reports all 1024 bytes as
		// written.
		assertEquals(1024, track.write(new byte[2048], 512, 1024));
		assertEquals(android.media.AudioTrack.SUCCESS, track.setStereoVolume(0.5f, 0.25f));
		track.pause();
		assertEquals(android.media.AudioTrack.PLAYSTATE_PAUSED, platform.getPlayState());
		track.stop();
		assertEquals(android.media.AudioTrack.PLAYSTATE_STOPPED, platform.getPlayState());
		track.release();
		assertEquals(android.media.AudioTrack.STATE_UNINITIALIZED, platform.getState());

		// A buffer size of -1 leaves the track unusable. Play does not throw, and write and volume
		// return ERROR_INVALID_OPERATION.
		AudioTrack broken = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO,
				AudioFormat.ENCODING_PCM_16BIT, -1, android.media.AudioTrack.MODE_STREAM);
		broken.play();
		assertEquals(android.media.AudioTrack.ERROR_INVALID_OPERATION, broken.write(new byte[4], 0, 4));
		assertEquals(android.media.AudioTrack.ERROR_INVALID_OPERATION, broken.setStereoVolume(1, 1));
	}

	@Test
	public void waitActivitySpinsUntilCloseAndBackCancels() {
		WaitActivity wait = Robolectric.buildActivity(WaitActivity.class).setup().get();
		// The first child of the content frame is the activity's layout, and the spinner is that
		// layout's first child.
		ViewGroup content = (ViewGroup) ((ViewGroup) wait.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(content.getChildAt(0) instanceof ProgressBar);
		assertFalse(wait.isFinishing());
		// The static close finishes the WaitActivity that is showing.
		WaitActivity.close();
		assertTrue(wait.isFinishing());

		WaitActivity back = Robolectric.buildActivity(WaitActivity.class).setup().get();
		// RESULT_OK is set first, so the RESULT_CANCELED checked below shows that the back key
		// replaces an earlier result.
		back.setResult(Activity.RESULT_OK);
		back.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(back.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
	}
}
