/*
 * A full-screen activity that shows only a large spinning progress indicator, centred in a
 * vertical layout. Its newest instance is kept in a static field so other code can dismiss it
 * through close() without holding a reference. Pressing Back sets RESULT_CANCELED and closes it
 * the same way.
 */
package com.telvinix;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

public class WaitActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // Stores this instance so the static close() can find it; if a second one is created, only
        // the newer one is tracked.
        sThis = this;

        LinearLayout layout = new LinearLayout(this);
        layout.setGravity(Gravity.CENTER);
        layout.setOrientation(LinearLayout.VERTICAL);
        ViewGroup.LayoutParams layoutParam = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT, 
                                LinearLayout.LayoutParams.MATCH_PARENT);
        setContentView(layout, layoutParam);

        ProgressBar progressBar = new ProgressBar(this, null,  android.R.attr.progressBarStyleLarge);
        ViewGroup.LayoutParams progressParam = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, 
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.addView(progressBar, progressParam);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Sets the result before closing so that a caller waiting for a result learns that the
        // user cancelled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(RESULT_CANCELED);
            close();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Finishes the tracked instance and clears the reference, so a second call does nothing.
     */
    static public void close() {
        if (null != sThis) {
            sThis.finish();
            sThis = null;
        }
    }

    private static WaitActivity sThis;
}
