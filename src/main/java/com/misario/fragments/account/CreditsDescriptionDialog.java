/*
 * A dialog that lists credit prices, with rows chosen by the user's subscription. showIfPossible
 * checks the tag first, so each FragmentManager shows at most one copy through it, and the bind
 * helpers attach that to a trigger view. verifyState sets row visibility from Amr's cached stats
 * on view creation, on start, and on each stats update received while attached between onStart and
 * onStop. All three price labels show one credit.
 */
package com.misario.fragments.account;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.misario.R;
import com.misario.core.Amr;
import com.misario.core.model.MeProfile;
import com.misario.core.model.MeStats;
import com.misario.utils.CountBuilder;

import maestro123.easyapp.network.ApiError;

public class CreditsDescriptionDialog extends DialogFragment implements Amr.OnProfileStatsUpdateListener {

    public static final String TAG = CreditsDescriptionDialog.class.getSimpleName();

    public static void bind(final Fragment fragment, View trigger) {
        bind(fragment.getChildFragmentManager(), trigger);
    }

    public static void bind(final FragmentManager manager, View trigger) {
        trigger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showIfPossible(manager);
            }
        });
    }

    /**
     * A second tap while the dialog is present finds the tag and returns without adding another
     * copy.
     */
    public static void showIfPossible(final FragmentManager manager) {
        if (manager.findFragmentByTag(TAG) != null) {
            return;
        }
        new CreditsDescriptionDialog().show(manager, TAG);
    }


    @BindView(R.id.points_description_dialog_post_shoutout_parent)
    View parentShoutout;
    @BindView(R.id.points_description_dialog_post_shoutout)
    TextView txtShoutoutPrice;
    @BindView(R.id.points_description_dialog_reset_like_limit_parent)
    View parentLikeLimit;
    @BindView(R.id.points_description_dialog_reset_like_limit)
    TextView txtResetLikesPrice;
    @BindView(R.id.points_description_dialog_reset_super_likes_parent)
    View parentSuperLikes;
    @BindView(R.id.points_description_dialog_reset_super_likes)
    TextView txtResetSuperLikesPrice;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The title bar is removed and the window background made transparent, so only the
        // inflated layout's own background is visible.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.points_description_dialog_view, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ButterKnife.bind(this, view);
        verifyState();
    }

    @OnClick(R.id.btn_ok)
    public void onConfirmClick(View view) {
        dismiss();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Prices are set once, after the views were bound in onViewCreated.
        txtShoutoutPrice.setText(getPriceText(1));
        txtResetLikesPrice.setText(getPriceText(1));
        txtResetSuperLikesPrice.setText(getPriceText(1));
    }

    @Override
    public void onStart() {
        super.onStart();
        // verifyState runs here as well, because updates that arrive while the dialog is detached
        // are missed; attach here pairs with detach in onStop.
        verifyState();
        Amr.get().attach(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        Amr.get().detach(this);
    }

    @Override
    public void onProfileStatsUpdate(MeProfile profile, MeStats stats) {
        verifyState();
    }

    /**
     * Errors are ignored, so the rows keep their last state.
     */
    @Override
    public void onProfileStatsUpdateError(ApiError error) {

    }

    /**
     * Regular subscription: shoutout and like-limit rows show, super likes are hidden. Any other
     * stats: the reverse. With no stats, only the super likes row is hidden, and the other two
     * keep their current visibility.
     */
    private void verifyState() {
        Amr.get().ifHaveStats(new Amr.IfProfileStatsExists() {
            @Override
            public void exists(MeStats stats) {
                if (stats.isRegularSubscription()) {
                    parentShoutout.setVisibility(View.VISIBLE);
                    parentLikeLimit.setVisibility(View.VISIBLE);
                    parentSuperLikes.setVisibility(View.GONE);

                } else {
                    parentShoutout.setVisibility(View.GONE);
                    parentLikeLimit.setVisibility(View.GONE);
                    parentSuperLikes.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void notExists() {
                parentSuperLikes.setVisibility(View.GONE);
            }
        });
    }

    private CharSequence getPriceText(int price) {
        return CountBuilder.creditsOf(getContext(), price);
    }
}
