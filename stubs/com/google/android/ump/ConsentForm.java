/* Stand-in for the User Messaging Platform (UMP, not available here): showing the form records consent as OBTAINED
 * and dismisses it at once. */
package com.google.android.ump;

import android.app.Activity;

public class ConsentForm {
    public void show(Activity activity, OnConsentFormDismissedListener listener) {
        UserMessagingPlatform.prefs(activity).edit()
                .putInt(UserMessagingPlatform.STATUS_KEY, ConsentInformation.ConsentStatus.OBTAINED).apply();
        listener.onConsentFormDismissed(null);
    }

    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }
}
