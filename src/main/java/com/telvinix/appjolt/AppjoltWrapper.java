/*
 * Initializes Appjolt when the application is created and reads the show_eula flag from the
 * configuration node. On creation it shows the Appjolt EULA only when that flag is set and the app
 * was installed from Google Play.
 */
package com.telvinix.appjolt;

import android.os.Bundle;

import com.appjolt.sdk.Appjolt;
import com.telvinix.TelvinixException;
import com.telvinix.diag.Log;
import com.telvinix.tools.TelvinixWrapper;

import org.w3c.dom.Node;

public class AppjoltWrapper extends TelvinixWrapper { 
    
    private static final String TAG = "TelvinixAppjolt";
    
    private static final String SHOW_EULA = "show_eula";
    
    private boolean showEula = false;

    @Override
    public void onCreateApplication() {
        Appjolt.init(getApplicationContext());
        Log.v(TAG, "Appjolt inited");
    }

    @Override
    public void init(Node node) throws TelvinixException {
        Node attr = node.getAttributes().getNamedItem(SHOW_EULA);
        // Only the exact value "true" enables it; a missing attribute or any other text leaves it
        // false.
        showEula = attr != null && "true".equals(attr.getNodeValue());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (showEula && Appjolt.isGooglePlayInstall(getContext())) {
            Appjolt.showEULA(getContext());
        }
    }

}
