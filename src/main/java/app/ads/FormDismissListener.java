/*
 * Runs after a shown consent form is dismissed: it updates the no-ads count and loads a new form
 * with mode NO, so a form is ready for a later showConsentForm call without appearing.
 */
package app.ads;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.FormError;

class FormDismissListener implements ConsentForm.OnConsentFormDismissedListener {

    final FormLoadSuccessListener loadListener;

    FormDismissListener(FormLoadSuccessListener loadListener) {
        this.loadListener = loadListener;
    }

    @Override
    public void onConsentFormDismissed(FormError dismissError) {
        loadListener.manager.updateNoAdsCount(loadListener.activity);
        loadListener.manager.loadConsentForm(loadListener.activity, ConsentManager.ConsentShowMode.NO);
    }

}
