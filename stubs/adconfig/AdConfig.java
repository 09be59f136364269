/* Stand-in for the Unity Ads SCAR adapter's ad configuration (not available here): a request agent and
 * the AdMob network-extras bundle. */
package adconfig;

import android.os.Bundle;

public class AdConfig {
    private final String requestAgent;
    private final Bundle networkExtras;

    public AdConfig(String requestAgent, Bundle networkExtras) {
        this.requestAgent = requestAgent;
        this.networkExtras = networkExtras;
    }

    public String getRequestAgent() {
        return requestAgent;
    }

    public Bundle getNetworkExtras() {
        return networkExtras;
    }
}
