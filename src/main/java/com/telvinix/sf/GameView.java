/*
 * Forwards surface lifecycle and size changes to the shared MainActivity.gameThread and queues
 * accepted touches for the game thread. The surface and layout callbacks use gameThread without a
 * null check, so it must exist before they fire.
 */
package com.telvinix.sf;

import android.content.Context;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class GameView extends SurfaceView implements SurfaceHolder.Callback {
	private TouchHandler touchHandler;
	public GameView(Context context, TouchHandler touchHandler) {
		super(context);
		setId(0);
		
		this.touchHandler = touchHandler;

		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (touchHandler != null) {
			// A touch the handler rejects is reported as unconsumed and is not queued.
			if (!touchHandler.onTouchEvent(event)) {	
				return false;
			}
			
			if (MainActivity.gameThread != null) {
				// MotionEvent.obtain makes a copy because the framework may recycle the original;
				// the copy is handled later on the game thread.
				MainActivity.gameThread.addEvent(new GestureMotionEvent(MotionEvent.obtain(event)));
			}
		}
		return true;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		MainActivity.gameThread.surfaceChanged(w, h);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		MainActivity.gameThread.surfaceCreated();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		MainActivity.gameThread.surfaceDestroyed();
	}

	@Override
	protected void onLayout (boolean changed, int left, int top, int right, int bottom) {
		// GameThread.surfaceChanged ignores sizes until the surface exists and turns a repeated
		// size into a render-binding update.
		MainActivity.gameThread.surfaceChanged(right - left, bottom - top);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		MainActivity.gameThread.surfaceChanged(w, h);
	}
}
