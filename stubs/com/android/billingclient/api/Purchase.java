/* Stand-in for Google Play Billing (not available here): a purchase; none is ever made here. */
package com.android.billingclient.api;

public abstract class Purchase {
    public abstract int getPurchaseState();

    public abstract boolean isAcknowledged();

    public abstract String getPurchaseToken();

    public interface PurchaseState {
        int PURCHASED = 1;
    }
}
