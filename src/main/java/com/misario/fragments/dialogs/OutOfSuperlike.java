/*
 * Shows the out-of-superlikes dialog for the profile the user tried to superlike. show posts the
 * creation through Amr with a 100 ms delay and skips it if a dialog with the same tag is attached,
 * and create stores the user's name, photo and gender as string arguments. onViewCreated loads the
 * photo, hides it on small screens, then asks Amr for the user's stats to choose between offering
 * the plus subscription and a one-credit reset. The overrides give the base dialog the superlike
 * expiry, the superlike points check and the SuperLike reset action.
 */
package com.misario.fragments.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.misario.R;
import com.misario.core.Amr;
import com.misario.core.model.MeStats;
import com.misario.core.model.UserInfo;
import com.misario.utils.CountBuilder;
import com.misario.utils.Utils;
import com.misario.view.ModernButton;

public class OutOfSuperlike extends NewOutOfDialog {

    public static final String TAG = OutOfSuperlike.class.getSimpleName();

    private static final String ARG_USER_NAME = "userName";
    private static final String ARG_USER_PHOTO = "userPhoto";
    private static final String ARG_USER_GENDER = "userGender";

    private TextView txtGetMoreIn;
    private TextView txtDontLose;
    private ImageView imgUserIcon;
    private Button btnWait;
    private Button btnReset;
    private ModernButton btnGetPlus;

    public static void show(final FragmentManager manager, final UserInfo userInfo) {
        Amr.get().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The duplicate check runs inside the delayed task, so it looks at the fragments
                // attached when the task runs, not when show was called.
                if (manager.findFragmentByTag(TAG) != null) return;

                // Showing after the state is saved throws IllegalStateException; this and any
                // other exception is printed, and no dialog is shown.
                try {
                    OutOfSuperlike.create(userInfo).show(manager, TAG);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 100);
    }

    public static OutOfSuperlike create(UserInfo userInfo) {
        // The photo is resolved through Utils first, so the arguments hold plain strings only.
        return create(userInfo.getName(), Utils.resolvePhoto(userInfo), userInfo.getGender());
    }

    public static OutOfSuperlike create(String userName, String userPhoto, String userGender) {
        OutOfSuperlike outOfFrag = new OutOfSuperlike();
        Bundle args = new Bundle(3);
        args.putString(ARG_USER_NAME, userName);
        args.putString(ARG_USER_PHOTO, userPhoto);
        args.putString(ARG_USER_GENDER, userGender);
        outOfFrag.setArguments(args);
        return outOfFrag;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.out_of_superlikes, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        txtGetMoreIn = (TextView) view.findViewById(R.id.txt_get_more_in);
        txtDontLose = (TextView) view.findViewById(R.id.txt_dont_loose);
        imgUserIcon = (ImageView) view.findViewById(R.id.icon);
        btnWait = (Button) view.findViewById(R.id.btn_skip);
        btnReset = (Button) view.findViewById(R.id.btn_reset);
        btnGetPlus = (ModernButton) view.findViewById(R.id.btn_get_plus);

        // On small screens the user icon is hidden and the content's top margin is set to 0, which
        // gives its space back to the rest of the dialog.
        boolean isSmallScreen = getResources().getBoolean(R.bool.isSmallScreen);
        if (isSmallScreen) {
            imgUserIcon.setVisibility(View.GONE);
            View outOfContentParent = view.findViewById(R.id.out_of_content_parent);
            ((ViewGroup.MarginLayoutParams) outOfContentParent.getLayoutParams()).topMargin = 0;
        }

        // Choosing to wait only closes the dialog; no points action is taken here.
        btnWait.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });

        // userName is final because the anonymous stats callback below uses it to fill the texts.
        final String userName = getArguments().getString(ARG_USER_NAME);
        String userPhoto = getArguments().getString(ARG_USER_PHOTO);
        String userGender = getArguments().getString(ARG_USER_GENDER);

        Utils.loadPhotoIfPossible(getContext(), userPhoto, userGender, imgUserIcon, Utils.dp(getContext(), 168));

        // Which buttons and texts appear depends on Amr's stats reply, so they are set inside the
        // callback and not directly here.
        Amr.get().ifHaveStats(new Amr.IfProfileStatsExists() {
            @Override
            public void exists(MeStats meStats) {
                // With a regular subscription, the plus button is offered, the reset button is
                // hidden, and the plain texts are used.
                if (meStats.isRegularSubscription()) {
                    btnGetPlus.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The plus dialog is shown directly under its TAG, which bypasses
                            // AmrPlusDialog.show as used in OutOfSimple; this dialog is then
                            // dismissed.
                            new AmrPlusDialog().show(getFragmentManager(), AmrPlusDialog.TAG);
                            dismissAllowingStateLoss();
                        }
                    });
                    btnGetPlus.setVisibility(View.VISIBLE);
                    btnReset.setVisibility(View.GONE);

                    txtDontLose.setText(getString(R.string.dont_lose, userName));
                    txtGetMoreIn.setText(R.string.dialog_outof_superlike_get_text);
                } else {
                    btnGetPlus.setVisibility(View.GONE);
                    btnReset.setVisibility(View.VISIBLE);
                    // The reset label's pattern is filled with CountBuilder's wording for one
                    // credit, so the stated price is always 1 credit, whatever the stats say.
                    btnReset.setText(getString(R.string.reset_limit_for_pattern, CountBuilder.creditsOf(getContext(), 1)));

                    txtDontLose.setText(getString(R.string.dont_lose_plus, userName));
                    txtGetMoreIn.setText(R.string.dialog_outof_superlike_get_text_if_plus);
                }
            }

            @Override
            public void notExists() {
                // Without stats, the plus button is made visible and only the name line is filled,
                // so txtGetMoreIn keeps the text from the layout.
                btnGetPlus.setVisibility(View.VISIBLE);
                btnReset.setVisibility(View.GONE);

                txtDontLose.setText(getString(R.string.dont_lose, userName));
            }
        });
    }

    @Override
    protected long getTime(MeStats stats) {
        // Superlikes have their own expiry field in the current points.
        return stats.getCurrentPoints().getSuperlikeExpire();
    }

    @Override
    protected boolean isValid() {
        // The points check is fixed to SuperLike, unlike OutOfSimple, which uses the action from
        // its arguments.
        return Amr.get().isEnoughPoints(Amr.PointsAction.SuperLike);
    }

    @Override
    protected Amr.PointsAction getResetAction() {
        // The reset action is fixed to SuperLike and needs no arguments.
        return Amr.PointsAction.SuperLike;
    }
}
