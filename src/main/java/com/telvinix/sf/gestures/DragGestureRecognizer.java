/*
 * Turns scroll and release callbacks into one drag, passing 1 to onDrag on the first scroll, 2 on
 * later scrolls and 3 on release.
 */
package com.telvinix.sf.gestures;

import com.telvinix.sf.CAndroidApplication;

public class DragGestureRecognizer {
	private boolean mDragging;
	
	public void OnScroll(float x, float y)
	{
		if(!mDragging)
		{
			mDragging = true;
			CAndroidApplication.onDrag(x, y, 0, 1);
		}
		else
		{
			CAndroidApplication.onDrag(x, y, 0, 2);
		}
	}
	
	public void OnUp(float x, float y)
	{
		if(mDragging)
		{
			CAndroidApplication.onDrag(x, y, 0, 3);
			mDragging = false;
		}
	}
}
