/* Stand-in for the Facebook SDK (not available here): routes activity results to the dialogs registered for their request codes. */
package com.facebook;

import android.content.Intent;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class CallbackManager {

    /** Turns one activity result into a callback for the dialog that registered it. */
    public interface ResultHandler {
        void onActivityResult(int resultCode, Intent data);
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    private final Map<Integer, ResultHandler> mHandlers = new HashMap<Integer, ResultHandler>();

    CallbackManager() {
    }

    public synchronized void registerHandler(int requestCode, ResultHandler handler) {
        mHandlers.put(requestCode, handler);
    }

    /** Returns whether a handler was registered for this request code. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        ResultHandler handler;
        synchronized (this) {
            handler = mHandlers.get(requestCode);
        }
        if (handler == null) {
            return false;
        }
        Log.i(FacebookSdk.TAG, "onActivityResult request=" + requestCode + " result=" + resultCode);
        handler.onActivityResult(resultCode, data);
        return true;
    }
}
