/*
 * Parses the purchase JSON once, in the constructor, into SKU, payload and token. It keeps the raw
 * JSON and the item type only for toString.
 */
package com.ixtazo.twpublishing.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A store purchase, read from the purchase JSON that Play signs.
 */
public class Purchase {
	private final String mItemType;
	private final String mOriginalJson;
	private final String mSku;
	private final String mDeveloperPayload;
	private final String mToken;

	public Purchase(String itemType, String jsonPurchaseInfo) throws JSONException {
		mItemType = itemType;
		mOriginalJson = jsonPurchaseInfo;
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		// productId is required: JSON without it throws JSONException, and no Purchase is built.
		// The payload and token are optional and become null when their keys are missing.
		mSku = o.getString("productId");
		mDeveloperPayload = o.optString("developerPayload", null);
		mToken = o.optString("purchaseToken", null);
	}

	public String getSku() {
		return mSku;
	}

	/** productId:contentPackageId:downloadToken, as built by DeveloperPayload. */
	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	/** The store's purchase token, sent to the server as the payment confirmation. */
	public String getToken() {
		return mToken;
	}

	@Override
	public String toString() {
		return "Purchase(" + mItemType + "): " + mOriginalJson;
	}
}
