package com.meltenia.puzzle.util;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/** Purchase signature checks, and the device's id. */
public class Security {
	private static final String TAG = "IABUtil/Security";

	/**
	 * True only when signature is a valid SHA1withRSA signature of signedData under the base64 X.509
	 * public key. A key or signature that does not decode refuses.
	 */
	public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
		try {
			PublicKey key = KeyFactory.getInstance("RSA")
					.generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			// The check uses the UTF-8 bytes of signedData, so it must match the bytes that were
			// signed.
			verifier.update(signedData.getBytes("UTF-8"));
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Log.e(TAG, "verifyPurchase: " + e);
			return false;
		}
	}

	/** The ANDROID_ID setting, a 64-bit hex string, as a long; throws when it is unset or not hex. */
	public static long info(Context context) {
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (androidId == null)
			throw new IllegalStateException("ANDROID_ID is unset");
		// BigInteger keeps all 64 bits, so ids above 7fffffffffffffff come out as negative longs;
		// Long.parseLong would throw on them.
		return new BigInteger(androidId, 16).longValue();
	}
}
