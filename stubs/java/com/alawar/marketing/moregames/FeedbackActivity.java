/* Stand-in for the marketing feedback screen (not available here): a plain activity. Declare it in the manifest. */
package com.alawar.marketing.moregames;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class FeedbackActivity extends Activity {

    private static final String TAG = "MarketingStandIn";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "feedback screen opened");
    }
}
