/* Stand-in for the Flurry ads SDK (not available here): keeps its listener and reports fetch and display through it. */
package com.flurry.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;

import java.util.HashSet;
import java.util.Set;

public final class FlurryAds {

    private static final String TAG = FlurryAgent.TAG;

    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    private static FlurryAdListener sListener;
    private static boolean sTestAds = false;
    /** Ad spaces that have an ad fetched and not yet displayed. */
    private static final Set<String> sFetched = new HashSet<String>();

    private FlurryAds() {
    }

    public static synchronized void setAdListener(FlurryAdListener listener) {
        sListener = listener;
        Log.i(TAG, "setAdListener " + listener);
    }

    public static synchronized void enableTestAds(boolean enable) {
        sTestAds = enable;
        Log.i(TAG, "enableTestAds " + enable);
    }

    /** Reports the ad space as received through the listener, on the main thread. */
    public static void fetchAd(Context context, final String adSpace, ViewGroup layout, FlurryAdSize size) {
        Log.i(TAG, "fetchAd " + adSpace + " size=" + size + " testAds=" + sTestAds);
        // Every fetch succeeds here. spaceDidFailToReceiveAd is never called, unlike the real SDK.
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                FlurryAdListener listener;
                synchronized (FlurryAds.class) {
                    sFetched.add(adSpace);
                    listener = sListener;
                }
                if (listener != null) {
                    listener.spaceDidReceiveAd(adSpace);
                }
            }
        });
    }

    /** Displays a fetched ad: reports opened, video completed and closed, in that order, on the main thread. */
    public static void displayAd(Context context, final String adSpace, ViewGroup layout) {
        Log.i(TAG, "displayAd " + adSpace);
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                FlurryAdListener listener;
                boolean fetched;
                synchronized (FlurryAds.class) {
                    fetched = sFetched.remove(adSpace);
                    listener = sListener;
                }
                if (listener == null) {
                    return;
                }
                if (!fetched) {
                    Log.w(TAG, "displayAd " + adSpace + ": nothing fetched");
                    listener.onRenderFailed(adSpace);
                    return;
                }
                if (!listener.shouldDisplayAd(adSpace, FlurryAdType.FULLSCREEN)) {
                    Log.i(TAG, "displayAd " + adSpace + " declined by listener");
                    synchronized (FlurryAds.class) {
                        sFetched.add(adSpace);
                    }
                    return;
                }
                // These three follow each other at once, with no ad on screen, unlike the real
                // SDK.
                listener.onAdOpened(adSpace);
                listener.onVideoCompleted(adSpace);
                listener.onAdClosed(adSpace);
            }
        });
    }
}
