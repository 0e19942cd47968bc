package com.misario.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google Play's details for one SKU, parsed from the JSON that the billing service returns for it.
 */
public class SkuDetails {

    private String mItemType;
    private String mSku;
    private String mTitle;
    private String mPrice;
    private long mPriceAmountMicros;
    private String mPriceCurrencyCode;

    /**
     * itemType is "inapp" or "subs", the list the details were queried from.
     */
    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        mItemType = itemType;
        JSONObject json = new JSONObject(jsonSkuDetails);
        mSku = json.optString("productId");
        mTitle = json.optString("title");
        mPrice = json.optString("price");
        mPriceAmountMicros = json.optLong("price_amount_micros");
        mPriceCurrencyCode = json.optString("price_currency_code");
    }

    public String getItemType() {
        return mItemType;
    }

    public String getSku() {
        return mSku;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * Formatted for display with the currency symbol, for example "$4.99".
     */
    public String getPrice() {
        return mPrice;
    }

    /**
     * The price in millionths of the currency unit: 4990000 for 4.99.
     */
    public long getPriceAmountMicros() {
        return mPriceAmountMicros;
    }

    /**
     * ISO 4217 code, for example "USD".
     */
    public String getPriceCurrencyCode() {
        return mPriceCurrencyCode;
    }
}
