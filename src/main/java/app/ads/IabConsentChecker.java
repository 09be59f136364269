/*
 * Decides whether stored IAB TCF data allows ads for vendor 755 by reading four bit strings from
 * the default SharedPreferences and testing one-based positions in them. hasConsent reads the
 * strings and derives the vendor's consent and legitimate-interest flags. It then requires purpose
 * 1 through hasConsentForPurposes and purposes 2, 7, 9 and 10 through
 * hasConsentOrLegitimateInterest, and every test goes through hasConsentBit. Missing keys default
 * to empty strings, which make every bit false and the result false.
 */
package app.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class IabConsentChecker {

    /**
     * Checks the IAB TCF strings stored in the default SharedPreferences.
     * Purpose 1 needs consent; purposes 2, 7, 9 and 10 need consent or legitimate interest.
     * Vendor 755 is checked in the vendor consent and vendor legitimate interest strings.
     */
    public static boolean hasConsent(Context context) {
        // The application context is used, so any Context that reaches the same default
        // preferences gives the same answer.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // Holds the purpose consent bits, which both purpose checks below receive as
        // purposeConsent.
        final String purposeConsent = prefs.getString("IABTCF_PurposeConsents", "");
        // Holds the vendor consent bits, read only at position 755.
        final String vendorConsent = prefs.getString("IABTCF_VendorConsents", "");

        // Holds the vendor legitimate-interest bits, read only at position 755.
        final String vendorLegitInterest = prefs.getString("IABTCF_VendorLegitimateInterests", "");
        // Holds the purpose legitimate-interest bits, passed as the purposeLegitInterest
        // argument of hasConsentOrLegitimateInterest.
        final String purposeLegitInterest = prefs.getString("IABTCF_PurposeLegitimateInterests", "");

        final int GOOGLE_VENDOR_ID = 755;

        // True only when the vendor consent string has at least 755 characters and character 755
        // is '1'.
        final boolean googleAuthorized = hasConsentBit(vendorConsent, GOOGLE_VENDOR_ID);

        final boolean googleLegitimateInterest = hasConsentBit(vendorLegitInterest, GOOGLE_VENDOR_ID);

        // Purposes that need consent
        final List<Integer> listMain = new ArrayList<Integer>();

        listMain.add(1);

        // Purposes that need consent or legitimate interest
        final List<Integer> listPersonal = new ArrayList<Integer>();

        listPersonal.add(2);
        listPersonal.add(7);
        listPersonal.add(9);
        listPersonal.add(10);

        // The && short-circuits, so when purpose 1 fails, the second check and its logging never
        // run.
        return hasConsentForPurposes(listMain, purposeConsent, googleAuthorized)
                && hasConsentOrLegitimateInterest(listPersonal, purposeConsent, purposeLegitInterest, googleAuthorized, googleLegitimateInterest);
    }

    /**
     * Determines if the user has consented to all purposes for a particular vendor
     *
     * @param purposes a list of the purpose IDs to check for consent
     * @return true if user has consented to all the purposes provided and the vendor is authorized
     */
    private static boolean hasConsentForPurposes(final List<Integer> purposes, final String purposeConsent, boolean googleAuthorized) {
        for (final Integer purposeId : purposes) {
            // A missing purpose bit returns false and logs that purpose before the vendor flag is
            // considered.
            if (!hasConsentBit(purposeConsent, purposeId)) {
                Log.e("@@@CMP", "hasConsentFor: denied for purpose #" + purposeId);
                return false;
            }
        }
        // Reached only if every purpose bit is set; an empty purposes list returns the vendor flag
        // alone.
        return googleAuthorized;
    }


    /**
     * Determines if every purpose is authorized based on either consent or legitimate interest.
     *
     * @param purposes                        A list of the purpose IDs to check.
     * @param purposeConsent                  A string representing purpose consent bits.
     * @param purposeLegitInterest            A string representing purpose legitimate interest bits.
     * @param googleAuthorized                true if google is authorized for consent, false otherwise.
     * @param googleLegitimateInterestAllowed true if google is authorized for legitimate interest, false otherwise.
     */
    private static boolean hasConsentOrLegitimateInterest(final List<Integer> purposes, final String purposeConsent, final String purposeLegitInterest, boolean googleAuthorized, boolean googleLegitimateInterestAllowed) {
        for (final Integer purposeId : purposes) {
            // Either route is enough for each purpose. Example: purpose 7 with consent bit 0 but
            // legitimate-interest bit 1 passes only if the vendor legitimate-interest flag is
            // true.
            boolean granted = (hasConsentBit(purposeLegitInterest, purposeId) && googleLegitimateInterestAllowed)
                    || (hasConsentBit(purposeConsent, purposeId) && googleAuthorized);
            if (!granted) {
                Log.e("@@@CMP", "hasConsentOrLegitimateInterestFor: denied for #" + purposeId);
                return false;
            }
        }
        return true;
    }

    /**
     * Determines if the user has consented a particular consent bit from a consent string
     *
     * @param consentString the consent string. A bit value of 1 at the index means the user has consented
     * @param index         the one-based index to check for consent. The first bit in the string is bit 1.
     * @return true if there is a consent bit stored for the specified index, false if otherwise
     */
    private static boolean hasConsentBit(final String consentString, final int index) {
        // Example: for "1011", index 2 reads charAt(1) == '0' and gives false, and index 5 exceeds
        // the length and gives false. The index must be at least 1, because 0 passes the length
        // test and reaches charAt(-1), which throws.
        return consentString != null && consentString.length() >= index && consentString.charAt(index - 1) == '1';
    }

}
