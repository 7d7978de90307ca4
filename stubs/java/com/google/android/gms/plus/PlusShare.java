/* Stand-in for the Google+ share dialog of Play services (not available here): builds a plain share
 * Intent from what it is given. */
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;

public class PlusShare {
	private static final String ACTION_SHARE = "com.google.android.gms.plus.SHARE";

	public static class Builder {
		private String mType;
		private Uri mContentUrl;
		private CharSequence mText;
		private final ArrayList<Uri> mStreams = new ArrayList<Uri>();

		/**
		 * The activity is ignored here, while the Play services builder uses it to prepare the
		 * share Intent.
		 */
		public Builder(Activity launchingActivity) {
		}

		public Builder setType(String mimeType) {
			mType = mimeType;
			return this;
		}

		public Builder setContentUrl(Uri uri) {
			mContentUrl = uri;
			return this;
		}

		public Builder setText(CharSequence text) {
			mText = text;
			return this;
		}

		public Builder addStream(Uri streamUri) {
			mStreams.add(streamUri);
			return this;
		}

		public Intent getIntent() {
			Intent intent = new Intent(ACTION_SHARE);
			if (mType != null) {
				intent.setType(mType);
			}
			if (mText != null) {
				intent.putExtra(Intent.EXTRA_TEXT, mText);
			}
			if (mContentUrl != null) {
				intent.putExtra("content_url", mContentUrl);
			}
			if (!mStreams.isEmpty()) {
				intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, mStreams);
			}
			return intent;
		}
	}
}
