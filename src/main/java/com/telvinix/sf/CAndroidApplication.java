/*
 * Declares static native entry points into the shared library. GameThread calls the lifecycle and
 * drawing ones (appDraw, onRenderRectChanged, UpdateOpenGlFramebufferBindings, resume, pause,
 * stop) on its own thread while holding its monitor.
 */
package com.telvinix.sf;

/**
 * methods for calling from Android to game code to initialize, deinitialize, etc.
 * it calls C++ code in shared library
 */
public class CAndroidApplication {

	/**
	 * Called only by GameThread.render, when an EGL surface exists and the game is not paused, and
	 * followed by a buffer swap.
	 */
	public static native void appDraw();
	/**
	 * Receives the size stored by GameThread.surfaceChanged; surfaceChanged(1080, 1920) yields
	 * onRenderRectChanged(1080, 1920) on the game thread.
	 */
	public static native void onRenderRectChanged(int width, int height);
	/**
	 * Requested instead of onRenderRectChanged when surfaceChanged repeats the current width and
	 * height.
	 */
	public static native void UpdateOpenGlFramebufferBindings();
	public static native void resume();
	public static native void pause();
	/**
	 * Called from handleEvents once exit is requested, which then returns without draining queued
	 * events.
	 */
	public static native void stop();

    public static native void onChar(int ch);

    public static native void onKeyDown(int keyCode);
    public static native void onKeyUp(int keyCode);

    public static native void onTextEdited(int symbol);

    public static native void onTap(float x, float y);
    public static native void onDoubleTap(float x, float y);

	public static native void onDrag(float dragX, float dragY, int fingersCount, int visualFeedbackFlag);
	public static native void onPinch(float scale, float centerX, float centerY, float span, int visualFeedbackFlag);

    public static native void onStickEvent(int stick, float x, float y);

	public static native void onTouchBegin(int pointsCount, int[] xArray, int[] yArray, int visualFeedbackFlag);
	public static native void onTouchMove(int pointsCount, int[] xArray, int[] yArray, int visualFeedbackFlag);
	public static native void onTouchEnd(int pointsCount, int[] xArray, int[] yArray, int visualFeedbackFlag);

    public static native boolean isDebugAssembly();
    public static native String getArchName();
}
