/*
 * Connects the Supersonic SDK to the AndroidOffers framework through one static instance that both
 * listener classes call back into. init reads options, builds the user id, registers the listeners
 * and starts both inits; the SDK's callbacks then set two atomic flags and notify a shared
 * monitor. isAvailable may block about 1.5 s retrying init before asking the SDK. openCatalog
 * stores the requested item id so a later offerwall credit, which carries no item, can be credited
 * to it, and every reward is scaled before reaching the base class.
 */
package com.telvinix.offers.supersonic;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.telvinix.Utils;
import com.telvinix.diag.Log;
import com.telvinix.offers.manager.AndroidOffers;
import com.supersonic.adapters.supersonicads.SupersonicConfig;
import com.supersonic.mediationsdk.integration.IntegrationHelper;
import com.supersonic.mediationsdk.sdk.Supersonic;
import com.supersonic.mediationsdk.sdk.SupersonicFactory;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class SupersonicOffers extends AndroidOffers {
    /**
     * The listeners call into this instance. mSupersonic stays null until init runs, so onResume
     * and onPause need init first.
     */
    static public SupersonicOffers instance = new SupersonicOffers();
    private Supersonic mSupersonic = null;
    /**
     * The SDK's init callbacks set these flags, true on success and false on failure. The
     * synchronous init helpers read them without locking.
     */
    private AtomicBoolean mOfferwallInited = new AtomicBoolean(false);
    private AtomicBoolean mRewardedVideoInited = new AtomicBoolean(false);
    /**
     * One monitor is shared by both ad types, so either init callback wakes any waiter; waiters
     * must therefore check their own flag afterwards.
     */
    private Object mSyncInitMonitor = new Object();
    private String mAppId;
    private String mUserId;
    private boolean mRandomId = false;
    private double mRewardScale = 1.0;

    @Override
    protected void init(Map<String, String> params) {
        Log.i(TAG, "Supersonic offers init");

        mSupersonic = SupersonicFactory.getInstance();

        if (params.containsKey(SUPERSONIC_RANDOM_ID)) {
            mRandomId = Boolean.parseBoolean(params.get(SUPERSONIC_RANDOM_ID));
        }

        if (params.containsKey(SUPERSONIC_REWARD_SCALE)) {
            // A non-numeric reward_scale makes parseDouble throw NumberFormatException out of
            // init.
            mRewardScale = Double.parseDouble(params.get(SUPERSONIC_REWARD_SCALE));
        }

        mAppId = Utils.getStringResource(sActivity.getApplicationContext(), GAME_ID);

        // With random_id true, a new UUID is made on each init, so the SDK sees a different user
        // every launch. Otherwise the id is the Android id and the serial joined by an underscore.
        if (mRandomId) {
            mUserId = UUID.randomUUID().toString();
        } else {
            mUserId = Utils.getAndroidId(sActivity.getApplicationContext()) + "_" + Utils.getSerial();
        }

        // The validator runs only when check_integration is present and parses as true; the key
        // alone only logs.
        if (params.containsKey(SUPERSONIC_CHECK_INTEGRATION)) {
            Log.e(TAG, "Found integration checker");
            if (Boolean.parseBoolean(params.get(SUPERSONIC_CHECK_INTEGRATION))) {
                Log.e(TAG, "Check supersonic integration");
                IntegrationHelper.validateIntegration(sActivity);
            }
        }

        mSupersonic.setOfferwallListener(new OfferwallListener());
        mSupersonic.setRewardedVideoListener(new RewardedVideoListener());

        // Set before the offerwall init, so the credits fetched right after it reach the listener.
        SupersonicConfig.getConfigObj().setClientSideCallbacks(true);

        // Neither call reports its outcome here; results arrive through the listeners registered
        // above.
        initOfferwall();
        initRewardedVideo();
    }

    @Override
    public void openCatalog(Map<String, String> params) {
        if (params == null) {
            Log.e(TAG, "openCatalog params is null");
            return;
        }

        // Remember the requested item so an offerwall credit can be attributed to it later
        SharedPreferences.Editor editor = sActivity.getSharedPreferences(LAST_ITEM_ID, Context.MODE_PRIVATE).edit();
        editor.putString(ITEM_ID, params.get(ITEM_ID));
        editor.commit();

        // Only the exact string "true" selects rewarded video; a missing or other value opens the
        // offerwall. The placement may be null.
        boolean isRewardedVideo = "true".equals(params.get("rewarded_video"));
        if (isRewardedVideo) {
            mSupersonic.showRewardedVideo(params.get("placement"));
        } else {
            mSupersonic.showOfferwall();
        }
    }

    @Override
    public boolean isAvailable(Map<String, String> params) {
        boolean result = false;
        if (params == null) {
            Log.e(TAG, "isAvailable parameters are empty");
        } else {
            boolean isRewardedVideo = "true".equals(params.get("rewarded_video"));
            // Offerwall checks go ahead even offline, while rewarded video needs the network. For
            // example, rewarded_video=true with no network returns false without trying init.
            if (isNetworkAvailable() || !isRewardedVideo) {
                if (isRewardedVideo) {
                    // The SDK is asked for availability only once the init flag is true; otherwise
                    // false is returned.
                    if (syncInitRewardedVideo()) {
                        result = mSupersonic.isRewardedVideoAvailable();
                    }
                } else {
                    if (syncInitOfferwall()) {
                        result = mSupersonic.isOfferwallAvailable();
                    }
                }
            }
        }

        return result;
    }

    @Override
    public void onRestart() {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onCreate(Bundle b) {

    }

    @Override
    public void onResume() {
        mSupersonic.onResume(sActivity);
    }

    @Override
    public void onPause() {
        mSupersonic.onPause(sActivity);
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    protected void offerInstalled(String itemId, double amount) {
        // Every reward passes here, so scaling happens exactly once: 50 credits with reward_scale
        // 0.5 reach the base class as 25.0.
        super.offerInstalled(itemId, mRewardScale * amount);
    }

    void onOfferInstalled(double amount) {
        SharedPreferences prefs = sActivity.getSharedPreferences(LAST_ITEM_ID, Context.MODE_PRIVATE);
        String lastId = prefs.getString(ITEM_ID, "");
        // An empty id, because openCatalog never ran or stored nothing, is logged but still passed
        // on as the item id.
        if (lastId.isEmpty()) {
            Log.e(TAG, "Last item id is empty!");
        }

        onOfferInstalled(lastId, amount);
    }

    void onOfferInstalled(String itemId, double amount) {
        offerInstalled(itemId, amount);
    }

    void onOfferwallInited() {
        Log.i(TAG, "Offerwall inited");
        mSupersonic.getOfferwallCredits();

        // The flag is set before notifying, so a woken waiter reads true.
        mOfferwallInited.set(true);

        synchronized (mSyncInitMonitor) {
            mSyncInitMonitor.notifyAll();
        }
    }

    void onRewardedVideoInited() {
        Log.i(TAG, "Rewarded videos inited");

        mRewardedVideoInited.set(true);

        synchronized (mSyncInitMonitor) {
            mSyncInitMonitor.notifyAll();
        }
    }

    void onOfferwallInitFailed() {
        Log.i(TAG, "Offerwall init failed");

        // Failure clears the flag and still notifies, so the helper thread stops waiting and the
        // caller gets false early.
        mOfferwallInited.set(false);

        synchronized (mSyncInitMonitor) {
            mSyncInitMonitor.notifyAll();
        }
    }

    void onRewardedVideoInitFailed() {
        Log.i(TAG, "Rewarded videos init failed");

        mRewardedVideoInited.set(false);

        synchronized (mSyncInitMonitor) {
            mSyncInitMonitor.notifyAll();
        }
    }

    private void initOfferwall() {
        Log.i(TAG, "Trying init offerwall");
        mSupersonic.initOfferwall(sActivity, mAppId, mUserId);
    }

    private void initRewardedVideo() {
        Log.i(TAG, "Trying init rewarded video");
        mSupersonic.initRewardedVideo(sActivity, mAppId, mUserId);
    }

    private boolean syncInitOfferwall() {
        Log.i(TAG, "Trying init offerwall synchronously");
        if (mOfferwallInited.get())
            return true;

        // A helper thread re-runs initOfferwall and waits on the monitor. The caller joins it for
        // at most 1500 ms, so it blocks until a callback notifies or about 1.5 s pass, then
        // reports the flag as it stands.
        Runnable initRunnable = new Runnable() {
            @Override
            public void run() {
                initOfferwall();

                synchronized (mSyncInitMonitor) {
                    try {
                        // Bounded like the caller's join, so a callback that came early or never
                        // does not keep this thread waiting.
                        mSyncInitMonitor.wait(1500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        Thread initThread = new Thread(initRunnable);
        initThread.start();
        try {
            initThread.join(1500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // The result comes from the flag, not the wake-up, because the shared monitor may have
        // been notified by the rewarded-video callback.
        return mOfferwallInited.get();
    }

    private boolean syncInitRewardedVideo() {
        Log.i(TAG, "Trying init rewarded video synchronously");
        // Uses the same scheme as syncInitOfferwall, applied to rewarded video and its own flag.
        if (mRewardedVideoInited.get())
            return true;

        Runnable initRunnable = new Runnable() {
            @Override
            public void run() {
                initRewardedVideo();

                synchronized (mSyncInitMonitor) {
                    try {
                        mSyncInitMonitor.wait(1500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        Thread initThread = new Thread(initRunnable);
        initThread.start();
        try {
            initThread.join(1500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return mRewardedVideoInited.get();
    }

    void onRewardedVideoShowFail() {
        Log.i(TAG, "Rewarded video show failed");
    }

    private final static String TAG = "TelvinixSupersonic";
    private final static String GAME_ID = "supersonic_game_id";
    private final static String SUPERSONIC_RANDOM_ID = "random_id";
    private final static String SUPERSONIC_CHECK_INTEGRATION = "check_integration";
    private static final String SUPERSONIC_REWARD_SCALE = "reward_scale";
    /**
     * LAST_ITEM_ID names the SharedPreferences file, and ITEM_ID is the key where openCatalog
     * saves the item id that onOfferInstalled(double) reads back.
     */
    private final static String LAST_ITEM_ID = "SupersonicLastItem";
    private final static String ITEM_ID = "itemId";
}
