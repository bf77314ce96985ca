package com.google.android.gms.ads;

/**
 * Stand-in for Google Play services' com.google.android.gms.ads.AdListener (AdMob), which is not
 * served here: the callbacks of an AdView, which do nothing unless overridden.
 */
public abstract class AdListener {

	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdLoaded() {
	}
}
