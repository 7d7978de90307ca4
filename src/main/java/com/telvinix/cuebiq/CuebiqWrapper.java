/*
 * Starts the Cuebiq SDK at application level. load reads the app key from resources.
 * initApplication rejects a missing or empty key and reads the write_log flag from the XML node.
 * onCreateApplication then applies that flag and initialises the SDK with the key.
 */
package com.telvinix.cuebiq;

import com.cuebiq.cuebiqsdk.CuebiqSDK;
import com.telvinix.TelvinixException;
import com.telvinix.tools.TelvinixWrapper;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class CuebiqWrapper extends TelvinixWrapper {

    private static String APP_KEY = "cuebiq_app_key";
    private static String WRITE_LOG = "write_log";
    
    private String appKey = null;
    private boolean writeLog = false;

    @Override
    public void load() throws TelvinixException {
        appKey = getStringResource(APP_KEY);
    }

    @Override
    public void initApplication( Node xmlNode ) throws TelvinixException {
        if(appKey == null || appKey.isEmpty()) {
            throw new TelvinixException();
        }

        NamedNodeMap nodeMap = xmlNode.getAttributes();
        Node writeLogNode = nodeMap.getNamedItem(WRITE_LOG);
        // Only the exact lowercase value "true" turns logging on; "TRUE" or a missing attribute
        // leaves it off.
        writeLog = (writeLogNode != null) && "true".equals(writeLogNode.getNodeValue());
    }

    @Override
    public void onCreateApplication() {
        // Logging is enabled before initialize so that the SDK's start-up output is covered too.
        if(writeLog) CuebiqSDK.enableLogging();
        CuebiqSDK.initialize(getApplicationContext(), appKey);
    }

}
