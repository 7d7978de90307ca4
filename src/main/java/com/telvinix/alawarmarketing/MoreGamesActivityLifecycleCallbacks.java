/*
 * Counts the app's activities that are resumed and not yet paused, and stamps the time when that
 * count falls to zero. When the game activity is the first to resume after more than five minutes
 * with none resumed, it asks the wrapper to show more games; the other callbacks do nothing.
 */
package com.telvinix.alawarmarketing;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

public class MoreGamesActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    private final String TAG = getClass().getSimpleName();

    private final long TIME_IN_BACKGROUND = 5 * 60 * 1000; // 5 min

    private AlawarMarketingWrapper mWrapper;
    private Activity mMainActivity;

    private int mVisibleActivities = 0;
    /**
     * Starting at Long.MAX_VALUE makes curTime minus it negative, so the first resume after launch
     * never shows more games.
     */
    private long mStartTime = Long.MAX_VALUE;
    
    public MoreGamesActivityLifecycleCallbacks(AlawarMarketingWrapper wrapper, Activity mainActivity) {
        mWrapper = wrapper;
        mMainActivity = mainActivity;
    }
    
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (mVisibleActivities == 0 && activity == mMainActivity) {
            long curTime = System.currentTimeMillis();
            // Example: paused at 1,000,000 ms and resumed at 1,301,000 gives 301,000 > 300,000, so
            // more games show; coming back from the more-games screen after a few seconds shows
            // nothing.
            if (curTime - mStartTime > TIME_IN_BACKGROUND)
                mWrapper.showMoreApps();
        }
        mVisibleActivities++;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (mVisibleActivities > 0) {
            mVisibleActivities--;
            if (mVisibleActivities == 0)
                mStartTime = System.currentTimeMillis();
        } else {
            Log.e(TAG, "Paused activities more than resumed");
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
