/* Stand-in for the Facebook share screen (not available here): with no Facebook app to share through, it finishes with RESULT_CANCELED. Declare it in the manifest. */
package com.facebook;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.facebook.share.widget.ShareDialog;

public class FacebookActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(FacebookSdk.TAG, "share screen opened for "
                + (getIntent() != null ? getIntent().getStringExtra(ShareDialog.EXTRA_LINK) : null));
        setResult(RESULT_CANCELED);
        finish();
    }
}
