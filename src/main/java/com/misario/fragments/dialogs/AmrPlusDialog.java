/*
 * Shows a title-less dialog on a transparent window that offers a subscription. It has a four-page
 * pager of feature cards with an indicator, a rocking icon and a purchase button. While the dialog
 * is started it listens to BillingManager for subscription-list and purchase-validation events.
 * validatePlans takes the first cached subscription as the plan id and the button label; if the
 * cache is empty, it requests the list and puts the button in its loading state. A click buys that
 * plan. Validation callbacks for that SKU show a progress dialog, then close the dialog on success
 * or report the error.
 */
package com.misario.fragments.dialogs;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.misario.R;
import com.misario.billing.BillingManager;
import com.misario.billing.Purchase;
import com.misario.core.Amr;
import com.misario.core.Analytics;
import com.misario.core.ErrorKeys;
import com.misario.core.model.Product;
import com.misario.utils.PagerScrollHelper;
import com.misario.utils.PrettyFormat;
import com.misario.view.CirclePageIndicator;
import com.misario.view.ModernButton;
import com.misario.view.inner.InnerBuilder;

import java.util.List;

import maestro.fastline.data.FastlineUtils;

import maestro123.easyapp.ProgressDialogFragment;
import maestro123.easyapp.network.ApiError;

