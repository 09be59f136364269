/*
 * Dialog-styled screen for buying the premium upgrade: the first button starts a purchase through
 * BillingHelper and the second closes the screen. When a license is already valid the buy button
 * is disabled, the text says so and billing is never initialized; activity results still go to the
 * helper and it is released in onDestroy either way.
 */
package com.dorreza.brisca;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import app.ads.AdManager;
import store.BillingHelper;

public class JDPInAppBuyActivity extends Activity 
{

	Context activityContext;

	/**
	 * Created with the activity; init is called only when no license is valid.
	 */
	private BillingHelper billingHelper = new BillingHelper();

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	
		billingHelper.onActivityResult(requestCode, resultCode, data);
	}

	private View.OnClickListener buyListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			billingHelper.purchase();
		}
	};

	private View.OnClickListener closeListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		activityContext = this;

		// Find the ID of the theme to use.
		int themeId = R.style.My_Theme_HoloDialog;

		//Nessuna barra del titolo
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Apply the theme.
		setTheme(themeId);

		// The no-title request and setTheme above must come before this call, because the window
		// content is created here.
		setContentView(R.layout.inappbuy);  

		Button button=findViewById(R.id.But1Id);
		button.setOnClickListener(buyListener);
		Button closeButton=findViewById(R.id.But2Id);
		closeButton.setOnClickListener(closeListener);

		//Inizializzo billing helper
		if (AdManager.isLicenseValid(this)){
			button.setEnabled(false);
			TextView txtInfo=findViewById(R.id.Text1Id);
			txtInfo.setText(getString(R.string.buy_premium_text2));
		}
		else {
			billingHelper.init(this, null, false);
		}
	}

	@Override
	public void onDestroy() 
	{
		//Chiudo billing helper
		billingHelper.release();
		super.onDestroy();
	}

}
