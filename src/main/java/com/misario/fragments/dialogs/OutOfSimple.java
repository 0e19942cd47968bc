/*
 * Shows a dialog saying the user has run out of shoutouts or likes, driven by a points action
 * passed in the fragment arguments. show skips creation when a dialog for the same action is
 * already attached, create stores the action, and onCreate reads it back into mAction.
 * onViewCreated changes the texts to match that action, and the plus button opens the plus dialog
 * and closes this one. The three overrides give the base dialog the expiry time, the points check
 * and the reset action, and each of them reads mAction, which is assigned in onCreate.
 */
package com.misario.fragments.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.misario.R;
import com.misario.core.Amr;
import com.misario.core.model.MeStats;

public class OutOfSimple extends NewOutOfDialog implements View.OnClickListener {

    public static final String TAG = OutOfSimple.class.getSimpleName();

    public static final String ARG_ACTION = "action";

    private TextView txtTitle;
    private TextView txtGetMoreIn;
    private TextView txtBtnResetTitle;
    private TextView txtBtnResetAdditional;
    private TextView txtBtnAmrPlusTitle;

    private Amr.PointsAction mAction;

    public static void show(FragmentManager manager, Amr.PointsAction action) {
        // The action's string form is added to the tag, so a shoutout dialog and a like dialog can
        // be open at the same time. A second request for an action that already has a dialog
        // returns early.
        String tag = TAG + action;
        if (manager.findFragmentByTag(tag) != null) return;

        OutOfSimple.create(action).show(manager, tag);
    }

    public static OutOfSimple create(Amr.PointsAction action) {
        OutOfSimple outOf = new OutOfSimple();
        Bundle args = new Bundle(1);
        // The action goes into the arguments, which the fragment manager keeps when it re-creates
        // the fragment, so mAction can be read back after a restore.
        args.putSerializable(ARG_ACTION, action);
        outOf.setArguments(args);
        return outOf;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This assumes the fragment was built through create; without arguments, getArguments
        // returns null and this line throws.
        mAction = (Amr.PointsAction) getArguments().getSerializable(ARG_ACTION);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_out_of_simple, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        txtTitle = (TextView) view.findViewById(R.id.title);
        txtGetMoreIn = (TextView) view.findViewById(R.id.txt_get_more_in);
        txtBtnResetTitle = (TextView) view.findViewById(R.id.btn_reset_title);
        txtBtnResetAdditional = (TextView) view.findViewById(R.id.btn_reset_additional);
        txtBtnAmrPlusTitle = (TextView) view.findViewById(R.id.btn_amr_plus_title);

        // Only Shoutout and Like change the layout. Shoutout replaces four texts and hides the
        // extra reset line, Like changes only the title, and any other action keeps the inflated
        // texts.
        switch (mAction) {
            case Shoutout:
                txtTitle.setText(R.string.out_of_shoutouts);
                txtGetMoreIn.setText(R.string.get_more_shoutouts_in);
                txtBtnResetTitle.setText(R.string.post_now_with_1_credit);
                txtBtnAmrPlusTitle.setText(R.string.unlimited_shoutouts);
                txtBtnResetAdditional.setVisibility(View.GONE);
                break;
            case Like:
                txtTitle.setText(R.string.out_of_likes);
                break;
        }

        view.findViewById(R.id.btn_amr_plus).setOnClickListener(this);
    }

    @Override
    protected long getTime(MeStats stats) {
        // Picks the expiry field of the current points that matches the action; any other action
        // yields 0.
        switch (mAction) {
            case Shoutout:
                return stats.getCurrentPoints().getShoutoutExpire();
            case Like:
                return stats.getCurrentPoints().getLikeExpire();
            default:
                return 0;
        }
    }

    @Override
    protected boolean isValid() {
        // Amr decides whether the user still has enough points for this action.
        return Amr.get().isEnoughPoints(mAction);
    }

    @Override
    protected Amr.PointsAction getResetAction() {
        return mAction;
    }

    @Override
    public void onClick(View v) {
        // Opens the plus dialog first, then dismisses this one with state loss allowed, so a click
        // that arrives after state saving does not throw.
        if (v.getId() == R.id.btn_amr_plus) {
            AmrPlusDialog.show(getFragmentManager());
            dismissAllowingStateLoss();
        }
    }
}
