/*
 * Handles a successfully loaded consent form: it clears the disabled flag and stores the form on
 * the manager for later showConsentForm calls. It shows the form at once when the mode is
 * YES_FORCED, or when the mode is IF_REQUIRED and the status is REQUIRED.
 */
package app.ads;

import android.app.Activity;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;

class FormLoadSuccessListener implements UserMessagingPlatform.OnConsentFormLoadSuccessListener {

    final ConsentManager manager;
    final Activity activity;
    final ConsentManager.ConsentShowMode showMode;

    FormLoadSuccessListener(ConsentManager manager, Activity activity, ConsentManager.ConsentShowMode showMode) {
        this.manager = manager;
        this.activity = activity;
        this.showMode = showMode;
    }

    @Override
    public void onConsentFormLoadSuccess(ConsentForm loadedForm) {
        manager.setCmpDisabled(activity, false);
        manager.consentForm = loadedForm;
        // NO never shows the form here. The IF_REQUIRED check reads consentInformation, which
        // loadConsentForm requires to be set before it loads.
        boolean show = showMode == ConsentManager.ConsentShowMode.YES_FORCED ||
                (showMode == ConsentManager.ConsentShowMode.IF_REQUIRED && manager.consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED);
        if (show) {
            loadedForm.show(activity, new FormDismissListener(this));
        }
    }
}
