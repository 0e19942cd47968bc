package com.misario.core.model;

import maestro.fastline.data.annotations.SqlColumn;
import maestro.fastline.data.annotations.SqlConverter;
import maestro.fastline.data.annotations.SqlTable;
import maestro.fastline.data.json.FastlineJsonSqlConverter;

/**
 * The signed-in user's balance and account state: credits, vote limits, subscription plan,
 * referral figures and email. Amr fills it field by field from me/stats and from the balance
 * that other responses carry; it is not read from JSON as a whole.
 */
@SqlTable()
public class MeStats {

    /**
     * Subscription plan ids (subscription_plan_id). Any other id is the regular, free plan.
     */
    private static final int SUBSCRIPTION_PAID = 1;
    private static final int SUBSCRIPTION_VIP = 2;
    private static final String EMAIL_CONFIRMED = "confirmed";
    private static final String EMAIL_PENDING = "pending";

    /**
     * Local row id, assigned by SQLite.
     */
    @SqlColumn(value = "id", primary = true, autoincrement = true, isTokenizeKeyLinkable = false)
    private int mId;
    @SqlColumn("ref_code")
    private String mRefCode;
    @SqlColumn("ref_total")
    private String mRefTotal;
    @SqlColumn("subscription_plan_id")
    private int mSubscriptionPlan;
    @SqlColumn("credits")
    private int mCredits;
    /**
     * The plans are stored as their FastlineJson text.
     */
    @SqlColumn("plan")
    @SqlConverter(converter = FastlineJsonSqlConverter.class)
    private MePlan mPlan;
    @SqlColumn("current")
    @SqlConverter(converter = FastlineJsonSqlConverter.class)
    private MePlan mCurrentPoints;
    @SqlColumn("email")
    private String mEmail;
    /**
     * The status of the email object: "confirmed" or "pending".
     */
    @SqlColumn("email_status")
    private String mEmailStatus;

    public MeStats() {

    }

    public void setRefCode(String mRefCode) {
        this.mRefCode = mRefCode;
    }

    public void setRefTotal(String mRefTotal) {
        this.mRefTotal = mRefTotal;
    }

    public void setSubscriptionPlan(int mSubscriptionPlan) {
        this.mSubscriptionPlan = mSubscriptionPlan;
    }

    public int getCredits() {
        return mCredits;
    }

    public void setCredits(int mCredits) {
        this.mCredits = mCredits;
    }

    public void setPlan(MePlan mPlan) {
        this.mPlan = mPlan;
    }

    public MePlan getCurrentPoints() {
        return mCurrentPoints;
    }

    public void setCurrentPoints(MePlan mCurrentPoints) {
        this.mCurrentPoints = mCurrentPoints;
    }

    public void setEmail(String mEmail) {
        this.mEmail = mEmail;
    }

    public void setEmailStatus(String mEmailStatus) {
        this.mEmailStatus = mEmailStatus;
    }

    public boolean isEmailConfirmed() {
        return EMAIL_CONFIRMED.equals(mEmailStatus);
    }

    public boolean isEmailPending() {
        return EMAIL_PENDING.equals(mEmailStatus);
    }

    public boolean isPaidSubscription() {
        return mSubscriptionPlan == SUBSCRIPTION_PAID;
    }

    public boolean isVipSubscription() {
        return mSubscriptionPlan == SUBSCRIPTION_VIP;
    }

    public boolean isRegularSubscription() {
        return !isPaidSubscription() && !isVipSubscription();
    }
}
