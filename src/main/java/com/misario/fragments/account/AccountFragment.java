/*
 * Shows the account screen: a list of credit variants, a promo frame for the plus subscription
 * and, for VIP users, a panel with their referral code. After the views are bound in
 * onViewCreated, onActivityCreated fills the adapter and calls verifyContentView, which reads
 * Amr's cached stats to choose the visible panels; if no stats are cached, it requests them.
 * verifyFull repeats that check and refreshes the credits whenever the fragment starts, the
 * close-limit broadcast arrives, or stats are updated. Row clicks go to the plus benefits dialog,
 * the credits description dialog, the purchase sheet or openFragment.
 */
package com.misario.fragments.account;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.misario.R;
import com.misario.core.Amr;
import com.misario.core.model.MeProfile;
import com.misario.core.model.MeStats;
import com.misario.fragments.BaseNavigateFragment;
import com.misario.fragments.PurchaseCreditsSheet;
import com.misario.fragments.dialogs.AmrPlusDialog;
import com.misario.fragments.dialogs.PlusBenefitsDialog;
import com.misario.redesign.MainActivity;
import com.misario.utils.DialogUtils;
import com.misario.utils.Utils;

import maestro123.easyapp.network.ApiError;
import maestro123.easyapp.recycle.BaseRecyclerAdapter;
import maestro123.easyapp.recycle.ModernRecyclerView;
import maestro123.easyapp.recycle.TextDecoration;

public class AccountFragment extends BaseNavigateFragment implements Amr.OnProfileStatsUpdateListener, BaseRecyclerAdapter.OnItemClickListener<PointsVariant> {

    public static final String ARG_ID = "id";
    public static final String ARG_POINTS_VARIANT = "variant";

    public static final String TAG = AccountFragment.class.getSimpleName();

    /**
     * Stores the variant id under ARG_ID; onViewCreated opens that variant when the id is above
     * zero. For example, makeInstance(2) opens PointsVariant.obtain(2), and makeInstance(0) opens
     * nothing.
     */
    public static AccountFragment makeInstance(int id) {
        AccountFragment fragment = new AccountFragment();
        Bundle args = new Bundle(1);
        args.putInt(ARG_ID, id);
        fragment.setArguments(args);
        return fragment;
    }

    @BindView(R.id.parent)
    View mParent;
    @BindView(R.id.list)
    ModernRecyclerView mList;
    @BindView(R.id.primary_content)
    View mPrimaryView;
    @BindView(R.id.secondary_content)
    View mUnlimitedView;
    @BindView(R.id.amoretto_plus_frame)
    View mPlusFrame;
    @BindView(R.id.amoretto_plus_frame_shadow)
    View mPlusFrameShadow;
    @BindView(R.id.txt_referral_code)
    TextView txtReferralCode;
    @BindView(R.id.btn_share)
    View btnShare;

    private CreditsVariantsAdapter mAdapter;

    /**
     * Set only when verifyContentView found no cached stats and requested them;
     * onProfileStatsUpdateError reads it to decide whether a failed fetch should close this
     * screen.
     */
    private boolean isWaitingStats = false;

    @Override
    public int getNavigationId() {
        return 2;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.points_root_fragment_view, container, false);

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ButterKnife.bind(this, view);
        ((LayerDrawable) mPlusFrame.getBackground()).findDrawableByLayerId(R.id.pattern).setAlpha(12);

