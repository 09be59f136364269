/* Stand-in for the User Messaging Platform (UMP, not available here): an update answers at once: REQUIRED until consent
 * was given once, OBTAINED after. */
package com.google.android.ump;

import android.app.Activity;
import android.content.SharedPreferences;

public class ConsentInformation {
    private final SharedPreferences prefs;

    ConsentInformation(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    /**
     * The parameters and failure listener are ignored, and the status never becomes NOT_REQUIRED,
     * unlike the real UMP, which asks its server and may report NOT_REQUIRED or failure.
     */
    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
            OnConsentInfoUpdateSuccessListener success, OnConsentInfoUpdateFailureListener failure) {
        if (getConsentStatus() != ConsentStatus.OBTAINED) {
            prefs.edit().putInt(UserMessagingPlatform.STATUS_KEY, ConsentStatus.REQUIRED).apply();
        }
        success.onConsentInfoUpdateSuccess();
    }

    public int getConsentStatus() {
        return prefs.getInt(UserMessagingPlatform.STATUS_KEY, ConsentStatus.UNKNOWN);
    }

    public interface ConsentStatus {
        int UNKNOWN = 0;
        int NOT_REQUIRED = 1;
        int REQUIRED = 2;
        int OBTAINED = 3;
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }
}
