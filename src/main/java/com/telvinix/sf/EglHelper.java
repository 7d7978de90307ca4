package com.telvinix.sf;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

/**
 * Owns the EGL display, context and window surface the game draws into; used only from the game
 * thread.
 */
class EglHelper {
	private EGLDisplay mDisplay = EGL14.EGL_NO_DISPLAY;
	private EGLConfig mConfig;
	private EGLContext mContext = EGL14.EGL_NO_CONTEXT;
	private EGLSurface mSurface = EGL14.EGL_NO_SURFACE;
	/**
	 * Read by start; stays 32 if chooseDepth is never called first.
	 */
	private int mDepth = 32;

	/**
	 * Picks the back buffer depth: the requested 16, 24 or 32, else 32 on high density screens and
	 * 16 below.
	 */
	int chooseDepth(DisplayMetrics metrics, int backBufferColorDepth) {
		// Only these three values are honoured; anything else, such as 0 or 8, falls back to the
		// density rule.
		if (backBufferColorDepth == 16 || backBufferColorDepth == 24 || backBufferColorDepth == 32) {
			mDepth = backBufferColorDepth;
		} else {
			// Null metrics count as low density, so they give 16.
			mDepth = metrics != null && metrics.densityDpi >= DisplayMetrics.DENSITY_HIGH ? 32 : 16;
		}
		return mDepth;
	}

	/** Opens the display and creates an OpenGL ES 2 context for the chosen depth. */
	void start() {
		mDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
		int[] version = new int[2];
		EGL14.eglInitialize(mDisplay, version, 0, version, 1);

		// 16 gives 5-6-5 bits with no alpha, 24 gives 8-8-8 with no alpha, and 32 gives 8-8-8 plus
		// 8 alpha bits.
		int red = mDepth == 16 ? 5 : 8;
		int green = mDepth == 16 ? 6 : 8;
		int blue = mDepth == 16 ? 5 : 8;
		int alpha = mDepth == 32 ? 8 : 0;
		int[] attributes = {
				EGL14.EGL_RED_SIZE, red, EGL14.EGL_GREEN_SIZE, green, EGL14.EGL_BLUE_SIZE, blue,
				EGL14.EGL_ALPHA_SIZE, alpha, EGL14.EGL_DEPTH_SIZE, 16,
				EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_NONE };
		EGLConfig[] configs = new EGLConfig[1];
		int[] count = new int[1];
		// Asks for a single config, the first in EGL's sorted list of matches.
		EGL14.eglChooseConfig(mDisplay, attributes, 0, configs, 0, 1, count, 0);
		mConfig = configs[0];

		int[] contextAttributes = { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE };
		// Client version 2 matches the ES2 renderable bit that was asked for in the config.
		mContext = EGL14.eglCreateContext(mDisplay, mConfig, EGL14.EGL_NO_CONTEXT, contextAttributes, 0);
	}

	/** Creates the window surface of the holder and makes it current. */
	void createBackBufferSurface(SurfaceHolder holder) {
		mSurface = EGL14.eglCreateWindowSurface(mDisplay, mConfig, holder, new int[] { EGL14.EGL_NONE }, 0);
		// Draw and read both go to the new surface; GL calls on this thread need this context
		// current.
		EGL14.eglMakeCurrent(mDisplay, mSurface, mSurface, mContext);
	}

	void destroySurface() {
		// Unbinds before destroying, so the surface is no longer current; the context stays for
		// the next createBackBufferSurface.
		EGL14.eglMakeCurrent(mDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
		EGL14.eglDestroySurface(mDisplay, mSurface);
		mSurface = EGL14.EGL_NO_SURFACE;
	}

	/** Releases the context and the display. */
	void finish() {
		// Run after destroySurface; start must run again before another surface can be made.
		EGL14.eglDestroyContext(mDisplay, mContext);
		EGL14.eglTerminate(mDisplay);
		mContext = EGL14.EGL_NO_CONTEXT;
		mDisplay = EGL14.EGL_NO_DISPLAY;
	}

	boolean swap() {
		// False when EGL could not present the frame.
		return EGL14.eglSwapBuffers(mDisplay, mSurface);
	}
}
