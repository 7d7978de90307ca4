/* Stand-in for the newsletter subscription screen (not available here): a plain activity started with the product name. Declare it in the manifest. */
package com.alawar_utils.AlawarSubscriber;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class SubscriberActivity extends Activity {

    private static final String TAG = "SubscriberStandIn";

    public static final String EXTRA_PRODUCT_NAME = "product_name";

    public static void subscribe(Activity activity, String productName) {
        Intent intent = new Intent(activity, SubscriberActivity.class);
        intent.putExtra(EXTRA_PRODUCT_NAME, productName);
        Log.i(TAG, "subscribe " + productName);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "subscription screen opened for " + getIntent().getStringExtra(EXTRA_PRODUCT_NAME));
    }
}
