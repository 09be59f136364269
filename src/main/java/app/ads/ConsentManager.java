/*
 * Drives the consent flow through the User Messaging Platform. gatherConsent requests consent info
 * and, on success, loads a form, which FormLoadSuccessListener stores and shows according to the
 * show mode. Default shared preferences keep whether consent was required, whether the form is
 * disabled for this user, and a count of checks made while consent applies but ads cannot be
 * requested. After 20 such checks, the next IF_REQUIRED gather is forced to show the form.
 * Dismissing a shown form bumps that count and loads a fresh form without showing it.
 */
package app.ads;

import android.app.Activity;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

public class ConsentManager {

    /**
     * NO only loads the form, IF_REQUIRED shows it when the status is REQUIRED, and YES_FORCED
     * always shows it.
     */
    public enum ConsentShowMode {
        NO,
        IF_REQUIRED,
        YES_FORCED
    }

    ConsentInformation consentInformation = null;
    ConsentForm consentForm = null;
    /**
     * Cache of the stored disabled flag: -1 means not read yet, 0 means enabled and 1 means
     * disabled.
     */
    int cmpDisabledState = -1;

    /**
     * Counts calls made while the form applies (required and not disabled) but AdsHelper reports
     * that ads cannot be requested. For example, a stored count of 19 becomes 20 and meets the
     * limit, so 0 is stored and the must-show flag is set. Otherwise the incremented count is
     * stored and the flag is cleared.
     */
    final synchronized void updateNoAdsCount(Activity activity){
        // Does nothing before the first consent request has created consentInformation.
        if(consentInformation==null)
            return;
        boolean cmpShown = isCmpRequired(activity) && !isCmpDisabled(activity);
        if(cmpShown && !AdsHelper.canRequestAds(activity)){
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
            int noAdsCount = sp.getInt("CMP_NOAds_Count", 0) + 1;
            boolean needsCmp = noAdsCount >= 20;
            sp.edit().putInt("CMP_NOAds_Count", needsCmp ? 0 : noAdsCount).putBoolean("CMP_NOAds_MustShowCMP", needsCmp).apply();
        }
    }

    /**
     * Writes only when the value differs from the cache. While the cache is still -1, it always
     * writes.
     */
    final void setCmpDisabled(Activity activity, boolean disabled){
        if( (cmpDisabledState==0 && !disabled) ||
                (cmpDisabledState==1 && disabled))
            return;
        PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).edit().putBoolean("CMP_CMPDisabled", disabled).apply();
        cmpDisabledState = disabled ? 1 : 0;
    }

    private void handleNoFormError(Activity activity, FormError loadError){
        // If NO_FORM error, CMP form is not available for this user
        // then disable CMP for this user.
        if(loadError.getErrorCode()==3 &&
                (loadError.getMessage().contains("no form(s)"))){
            setCmpDisabled(activity, true);
        }
    }

    /**
     * Refreshes consent info for this activity and, on success, continues to loadConsentForm with
     * the same show mode. Exceptions are caught and ignored.
     */
    private void requestConsentInfo(Activity activity, ConsentShowMode showMode){
        try {
            // Set tag for underage of consent. false means users are not underage.
            ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                    .setTagForUnderAgeOfConsent(false)
                    .build();
            // Assigned before the update finishes, so isCmpRequired reads the live status from
            // here on even if the request later fails.
            consentInformation = UserMessagingPlatform.getConsentInformation(activity);
            consentInformation.requestConsentInfoUpdate(
                    activity,
                    params,
                    () -> onConsentInfoUpdated(activity, showMode),
                    (FormError requestError) -> handleNoFormError(activity, requestError));
        } catch (Exception e){
        }
    }


    /**
     * Needs consentInformation. On success, the listener stores and may show the form. A load
     * failure with code 3 and the "No available form can be built" message marks the form
     * disabled.
     */
    final void loadConsentForm(Activity activity, ConsentShowMode showMode){
        if(consentInformation==null)
            return;
        try {
            UserMessagingPlatform.loadConsentForm(
                    activity,
                    new FormLoadSuccessListener(this, activity, showMode),
                    new UserMessagingPlatform.OnConsentFormLoadFailureListener() {
                        @Override
                        public void onConsentFormLoadFailure(FormError loadError) {
                            // if NO form available, disable CMP
                            if(loadError.getErrorCode()==3 &&
                                    (loadError.getMessage().contains("No available form can be built"))){
                                setCmpDisabled(activity, true);
                            }
                        }
                    }
            );
        } catch (Exception e) {
        }
    }

    /**
     * Reads the stored flag once and then serves the cached value. It defaults to enabled when
     * nothing is stored.
     */
    public boolean isCmpDisabled(Activity activity){
        if(cmpDisabledState==-1){
            cmpDisabledState = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).
                    getBoolean("CMP_CMPDisabled", false) ? 1 : 0;
        }
        return cmpDisabledState==1;
    }

    /**
     * Before any consent request, it returns the last stored answer, defaulting to true.
     * Afterwards it derives the answer from the live status (anything but NOT_REQUIRED) and stores
     * it for later runs.
     */
    public boolean isCmpRequired(Activity activity){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        if(consentInformation==null)
            return sp.getBoolean("CMP_IsCMPRequired", true);
        boolean ret = consentInformation.getConsentStatus()!=ConsentInformation.ConsentStatus.NOT_REQUIRED;
        sp.edit().putBoolean("CMP_IsCMPRequired", ret).apply();
        return ret;
    }

    public void gatherConsent(Activity activity, ConsentShowMode showMode) {
        // If CMP is required due to previous NO_ADS calls, force showing it always
        if(showMode == ConsentShowMode.IF_REQUIRED){
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
            if(sp.getBoolean("CMP_NOAds_MustShowCMP", false)) {
                sp.edit().putBoolean("CMP_NOAds_MustShowCMP", false).apply();
                showMode = ConsentShowMode.YES_FORCED;
            }
        }
        // The request completes asynchronously, so updateNoAdsCount below sees the status as it
        // stood before this update.
        requestConsentInfo(activity, showMode);
        updateNoAdsCount(activity);
    }

    /**
     * Shows the form that is already loaded, either when forced or when the status is REQUIRED.
     * Without a loaded form it does nothing. After dismissal it bumps the count and loads another
     * form without showing it.
     */
    public void showConsentForm(Activity activity, boolean force){
        if(consentInformation==null || consentForm==null)
            return;
        boolean show = force || consentInformation.getConsentStatus()== ConsentInformation.ConsentStatus.REQUIRED;
        if(show){
            try {
                consentForm.show(activity, new ConsentForm.OnConsentFormDismissedListener() {
                    @Override
                    public void onConsentFormDismissed(FormError dismissError) {
                        updateNoAdsCount(activity);
                        loadConsentForm(activity, ConsentShowMode.NO);
                    }
                });
            }
            catch (Exception e) {
            }
        }
    }

    private void onConsentInfoUpdated(Activity activity, ConsentShowMode showMode) {
        loadConsentForm(activity, showMode);
    }

}
