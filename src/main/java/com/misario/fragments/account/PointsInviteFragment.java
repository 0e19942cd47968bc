/*
 * Shows the user's referral code and the points an invite earns, and shares the code when the
 * invite area is tapped. The points come from the PointsVariant passed under "variant", and the
 * code comes from the current user in Amr.
 */
package com.misario.fragments.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.misario.R;
import com.misario.core.Amr;
import com.misario.core.Analytics;
import com.misario.fragments.BaseNavigateFragment;
import com.misario.utils.DialogUtils;
import com.misario.utils.Utils;

public class PointsInviteFragment extends BaseNavigateFragment {

    public static final String TAG = PointsInviteFragment.class.getSimpleName();

    @BindView(R.id.txt_credit_count)
    TextView txtCreditCount;
    @BindView(R.id.user_referral_code)
    TextView tatUserReferralCode;
    @BindView(R.id.invite_layout)
    View mInviteLayout;

    private PointsVariant mVariant;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must be created with a PointsVariant under "variant", or the header setup
        // in onViewCreated fails.
        mVariant = (PointsVariant) getArguments().getSerializable("variant");
        Analytics.Screen("Invite Friends", savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.points_invite_fragment_view, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ButterKnife.bind(this, view);

        final String code = Amr.get().getCurrentUser().getCode();
        // The formatted code is put into the promo-code stub string for display only.
        final String userCode = String.format(getString(R.string.your_promo_code_stub), Utils.formatReferralCode(code));
        tatUserReferralCode.setText(userCode);
        mInviteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The raw code, not the formatted one, is what gets sent with the invite.
                DialogUtils.sendInviteAction(getContext(), code);
            }
        });

        // For the invite variant built by PointsVariant.obtain this shows 1 point.
        txtCreditCount.setText(CreditsUtils
                .obtainHighlightedText(getContext(), R.string.credits_get_header_stub, mVariant.getPointsIncrease()));
    }

    @Override
    public boolean isUpNavigated() {
        return true;
    }

    @Override
    public int getNavigationId() {
        return 4;
    }

    @Override
    public String getToolbarTitle() {
        return getString(R.string.invite_friends);
    }
}
