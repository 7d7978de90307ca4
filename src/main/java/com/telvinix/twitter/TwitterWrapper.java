/*
 * Posts text or photo tweets through twitter4j and keeps the OAuth access token in shared
 * preferences. load reads the consumer key, secret and callback URL from string resources and must
 * run before init, which builds the client only when the sender attribute is "true". tweet and
 * publishPhoto store the message, image path and code, then call Authorize. With no saved token,
 * Authorize opens the browser and the request stays pending until onNewIntent gets the callback
 * URL, trades the verifier for an access token and sends the pending post.
 */
package com.telvinix.twitter;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.telvinix.TelvinixException;
import com.telvinix.Utils;
import com.telvinix.diag.Log;
import com.telvinix.tools.TelvinixWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterWrapper extends TelvinixWrapper
{
	private static final String TAG = "TelvinixTwitterWrapper";
	
	public static final String TWITTER_HOST = "twitter_host";
	public static final String TWITTER_SCHEME = "twitter_scheme";
	public static final String TWITTER_CONSUMER_KEY = "twitter_consumer_key";
	public static final String TWITTER_CONSUMER_SECRET = "twitter_consumer_secret";
	public static final String TWITTER_LINK = "link";
	public static final String TWITTER_SENDER = "sender";

	private static final String PREFERENCES = "twitter_preferences";
	private static final String OAUTH_TOKEN = "oauth_token";
	private static final String OAUTH_TOKEN_SECRET = "oauth_token_secret";
	
	/**
	 * Static, so the link from the last init is shared by all instances and is what OpenPage
	 * opens.
	 */
	private static String sLink = "";
	
	private String mCallbackURL;
	
	private Twitter mTwitter;
	
	/**
	 * Request token from the latest browser authorization; onNewIntent trades it with the
	 * verifier, so it has to last until the callback arrives.
	 */
	private RequestToken m_RequestToken;
	private String mConsumerKey;
	private String mConsumerSecret;
	
	/**
	 * Set only from the init node. While it is false, init builds no client and the post methods
	 * return false without posting.
	 */
	private boolean mSender;

	private TwitterWrapperCallback m_Callback = new TwitterWrapperCallback();
	/**
	 * Pending post state. tweet and publishPhoto set it before Authorize, so when Authorize starts
	 * the browser flow, onNewIntent can resend the post with its original code.
	 */
	private String mMessage = "";
	private String mImagePath = "";
	private int m_Code = 0;
	
	@Override
	public void load() throws TelvinixException
	{
		mCallbackURL = getStringResource(TWITTER_SCHEME) + "://" + getStringResource(TWITTER_HOST);
		mConsumerKey = getStringResource(TWITTER_CONSUMER_KEY);
		mConsumerSecret = getStringResource(TWITTER_CONSUMER_SECRET);
	}
		
	@Override
	public void init(Node node) throws TelvinixException 
	{
		NamedNodeMap attrs = node.getAttributes();
		
		Node attr = attrs.getNamedItem(TWITTER_LINK);
		if (attr != null)
		{
			sLink = attr.getNodeValue();
		}
		
		attr = attrs.getNamedItem(TWITTER_SENDER);
		if (attr != null)
		{
			// Exact, case-sensitive match: "TRUE" or "yes" turn sending off, and a missing
			// attribute leaves the earlier value.
			mSender = attr.getNodeValue().equals("true");
		}

		// Uses the consumer key and secret read in load, so load must have run first.
		if (mSender)
		{			
		    ConfigurationBuilder cb = new ConfigurationBuilder();
		    cb.setDebugEnabled(true);
		    cb.setOAuthConsumerKey(mConsumerKey);
		    cb.setOAuthConsumerSecret(mConsumerSecret);
		    
		    TwitterFactory factory = new TwitterFactory(cb.build());
		    mTwitter = factory.getInstance();		   
		}
	}
	
	public boolean tweet(String message)
	{
		return tweet(message, -1);
	}
	
	public boolean tweet(String message, int code)
	{
		boolean sent = false;
		if (mSender)
		{			
			Log.d(TAG, "Trying to authorize in twitter");

			mMessage = message;
			m_Code = code;
	        // When Authorize returns false, mMessage and m_Code stay set and this call returns
	        // false; onNewIntent retries the post after the browser login.
	        if (Authorize())
	        {	  	        		    	
	        	final AtomicBoolean posted = new AtomicBoolean(false);
	        	// The network call runs on a new thread, but join blocks the caller until it ends,
	        	// so tweet returns the real outcome.
	        	Thread th = new Thread(new Runnable()
	        	{
		    	    public void run()
		    	    {
		    	    	try
						{
		    	    		mTwitter.updateStatus(mMessage);						
		    	    		posted.set(true);
						}   			    	    				    	    	
		    	    	catch (TwitterException e)
						{
		    	    		// A failed post drops the saved token, so the next Authorize starts
		    	    		// the browser flow again.
		    	    		clearAccessTokens();
		    	    		mTwitter.setOAuthAccessToken(null);
		    	    		Log.d(TAG, "Error has occured during authentication. " + e.getMessage());
		    	    		e.printStackTrace();
		    	    	}				    	    		
		    	    }
		    	});
		    	th.start();							
				try
				{
					th.join();
				} 
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
	            
	            mMessage = null;

	            // The callback fires only when updateStatus went through.
	            if (posted.get() && m_Callback != null)
	            	m_Callback.onTweetSend(code, getTelvinixTools());
	            
	            sent = posted.get();
			}
		}
		return sent;
	}
	
	public boolean publishPhoto(String path, String text)
	{
		return publishPhoto(path, text, -1);
	}
	
	public boolean publishPhoto(String path, String text, int code)
	{
		boolean sent = false;
		if (mSender)
		{
			Log.d(TAG, "Trying to authorize in twitter");
		
			try
			{
				mMessage = text;
				mImagePath = path;
		        m_Code = code;
		        
		        if (Authorize())
		        {
		        	// tweetPhoto clears mMessage and mImagePath itself; when Authorize fails they
		        	// stay set for onNewIntent to retry the photo.
		        	sent = tweetPhoto();            
		            
		            if (sent && m_Callback != null)
		            	m_Callback.onTweetSend(code, getTelvinixTools());
		        }
			}
			catch (Exception e)
			{		
				e.printStackTrace();
			}					
		}
		return sent;
	}
	
	/**
	 * Uses the kept mMessage and mImagePath, and always resets both to null afterwards, even when
	 * the image stream could not be opened. Returns true only when the photo went out.
	 */
	private boolean tweetPhoto()
	{
		final AtomicBoolean posted = new AtomicBoolean(false);
		if (mSender)
		{
			// A null stream means the image path could not be opened; nothing is posted and posted
			// stays false.
			final InputStream imageStream = Utils.getImageInputStream(mImagePath, getContext());
			if (imageStream != null)
			{				
				Thread th = new Thread(new Runnable()
				{
					public void run()
					{
						try
						{   		    	    		
							mTwitter.updateStatus(new StatusUpdate(mMessage).media(mImagePath, imageStream));
							posted.set(true);
						}   			    	    				    	    	
						catch (TwitterException e)
						{
							clearAccessTokens();
							mTwitter.setOAuthAccessToken(null);    	    		
							Log.d(TAG, "Error has occured during authentication. " + e.getMessage());
							e.printStackTrace();
						}
					}
				});
				th.start();				
				try
				{
					th.join();
				} 
				catch (InterruptedException e1)
				{
					e1.printStackTrace();
				}
	
				try
				{
					imageStream.close();
				}
				catch (IOException e)
				{
					tweet(mMessage);
				}
			}
			
			mMessage = null;
			mImagePath = null;					
		}		
		return posted.get();
	}
	
	public boolean Authorize()
	{
		boolean authorized = false;		
		try
		{				
			// A saved token means authorized at once. Otherwise a request token is fetched for the
			// callback URL, the browser is opened, and false is returned while the login goes on.
			AccessToken accessToken = getAccessToken();
			if (accessToken != null)
			{
				mTwitter.setOAuthAccessToken(accessToken);
				authorized = true;
			}
			else
			{
				mTwitter.setOAuthAccessToken(null);
				m_RequestToken = mTwitter.getOAuthRequestToken(mCallbackURL);			
				new GetAccessToken(getContext(), m_RequestToken).execute();	
			}			
		}
		catch (TwitterException e)
		{
			// Any Twitter error clears both the client's token and the saved one.
			mTwitter.setOAuthAccessToken(null);
			clearAccessTokens();
		}
		catch (Exception e1)
		{
			e1.printStackTrace();
		}    
		return authorized;
	}

	@Override
	public void onNewIntent (final Intent intent)
	{
		if (intent != null && intent.getData() != null)
		{
			Uri uri = intent.getData();
			if (uri != null && uri.toString().startsWith(mCallbackURL))
			{
				Log.d(TAG, "Access url has been received");
				try
				{
					String token = uri.getQueryParameter(OAUTH_TOKEN);
					// The verifier from the callback query is what trades m_RequestToken for the
					// access token.
					final String verifier = uri.getQueryParameter("oauth_verifier");		
						
					Log.d(TAG, "Access token: " + token);
					Log.d(TAG, "Access secret has been received");
		
		    	    Thread th = new Thread(new Runnable()
		    	    {
		    	        public void run()
		    	        {
		    	            try
		    	            {
		    	            	// A TwitterException here is swallowed, so nothing is saved and
		    	            	// onAuthenticate below still fires; the retried post then finds no
		    	            	// token, and Authorize opens the browser again.
		    	            	AccessToken accessToken = mTwitter.getOAuthAccessToken(m_RequestToken, verifier);
		    	            	saveAccessToken(accessToken);						            		
				            	mTwitter.setOAuthAccessToken(accessToken);
		    	            }
		    	            catch (TwitterException e1){ }
		    	        }
		    	    });
		    	    th.start();
		            try
		            {
		            	th.join();
		            }
		            catch (InterruptedException e)
		            {
		            	e.printStackTrace();
		            }
		    	        
		    	    if (m_Callback != null)
		    	    	m_Callback.onAuthenticate();
		    	    
		    	    // A pending photo takes priority over a pending text message; the game hears
		    	    // onTweetSend once, with its own code, when the kept tweet went out.
		    	    if (mImagePath != null && mImagePath.length() > 0)
		    	    {
		    	    	if (tweetPhoto())
		    	    		m_Callback.onTweetSend(m_Code, getTelvinixTools());
		    	    }
		    	    else if (mMessage != null && mMessage.length() > 0)
		    	    {
		    	    	tweet(mMessage, m_Code);
		    	    }
			    }
			    catch (Exception e)
			    {
			    	Log.e(TAG, "Error while tweet! ", e);
			    	e.printStackTrace();
			    }					
			}
		}
	}
			
	private void saveAccessToken(AccessToken accessToken)
	{		
		SharedPreferences sprefs = getContext().getSharedPreferences(PREFERENCES, Activity.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = sprefs.edit();	   
		prefsEditor.putString(OAUTH_TOKEN, accessToken.getToken());
		prefsEditor.putString(OAUTH_TOKEN_SECRET, accessToken.getTokenSecret());
		prefsEditor.commit();
	}

	/**
	 * An empty token or secret, as written by clearAccessTokens, counts as no token and gives
	 * null, which sends Authorize into the browser flow.
	 */
	private AccessToken getAccessToken()
	{
		SharedPreferences sprefs = getContext().getSharedPreferences(PREFERENCES, Activity.MODE_PRIVATE);
		String token = sprefs.getString(OAUTH_TOKEN, "");
		String tokenSecret = sprefs.getString(OAUTH_TOKEN_SECRET, "");
		Log.d(TAG, "Access token has been found");
		Log.d(TAG, "Access token secret has been found");
		if (token == null || token.length() == 0 || tokenSecret == null || tokenSecret.length() == 0)
			return null;
		return new AccessToken(token, tokenSecret);
	}
	
	public void clearAccessTokens()
	{
		// Writes empty strings instead of removing the keys; getAccessToken treats them as absent.
		saveAccessToken(new AccessToken("", ""));
	}
		
	public void OpenPage()
	{
		getTelvinixTools().openURL(sLink);
	}
}
