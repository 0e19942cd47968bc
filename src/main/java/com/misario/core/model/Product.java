package com.misario.core.model;

import com.misario.billing.SkuDetails;

import maestro.fastline.data.annotations.SqlColumn;
import maestro.fastline.data.annotations.SqlTable;

/**
 * A purchasable item from me/product_list: a credits pack or a subscription plan. The id is the
 * Play SKU, and the Play details are attached after loading; they are not stored.
 */
@SqlTable()
public class Product {

    @SqlColumn(value = "id", primary = true)
    private String mId;
    @SqlColumn("credits")
    private int mCredits;
    /**
     * One-based index into the store's title colour palette.
     */
    @SqlColumn("color")
    private int mColor;
    @SqlColumn("popular")
    private boolean isPopular;
    /**
     * Length of a subscription plan, such as "1m" or "7d".
     */
    @SqlColumn("subscription_period")
    private String mSubscriptionPlanPeriod;
    private SkuDetails mDetails;

    public Product() {

    }

    public String getId() {
        return mId;
    }

    public void setId(String mId) {
        this.mId = mId;
    }

    public int getCredits() {
        return mCredits;
    }

    public void setCredits(int mCredits) {
        this.mCredits = mCredits;
    }

    public int getColor() {
        return mColor;
    }

    public void setColor(int mColor) {
        this.mColor = mColor;
    }

    public boolean isPopular() {
        return isPopular;
    }

    public void setPopular(boolean popular) {
        isPopular = popular;
    }

    public String getSubscriptionPlanPeriod() {
        return mSubscriptionPlanPeriod;
    }

    public void setSubscriptionPlanPeriod(String mSubscriptionPlanPeriod) {
        this.mSubscriptionPlanPeriod = mSubscriptionPlanPeriod;
    }

    public SkuDetails getDetails() {
        return mDetails;
    }

    public void setDetails(SkuDetails mDetails) {
        this.mDetails = mDetails;
    }
}
