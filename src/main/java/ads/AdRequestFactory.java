/*
 * Builds AdMob ad requests from an AdConfig, setting its request agent and network extras bundle
 * on every request; buildRequestWithAdString also sets an ad string.
 */
package ads;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

import adconfig.AdConfig;

public class AdRequestFactory {
	private AdConfig config;

	public AdRequestFactory(AdConfig config) {
		this.config = config;
	}

	/**
	 * A fresh builder is returned on each call, so callers can add more fields before calling
	 * build.
	 */
	public AdRequest.Builder createBuilder() {
		return new AdRequest.Builder().setRequestAgent(config.getRequestAgent()).addNetworkExtrasBundle(AdMobAdapter.class, config.getNetworkExtras());
	}

	public AdRequest buildRequest() {
		return createBuilder().build();
	}

	public AdRequest buildRequestWithAdString(String adString) {
		return createBuilder().setAdString(adString).build();
	}
}
