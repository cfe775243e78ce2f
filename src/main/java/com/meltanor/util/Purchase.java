/*
 * Reads the store's purchase JSON once, in the constructor, and keeps the raw text and signature
 * unchanged for verification and toString. optString gives an empty string for a missing key, so
 * the SKU, payload and token are empty rather than null. Malformed JSON throws JSONException to
 * the caller.
 */
package com.meltanor.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase, read from the store's purchase data; the signature is the store's, kept for
 * verification.
 */
public class Purchase {
    String mItemType;
    String mOriginalJson;
    String mSignature;
    String mSku;
    String mDeveloperPayload;
    String mToken;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mSku = o.optString("productId");
        mDeveloperPayload = o.optString("developerPayload");
        mToken = o.optString("purchaseToken");
    }
    public String getSku() { return mSku; }
    public String getDeveloperPayload() { return mDeveloperPayload; }
    public String getToken() { return mToken; }
    public String toString() { return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson; }
}
