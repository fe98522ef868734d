/*
 * Static checks on purchases. verifyPurchase decodes the Base64 key, checks the signature over the
 * exact JSON bytes, and reports any failure as false. verifyDeveloperPayload parses the purchase's
 * payload with DeveloperPayload and compares the product it yields with the purchase's SKU.
 */
package com.ixtazo.twpublishing.billing;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Purchase checks: the store's RSA signature over the purchase JSON, and the app's developer
 * payload.
 */
public class Security {
	private static final String TAG = "Security";

	/**
	 * True only when signature is a valid SHA1withRSA signature of signedData under the Base64
	 * X.509 public key. An empty key, data or signature fails, so an app without a key accepts no
	 * purchase.
	 */
	public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
		// TextUtils.isEmpty treats null and empty alike, so a missing extra from the store fails
		// here before any crypto runs.
		if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
			Log.e(TAG, "Purchase verification failed: missing key, data or signature.");
			return false;
		}
		try {
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			// The bytes must be the exact UTF-8 of the JSON the store signed. Re-serializing the
			// JSON before this call would change them and fail the check.
			sig.update(signedData.getBytes("UTF-8"));
			if (sig.verify(Base64.decode(signature, Base64.DEFAULT))) {
				return true;
			}
			Log.e(TAG, "Signature verification failed.");
		} catch (Exception e) {
			// A malformed key or signature counts as a failed check.
			Log.e(TAG, "Signature verification error: " + e);
		}
		return false;
	}

	/**
	 * The payload must hold all three parts (productId:contentPackageId:downloadToken) and name the
	 * purchased SKU as its product.
	 */
	public static boolean verifyDeveloperPayload(Purchase p) {
		// The check passes only when getPayload is non-null and getProductId equals the SKU
		// exactly, case included.
		DeveloperPayload payload = new DeveloperPayload(p.getDeveloperPayload());
		return payload.getPayload() != null && p.getSku().equals(payload.getProductId());
	}
}
