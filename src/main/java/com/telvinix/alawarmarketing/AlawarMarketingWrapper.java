/*
 * Registers lifecycle callbacks on the host application, tied to this wrapper and the game
 * activity, and offers two methods that open the more-games and feedback screens. The callbacks
 * call showMoreApps back when the game returns after a long absence.
 */
package com.telvinix.alawarmarketing;

import android.content.Intent;

import com.alawar.marketing.moregames.FeedbackActivity;
import com.alawar.marketing.moregames.MoreGamesActivity;
import com.telvinix.diag.Log;
import com.telvinix.tools.TelvinixWrapper;

import org.w3c.dom.Node;

public class AlawarMarketingWrapper extends TelvinixWrapper {
    
    private static final String TAG = "AlawarMarketingWrapper";

    private MoreGamesActivityLifecycleCallbacks mLifecycleCallbacks;

    @Override
    public void init(Node node) {
        // The callbacks keep the game activity to compare against each resumed activity;
        // registering them on the Application makes every activity of the app report to them.
        mLifecycleCallbacks = new MoreGamesActivityLifecycleCallbacks(this, getGameActivity().getActivity());
        getGameActivity().getActivity().getApplication().registerActivityLifecycleCallbacks(mLifecycleCallbacks);
    }

    public void showMoreApps() {
        // Starting the activity is wrapped in a Runnable given to runOnUiThread instead of being
        // run on the caller's thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(getContext(), MoreGamesActivity.class);
                getGameActivity().getActivity().startActivity(intent);
                Log.i(TAG, "More Games shown");
            }
        });
    }

    public void showFeedback() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(getContext(), FeedbackActivity.class);
                getGameActivity().getActivity().startActivity(intent);
                Log.i(TAG, "Feedback shown");
            }
        });
    }
}
