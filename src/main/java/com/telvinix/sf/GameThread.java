package com.telvinix.sf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.Locale;

/**
 * <code>GameThread</code> is main class for running the game. The loop of this thread 
 * handles events and draws the game.
 */
public class GameThread {
	/** tag for logging */
	private static final String LOG_TAG = "GameThread";
	/** queue of runnables to run in game thread */
	private final ArrayList<Runnable> mRunnableQueue = new ArrayList<Runnable>(32);
	/** queue of events to run in game thread */
	private final ArrayList<GestureMotionEvent> mEventsQueue = new ArrayList<GestureMotionEvent>(32);
	/** shared monitor */
	private final Object mMonitor = new Object();
	/** main thread object */
	private Thread mThread = new Thread() {
		@Override
		public void run() {
			setName(LOG_TAG);
			GameThread.this.run();
		}
	};

	/**
	 * Hands one request from a UI thread to the game thread and blocks the caller until the game
	 * thread has run it. Both sides must hold mMonitor.
	 */
	private class BlockingCall
	{
		private Runnable mCall;
		private boolean mPending;
		public BlockingCall(Runnable call) {
			mCall = call;
		}

		// Called from secondary thread.
		public void call(boolean tryWakeUp)
		{
			// Once the game loop has ended nobody will handle the request, so waiting would hang
			// the caller forever.
			if (mGameStopped)
				return;

			mPending = true;
			if (tryWakeUp) {
				// The caller wakes the game thread only when it may be sleeping on mMonitor, that
				// is before start or while paused.
				mMonitor.notifyAll();
			}
			if (mGameRunning) {
				MediaManager.pumpEventsIfPreparing();
			}
			// Looped to tolerate spurious wakeups and notifications meant for other requests;
			// interrupts are re-flagged after the wait, not allowed to end it.
			boolean interrupted = false;
			while (mPending) {
				try {
					mMonitor.wait();
				} catch (InterruptedException e) {
					interrupted = true;
				}
			}
			if (interrupted) {
				Thread.currentThread().interrupt();
			}
		}

		// Called from game thread
		public void handle()
		{
			// Does nothing unless a caller is waiting, so handle() can be polled every frame
			// cheaply.
			if (mPending) {
				if (mCall != null) {
					mCall.run();
				}
				mPending = false;
				mMonitor.notifyAll();
			}
		}
	};

