/* Stand-in for the Google Mobile Ads banner: one plain solid block of its AdSize, logging its calls. */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;
import android.view.View;

/**
 * Unlike the real Mobile Ads banner, loadAd fetches no ad and only logs, so the view stays one
 * solid-colored block.
 */
public class AdView extends View {
	static final String TAG = "Ads";
	private AdSize adSize = AdSize.BANNER;
	private String adUnitId;

	public AdView(Context context) {
		super(context);
		setBackgroundColor(0xFF1565C0);
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
		requestLayout();
	}

	public void loadAd(AdRequest request) {
		Log.i(TAG, "banner loadAd " + adUnitId);
	}

	public void pause() {
		Log.i(TAG, "banner pause");
	}

	public void resume() {
		Log.i(TAG, "banner resume");
	}

	public void destroy() {
		Log.i(TAG, "banner destroy");
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension(Math.round(adSize.width * density), Math.round(adSize.height * density));
	}
}
