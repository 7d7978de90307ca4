/*
 * Splits touch handling between two threads. On the UI thread onTouchEvent feeds a GestureDetector
 * that sends scrolls to the drag recognizer and taps to the tap recognizer, and it always returns
 * true. On the game thread handleEvent takes one queued GestureMotionEvent and sends either a tap
 * or the begin, move or end touch with every pointer's position to CAndroidApplication and the
 * pinch recognizer. mDrag is reached from both threads: onScroll on the UI thread, OnUp on the
 * game thread.
 */
package com.telvinix.sf;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.telvinix.sf.gestures.DragGestureRecognizer;
import com.telvinix.sf.gestures.PinchGestureRecognizer;
import com.telvinix.sf.gestures.TapGestureRecognizer;

/**
 * Recognizes gestures on the UI thread and hands touches to the game on the game thread.
 */
public class TouchHandler {
	private final DragGestureRecognizer mDrag = new DragGestureRecognizer();
	private final PinchGestureRecognizer mPinch = new PinchGestureRecognizer();
	private final GestureDetector mGestureDetector;

	public TouchHandler(Context context) {
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				mDrag.OnScroll(e2.getX(), e2.getY());
				return true;
			}
		});
		mGestureDetector.setOnDoubleTapListener(new TapGestureRecognizer());
	}

	/**
	 * Feeds the gesture detector on the UI thread.
	 * @return true when the game view should queue the event for the game thread
	 */
	public boolean onTouchEvent(MotionEvent event) {
		mGestureDetector.onTouchEvent(event);
		return true;
	}

	/** Handles one queued event on the game thread. */
	public void handleEvent(GestureMotionEvent gestureEvent) {
		MotionEvent event = gestureEvent.GetFirstEvent();
		if (gestureEvent.getEventType() == GestureMotionEvent.MotionEventType.Tap) {
			CAndroidApplication.onTap(event.getX(), event.getY());
			return;
		}

		int count = event.getPointerCount();
		// Coordinates are cut to int in pointer-index order: fingers at (10.7, 20.2) and (30.1,
		// 40.9) give xs {10, 30} and ys {20, 40}.
		int[] xs = new int[count];
		int[] ys = new int[count];
		for (int i = 0; i < count; i++) {
			xs[i] = (int) event.getX(i);
			ys[i] = (int) event.getY(i);
		}
		// The action index names the pointer that went down or up; its id tracks that finger
		// across events.
		int index = event.getActionIndex();
		int id = event.getPointerId(index);

		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			CAndroidApplication.onTouchBegin(count, xs, ys, 0);
			mPinch.onTouchBegin(id, event.getX(index), event.getY(index));
			break;
		case MotionEvent.ACTION_MOVE:
			CAndroidApplication.onTouchMove(count, xs, ys, 0);
			// A single MOVE event carries every pointer, so the pinch recognizer is fed each one
			// by id.
			for (int i = 0; i < count; i++) {
				mPinch.onTouchMove(event.getPointerId(i), event.getX(i), event.getY(i));
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_CANCEL:
			CAndroidApplication.onTouchEnd(count, xs, ys, 0);
			mPinch.onTouchEnd(id, event.getX(index), event.getY(index));
			// The drag ends only when the last finger lifts or the gesture is cancelled, not when
			// one of several fingers lifts.
			if (event.getActionMasked() != MotionEvent.ACTION_POINTER_UP) {
				mDrag.OnUp(event.getX(index), event.getY(index));
			}
			break;
		default:
		}
		// Returns the event to the system's pool, so nothing may read it afterwards.
		event.recycle();
	}
}
