package com.misario.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the billing service reports it, parsed from its purchase JSON.
 */
public class Purchase {

    private String mItemType;
    private String mSku;
    private String mDeveloperPayload;
    private String mToken;
    private String mOriginalJson;

    /**
     * itemType is "inapp" or "subs", the list the purchase was bought or queried in.
     */
    public Purchase(String itemType, String jsonPurchaseInfo) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        JSONObject json = new JSONObject(jsonPurchaseInfo);
        mSku = json.optString("productId");
        mDeveloperPayload = json.optString("developerPayload");
        mToken = json.optString("purchaseToken");
    }

    public String getItemType() {
        return mItemType;
    }

    public String getSku() {
        return mSku;
    }

    /**
     * The payload given to launchPurchaseFlow; empty when there was none.
     */
    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    /**
     * Identifies the purchase to the service, which consumes it by this token.
     */
    public String getToken() {
        return mToken;
    }

    /**
     * The purchase JSON exactly as the service sent it; this is what the server validates.
     */
    public String getOriginalJson() {
        return mOriginalJson;
    }

    @Override
    public String toString() {
        return "Purchase(type:" + mItemType + "): " + mOriginalJson;
    }
}
