/*
 * Describes one way to earn points: its id, title and icon resources, points awarded, and the
 * fragment class name and tag that open it. obtain builds a new instance for each known id and
 * returns null for any other id, ID_ROOT included. The class is Serializable so fragments can
 * receive it through their "variant" argument.
 */
package com.misario.fragments.account;

import com.misario.R;

import java.io.Serializable;

public class PointsVariant implements Serializable {

    /**
     * Ids accepted by obtain; of these, only ID_ROOT gets no variant.
     */
    public static final int ID_ROOT = 0,
            ID_INVITE = 1,
            ID_CONFIRM_EMAIL = 2,
            ID_PURCHASE_CREDITS = 3,
            ID_PROMO_CODE = 4;

    public static PointsVariant obtain(int id) {
        switch (id) {
            // The default branch is listed first but still catches only unmatched ids.
            default:
                return null;

            case ID_INVITE:
                return new PointsVariant(id,
                        R.string.invite_friends,
                        R.drawable.ic_invite_friends_dashboard,
                        1,
                        PointsInviteFragment.class.getCanonicalName(),
                        PointsInviteFragment.TAG);

            case ID_CONFIRM_EMAIL:
                return new PointsVariant(id,
                        R.string.confirm_email,
                        R.drawable.ic_mail,
                        2,
                        PointsEmailFragment.class.getCanonicalName(),
                        PointsEmailFragment.TAG);

            // Purchase credits has no fragment class or tag, so callers must handle null from
            // getFragmentClass and getFragmentTag. Like promo code, its points value is -1.
            case ID_PURCHASE_CREDITS:
                return new PointsVariant(id,
                        R.string.purchase_credits,
                        R.drawable.ic_purchase_credits,
                        -1,
                        null,
                        null);

            case ID_PROMO_CODE:
                return new PointsVariant(id,
                        R.string.promo_code,
                        R.drawable.ic_promo_24,
                        -1,
                        PromoSubmitFragment.class.getCanonicalName(),
                        PromoSubmitFragment.TAG);
        }
    }

    /**
     * Title and icon hold resource ids. mPointsIncrease is the number shown in the fragments'
     * headers.
     */
    private int mId,
            mTitle,
            mIcon,
            mPointsIncrease;
    /**
     * The canonical class name and TAG of the fragment to open, or null when there is none.
     */
    private String mFragmentClass,
            mFragmentTag;

    public PointsVariant(int id, int title, int icon, int pointsIncrease, String fragmentClass, String fragmentTag) {
        mId = id;
        mTitle = title;
        mIcon = icon;
        mPointsIncrease = pointsIncrease;
        mFragmentClass = fragmentClass;
        mFragmentTag = fragmentTag;
    }

    public int getId() {
        return mId;
    }

    public int getIcon() {
        return mIcon;
    }

    public int getTitle() {
        return mTitle;
    }

    public int getPointsIncrease() {
        return mPointsIncrease;
    }

    public String getFragmentClass() {
        return mFragmentClass;
    }

    public String getFragmentTag() {
        return mFragmentTag;
    }
}
