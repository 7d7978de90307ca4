/*
 * Tracks up to two touch ids and reports a pinch to onPinch. It passes 1 when the second finger
 * lands, 2 on each move and 3 when either finger lifts. The scale is the current finger distance
 * divided by the distance stored when the pair formed. The center is the integer midpoint of the
 * two points.
 */
package com.telvinix.sf.gestures;

import android.graphics.Point;
import android.util.Log;

import com.telvinix.sf.CAndroidApplication;

import java.util.Iterator;
import java.util.TreeMap;

public class PinchGestureRecognizer {

	TreeMap<Integer, Point> mPoints = new TreeMap<Integer, Point>();
	
	/**
	 * Finger distance at the moment the pair formed, used as the divisor for every later scale;
	 * 100 at start and 150 now gives 1.5.
	 */
	float mDistance;
	
	public void onTouchBegin(int id, float x, float y)
	{
		// A third finger is ignored while two are tracked.
		if(mPoints.size() < 2)
		{
			mPoints.put(id, new Point((int) x, (int) y));
			
			if(mPoints.size() == 2)
			{
				mDistance = distance();
				
				Point center = getCenter();
				CAndroidApplication.onPinch(1, center.x, center.y, 0, 1);
			}
		}
	}
	
	public void onTouchEnd(int id, float x, float y)
	{
		if(mPoints.containsKey(id))
		{
			// The lift position is stored first, so the final scale uses where the finger left the
			// screen.
			mPoints.put(id, new Point((int) x, (int) y));
			
			if(mPoints.size() == 2)
			{
				float scale = distance() / mDistance;
				
				Point center = getCenter();
				CAndroidApplication.onPinch(scale, center.x, center.y, 0, 3);
			}
			
			// Removal comes after the end report, so that report still sees both points; a new
			// finger can then form a fresh pair with a new baseline.
			mPoints.remove(id);
		}
	}
	
	public void onTouchMove(int id, float x, float y)
	{
		if(mPoints.containsKey(id))
		{
			mPoints.put(id, new Point((int) x, (int) y));
	
			if(mPoints.size() == 2)
			{
				float scale = distance() / mDistance;
				Point center = getCenter();
				CAndroidApplication.onPinch(scale, center.x, center.y, 0, 2);
				Log.d("pinch", "scale " + scale);
			}
		}
	}
	
	private float distance()
	{
		float value = 0;
		
		if(mPoints.size() == 2)
		{
			Iterator<Point> iterator = mPoints.values().iterator();
			Point p1 = iterator.next();
			Point p2 = iterator.next();
			
			float dx = p1.x - p2.x;
			float dy = p1.y - p2.y;
			
			value = (float) Math.sqrt(dx * dx + dy * dy);
		}
		
		return value;
	}
	
	private Point getCenter()
	{
		Point point = new Point();
		
		if(mPoints.size() == 2)
		{
			Iterator<Point> iterator = mPoints.values().iterator();
			Point p1 = iterator.next();
			Point p2 = iterator.next();
			
			// Integer division truncates, so points at x 3 and 6 give a center x of 4.
			point.x = (p1.x + p2.x) / 2;
			point.y = (p1.y + p2.y) / 2;
		}
		
		return point;
	}
}
