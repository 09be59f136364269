/* Stand-in for Google Mobile Ads (not available here): the ad formats the code asks query info for. */
package com.google.android.gms.ads;

public enum AdFormat {
    INTERSTITIAL, REWARDED
}
