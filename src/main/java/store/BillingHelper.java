/*
 * The premium purchase of the buy screen over BillingManager: a purchase that billing reports, new
 * or found among the owned ones, is saved as the licence.
 */
package store;

import android.app.Activity;
import android.content.Intent;

import app.ads.AdManager;
import app.ads.BillingManager;

public class BillingHelper {

	static final String PRODUCT_ID = "premium";

	private BillingManager billing;
	private boolean canQuit;

	public void init(final Activity activity, Object unused, boolean canQuit) {
		this.canQuit = canQuit;
		billing = new BillingManager(activity, new BillingManager.PurchaseListener() {
			public boolean hasPurchase() {
				return AdManager.isLicenseValid(activity);
			}

			public void onPurchaseFound() {
				AdManager.saveLicense(activity);
			}
		});
		billing.initWithProduct(PRODUCT_ID);
	}

	public void purchase() {
		if (billing != null) billing.launchPurchase(PRODUCT_ID, canQuit);
	}

	// Play Billing reports purchases to its listener, not through activity results.
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void release() {
		if (billing != null) billing.destroy();
	}
}
