/* Stand-in for Google Mobile Ads (not available here): told when initialisation is done. */
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
