package com.google.android.gms.ads;

/**
 * Stand-in for Google Play services' com.google.android.gms.ads.AdRequest (AdMob), which is not
 * served here: a request for an ad, which the AdView stand-in never fills.
 */
public class AdRequest {

	/** The error code of a request the ad server had no ad for. */
	public static final int ERROR_CODE_NO_FILL = 3;

	private AdRequest() {
	}

	public static class Builder {

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
