/* Stand-in for the Facebook share screen (not available here): shows the title and link with Share and Cancel buttons built in code; Share finishes with RESULT_OK and a post id made here, Cancel and back with RESULT_CANCELED. Declare it in the manifest. */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.share.widget.ShareDialog;

public class FacebookActivity extends Activity {

    private static int sPosts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        String title = in != null ? in.getStringExtra(ShareDialog.EXTRA_TITLE) : null;
        String link = in != null ? in.getStringExtra(ShareDialog.EXTRA_LINK) : null;
        Log.i(FacebookSdk.TAG, "share screen opened for " + link);
        setResult(RESULT_CANCELED);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(this);
        text.setText(title + "\n" + link);
        layout.addView(text);
        // The post id is made here from a counter, for example standin_post_1, not by Facebook.
        addButton(layout, "Share", RESULT_OK, new Intent().putExtra(ShareDialog.EXTRA_POST_ID, "standin_post_" + (++sPosts)));
        addButton(layout, "Cancel", RESULT_CANCELED, null);
        setContentView(layout);
    }

    /** A button that finishes the screen with the given result. */
    private void addButton(LinearLayout layout, String label, final int result, final Intent data) {
        Button button = new Button(this);
        button.setText(label);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(result, data);
                finish();
            }
        });
        layout.addView(button);
    }
}
