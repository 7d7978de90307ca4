/*
 * Boots the game in onCreate, in this order: create the game thread, parse game.xml, start the
 * tools, then billing and offers, then have ResourcesManager check the game data. Once the
 * resources are reported ready, startGame builds the GameView and its TouchHandler and hands them
 * to the game thread. The lifecycle, activity result, new intent, back press and permission
 * callbacks are forwarded to the tools and the managers. The game thread, the display metrics and
 * this instance live in static fields, so they can be reached from other classes through the class
 * itself. Posts to the UI thread go through one main-looper Handler.
 */
package com.telvinix.sf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;

import com.telvinix.GameActivity;
import com.telvinix.PostCallback;
import com.telvinix.TelvinixException;
import com.telvinix.Utils;
import com.telvinix.diag.Log;
import com.telvinix.message.PurchaseMessage;
import com.telvinix.offers.manager.OffersManager;
import com.telvinix.purchase.manager.PurchaseManager;
import com.telvinix.purchase.manager.PurchaseOperationListener;
import com.telvinix.resourcesmanager.ResourcesManager;
import com.telvinix.tools.TelvinixTools;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * The program's start: reads game.xml, sets up the tools, billing, offers and resources, then runs
 * the native game on its thread in a GameView.
 */
public class MainActivity extends Activity implements GameActivity {
	private static final String TAG = "MainActivity";
	/**
	 * Asset parsed in onCreate; its root's children "tools", "billing", "offers" and "sources"
	 * each configure one part.
	 */
	private static final String SETTINGS_FILE = "game.xml";

	static {
		// Runs when the class is first loaded, before any instance exists, so the library's native
		// code is loaded before the game thread starts.
		System.loadLibrary("game");
	}

	/**
	 * Replaced on every onCreate; mPostCallback reads it each time it posts, so posts reach the
	 * thread of the newest activity.
	 */
	public static GameThread gameThread;
	public static DisplayMetrics metrics;
	/**
	 * Newest created instance; self() returns null until the first onCreate.
	 */
	private static MainActivity sSelf;
	/** Set once the resources were reported ready: ResourcesManager.init runs only once a process. */
	private static boolean sResourcesReady;
	/**
	 * Bound to the main looper, so post() from any thread runs its runnable on the UI thread.
	 */
	private static final Handler sHandler = new Handler(Looper.getMainLooper());

	private TelvinixTools mTools;
	private FrameLayout mLayout;
	private GameView mGameView;

	private final PostCallback mPostCallback = new PostCallback() {
		@Override
		public void postToMainThread(Runnable runnable) {
			post(runnable);
		}

		@Override
		public void postToGameThread(Runnable runnable) {
			gameThread.post(runnable);
		}
	};

	/**
	 * Added to PurchaseManager in onCreate and removed in onDestroy, so a destroyed activity's
	 * tools get no more purchase results.
	 */
	private final PurchaseOperationListener mPurchaseListener = new PurchaseOperationListener() {
		@Override
		public void OnPurchaseOperationComplete(PurchaseMessage message) {
			mTools.processPurchaseMessage(message);
		}
	};

	public static MainActivity self() {
		return sSelf;
	}

