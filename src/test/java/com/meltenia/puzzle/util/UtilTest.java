/*
 * Checks verifyPurchase against a freshly generated RSA key pair, and RotateLayout's measurement
 * of a single child turned 90 degrees.
 */
package com.meltenia.puzzle.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
	@Test
	public void verifyPurchasePassesOnlyTheSignedData() throws Exception {
		// A new key pair on each run keeps the check independent of any fixed key; the public key
		// is passed as base64 of its X.509 encoding, the form verifyPurchase decodes.
		KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		String data = "{\"productId\":\"noads\"}";
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(keys.getPrivate());
		signer.update(data.getBytes("UTF-8"));
		String signature = Base64.encodeToString(signer.sign(), Base64.DEFAULT);
		String key = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.DEFAULT);
		assertTrue(Security.verifyPurchase(key, data, signature));
		// The same signature over data with one changed word must fail.
		assertFalse(Security.verifyPurchase(key, data.replace("noads", "unlim"), signature));
	}

	@Test
	public void rotateLayoutSwapsItsChildsSizeAtNinetyDegrees() {
		RotateLayout layout = new RotateLayout(RuntimeEnvironment.getApplication());
		// A 200 by 50 child at 90 degrees is measured with swapped specs, so the layout reports
		// width 50 and height 200.
		RotateLayout.LayoutParams params = new RotateLayout.LayoutParams(new ViewGroup.LayoutParams(200, 50));
		params.angle = 90;
		layout.addView(new View(RuntimeEnvironment.getApplication()), params);
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		layout.measure(unspecified, unspecified);
		assertEquals(50, layout.getMeasuredWidth());
		assertEquals(200, layout.getMeasuredHeight());
	}
}
