/* Stand-in for Google Play Billing (not available here): told the outcome of a billing call. */
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult result);
}
