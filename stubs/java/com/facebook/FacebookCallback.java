/* Stand-in for the Facebook SDK (not available here): outcome of a dialog. */
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
