/* Stand-in for the Supersonic mediation SDK adapter base (not available here): keeps the provider name and URL, checks
 * the adapter's settings before init, logs through SupersonicLogger and runs the load timer: if the adapter does not
 * cancel it within TIMEOUT_SECONDS, the manager is told no video is available. */
package com.supersonic.mediationsdk;

import android.app.Activity;

import com.supersonic.mediationsdk.config.AbstractAdapterConfig;
import com.supersonic.mediationsdk.config.ConfigValidationResult;
import com.supersonic.mediationsdk.logger.SupersonicLogger;
import com.supersonic.mediationsdk.model.PlacementHolder;
import com.supersonic.mediationsdk.sdk.RewardedVideoManagerListener;

import java.util.Timer;
import java.util.TimerTask;

public abstract class AbstractAdapter {
    private static final int TIMEOUT_SECONDS = 60;

    private final String mProviderName;
    private final String mProviderUrl;
    private Timer mTimer = null;

    protected PlacementHolder mPlacementHolder = new PlacementHolder();

    protected AbstractAdapter(String providerName, String providerUrl) {
        mProviderName = providerName;
        mProviderUrl = providerUrl;
    }

    public abstract String getVersion();

    public abstract String getCoreSDKVersion();

    public abstract void release(Activity activity);

    public abstract void onResume(Activity activity);

    public abstract void onPause(Activity activity);

    public abstract void setAge(int age);

    public abstract void setGender(String gender);

    public String getProviderName() {
        return mProviderName;
    }

    protected void log(SupersonicLogger.SupersonicTag tag, String message, int level) {
        SupersonicLogger.log(tag, message, level);
    }

    /** Checks the settings; when they are not valid the listener (if any) gets the init failure. */
    protected ConfigValidationResult validateConfigBeforeInitAndCallInitFailForInvalid(AbstractAdapterConfig config,
            RewardedVideoManagerListener listener) {
        ConfigValidationResult result = config.isConfigValid();
        if (!result.isValid()) {
            log(SupersonicLogger.SupersonicTag.ADAPTER_API, mProviderName + " (" + mProviderUrl + "): init failed, "
                    + result.getSupersonicError(), 3);
            if (listener != null) {
                listener.onRewardedVideoInitFail(result.getSupersonicError(), this);
            }
        }
        return result;
    }

    /** Starts (or restarts) the load timer; on expiry the listener hears that no video is available. */
    protected synchronized void startTimer(final RewardedVideoManagerListener listener) {
        cancelTimer();
        mTimer = new Timer(mProviderName + " load timer", true);
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (AbstractAdapter.this) {
                    if (mTimer != null) {
                        mTimer.cancel();
                        mTimer = null;
                    }
                }
                log(SupersonicLogger.SupersonicTag.ADAPTER_API, mProviderName + ": load timed out after "
                        + TIMEOUT_SECONDS + "s", 2);
                if (listener != null) {
                    listener.onVideoAvailabilityChanged(false, AbstractAdapter.this);
                }
            }
        }, TIMEOUT_SECONDS * 1000L);
    }

    protected synchronized void cancelTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }
}
