/* Whether ads may be requested under the consent stored by the consent platform. */
package app.ads;

import android.app.Activity;

public class AdsHelper {

	public static boolean canRequestAds(Activity activity) {
		return IabConsentChecker.hasConsent(activity);
	}
}
