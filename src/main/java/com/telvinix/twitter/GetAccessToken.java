/*
 * Opens a request token's Twitter authentication page from an AsyncTask so the user can authorize
 * in the browser; TwitterWrapper.onNewIntent receives the callback.
 */
package com.telvinix.twitter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import twitter4j.auth.RequestToken;

public class GetAccessToken extends AsyncTask<Void, Void, Void>
{	
	private RequestToken m_Token;
	private Context m_Context;
	
	public GetAccessToken(Context context, RequestToken token)
	{
		m_Context = context;
		m_Token = token;
	}

	@Override
	protected Void doInBackground(Void... arg0) 
	{
		Intent twitterIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(m_Token.getAuthenticationURL()));
		// NO_HISTORY keeps the authorization page out of the back stack once the user leaves it.
		twitterIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_FROM_BACKGROUND);
		m_Context.startActivity(twitterIntent);
		return null;
	}

}