	/** Runs the runnable on the UI thread. */
	public static void post(Runnable runnable) {
		sHandler.post(runnable);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sSelf = this;
		metrics = getResources().getDisplayMetrics();
		mLayout = new FrameLayout(this);
		setContentView(mLayout);
		// Created first: the tools, billing and offers may post to the game thread while they start.
		gameThread = new GameThread();

		Document settings = Utils.getAssetXmlFile(SETTINGS_FILE, this);
		Node root = settings.getDocumentElement();
		// child returns null when the node is absent, and that null is passed on as it is.
		Node tools = child(root, "tools");

		mTools = new TelvinixTools();
		mTools.setApplicationContext(getApplicationContext());
		mTools.initApplication(tools);
		mTools.onCreateApplication();
		mTools.setGameActivity(this);
		mTools.init(tools);
		mTools.onCreate(savedInstanceState);

		PurchaseManager.init(this, child(root, "billing"));
		PurchaseManager.addPurchaseListener(mPurchaseListener);
		PurchaseManager.onCreate(savedInstanceState);
		OffersManager.init(this, child(root, "offers"));
		OffersManager.onCreate(savedInstanceState);

		// On a later onCreate in the same process the game starts at once, without a second
		// ResourcesManager.init or resource check.
		if (sResourcesReady) {
			startGame();
			return;
		}
		try {
			// Chooses the "HD" set when Utils.isHdDevice is true, else "Phone"; the tests expect
			// true for an xlarge screen.
			ResourcesManager.init(this, child(root, "sources"), Utils.isHdDevice(this) ? "HD" : "Phone",
					new ResourcesManager.ResourceManagerCallback() {
						@Override
						public void downloadSucessfull() {
							sResourcesReady = true;
							startGame();
						}

						@Override
						public void downloadFailed() {
							// A failed download closes the activity; the game never starts.
							finish();
						}
					});
		} catch (TelvinixException e) {
			Log.e(TAG, "Resources settings are wrong", e);
			finish();
			return;
		}
		// Reached only when init threw nothing; a settings error has already finished the activity
		// and returned.
		ResourcesManager.checkResources();
	}

	/** Resources are ready: shows the game view and hands it to the game thread. */
	private void startGame() {
		TouchHandler touchHandler = new TouchHandler(this);
		mGameView = new GameView(this, touchHandler);
		// The view goes to the game thread before it is added to the layout.
		gameThread.onViewCreated(mGameView, touchHandler, 0);
		mLayout.addView(mGameView);
		mTools.onGameStarted();
	}

	private static Node child(Node parent, String name) {
		// Looks only at direct children and returns the first whose node name matches exactly;
		// text and comment nodes never match because their names differ.
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (name.equals(node.getNodeName())) {
				return node;
			}
		}
		return null;
	}

	/**
	 * finish leads to onDestroy, which asks the game thread to exit.
	 */
	public void stopGame() {
		finish();
	}

	public java.io.File getExternalFilesDir() {
		return Utils.getExternalFilesDir(this);
	}

	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	public View getView() {
		// The FrameLayout content view; once startGame has run it holds the GameView, and overlays
		// are added beside it.
		return mLayout;
	}

	@Override
	public PostCallback getCallback() {
		return mPostCallback;
	}

	@Override
	protected void onStart() {
		super.onStart();
		mTools.onStart();
		PurchaseManager.onStart();
		OffersManager.onStart();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		mTools.onRestart();
		PurchaseManager.onRestart();
		OffersManager.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mTools.onResume();
		PurchaseManager.onResume();
		OffersManager.onResume();
		gameThread.onResume();
	}

	@Override
	protected void onPause() {
		// The game thread is paused before the other parts and before super.onPause; onResume
		// resumes it last.
		gameThread.onPause();
		mTools.onPause();
		PurchaseManager.onPause();
		OffersManager.onPause();
		super.onPause();
	}

	@Override
	protected void onStop() {
		mTools.onStop();
		PurchaseManager.onStop();
		OffersManager.onStop();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		mTools.onDestroy();
		PurchaseManager.removePurchaseListener(mPurchaseListener);
		PurchaseManager.onDestroy();
		OffersManager.onDestroy();
		// The game thread is asked to exit only after the tools and managers have shut down.
		gameThread.requestExit();
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mTools.onSaveInstanceState(outState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every part gets every result, whatever its request code.
		mTools.handleActivityResult(requestCode, resultCode, data);
		PurchaseManager.handleActivityResult(requestCode, resultCode, data);
		OffersManager.handleActivityResult(requestCode, resultCode, data);
		ResourcesManager.handleActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stores the new intent, so later getIntent calls return it and not the launch intent.
		setIntent(intent);
		mTools.OnNewIntent(intent);
		PurchaseManager.onNewIntent(intent);
		ResourcesManager.onNewIntent();
	}

	@Override
	public void onBackPressed() {
		// The tools see the back press first; the default handling runs only when they return
		// false.
		if (!mTools.onBackPressed()) {
			super.onBackPressed();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		try {
			// Permission results go only to ResourcesManager; a settings error is logged and not
			// rethrown.
			ResourcesManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
		} catch (TelvinixException e) {
			Log.e(TAG, "Resources settings are wrong", e);
		}
	}
}
