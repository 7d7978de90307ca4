/*
 * Builds a game link and an other-games link from a settings node and sends them by email. init
 * reads the type attribute to choose a store's pair of links and throws TelvinixException when the
 * attribute is missing or unknown. It also reads text_links. sendmail then formats those links
 * into a caller's template and opens an email chooser on the UI thread.
 */
package com.telvinix.tellafriend;

import android.content.Intent;
import android.text.Html;

import com.telvinix.TelvinixException;
import com.telvinix.Utils;
import com.telvinix.tools.TelvinixWrapper;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class TellAFriendWrapper extends TelvinixWrapper {

	private String mLink2Game;
	private String mLink2OtherGames;
	private boolean mTextLinks;

	private static final String TEXT_LINKS = "text_links";
	private static final String TELL_A_FRIEND_TYPE = "type";
	private static final String TELL_A_FRIEND_KINDLE = "kindle";
	private static final String TELL_A_FRIEND_ALAWAR = "alawar";
	private static final String TELL_A_FRIEND_NOOK = "nook";
	private static final String NOOK_EAN = "nook_ean";

	@Override
	public void init(Node node) throws TelvinixException {

		// getContext goes through the game activity, so init relies on setGameActivity having run
		// first, as TelvinixTools.init does.
		String pkgName = getContext().getPackageName();

		NamedNodeMap attributes = node.getAttributes();

		Node n = attributes.getNamedItem(TELL_A_FRIEND_TYPE);
		if (n != null) {
			if (n.getNodeValue().equals(TELL_A_FRIEND_KINDLE)) {
				mLink2Game = "http://www.amazon.com/gp/mas/dl/android?p=" + pkgName;
				mLink2OtherGames = "http://www.amazon.com/gp/mas/dl/android?p=" + pkgName + "&showAll=1";
			} else if (n.getNodeValue().equals(TELL_A_FRIEND_ALAWAR)) {
				mLink2Game = "https://play.google.com/store/search?q=" + pkgName;
				mLink2OtherGames = "https://play.google.com/store/search?q=Alawar+Entertainment,+Inc.&c=apps";
			} else if (n.getNodeValue().equals(TELL_A_FRIEND_NOOK)) {
				// This type searches by a value read from a string resource with that name.
				String ean = Utils.getStringResource(getContext(), NOOK_EAN);
				mLink2Game = "http://www.barnesandnoble.com/s/?store=allproducts&keyword=" + ean;
				mLink2OtherGames = "http://www.barnesandnoble.com/s/?store=allproducts&keyword=Alawar";
			} else {
				throw new TelvinixException();
			}
		} else {
			throw new TelvinixException();
		}

		// by default use html for email messages
		mTextLinks = false;
		n = attributes.getNamedItem(TEXT_LINKS);
		if (n != null) {
			// Only the exact value "true" turns on plain links; any other value keeps false.
			mTextLinks = n.getNodeValue().equals("true");
		}
	}

	public void sendmail(final String subject, final String text) {
		
		String body;
		
		// The template takes four arguments in text-link mode (game link twice, then other-games
		// link twice) and two otherwise; String.format throws if it asks for more.
		if (mTextLinks) 
		{
			body = String.format(text, mLink2Game, mLink2Game, mLink2OtherGames, mLink2OtherGames);
		} 
		else 
		{
			body = String.format(text, mLink2Game, mLink2OtherGames);
		}

		final Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("message/rfc822");
		i.putExtra(Intent.EXTRA_SUBJECT, subject);
		// The body goes through Html.fromHtml in both modes.
		i.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
		
		// The intent is final so this runnable can capture it.
		runOnUiThread(new Runnable() {
			public void run() {

				getGameActivity().getActivity().startActivity(Intent.createChooser(i,
						"Email:"));
			}
		});
	}
}
