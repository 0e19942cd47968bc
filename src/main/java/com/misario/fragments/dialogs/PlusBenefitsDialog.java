/*
 * Shows a fixed list of plus benefits in a dialog with no title and a transparent window
 * background. display skips creation when a dialog with TAG is already attached. onCreateDialog
 * removes the title and background so the inflated layout draws the whole frame. onViewCreated
 * makes the OK button close the dialog and appends one row per benefit to a container.
 * inflateSubmitItem writes into mSubmitParent, so it can only be called after onViewCreated has
 * looked that field up.
 */
package com.misario.fragments.dialogs;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.misario.R;

public class PlusBenefitsDialog extends DialogFragment {

    public static final String TAG = PlusBenefitsDialog.class.getSimpleName();

    private Button btnOk;
    private LinearLayout mSubmitParent;

    public static void display(FragmentManager manager) {
        if (manager.findFragmentByTag(TAG) != null) return;

        new PlusBenefitsDialog().show(manager, TAG);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog d = super.onCreateDialog(savedInstanceState);

        // The title feature is removed here, before any content is attached, because Android only
        // accepts window features before content is set.
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The transparent window background lets the layout's own shape and margins show in place
        // of the default dialog frame.
        d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return d;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_plus_benefits, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        btnOk = (Button) view.findViewById(R.id.btn_ok);
        mSubmitParent = (LinearLayout) view.findViewById(R.id.promo_submit_parent);

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });

        // Rows appear in call order, four in all. The shoutout row and the superlike row share the
        // same subtitle.
        inflateSubmitItem(R.string.post_shoutouts, R.string.let_them_know_youre_interested, R.drawable.ic_benefits_shoutout);
        inflateSubmitItem(R.string.reset_like_limit, R.string.have_fun_swiping, R.drawable.ic_benefits_like);
        inflateSubmitItem(R.string.undo_your_last_swipe, R.string.go_back_and_swipe_again, R.drawable.ic_benefits_undo);
        inflateSubmitItem(R.string.send_30_superlikes_daily, R.string.let_them_know_youre_interested, R.drawable.ic_benefits_super_like);
    }

    private View inflateSubmitItem(int titleResId, int contentResId, int imgRes) {
        // The row is inflated with a null parent, so its root's layout_ attributes are ignored and
        // the container's default layout params apply when addView runs.
        View view = View.inflate(getContext(), R.layout.dialog_promo_submit_item, null);

        TextView txtTitle = (TextView) view.findViewById(R.id.title);
        ImageView imgIcon = (ImageView) view.findViewById(R.id.image);
        TextView txtContent = (TextView) view.findViewById(R.id.content);

        txtTitle.setText(titleResId);
        txtContent.setText(contentResId);
        imgIcon.setImageResource(imgRes);

        mSubmitParent.addView(view);
        // The added row is returned so a caller can change it further.
        return view;
    }
}
