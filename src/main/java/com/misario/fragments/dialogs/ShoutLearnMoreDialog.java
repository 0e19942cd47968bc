/*
 * Shows the shoutout learn-more layout in a dialog with no title and a transparent window
 * background. Its OK button closes the user's current shoutout, if Amr reports one as active, and
 * then closes the dialog. show skips creation when an instance with TAG is already attached.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.misario.R;
import com.misario.core.Amr;
import com.misario.core.model.MeShoutout;

public class ShoutLearnMoreDialog extends DialogFragment {

    public static final String TAG = ShoutLearnMoreDialog.class.getSimpleName();


    public static void show(FragmentManager manager) {
        if (manager.findFragmentByTag(TAG) != null) return;

        new ShoutLearnMoreDialog().show(manager, TAG);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog d = super.onCreateDialog(savedInstanceState);

        // The title is removed before any content is attached, because window features must be
        // requested before content is set.
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return d;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_shoutout_learn_more, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Amr decides whether a shoutout is active. Only in that case is it closed, by its
                // hash; the inactive branch does nothing.
                Amr.get().ifCurrentShoutoutActive(new Amr.IfCurrentShoutoutActive() {
                    @Override
                    public void active(MeShoutout shoutout) {
                        Amr.get().closeShoutout(shoutout.getHash());
                    }

                    @Override
                    public void inactive() {
                    }
                });
                // The dismissal happens after the request to Amr, whichever branch ran.
                dismissAllowingStateLoss();
            }
        });

    }
}
