/*
 * Forwards sign-in, request, quest and cloud-save events to native code. Each instance method
 * captures its arguments in a Runnable and posts it through the PostCallback, then returns at
 * once. Later, on the game thread, the Runnable calls the matching static native method, with the
 * stored tools id as the first argument. The four cloud events arrive through the CloudCallback
 * interface. The others come through package-private methods, so only classes in this package can
 * raise them.
 */
package com.telvinix.playservices;

import com.telvinix.PostCallback;
import com.telvinix.tools.CloudCallback;

public class PlayServicesCallback implements CloudCallback {
    /**
     * Carries every event to the game thread. It is set once in the constructor and never
     * replaced.
     */
    private PostCallback mCallback;
    /**
     * Sent as the first argument of every native call, so native code can tell which tools
     * instance raised the event.
     */
    private String mToolsId;

    /**
     * Both arguments are stored without a null check. A null callback only fails when the first
     * event is posted.
     */
    PlayServicesCallback(PostCallback callback, String toolsId) {
        mCallback = callback;
        mToolsId = toolsId;
    }

    /**
     * The error code reaches native code unchanged. It is read later, when the game thread runs
     * the Runnable.
     */
    void onSignInFailed(final int error) {
        // Posting instead of calling directly keeps every native call on the game thread. The
        // caller does not wait for the native handler.
        mCallback.postToGameThread(new Runnable() {
            @Override
            public void run() {
                OnSignInFailed(mToolsId, error);
            }
        });
    }

    void onSignInSucceeded() {
        mCallback.postToGameThread(new Runnable() {
            @Override
            public void run() {
                OnSignInSucceeded(mToolsId);
            }
        });
    }

    void onSignOutSucceeded() {
        mCallback.postToGameThread(new Runnable() {
            @Override
            public void run() {
                OnSignOutSucceeded(mToolsId);
            }
        });
    }

    /**
     * The three strings are captured as final locals, so the values seen by native code are the
     * ones passed at the time of posting.
     */
    void onGiftRequestHandled(final String requestId, final String payload, final String sender) {
        mCallback.postToGameThread(new Runnable() {
            @Override
            public void run() {
                OnGiftRequestHandled(mToolsId, requestId, payload, sender);
            }
        });
    }

    void onWishRequestHandled(final String requestId, final String payload) {
        mCallback.postToGameThread(new Runnable() {
            @Override
            public void run() {
                OnWishRequestHandled(mToolsId, requestId, payload);
            }
        });
    }

    void onRequestReceived() {
        mCallback.postToGameThread(new Runnable() {
            @Override
            public void run() {
                OnRequestReceived(mToolsId);
            }
        });
    }

    void onQuestCompleted(final String questId, final String milestoneId, final String reward, final String questName) {
        mCallback.postToGameThread(new Runnable() {
            @Override
            public void run() {
                OnQuestCompleted(mToolsId, questId, milestoneId, reward, questName);
            }
        });
    }

    /**
     * The success flag is passed through as given. Failure and success share one native entry
     * point.
     */
    void onGiftActionCompleted(final String payload, final boolean successfull) {
        mCallback.postToGameThread(new Runnable() {
            @Override
            public void run() {
                OnGiftActionCompleted(mToolsId, payload, successfull);
            }
        });
    }

    void onWishActionCompleted(final String payload, final boolean successfull) {
        mCallback.postToGameThread(new Runnable() {
            @Override
            public void run() {
                OnWishActionCompleted(mToolsId, payload, successfull);
            }
        });
    }

    /**
     * Static native entry points need no Java instance. If the native library holds no matching
     * symbol, the UnsatisfiedLinkError is thrown on the game thread when the Runnable runs, not
     * when the event is posted.
     */
    public static native void OnSignInFailed(String toolsId, int error);

    public static native void OnSignInSucceeded(String toolsId);

    public static native void OnSignOutSucceeded(String toolsId);

    public static native void OnGiftRequestHandled(String toolsId, String requestId, String payload, String sender);

    public static native void OnWishRequestHandled(String toolsId, String requestId, String payload);

    public static native void OnRequestReceived(String toolsId);

    public static native void OnQuestCompleted(String toolsId, String questId, String milestoneId, String reward, String questName);

    public static native void OnGiftActionCompleted(String toolsId, String payload, boolean successfull);

    public static native void OnWishActionCompleted(String toolsId, String payload, boolean successfull);

    @Override
    public void onCloudLoadSuccessful() {
        mCallback.postToGameThread(new Runnable() {
            @Override
            public void run() {
                OnCloudLoadSuccessful(mToolsId);
            }
        });
    }

    @Override
    public void onCloudLoadFailed() {
        mCallback.postToGameThread(new Runnable() {
            @Override
            public void run() {
                OnCloudLoadFailed(mToolsId);
            }
        });
    }

    @Override
    public void onCloudSaveSuccessful() {
        mCallback.postToGameThread(new Runnable() {
            @Override
            public void run() {
                OnCloudSaveSuccessful(mToolsId);
            }
        });
    }

    @Override
    public void onCloudSaveFailed() {
        mCallback.postToGameThread(new Runnable() {
            @Override
            public void run() {
                OnCloudSaveFailed(mToolsId);
            }
        });
    }

    /**
     * Native counterparts of the four CloudCallback events, each taking only the tools id.
     */
    public static native void OnCloudLoadSuccessful(String toolsId);

    public static native void OnCloudLoadFailed(String toolsId);

    public static native void OnCloudSaveSuccessful(String toolsId);

    public static native void OnCloudSaveFailed(String toolsId);
}
