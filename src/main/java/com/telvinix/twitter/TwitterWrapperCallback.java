package com.telvinix.twitter;

import com.telvinix.tools.TelvinixTools;

/**
 * Forwards tweet results to native code together with the id from TelvinixTools.
 */
public class TwitterWrapperCallback
{
	public void onAuthenticate() {}
	
	public void onTweetSend(int code, TelvinixTools tools)
	{
		onTweet(code, tools.getId());
	}
	
	public static native void onTweet(int code, String id);
}
