package com.telvinix.sf;

import android.view.MotionEvent;

/**
 * Carries one or two motion events plus two float arguments from the UI thread to the game thread
 * for the TouchHandler.
 */
public class GestureMotionEvent {

/**
 * This class is needed for passing information to C++ part about kinds of gesture
 */
	public enum MotionEventType {
		Common,
		Tap;
	}
		
	private MotionEvent m_FirstEvent = null;
	private MotionEvent m_SecondEvent = null;
	private float m_Arg1 = 0;
	private float m_Arg2 = 0;
	

	private MotionEventType eventType;

	/**
	 * Getter for type of gesture
	 * @return gesture type
	 */
	public MotionEventType getEventType() {
		return eventType;
	}

	/**
	 * Simple set method for gesture event
	 * @param eventType
	 */
	public void setEventType(MotionEventType eventType) {
		this.eventType = eventType;
	}
		
	
	/**
	 * Plain touches default to Common with no second event, and both arguments stay 0.
	 */
	public GestureMotionEvent(MotionEvent _motionEvent) {
		m_FirstEvent = _motionEvent;
		eventType = MotionEventType.Common;
	}
	
	public GestureMotionEvent(MotionEventType _type, MotionEvent _motionEvent) {
		m_FirstEvent = _motionEvent;
		eventType = _type;
	}
	
	public GestureMotionEvent(MotionEventType _type, MotionEvent _firstEvent, MotionEvent _secondEvent, float _arg1, float _arg2){
		m_FirstEvent = _firstEvent;
		m_SecondEvent = _secondEvent;
		eventType = _type;
		m_Arg1 = _arg1;
		m_Arg2 = _arg2;
	}
	/**
	 * getter for first motion event in gesture
	 * @return motion event
	 */
	public MotionEvent GetFirstEvent(){
		return m_FirstEvent;
	}
	/**
	 * getter for second motion event in gesture
	 * @return motion event
	 */
	public MotionEvent GetSecondEvent(){
		return m_SecondEvent;
	}
	public float GetArg1(){
		return m_Arg1;
	}
	public float GetArg2(){
		return m_Arg2;
	}
}
