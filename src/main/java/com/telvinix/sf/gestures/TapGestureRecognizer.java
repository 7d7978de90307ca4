/*
 * Sends double taps straight to the application and queues confirmed single taps on the game
 * thread as Tap events; every callback returns false.
 */
package com.telvinix.sf.gestures;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.telvinix.sf.CAndroidApplication;
import com.telvinix.sf.GestureMotionEvent;
import com.telvinix.sf.MainActivity;

public class TapGestureRecognizer implements GestureDetector.OnDoubleTapListener {

	@Override
	public boolean onDoubleTap(MotionEvent event) {
		
		CAndroidApplication.onDoubleTap(event.getX(0), event.getY(0));

		return false;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent event) {
		return false;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent event) {
		
		if(MainActivity.gameThread != null) {
			// A single tap that arrives before the game thread exists is dropped.
			MainActivity.gameThread.addEvent(new GestureMotionEvent(GestureMotionEvent.MotionEventType.Tap, event));
		}
		return false;
	}
}
