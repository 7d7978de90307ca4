/* Stand-in for the Ogury (Presage) ads SDK (not available here): once started an ad call answers found then closed, before start not found. */
package io.presage;

import android.content.Context;
import android.util.Log;

import io.presage.utils.IADHandler;

public final class Presage {

    private static final String TAG = "PresageStandIn";

    private static final Presage sInstance = new Presage();

    private Context mContext;
    private boolean mStarted = false;

    private Presage() {
    }

    public static Presage getInstance() {
        return sInstance;
    }

    public synchronized void setContext(Context context) {
        mContext = context;
        Log.i(TAG, "setContext " + context);
    }

    public synchronized void start() {
        if (mContext == null) {
            Log.w(TAG, "start without a context");
            return;
        }
        mStarted = true;
        Log.i(TAG, "started");
    }

    /** Answers on a background thread, as the lookup of a real ad would. */
    public void adToServe(final String type, final IADHandler handler) {
        final boolean started;
        synchronized (this) {
            started = mStarted;
        }
        Log.i(TAG, "adToServe " + type + " started=" + started);
        Thread answer = new Thread(new Runnable() {
            @Override
            public void run() {
                if (started) {
                    handler.onAdFound();
                    handler.onAdClosed();
                } else {
                    handler.onAdNotFound();
                }
            }
        }, "PresageStandIn-" + type);
        answer.setDaemon(true);
        answer.start();
    }
}
