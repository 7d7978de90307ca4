package com.telvinix;

import android.app.Activity;
import android.view.View;

/**
 * The activity that hosts the game, as the tools, managers and wrappers see it.
 */
public interface GameActivity {
	/** @return the hosting activity */
	Activity getActivity();

	/** @return the ViewGroup that holds the game view; overlays are added to it */
	View getView();

	/** @return the poster of runnables to the UI and game threads */
	PostCallback getCallback();
}
