/* Stand-in for Google Play Billing (not available here): answers unpaid. The connection reports
 * BILLING_UNAVAILABLE (3), queries answer the same with empty lists, and nothing is ever bought. */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.Collections;

public class BillingClient {
    private static BillingResult unavailable() {
        return new BillingResult(3, "Play Billing is not available in this build");
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * Calls the listener at once, on the caller's thread; Play Billing answers only after binding
     * to its service.
     */
    public void startConnection(BillingClientStateListener listener) {
        listener.onBillingSetupFinished(unavailable());
    }

    public void endConnection() {
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        return unavailable();
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        listener.onProductDetailsResponse(unavailable(), Collections.<ProductDetails>emptyList());
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        listener.onQueryPurchasesResponse(unavailable(), Collections.<Purchase>emptyList());
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        listener.onAcknowledgePurchaseResponse(unavailable());
    }

    public static class Builder {
        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * The listener is dropped here, whereas Play Billing's build() throws if no listener is
         * set.
         */
        public Builder setListener(PurchasesUpdatedListener listener) {
            return this;
        }

        public BillingClient build() {
            return new BillingClient();
        }
    }
}
