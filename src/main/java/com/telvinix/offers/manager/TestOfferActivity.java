/*
 * Stands in for a real offer wall in debug mode. OffersManager.openFakeCatalog starts it with an
 * "isCurrency" extra. Each button finishes with RESULT_OK and puts the reward as a string under
 * DEBUG_RESULT_CODE, which OffersManager.handleActivityResult parses into a double.
 */
package com.telvinix.offers.manager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

/** Just bridge for debug gameplay without real offers code module 
 *  Run it from OffersManager.openFakeCatalog() method */
public class TestOfferActivity extends Activity {
	
	private EditText mNumberOfCoins = null;
	private Button mUnlockChapterButton = null;
	private Button mEarnCoinsButton = null;
	private boolean mIsCurrency = false;
	
	/**
	 * Package-private key shared with OffersManager, which reads the reward string under it.
	 */
	static final String DEBUG_RESULT_CODE = "com.telvinix.offers.manager.TestOfferActivity.DEBUG_RESULT_CODE";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// openFakeCatalog always puts this extra in the Intent it starts.
		mIsCurrency = this.getIntent().getExtras().getBoolean("isCurrency");
		
		setContentView(com.telvinix.offers.R.layout.activity_test_offer);
		
		mNumberOfCoins = (EditText) findViewById(com.telvinix.offers.R.id.editText1);
		mUnlockChapterButton = (Button) findViewById(com.telvinix.offers.R.id.unlock_chapter_button);
		mEarnCoinsButton = (Button) findViewById(com.telvinix.offers.R.id.earn_coins_button);
		
		// Hides the other mode's controls, so currency mode returns a typed amount and item mode
		// returns only an unlock.
		if (mIsCurrency) {
			mUnlockChapterButton.setVisibility(View.GONE);
		} else {
			mEarnCoinsButton.setVisibility(View.GONE);
			mNumberOfCoins.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(com.telvinix.offers.R.menu.test_offer, menu);
		return true;
	}
	
	public void EarnCoinsButtonClick(View view) {
		// An empty field keeps the activity open. Other text is returned as typed: "50" becomes
		// 50.0 in OffersManager, and text that does not parse becomes 0.0.
		if (mNumberOfCoins.getText().toString().equals("")) {
			Toast.makeText(getApplicationContext(), "Не указано желаемое количество валюты", Toast.LENGTH_LONG).show();
		} else {
			Intent answerIntent = new Intent();
			answerIntent.putExtra(DEBUG_RESULT_CODE, mNumberOfCoins.getText().toString());
			setResult(Activity.RESULT_OK, answerIntent);
			finish();
		}
	}
	
	public void UnlockChapterButtonClick(View view) {
		Intent answerIntent = new Intent();
		// An unlock always reports "1", which OffersManager passes on as 1.0.
		answerIntent.putExtra(DEBUG_RESULT_CODE, "1");
		setResult(Activity.RESULT_OK, answerIntent);
		finish();
	}

}
