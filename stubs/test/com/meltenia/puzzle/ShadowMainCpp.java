/*
 * Stand-in for the native side of the engine library cocos2dcpp, as a Robolectric shadow of MainCpp:
 * each native call only logs what the engine received, under one tag.
 */
package com.meltenia.puzzle;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(MainCpp.class)
public class ShadowMainCpp extends ShadowActivity {
	public static final String TAG = "cocos2dcpp";

	@Implementation
	protected void setPurchase(int n) {
		Log.i(TAG, "setPurchase " + n);
	}

	@Implementation
	protected void setAskRate() {
		Log.i(TAG, "setAskRate");
	}

	@Implementation
	protected void setFilePath(String name) {
		Log.i(TAG, "setFilePath " + name);
	}
}
