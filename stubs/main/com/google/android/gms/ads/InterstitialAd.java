/*
 * Stand-in for the Google Mobile Ads interstitial: a load completes on the main looper, and a shown ad
 * closes at once.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class InterstitialAd {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private AdListener adListener = new AdListener() {};
	private String adUnitId;
	private boolean loaded;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void loadAd(AdRequest request) {
		Log.i(AdView.TAG, "interstitial loadAd " + adUnitId);
		handler.post(new Runnable() {
			public void run() {
				loaded = true;
				adListener.onAdLoaded();
			}
		});
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void show() {
		Log.i(AdView.TAG, "interstitial show " + adUnitId);
		// Closes even when nothing loaded, where the real ad shows nothing and calls no listener.
		loaded = false;
		adListener.onAdClosed();
	}
}
