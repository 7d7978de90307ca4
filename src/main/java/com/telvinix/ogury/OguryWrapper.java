package com.telvinix.ogury;

import com.telvinix.TelvinixException;
import com.telvinix.diag.Log;
import com.telvinix.tools.TelvinixWrapper;

import io.presage.Presage;
import io.presage.utils.IADHandler;

import java.util.concurrent.atomic.AtomicBoolean;

import org.w3c.dom.Node;

/**
 * Wraps the Presage SDK used for Ogury interstitials.
 */
public class OguryWrapper extends TelvinixWrapper {

    public OguryWrapper() {
    }

    @Override
    public void init(Node setup) throws TelvinixException {
        // Init ogury statics
        Presage.getInstance().setContext(getContext());
        // The context must be set before start.
        Presage.getInstance().start();
        Log.i(TAG, "Ogury inited");
    }

    /**
     * Blocks for up to 1500 ms waiting for the ad lookup result; returns true only if onAdFound
     * fired in time.
     */
    public boolean showInterstitial() {
        final AtomicBoolean adFound = new AtomicBoolean(false);
        final Object mutex = new Object();
        // This thread only waits on the mutex, so joining it lets the caller block until a handler
        // notifies it; its own wait is bounded like the caller's join, so the thread also ends when
        // no answer comes or the answer came before the wait began.
        Thread waitThread = new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (mutex) {
                    try {
                        mutex.wait(1500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        Presage.getInstance().adToServe("interstitial", new IADHandler() {
            @Override
            public void onAdFound() {
                Log.i(TAG, "Ad found");

                synchronized (mutex) {
                    // The flag is set under the mutex before notifying, so the waiter sees the
                    // result once it wakes.
                    adFound.set(true);
                    mutex.notifyAll();
                }
            }

            @Override
            public void onAdNotFound() {
                Log.i(TAG, "Ad not found");

                synchronized (mutex) {
                    adFound.set(false);
                    mutex.notifyAll();
                }
            }

            @Override
            public void onAdClosed() {
                Log.i(TAG, "Ad closed");
            }
        });

        waitThread.start();
        try {
            // On timeout or interrupt, the flag's current value is returned, false unless an ad
            // was found.
            waitThread.join(1500);
        } catch (InterruptedException e) {
        }

        return adFound.get();
    }

    private final static String TAG = "TelvinixOguryWrapper";
}
