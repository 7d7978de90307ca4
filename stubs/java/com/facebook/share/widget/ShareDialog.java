/* Stand-in for the Facebook share dialog (not available here): starts the share screen for a result and reports that result to the registered callback. */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

/**
 * Instead of the Facebook app or web share dialog, the share screen is an activity in this app
 * started for a result. Its result is mapped back to the callback: RESULT_OK without an error
 * extra means success, RESULT_CANCELED means cancel, and anything else means an error.
 */
public final class ShareDialog {

    private static final String TAG = "FacebookStandIn";

    /** Request code the share screen is started with. */
    public static final int REQUEST_CODE = 0xFB51;
    public static final String ACTION_SHARE = "com.facebook.share.SHARE";
    public static final String EXTRA_LINK = "link";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_DESCRIPTION = "description";
    public static final String EXTRA_IMAGE = "image";
    /** Result extras: the id of the post made, or an error message. */
    public static final String EXTRA_POST_ID = "post_id";
    public static final String EXTRA_ERROR = "error";

    private final Activity mActivity;

    public ShareDialog(Activity activity) {
        mActivity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Sharer.Result> callback) {
        callbackManager.registerHandler(REQUEST_CODE, new CallbackManager.ResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                String error = data != null ? data.getStringExtra(EXTRA_ERROR) : null;
                if (resultCode == Activity.RESULT_OK && error == null) {
                    String postId = data != null ? data.getStringExtra(EXTRA_POST_ID) : null;
                    Log.i(TAG, "share succeeded, post id " + postId);
                    callback.onSuccess(new Sharer.Result(postId));
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    Log.i(TAG, "share canceled");
                    callback.onCancel();
                } else {
                    String message = error != null ? error : "share failed with result code " + resultCode;
                    Log.i(TAG, "share error: " + message);
                    callback.onError(new FacebookException(message));
                }
            }
        });
    }

    public void show(ShareLinkContent content) {
        Intent intent = new Intent(mActivity, FacebookActivity.class);
        intent.setAction(ACTION_SHARE);
        if (content.getContentUrl() != null) {
            intent.putExtra(EXTRA_LINK, content.getContentUrl().toString());
        }
        if (content.getImageUrl() != null) {
            intent.putExtra(EXTRA_IMAGE, content.getImageUrl().toString());
        }
        intent.putExtra(EXTRA_TITLE, content.getContentTitle());
        intent.putExtra(EXTRA_DESCRIPTION, content.getContentDescription());
        Log.i(TAG, "show " + content.getContentUrl());
        mActivity.startActivityForResult(intent, REQUEST_CODE);
    }
}
