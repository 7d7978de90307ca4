/*
 * Offers Facebook link sharing and page opening to the game's native side. init initialises the
 * SDK, builds a share dialog and wires its outcome callbacks through a callback manager, which
 * handleActivityResult feeds. init must therefore run before any share or activity result arrives.
 * Each public share method builds link content and hands it to shareLink, which runs on the main
 * thread and lets only one share be pending at a time through mLastShareRequest. Every outcome
 * goes back on the game thread through the native onFacebook methods, tagged with the caller's
 * request code.
 */
package com.telvinix.facebook;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.telvinix.TelvinixException;
import com.telvinix.tools.TelvinixWrapper;

import org.w3c.dom.Node;

public class FacebookWrapper extends TelvinixWrapper {

    public static final String FACEBOOK_PROPERTY_LINK = "link";

    private CallbackManager mCallbackManager;
    private ShareDialog mShareDialog;

    /**
     * Error codes passed to onFacebookFailSharing: 1 for a cancelled dialog, 2 when another share
     * is pending, 3 for a dialog error or thrown exception, and 4 when no network is active.
     */
    private static final int FACEBOOK_SHARE_ERROR_CANCELED = 1;
    private static final int FACEBOOK_SHARE_ERROR_ANOTHER_ACTION_IN_PROGRESS = 2;
    private static final int FACEBOOK_SHARE_ERROR_REQUEST_FAILED = 3;
    private static final int FACEBOOK_SHARE_ERROR_NO_CONNECTION = 4;


    /**
     * Request code of the share whose dialog is open, or null when none is; a non-null value
     * blocks further shares.
     */
    private Integer mLastShareRequest = null;
    /**
     * Address opened by openPage; it stays the empty string unless init finds a link attribute.
     */
    private String mLink = "";



    @Override
    public void load() throws TelvinixException {

    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        super.handleActivityResult(requestCode, resultCode, data);

        // Forwarding lets the callback manager route the share dialog's result to the callbacks
        // registered in init.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void init(Node xmlNode) throws TelvinixException {
        Node linkNode = xmlNode.getAttributes().getNamedItem(FACEBOOK_PROPERTY_LINK);
        if (linkNode != null) {
            mLink = linkNode.getNodeValue();
        }

        FacebookSdk.sdkInitialize(getContext());

        // The dialog is bound to the game activity, and its callbacks are registered on the
        // manager that handleActivityResult feeds.
        mShareDialog = new ShareDialog(getGameActivity().getActivity());
        mCallbackManager = CallbackManager.Factory.create();

        mShareDialog.registerCallback(mCallbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                // Each callback reports with the stored request code, then frees the slot so the
                // next share can open a dialog.
                ReportSuccessSharing(mLastShareRequest);
                mLastShareRequest = null;
            }

            @Override
            public void onCancel() {
                ReportFailSharing(FACEBOOK_SHARE_ERROR_CANCELED, mLastShareRequest);
                mLastShareRequest = null;
            }

            @Override
            public void onError(FacebookException e) {
                ReportFailSharing(FACEBOOK_SHARE_ERROR_REQUEST_FAILED, mLastShareRequest);
                mLastShareRequest = null;
            }
        });
    }

    public void openPage(){
        if (mLink != null){
            // Hands the link read in init to the tools' URL opener.
            getTelvinixTools().openURL(mLink);
        }
    }

    public void shareAppLink(final String title, final String description, final int requestCode) {
        // Uses the store link from getAppLink, so the shared post points at this app.
        shareLink(new ShareLinkContent.Builder()
                .setContentTitle(title)
                .setContentDescription(description)
                .setContentUrl(Uri.parse(getAppLink()))
                .build(), requestCode);
    }

    public void shareAppLinkWithImage(final String title, final String description, String imageLink, final int requestCode) {
        shareLink(new ShareLinkContent.Builder()
                .setContentTitle(title)
                .setContentDescription(description)
                .setContentUrl(Uri.parse(getAppLink()))
                .setImageUrl(Uri.parse(imageLink))
                .build(), requestCode);
    }

    /**
     * Same as shareAppLink, but the URL comes from the caller; the image variants also attach an
     * image URL.
     */
    public void shareCustomLink(final String title, final String description, final String link, final int requestCode) {
        shareLink(new ShareLinkContent.Builder()
                .setContentTitle(title)
                .setContentDescription(description)
                .setContentUrl(Uri.parse(link))
                .build(), requestCode);
    }

    public void shareCustomLinkWithImage(final String title, final String description, String link, String imageLink, final int requestCode) {
        shareLink(new ShareLinkContent.Builder()
                .setContentTitle(title)
                .setContentDescription(description)
                .setContentUrl(Uri.parse(link))
                .setImageUrl(Uri.parse(imageLink))
                .build(), requestCode);
    }

    /**
     * Outcomes are reported asynchronously through the native callbacks, never returned. The
     * dialog is shown on the main thread because it is UI.
     */
    private void shareLink(final ShareLinkContent content, final int requestCode) {
        getGameActivity().getCallback().postToMainThread(new Runnable() {
            @Override
            public void run() {
                // With no network the request fails at once with code 4 and the pending slot is
                // left untouched.
                if (!isConnected()) {
                    ReportFailSharing(FACEBOOK_SHARE_ERROR_NO_CONNECTION, requestCode);
                    return;
                }

                // If a share is already pending, this request fails with code 2 under its own
                // request code, and the pending one carries on.
                if (mLastShareRequest != null) {
                    ReportFailSharing(FACEBOOK_SHARE_ERROR_ANOTHER_ACTION_IN_PROGRESS, requestCode);
                } else {
                    try {
                        mShareDialog.show(content);
                        // Taken only once the dialog shows; a dialog callback clears it.
                        mLastShareRequest = requestCode;
                    }catch (Exception e){
                        // When show throws, the slot stays free and the request fails with code 3.
                        e.printStackTrace();
                        ReportFailSharing(FACEBOOK_SHARE_ERROR_REQUEST_FAILED, requestCode);
                    }
                }
            }
        });
    }

    private void ReportFailSharing(final int errorCode, final int requestCode) {
        // Posting to the game thread makes the native callback run there rather than on the main
        // thread.
        getGameActivity().getCallback().postToGameThread(new Runnable() {
            @Override
            public void run() {
                onFacebookFailSharing(errorCode, requestCode, getTelvinixTools().getId());
            }});
    }

    private void ReportSuccessSharing(final int requestCode) {
        getGameActivity().getCallback().postToGameThread(new Runnable() {
            @Override
            public void run() {
                onFacebookSuccessSharing(requestCode, getTelvinixTools().getId());
            }});
    }

    public native static void onFacebookFailSharing(int errorCode, int requestCode, String telvinixId);

    public native static void onFacebookSuccessSharing(int requestCode, String telvinixId);


    public String getAppLink(){
        // Builds a store search URL whose query is this app's package name, so the shared link
        // leads to the app.
        return "https://play.google.com/store/search?q=" + getContext().getPackageName();
    }

    private boolean isConnected(){
        // Connected means an active network exists and reports itself connected; a null active
        // network counts as offline.
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }
}