	/** 
	 * main looping of thread. 
	 * It starts the game as soon as possible and after that handles events and draws the game.
	 * When destroying or pausing or any other handling it run its call from secondary thread and
	 * notifies it when task is done 
	 */
	private void run() {
		// Before the game starts, only start and surface requests are served; the EGL context must
		// exist before runGame.
		synchronized (mMonitor) {
			while (!mGameRunning) {
				// An exit requested before the start ends the thread without running the game.
				if (mRequestExit) {
					mGameStopped = true;
					return;
				}
				// Requests made before this thread first held the monitor are served before it waits.
				mRequestStartGame.handle();

				mRequestSurfaceCreated.handle();
				mRequestSurfaceDestroyed.handle();

				if (!mGameRunning) {
					try {
						mMonitor.wait();
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
			}
		}

		try {
			runGame();
			Log.d(LOG_TAG, "game thread exited");
		} catch (Throwable e) {
			Log.e(LOG_TAG, "Error in game thread: " + e.getMessage());
		} finally {
			synchronized(mMonitor) {
				// Marks stopped under the monitor, also when runGame threw, so later
				// BlockingCall.call returns instead of waiting on a dead thread.
				mGameRunning = false;
				mGameStopped = true;
			}
		}
	}

	/**
	 * creates EGL context and surface if they are missing
	 */
	private final BlockingCall mRequestSurfaceCreated = new BlockingCall(new Runnable() {
		@Override
		public void run() {
			if (!mHaveEglContext) {
				mEglHelper.start();
				mHaveEglContext = true;
			}

			if (!mHaveEglSurface) {
				mEglHelper.createBackBufferSurface(mView.getHolder());
				mHaveEglSurface = true;
			}
		}
	});

	private final BlockingCall mRequestStartGame = new BlockingCall(new Runnable() {
		@Override
		public void run() {
			mGameRunning = true;
		}
	});

	private final BlockingCall mRequestChangeSize = new BlockingCall(new Runnable() {
		@Override
		public void run() {
			CAndroidApplication.onRenderRectChanged(mWidth, mHeight);
		}
	});

	private final BlockingCall mUpdateRender = new BlockingCall(new Runnable() {
		@Override
		public void run() {
			CAndroidApplication.UpdateOpenGlFramebufferBindings();
		}
	});

	BlockingCall mRequestSurfaceDestroyed = new BlockingCall(new Runnable() {
		@Override
		public void run() {
			if (mHaveEglSurface) {
				mEglHelper.destroySurface();
				mHaveEglSurface = false;

				// When paused the context is also released, so resume needs mRequestSurfaceCreated
				// to create it again.
				if (mPaused) {
					mEglHelper.finish();
					mHaveEglContext = false;
				}
			}
		}
	});

	BlockingCall mRequestPause = new BlockingCall(new Runnable() {
		@Override
		public void run() {
			mPaused = true;
			CAndroidApplication.pause();
		}
	});

	private final BlockingCall mRequestResume = new BlockingCall(new Runnable() {
		@Override
		public void run() {
			mPaused = false;
			CAndroidApplication.resume();

			// Drop stored events
			synchronized (mEventsQueue) {
				mEventsQueue.clear();
			}
		}
	});

	/* this object is used for EGL creation and destroy */
	private EglHelper  mEglHelper;

	/** view which uses this game thread */
	private GameView  mView;
	/** flag of game running status */
	private boolean   mGameRunning;
	/** flag of game stopping status */
	private boolean   mGameStopped;
	/** flag specifies does the game has EGL context */
	private boolean   mHaveEglContext;
	/** flag specifies does the game has EGL surface */
	private boolean   mHaveEglSurface;
	/** main game loop stop flag */
	private boolean   mRequestExit;
	/** flag specifies that game pause has been requested */
	private boolean   mPaused;
	/** current width of game window */
	private int       mWidth;
	/** current height of game window */
	private int       mHeight;

	private boolean   mSurfaceCreated = false;

	private TouchHandler mTouchHandler;

	/**
	 * Constructs new <code>GameThread</code>
	 */
	public GameThread() {
		mThread.start();
	}

	public void onViewCreated(GameView glView, TouchHandler touchHandler, int backBufferColorDepth) {
		mView = glView;
		mTouchHandler = touchHandler;
		mEglHelper = new EglHelper();

		// Surface pixel format must match the EGL config depth; unknown depths keep the holder
		// default.
		switch (mEglHelper.chooseDepth(MainActivity.metrics, backBufferColorDepth)) {
		case 16:
			glView.getHolder().setFormat(PixelFormat.RGB_565);
			break;
		case 24:
			glView.getHolder().setFormat(PixelFormat.RGB_888);
			break;
		case 32:
			glView.getHolder().setFormat(PixelFormat.RGBA_8888);
			break;
		default:
		}
	}

	/**
	 * handles events and defines:
	 * 1) does it need to exit application
	 * 2) does it need to redraw application
	 * 3) does it need to handle size changing
	 */
	public void handleEvents() {
		synchronized(mMonitor) {
			if (mRequestExit) {
				CAndroidApplication.stop();
				return;
			}

			mRequestSurfaceCreated.handle();
			mRequestChangeSize.handle();
			mUpdateRender.handle();
			mRequestSurfaceDestroyed.handle();
			mRequestPause.handle();

			// Paused here means the game thread sleeps inside handleEvents, serving only lifecycle
			// requests until resume or an exit request.
			while (mPaused && !mRequestExit)
			{
				try {
					mMonitor.wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}

				mRequestResume.handle();
				mRequestChangeSize.handle();
				mUpdateRender.handle();
				mRequestSurfaceCreated.handle();
				mRequestSurfaceDestroyed.handle();
			}
		}

		// Handle motion events and runnables
		while (true) {
			GestureMotionEvent event;
			synchronized(mEventsQueue) {
				if (mEventsQueue.size() > 0)
				{
					event = mEventsQueue.remove(0);
				}
				else
				{
					break;
				}
			}
			mTouchHandler.handleEvent(event);
		}

		while (true) {
			Runnable run;
			synchronized(mRunnableQueue) {
				if (mRunnableQueue.size() > 0)
				{
					run = mRunnableQueue.remove(0);
				}
				else
				{
					break;
				}
			}
			run.run();
		}
	}
	/**
	 * draws a frame if there is an EGL surface and the game is not paused
	 */
	public void render() {
		synchronized(mMonitor) {
			if (mHaveEglSurface && !mPaused) {
				CAndroidApplication.appDraw();
				mEglHelper.swap();
			}
		}
	}

	/**
	 * surfaced created 
	 */
	public void surfaceCreated() {
		mSurfaceCreated = true;
		Log.d(LOG_TAG, "surfaceCreated()");
		synchronized(mMonitor) {
			// Wakeup needed unless the game thread is actively looping and polling handle()
			// itself.
			mRequestSurfaceCreated.call(!(mGameRunning && !mPaused));
		}
	}

	/**
	 * surfaced changed
	 */
	public void surfaceChanged(int w, int h) {
		Log.d(LOG_TAG, String.format("surfaceChanged(%d, %d)", w, h));
		synchronized(mMonitor) {
			// Zero sizes, and calls before surfaceCreated or after surfaceDestroyed, are ignored.
			if (w > 0 && h > 0 && mSurfaceCreated) {
				if (!mGameRunning) {
					mHeight = h;
					mWidth = w;

					// Start must be handled before the size request, so the first
					// onRenderRectChanged sees the initial size.
					mRequestStartGame.call(true);
					mRequestChangeSize.call(mPaused);
				} else {
					if( mHeight == h && mWidth == w) {
						mUpdateRender.call(mPaused);
					} else {
						mHeight = h;
						mWidth = w;

						mRequestChangeSize.call(mPaused);
					}
				}
			}
		}
	}

	/**
	 * surface destroyed
	 */
	public void surfaceDestroyed() {
		mSurfaceCreated = false;

		Log.d(LOG_TAG, "surfaceDestroyed()");
		synchronized(mMonitor) {
			mRequestSurfaceDestroyed.call(!mGameRunning || mPaused);
		}
	}

	/**
	 * pauses game thread
	 */
	public void onPause() {
		Log.d(LOG_TAG, "onPause()");
		synchronized(mMonitor) {
			// Before start there is no loop to serve the request, so the flag is set directly.
			if (!mGameRunning) {
				mPaused = true;
				return;
			}
			mRequestPause.call(false);
		}
	}

	/**
	 * resume game thread
	 */
	public void onResume() {
		Log.d(LOG_TAG, "onResume()");
		synchronized(mMonitor) {
			if (mPaused) {
				if (mGameRunning) {
					mRequestResume.call(true);
					// Re-sends the stored size after resume, which also rebinds framebuffers.
					surfaceChanged(mWidth, mHeight);
				} else {
					mPaused = false;
				}
			}
		}
	}

	public void stopGame() {
		MainActivity.post(new Runnable() {
			@Override
			public void run() {
				MainActivity.self().stopGame();
			}
		});
	}

	/**
	 * requests game thread stopping and waits for end of it
	 */
	public void requestExit() {
		synchronized(mMonitor) {
			// join blocks until runGame returns; calling this from the game thread itself would
			// deadlock.
			mRequestExit = true;
			mMonitor.notifyAll();
		}
		try {
			mThread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * runs game from native thread
	 */
	public native void runGame();

	/** 
	 * Displays alert dialog
	 * @param caption - dialog caption
	 * @param message - dialog content
	 */
	public void showMessage(final String caption, final String message) {
		final MainActivity activity = (MainActivity) mView.getContext();
		mView.post(new Runnable() {
			@Override
			public void run() {
				AlertDialog d = new AlertDialog.Builder(activity).create();
				d.setTitle(caption);
				d.setMessage(message);
				d.show();
			}
		});
	}
	public void post(final Runnable run) {
		synchronized(mRunnableQueue) {
			mRunnableQueue.add(run);
		}
	}

	public void addEvent(GestureMotionEvent event) {
		synchronized(mEventsQueue) {
			mEventsQueue.add(event);
		}
	}

	/**
	 * @return path to files directory
	 */
	public String getFilesDir() {
		return MainActivity.self().getFilesDir().getAbsolutePath();
	}

	/**
	 * Get external folder where we can place our assets
	 */
	public String getExternalsFilesDir() {
		return MainActivity.self().getExternalFilesDir().getAbsolutePath();
	}

	/**
	 * Get current width and height of game window
	 */
	public int[] getScreenSize() {
		return new int[] {mWidth, mHeight};
	}

	/**
	 * Get resources path
	 */
	public String getResourcesPackagePath() {
		return MainActivity.self().getPackageResourcePath();
	}

	public String getSystemLanguage() {
		return Locale.getDefault().getLanguage();
	}

	/**
	 * Shows link.
	 * @param link - link to show
	 */
	public void showLink(final String link) {
		MainActivity.post(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(link));
				MainActivity.self().startActivity(intent);
			}
		});
	}
	
	public Object getLock() {
		return mMonitor;
	}
}
