/* Stand-in for Google Play Billing (not available here): a product on sale; none is ever found here. */
package com.android.billingclient.api;

public abstract class ProductDetails {
    public abstract String getProductId();
}
