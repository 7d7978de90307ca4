/*
 * Sends named game events to Flurry analytics, filtered by lists read from XML. load picks the API
 * key. init reads the write_log and show_toasts flags and the white_list and black_list event
 * patterns from child nodes, then starts the agent, while onStart and onStop open and close
 * sessions. The public event methods build names such as Level_3_Start and pass them to onEvent,
 * which applies the filters, sends the event with at most one parameter, and can show a toast and
 * write a log line. The Facebook and Twitter methods call the agent directly.
 */
package com.telvinix.flurry;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.telvinix.TelvinixException;
import com.telvinix.tools.TelvinixWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FlurryAgentWrapper extends TelvinixWrapper {

    final static private String TAG = "TelvinixFlurryWrapper";
    final static private String FLURRY_API_KEY = "flurry_app_id";
    final static private String FLURRY_WRITE_LOG = "write_log";
    final static private String FLURRY_SHOW_TOASTS = "show_toasts";
    final static private String PREFERENCES = "flurry_prefs";
    
    final static private String FLURRY_WHITE_LIST = "white_list";
    final static private String FLURRY_BLACK_LIST = "black_list";
    final static private String FLURRY_EVENT_NODE_NAME = "event";
    final static private String FLURRY_EVENT_NODE_ID_ATTR = "id";

	private static final String BAD_DEVICE_ID = "9774d56d682e549c";
	
    private String mApiKey;
    private boolean mShowToasts = false;
    private boolean mWriteLog = false;
    
    /**
     * Holds regex patterns matched against whole event names. A non-empty white list makes the
     * black list unused.
     */
    private ArrayList<String> mWhiteList = new ArrayList<String>();
    private ArrayList<String> mBlackList = new ArrayList<String>();

    @Override
    public void load() throws TelvinixException {
    	// devices with a missing or known-bad android id report to a dummy key
    	if (isBadAndroidId(getApplicationContext())) {
    		mApiKey = "123QWEASD";
    	} else {
    		mApiKey = getStringResource(FLURRY_API_KEY);
    	}
    	
    	
        // The dummy key is never empty, so only an empty string resource ends load here.
        if (mApiKey.length() == 0) {
            throw new TelvinixException();
        }
    }

    @Override
    public void init(Node xmlNode) throws TelvinixException {
        NamedNodeMap nodeMap = xmlNode.getAttributes();

        Node writeLogNode = nodeMap.getNamedItem(FLURRY_WRITE_LOG);
        if (writeLogNode != null) {
            mWriteLog = Boolean.parseBoolean(writeLogNode.getNodeValue());
        }
        
        Node showToasts = nodeMap.getNamedItem(FLURRY_SHOW_TOASTS);
        if (showToasts != null) {
        	mShowToasts = Boolean.parseBoolean(showToasts.getNodeValue());
        }
        
        Node childNode;
        String nodeName;
        
        NodeList children = xmlNode.getChildNodes(); 
        // Only direct children named white_list or black_list are read. A repeated list node
        // replaces the earlier one, because the list is cleared before each read.
        for (int i = 0; i < children.getLength(); i++) {
        	childNode = children.item(i);
        	nodeName = childNode.getNodeName();
        	
        	if (nodeName.equals(FLURRY_WHITE_LIST)) {
        		mWhiteList.clear();
        		readEventsToFilter(childNode, mWhiteList);
        	}
        	
        	if (nodeName.equals(FLURRY_BLACK_LIST)) {
        		mBlackList.clear();
        		readEventsToFilter(childNode, mBlackList);
        	}
        	
        }
        
        printEventFilterToLog("WHITE LIST", mWhiteList);
        printEventFilterToLog("BLACK LIST", mBlackList);
        
        // Setting both lists is allowed but only warned about; onEvent consults the white list
        // alone in that case.
        if (mWhiteList.size() > 0 && mBlackList.size() > 0) {
        	Log.w(TAG, "Black list won't be used, white list is not empty.");
        }

        FlurryAgent.setReportLocation(false);
        // Agent logging is on at verbose level whatever write_log says. write_log only governs
        // this wrapper's own success lines.
        FlurryAgent.setLogEnabled(true);
        FlurryAgent.setLogLevel(Log.VERBOSE);

        FlurryAgent.init(getContext(), mApiKey);
    }

    /**
     * Adds the id attribute of each direct event child to targetList. Elements with other names or
     * without an id are skipped.
     */
    private void readEventsToFilter(Node listNode, ArrayList<String> targetList) {
    	if (listNode == null) {
    		return;
    	}
    	
    	Node eventNode;
    	String nodeName;
    	NamedNodeMap attrs;
    	NodeList list;
    	
    	
    	list = listNode.getChildNodes();
    	for (int i = 0; i < list.getLength(); i++) {
    		eventNode = list.item(i);
    		nodeName = eventNode.getNodeName();
    		attrs = eventNode.getAttributes();
    		
    		// Text and comment children return null attributes, so the null check keeps them out.
    		if (nodeName.equals(FLURRY_EVENT_NODE_NAME) && attrs != null) {
    			Node idNode = attrs.getNamedItem(FLURRY_EVENT_NODE_ID_ATTR);
    			if (idNode != null) {
    				targetList.add(idNode.getNodeValue());
    			}
    		}
    	}
    }
    
    private void printEventFilterToLog(String listName, ArrayList<String> list) {
    	
    	if (list.size() == 0) {
    		Log.i(TAG, "Flurry event filter " + listName + " is empty");
    		return;
    	} 
    		
    	Log.i(TAG, "Flurry event filter " + listName + ":");
    	for (String eventId : list) {
    		Log.i(TAG, "\t " + eventId);
    	}
    }
    
    @Override
    public void onStart() {
        FlurryAgent.onStartSession(getApplicationContext(), mApiKey);
        Log.i(TAG, "session started");
    }

    @Override
    public void onStop() {
        FlurryAgent.onEndSession(getApplicationContext());
        Log.i(TAG, "session stopped");
    }

    private void onEvent(final String msg) {
    	onEvent(msg, null);
    }
    
    /**
     * Filters, sends and reports one event. arg is sent as the "arg" parameter and also appended
     * to the log text, so msg Shop with arg sword logs Shop:sword.
     */
    private void onEvent(final String msg, final String arg) {
    	
    	String logmsg = msg;
    	
    	if (arg != null) {
    		logmsg += ":" + arg;
    	}
    	
    	// A non-empty white list lets through only matching events. Otherwise every event passes
    	// except black list matches.
    	if (mWhiteList.size() > 0) {
    		if (!doesFilterListContainsEvent(mWhiteList, msg)) {
    			// Blocked events are always logged at error level, regardless of write_log.
    			Log.e(TAG, "Sending result: \u2716 " + logmsg + ". The white list is not empty and the event is not in it.");
    			return;
    		}
    	} else {
    		// check black list
    		if (doesFilterListContainsEvent(mBlackList, msg)) {
    			Log.e(TAG, "Sending result: \u2716 " + logmsg + ". It is in the black list.");
    			return;
    		}
    	}
    	
    	
    	Map<String, String> paramMap;
        if (arg != null) {
        	paramMap = new HashMap<String, String>();
        	paramMap.put("arg", arg);
            FlurryAgent.onEvent(msg, paramMap);
        } else {
            FlurryAgent.onEvent(msg);
        }

        if (mShowToasts) {
        	// The toast must be shown on the UI thread, so the text is copied into a final local
        	// for the runnable.
        	final String s = logmsg;
    		runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					Toast.makeText(getContext(), s, Toast.LENGTH_LONG).show();
					
				}
			});
        	
        }

        if (mWriteLog) {
        	Log.i(TAG, "Sending result: " + "\u2714 " + logmsg + ". Event has been sent successfully");
        }
        
    }
    
    /**
     * Uses String.matches, so a pattern must cover the whole name. Level_.*_Start matches
     * Level_3_Start, but the pattern Level_3 does not match Level_3_Start.
     */
    private boolean doesFilterListContainsEvent(ArrayList<String> list, String event_id) {
    	if (event_id == null) {
    		return false;
    	}
    	for (String pattern : list) {
			if (event_id.matches(pattern)) {
				return true;
			}
		}
    	return false;
    }

    public void onMoreGames() {
        onEvent("MoreGames_Tap");
    }

    public void onNewsletter() {
        onEvent("Subscribe_Tap");
    }

    public void onRateIt() {
        onEvent("RateIT_Yes");
    }

    public void onRemindMeLater() {
        onEvent("RateIT_Later");
    }

    public void onNoThanks() {
        onEvent("RateIT_No");
    }

    public void onPurchaseButton() {
        onEvent("IAPCatalog_Open");
    }

    /**
     * id is concatenated as is, so a null id produces Unlock_null_Buy.
     */
    public void onStartUnlock(String id) {
        onEvent("Unlock_" + id + "_Buy");
    }
    
    public void onUnlockCompleted(String id) {
    	// A null or empty id drops its segment: id 7 gives Unlock_7_Success, no id gives
    	// Unlock_Success.
    	StringBuilder sb = new StringBuilder();
    	sb.append("Unlock_");
    	if (id != null && !id.isEmpty()) {
    		sb.append(id).append("_");
    	}
        sb.append("Success");
        onEvent(sb.toString());
    }
    

    public void onUnlockScreenClose(String id) {
        onEvent("Unlock_" + id + "_Close");
    }

    public void onStartPurchase(String id) {
        onEvent("IAP_" + id + "_Buy");
    }

    public void onPurchaseCompleted(String id) {
        onEvent("IAP_" + id + "_Success");
    }

    public void onPurchaseScreenClose(String id) {
        onEvent("IAP_" + id + "_Close");
    }

    public void onCustomEvent(String msg) {
        onEvent(msg);
    }

    /**
     * Sends msg only the first time on this install, keeping a marker in SharedPreferences under
     * the event name so it survives restarts. The marker is written even when a filter blocked the
     * send.
     */
    public void onUniqueCustomEvent(String msg) {
        if (!hasUniqueEventOccured(msg)) {
            onEvent(msg);
            saveUniqueEvent(msg);
        }
    }

    private boolean hasUniqueEventOccured(String msg) {
        SharedPreferences prefs = getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // Any stored value other than "occured", including the default empty string, counts as not
        // yet seen.
        return prefs.getString(msg, "").equals("occured");
    }

    private void saveUniqueEvent(String msg) {
        SharedPreferences prefs = getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(msg, "occured");
        // commit writes synchronously, so the marker exists before the method returns.
        editor.commit();
    }

    public void onCustomEvent(String msg, String arg) {
        onEvent(msg, arg);
    }

    public void onButtonTellAFriend() {
        onEvent("InviteFriend_Tap");
    }

    public void onLevelStart(String id) {
        onEvent("Level_" + id + "_Start");
    }

    public void onLevelComplete(String id) {
        onEvent("Level_" + id + "_Complete");
    }

    public void onChapterStart(String id) {
        onEvent("Chapter_" + id + "_Start");
    }

    public void onChapterComplete(String id) {
        onEvent("Chapter_" + id + "_Complete");
    }
    
    /**
     * A null or known-bad Android id makes load use the dummy key instead of the resource key.
     */
    private boolean isBadAndroidId(Context context){
    	String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID); 
    			
    	return android_id == null || android_id.equals(BAD_DEVICE_ID);
    }
    
    /**
     * These four methods call the agent directly, skipping the white and black lists, the toasts
     * and the onEvent log format.
     */
    public void onFacebookButton() {
    	FlurryAgent.onEvent("Facebook_Tap");
    	if (mWriteLog) {
            Log.i(TAG, "Facebook_Tap");
        }
    }
    
    public void onTwitterButton() {
    	FlurryAgent.onEvent("Twitter_Tap");
    	if (mWriteLog) {
            Log.i(TAG, "Twitter_Tap");
        }
    }
    
    public void onFacebookSend() {
    	FlurryAgent.onEvent("Facebook_Send");
    	if (mWriteLog) {
            Log.i(TAG, "Facebook_Send");
        }
    }
    
    public void onFacebookCancel() {
    	FlurryAgent.onEvent("Facebook_Cancel");
    	if (mWriteLog) {
            Log.i(TAG, "Facebook_Cancel");
        }
    }
}
