/* Stand-in for the AdMob mediation adapter (not available here): only its class is used, as the key of
 * a network-extras bundle. */
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
