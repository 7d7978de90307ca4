/*
 * Shows the rating dialog built from the intent extras that RateMyApp puts in, and reports each
 * choice back through the static sRateMyApp. "No thanks" and "Rate it" both mark the app rated, so
 * the dialog is not offered again; "Remind me later" only closes it. RateMyApp.rateMyApp must set
 * sRateMyApp before this activity starts, or the button handlers fail on null.
 */
package com.telvinix.ratemyapp;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.telvinix.wrappers.R;

final public class RateMyAppActivity extends Activity {
	static RateMyApp sRateMyApp;

	static void setRateMyApp(RateMyApp rateMyApp) {
		sRateMyApp = rateMyApp;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Drawable icon = null;
		try {
			// A missing icon is tolerated; the dialog then has no left icon.
			icon = getPackageManager().getApplicationIcon(this.getPackageName());
		} catch (PackageManager.NameNotFoundException e) {
			// do nothing
		}
		if(icon != null) {
			// The window feature must be requested before setContentView, while its drawable is
			// set after the layout is in place, so the two icon steps are split around it.
			requestWindowFeature(Window.FEATURE_LEFT_ICON);
		}
		setContentView(R.layout.rate_my_app);

		Bundle extras = getIntent().getExtras();
		if(icon != null) {
			getWindow().setFeatureDrawable(Window.FEATURE_LEFT_ICON, icon);
		}
		TextView textView = (TextView) findViewById(R.id.rate_text);
		textView.setText(extras.getString("text"));
		TextView header = (TextView) findViewById(R.id.rate_my_app_header);
		header.setText(extras.getString("header"));
		Button noThanksButton = (Button) findViewById(R.id.button_no_thanks);
		noThanksButton.setText(extras.getString("cancelText"));
		noThanksButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sRateMyApp.onNoThanks();
				sRateMyApp.setRated();
				finish();
			}
		});

		final String rateLink = extras.getString("rateLink");
		final boolean isTstore = extras.getBoolean("isTstore");

		Button rateItButton = (Button) findViewById(R.id.button_rate_it);
		rateItButton.setText(extras.getString("rateText"));
		rateItButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sRateMyApp.onRateIt();
				// With the store flag set, rateLink is a product ID. It is wrapped into a
				// product-view URI and sent as bytes to the store app. If that app cannot be
				// started, the exception is swallowed and nothing opens.
				if(isTstore) {
					//T store specific product page launch
					Intent intent = new Intent();
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					intent.setClassName("com.skt.skaf.A000Z00040", "com.skt.skaf.A000Z00040.A000Z00040");
					intent.setAction("COLLAB_ACTION");
					intent.putExtra("com.skt.skaf.COL.URI", ("PRODUCT_VIEW/" + rateLink + "/0").getBytes());
					intent.putExtra("com.skt.skaf.COL.REQUESTER", "A000Z00040");

					try {
						startActivity(intent);
					} catch (Throwable e) {
						//T STORE is not installed
					}
				} else {
					sRateMyApp.openMarketPage();
				}
				// finish only schedules the close, so setRated below still runs.
				finish();
				sRateMyApp.setRated();
			}
		});

		Button remindMeLaterButton = (Button) findViewById(R.id.button_remind_me_later);
		remindMeLaterButton.setText(extras.getString("remindText"));
		remindMeLaterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sRateMyApp.onRemindMeLater();
				finish();
			}
		});
	}
}