public class AmrPlusDialog extends DialogFragment implements
        BillingManager.OnSubscriptionsRequestedListener,
        BillingManager.OnPurchaseValidateEventListener {

    public static final String TAG = "AmrPlusDialog";

    /**
     * Tag of the child progress dialog; the same tag is used to show it when validation starts and
     * to dismiss it when validation ends.
     */
    private static final String PURCHASE_VALIDATE_DIALOG = "purchaseValidateDialog";
    /**
     * Bundle key that carries mPlanId across re-creation.
     */
    private static final String SAVED_PLAN_ID = "savedPlanId";

    private ViewPager mPager;
    private CirclePageIndicator mIndicator;
    private PagerScrollHelper mScrollHelper;

    @Nullable
    private ModernButton btnGetPlus;
    /**
     * Id of the plan being sold, or null until validatePlans finds a cached plan or a saved id is
     * restored. While it is null, clicks do nothing and no validation event matches.
     */
    @Nullable
    private String mPlanId;

    /**
     * Does nothing if a fragment with TAG is already attached, so repeated calls don't stack
     * dialogs. Any exception from show is swallowed, so the call can end without a dialog
     * appearing.
     */
    public static void show(@NonNull FragmentManager fragmentManager) {
        if (fragmentManager.findFragmentByTag(TAG) == null) {
            try {
                new AmrPlusDialog().show(fragmentManager, TAG);
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs on every onCreate, including re-creation from saved state.
        Analytics.Event(Analytics.STORE_GET_PLUS_START);

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(SAVED_PLAN_ID)) {
                mPlanId = savedInstanceState.getString(SAVED_PLAN_ID);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A null or empty id is not stored, so after a restore mPlanId stays null until
        // validatePlans sets it.
        if (!TextUtils.isEmpty(mPlanId)) {
            outState.putString(SAVED_PLAN_ID, mPlanId);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The transparent window lets the layout's own background define the dialog's shape.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_amr_plus, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Keyframes 0, 30, -30, 0 degrees over 600 ms. REVERSE mode then plays them backwards, so
        // the icon rocks without end.
        ObjectAnimator animator = ObjectAnimator.ofFloat(view.findViewById(R.id.icon), View.ROTATION, 0, 30, -30, 0);
        animator.setInterpolator(new LinearInterpolator());
        animator.setRepeatCount(ObjectAnimator.INFINITE);
        animator.setRepeatMode(ObjectAnimator.REVERSE);
        animator.setDuration(600);
        animator.start();

        mPager = view.findViewById(R.id.pager);
        mIndicator = view.findViewById(R.id.pager_indicator);
        btnGetPlus = view.findViewById(R.id.btn_get_plus);
        mScrollHelper = new PagerScrollHelper(mPager);

        mPager.setAdapter(new PlusPagerAdapter(getChildFragmentManager()));
        mIndicator.setViewPager(mPager);
        // The scroll helper is attached as the page-change listener of the indicator, not of the
        // pager.
        mIndicator.setOnPageChangeListener(mScrollHelper);

        mPager.setPageTransformer(false, new ViewPager.PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                View title = page.findViewById(R.id.title);
                View additional = page.findViewById(R.id.additional);
                // Parallax: with a width of 1080 and a position of 0.5, the title moves 540 * 0.5
                // = 270 px and the extra text moves 720 * 0.5 = 360 px. The width is halved with
                // integer division, so a width of 1081 also gives 540.
                title.setTranslationX(page.getMeasuredWidth() / 2 * position);
                additional.setTranslationX(page.getMeasuredWidth() / 1.5f * position);
            }
        });

        btnGetPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A loading button or a missing plan id makes the click a no-op. This stops
                // duplicate purchases while plans are still loading.
                if (btnGetPlus.getState() != ModernButton.State.Loading && mPlanId != null) {
                    Analytics.Event(Analytics.STORE_GET_PLUS_REQUESTED);
                    BillingManager
                            .getInstance()
                            .purchase(getActivity(), mPlanId, Amr.get().getCurrentUserHash());
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Listeners are added here and removed in onStop, so callbacks arrive only while the
        // dialog is started. Calling validatePlans on every start picks up a list that was cached
        // while the dialog was stopped.
        BillingManager.getInstance().addSubscriptionsRequestListener(this);
        BillingManager.getInstance().addListener(this);
        validatePlans();

        mScrollHelper.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        BillingManager.getInstance().removeSubscriptionsRequestListener(this);
        BillingManager.getInstance().removeListener(this);

        mScrollHelper.onStop();
    }

    @Override
    public void onSubscriptionsRequested(List<Product> products) {
        // An empty or null list ends the offer: an info dialog is shown and this dialog closes.
        // Otherwise validatePlans reads the list from the billing cache, not from this argument.
        if (FastlineUtils.isNullOrEmpty(products)) {
            new InnerBuilder(getContext())
                    .title(R.string.no_available_subscriptions_title)
                    .message(R.string.no_available_subscriptions_message)
                    .dismissOnConfirm()
                    .show();
            dismissAllowingStateLoss();
        } else {
            validatePlans();
        }
    }

    @Override
    public void onSubscriptionsRequestFail(ApiError error) {
        ErrorKeys.showError(getContext(), error);
        dismissAllowingStateLoss();
    }

    /**
     * Only the first cached product is used. Its label is the upper-cased get_plus text, " - ",
     * the price, " / " and the formatted period. With no cache, a request is started unless one is
     * already running. The Loading state then blocks clicks until onSubscriptionsRequested calls
     * this again.
     */
    private void validatePlans() {
        List<Product> plans = BillingManager.getInstance().getCachedSubscriptions();
        if (!FastlineUtils.isNullOrEmpty(plans)) {
            Product plan = plans.get(0);
            mPlanId = plan.getId();

            btnGetPlus.setTitle(getString(R.string.get_plus).toUpperCase()
                    + " - " + plan.getDetails().getPrice()
                    + " / " + PrettyFormat.formatSubscriptionTime(plan.getSubscriptionPlanPeriod()));
            btnGetPlus.setState(ModernButton.State.Idle);
        } else {
            if (!BillingManager.getInstance().isRequestingSubscriptions()) {
                BillingManager.getInstance().requestSubscriptions();
            }
            btnGetPlus.setState(ModernButton.State.Loading);
        }
    }

    @Override
    public void onPurchaseValidateStart(Purchase purchase) {
        // Purchases whose SKU differs from mPlanId are ignored here and in the next two callbacks.
        if (purchase.getSku().equals(mPlanId)) {
            ProgressDialogFragment.show(
                    getChildFragmentManager(),
                    R.string.validate_payment,
                    PURCHASE_VALIDATE_DIALOG
            );
        }
    }

    @Override
    public void onPurchaseValidateFinish(Purchase purchase) {
        if (purchase.getSku().equals(mPlanId)) {
            Analytics.Event(Analytics.STORE_GET_PLUS_SUCCESS);
            ProgressDialogFragment.dismiss(getChildFragmentManager(), PURCHASE_VALIDATE_DIALOG);
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onPurchaseValidateError(Purchase purchase, ApiError error) {
        if (purchase.getSku().equals(mPlanId)) {
            ProgressDialogFragment.dismiss(getChildFragmentManager(), PURCHASE_VALIDATE_DIALOG);

            ErrorKeys.showError(getContext(), error);

            // Only these two reasons close the dialog. Any other error leaves it open with the
            // button active, so the user can try again.
            if (error.isReason("err_already_used")
                    || error.isReason("err_already_used_by_you")) {
                dismissAllowingStateLoss();
            }
        }
    }

    /**
     * Maps positions 0 to 3 to fixed icon, title and description resources. getCount must stay at
     * 4 to match the switch cases.
     */
    private static final class PlusPagerAdapter extends FragmentPagerAdapter {

        public PlusPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return PlusPageFragment.create(R.drawable.ic_amr_plus_shoutout, R.string.unlimited_shoutouts_title, R.string.unlimited_shoutouts_addititonal);
                case 1:
                    return PlusPageFragment.create(R.drawable.ic_amr_plus_like, R.string.unlimited_likes_title, R.string.unlimited_likes_additional);
                case 2:
                    return PlusPageFragment.create(R.drawable.ic_amr_plus_undo, R.string.undo_title, R.string.undo_addititonal);
                case 3:
                    return PlusPageFragment.create(R.drawable.ic_amr_plus_super_like, R.string.superlikes_title, R.string.superlikes_additional);
            }
            return null;
        }

        @Override
        public int getCount() {
            return 4;
        }
    }

    /**
     * One feature card. create packs the resource ids into its arguments, and onViewCreated reads
     * them back after the layout is inflated.
     */
    public static class PlusPageFragment extends Fragment {

        public static final String ARG_ICON = "icon";
        public static final String ARG_TITLE = "title";
        public static final String ARG_ADDITIONAL = "additional";

        private ImageView imgIcon;
        private TextView txtTitle;
        private TextView txtAdditional;

        public static PlusPageFragment create(@DrawableRes int icon, @StringRes int title, @StringRes int additional) {
            final PlusPageFragment f = new PlusPageFragment();
            final Bundle args = new Bundle(3);
            args.putInt(ARG_ICON, icon);
            args.putInt(ARG_TITLE, title);
            args.putInt(ARG_ADDITIONAL, additional);
            f.setArguments(args);
            return f;
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_plus_page, container, false);
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            imgIcon = view.findViewById(R.id.icon);
            txtTitle = view.findViewById(R.id.title);
            txtAdditional = view.findViewById(R.id.additional);

            // A missing argument reads as -1 and fails the > -1 checks below, so the layout's own
            // image or text stays.
            int icon = getArguments().getInt(ARG_ICON, -1);
            int title = getArguments().getInt(ARG_TITLE, -1);
            int additional = getArguments().getInt(ARG_ADDITIONAL, -1);

            if (icon > -1) {
                imgIcon.setImageResource(icon);
            }

            if (title > -1) {
                txtTitle.setText(title);
            }

            if (additional > -1) {
                txtAdditional.setText(additional);
            }
        }
    }
}