        TextDecoration decoration = new TextDecoration(getContext(), R.style.PointsTextDecorationStyle);
        decoration.setStyle(getContext(), 1, R.style.PointsSpaceDecoration);
        mList.addItemDecoration(decoration);
        mList.setLayoutManager(new LinearLayoutManager(getContext()));
        // The id is removed after use, so when the view is rebuilt on the same instance, whose
        // arguments persist, the variant is not opened a second time.
        if (getArguments() != null && getArguments().getInt(ARG_ID, 0) > 0) {
            openFragment(PointsVariant.obtain(getArguments().getInt(ARG_ID)));
            getArguments().remove(ARG_ID);
        }
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtils.sendInviteAction(getContext(), Amr.get().getCurrentUser().getCode());
            }
        });
    }

    @OnClick(R.id.btn_get_plus)
    public void purchasePlus() {
        AmrPlusDialog.show(getChildFragmentManager());
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // verifyContentView runs before setAdapter, so the plus-row flag is set before the list
        // first draws; requestProfileStats then asks for fresh stats even when cached ones were
        // used.
        mAdapter = new CreditsVariantsAdapter(getContext());
        // Rows are listed in this order of ids; onItemClick opens the purchase sheet for id 3 and
        // passes every other variant to openFragment.
        mAdapter.add(PointsVariant.obtain(3));
        mAdapter.add(PointsVariant.obtain(4));
        mAdapter.add(PointsVariant.obtain(1));
        mAdapter.add(PointsVariant.obtain(2));
        mAdapter.setOnItemClickListener(this);
        verifyContentView();
        mAdapter.notifyDataSetChanged();
        mList.setAdapter(mAdapter);
        Amr.get().requestProfileStats();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The receiver is registered in onStart and removed in onStop, so the broadcast refreshes
        // the screen only while it is started; verifyFull also runs immediately to pick up changes
        // made while the screen was stopped.
        getContext().registerReceiver(mPointsReceiver, new IntentFilter("close_limit_screen_action"));
        verifyFull();
    }

    @Override
    public void onStop() {
        super.onStop();
        getContext().unregisterReceiver(mPointsReceiver);
    }


    /**
     * Chooses one of three layouts. Paid: the primary area shows with the plus row, and the promo
     * frame is hidden. VIP: the primary area is hidden, and the unlimited panel shows the
     * formatted referral code. Otherwise: the primary area shows with the promo frame and without
     * the plus row. Paid is checked first, so stats that report both paid and VIP get the paid
     * layout.
     */
    private void verifyContentView() {
        Amr.get().ifHaveStats(new Amr.IfProfileStatsExists() {
            @Override
            public void exists(MeStats stats) {
                isWaitingStats = false;
                if (stats.isPaidSubscription()) {
                    mAdapter.setDisplayPlus(true);
                    mPlusFrame.setVisibility(View.GONE);
                    mPlusFrameShadow.setVisibility(View.GONE);
                    mPrimaryView.setVisibility(View.VISIBLE);
                    mUnlimitedView.setVisibility(View.GONE);

                } else if (stats.isVipSubscription()) {
                    mAdapter.setDisplayPlus(false);
                    mPlusFrame.setVisibility(View.GONE);
                    mPlusFrameShadow.setVisibility(View.GONE);
                    mPrimaryView.setVisibility(View.GONE);
                    mUnlimitedView.setVisibility(View.VISIBLE);
                    txtReferralCode.setText(String.format(getString(R.string.your_promo_code_stub), Utils.formatReferralCode(Amr.get().getCurrentUser().getCode())));

                } else {
                    mAdapter.setDisplayPlus(false);
                    mPlusFrame.setVisibility(View.VISIBLE);
                    mPlusFrameShadow.setVisibility(View.VISIBLE);
                    mPrimaryView.setVisibility(View.VISIBLE);
                    mUnlimitedView.setVisibility(View.GONE);

                }

            }

            @Override
            public void notExists() {
                // With no stats cached, the flag is marked first, so that a failed request pops
                // the screen.
                isWaitingStats = true;
                Amr.get().requestProfileStats();
            }
        });
    }

    @Override
    public void onItemClick(View view, PointsVariant item, int position) {
        // With the plus row shown: position 0 opens benefits, 1 opens the credits description, and
        // 2 onward use the item. Without it: 0 opens the description, and 1 onward use the item.
        if (position == 0 && mAdapter.isDisplayPlus()) {
            PlusBenefitsDialog.display(getChildFragmentManager());
            return;
        }
        // The credits header row shifts down by one when the plus row is shown
        if (position == 0 || (position == 1 && mAdapter.isDisplayPlus())) {
            CreditsDescriptionDialog.showIfPossible(getChildFragmentManager());
            return;
        }
        // A click on a row without a variant does nothing.
        if (item != null) {
            if (item.getId() == 3) {
                new PurchaseCreditsSheet().show(getChildFragmentManager(), PurchaseCreditsSheet.TAG);
            } else {
                openFragment(item);
            }
        }
    }

    @Override
    public String getToolbarTitle() {
        return getString(R.string.navigation_my_account);
    }

    /**
     * The variant is passed as a Serializable under ARG_POINTS_VARIANT, which CreditInputFragment
     * reads back in onCreate. It opens as a child dialog only if it is a DialogFragment and
     * getDialog() is non-null. Otherwise MainActivity opens it as an overlay; under any other
     * activity nothing is shown.
     */
    public void openFragment(PointsVariant item) {
        Fragment fragment = Fragment.instantiate(getContext(), item.getFragmentClass());
        if (fragment != null) {
            Bundle args = new Bundle(1);
            args.putSerializable(ARG_POINTS_VARIANT, item);
            fragment.setArguments(args);
            if (fragment instanceof DialogFragment && getDialog() != null) {
                DialogFragment dialogFragment = (DialogFragment) fragment;
                dialogFragment.show(getChildFragmentManager(), item.getFragmentTag());

            } else {
                if (getActivity() instanceof MainActivity)
                    ((MainActivity) getActivity()).openOverlayFragment(fragment, item.getFragmentTag(), null);
            }
        }
    }

    private final BroadcastReceiver mPointsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            verifyFull();
        }
    };

    @Override
    public void onProfileStatsUpdate(MeProfile profile, MeStats stats) {
        verifyFull();
    }

    @Override
    public void onProfileStatsUpdateError(ApiError error) {
        // A failure closes the screen only if this screen started the fetch because no stats were
        // cached; other errors are ignored.
        if (isWaitingStats)
            popBack();
    }

    /**
     * Does nothing while isActive() is false, so late broadcasts or callbacks leave the views
     * untouched. mAdapter stays null until onActivityCreated, and an empty adapter is not
     * refreshed.
     */
    private void verifyFull() {
        if (!isActive())
            return;
        verifyContentView();
        if (mAdapter != null) {
            if (mAdapter.getItemCount() > 0) {
                mAdapter.updateCredits();
                mAdapter.notifyDataSetChanged();
            }
        }
    }
}
