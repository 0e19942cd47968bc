/*
 * Base dialog with no title, no window dim and a transparent background; on Lollipop and later it
 * is raised by 16 dp of elevation. It inflates dialog_promo_submit. It shades the screen with a
 * balloon_frame view in the host activity rather than the window dim. That view is fed black at
 * alpha 178 of 255 (about 70%), faded in when the view is created and faded out when the view is
 * destroyed.
 */
package com.misario.fragments.dialogs;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.DialogFragment;

import com.misario.R;
import com.misario.utils.Utils;
import com.misario.view.AnimHelper;

public abstract class BalloonDialog extends DialogFragment {

    private View mBalloonFrame;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The window dim is zeroed because the activity's balloon frame supplies the shade.
        dialog.getWindow().setDimAmount(0);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialog.getWindow().getDecorView().setElevation(Utils.dp(getContext(), 16f));
        }

        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_promo_submit, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The host activity must contain a view with id balloon_frame.
        mBalloonFrame = getActivity().findViewById(R.id.balloon_frame);
        mBalloonFrame.setBackgroundColor(ColorUtils.setAlphaComponent(Color.BLACK, 178));
        AnimHelper.doAlpha(mBalloonFrame, true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The fade-out runs only if onViewCreated looked the frame up.
        if (mBalloonFrame != null) {
            AnimHelper.doAlpha(mBalloonFrame, false);
        }
    }
}
