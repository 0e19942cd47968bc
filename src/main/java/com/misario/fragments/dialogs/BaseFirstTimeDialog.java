/*
 * Template for one-time explanation dialogs. Subclasses supply the title, description, icon,
 * button texts and activation states, confirm-button background and Amr.PointsAction. onCreateView
 * inflates the shared layout, binds views with ButterKnife and fills them from those hooks. Once
 * the view exists the action is marked as no longer first-time, and either button reports the
 * action to a listener before the dialog dismisses.
 */
package com.misario.fragments.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.misario.R;
import com.misario.core.Amr;

public abstract class BaseFirstTimeDialog extends DialogFragment implements View.OnClickListener {

    @BindView(R.id.title)
    TextView mTitle;
    @BindView(R.id.image)
    ImageView mImage;
    @BindView(R.id.description_primary)
    TextView mDescriptionPrimary;
    @BindView(R.id.btn_cancel)
    Button btnCancel;
    @BindView(R.id.btn_ok)
    Button btnOk;

    private OnFirstTimeDialogListener mListener;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_first_time_dialog);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.first_time_dialog_view, null);
        // Binding must come before the calls below, which use the bound fields.
        ButterKnife.bind(this, view);

        mTitle.setText(getTitle());
        mDescriptionPrimary.setText(getDescriptionPrimary());
        mImage.setImageResource(getIcon());

        btnCancel.setText(getCancelButtonText());
        btnCancel.setActivated(isCancelActive());
        btnCancel.setOnClickListener(this);

        btnOk.setText(getConfirmButtonText());
        btnOk.setActivated(isConfirmActive());
        btnOk.setOnClickListener(this);
        btnOk.setBackgroundResource(getActionButtonSelector());
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The flag is cleared as soon as the view is created, so closing with back or an outside
        // tap still counts as seen.
        Amr.get().setIsFirstTimeAction(getAction(), false);
    }

    /**
     * Buttons map to dismiss or confirm callbacks. Other ids and a missing listener skip the
     * callback, but the dialog is dismissed in every case.
     */
    @Override
    public void onClick(View v) {
        final OnFirstTimeDialogListener listener = resolveListener();
        if (listener != null) {
            switch (v.getId()) {
                case R.id.btn_cancel:
                    listener.onFirstTimeDismiss(getAction());
                    break;
                case R.id.btn_ok:
                    listener.onFirstTimeConfirm(getAction());
                    break;
            }
        }
        dismiss();
    }

    public void setOnFirstTimeDialogListener(OnFirstTimeDialogListener listener) {
        mListener = listener;
    }

    /**
     * Lookup order: the explicit listener, then the parent fragment, then the activity, each used
     * only if it implements the interface. Returns null when none qualify.
     */
    private OnFirstTimeDialogListener resolveListener() {
        if (mListener == null) {
            if (getParentFragment() != null && getParentFragment() instanceof OnFirstTimeDialogListener) {
                return (OnFirstTimeDialogListener) getParentFragment();
            }
            if (getActivity() instanceof OnFirstTimeDialogListener) {
                return (OnFirstTimeDialogListener) getActivity();
            }
        }

        return mListener;
    }

    public abstract CharSequence getTitle();

    public abstract CharSequence getDescriptionPrimary();

    public abstract CharSequence getCancelButtonText();

    public abstract boolean isCancelActive();

    public abstract CharSequence getConfirmButtonText();

    public abstract boolean isConfirmActive();

    public abstract Amr.PointsAction getAction();

    public abstract int getActionButtonSelector();

    public abstract int getIcon();

    /**
     * Both callbacks receive the subclass's getAction value, so one listener can serve several
     * first-time dialogs.
     */
    public interface OnFirstTimeDialogListener {
        void onFirstTimeDismiss(Amr.PointsAction action);

        void onFirstTimeConfirm(Amr.PointsAction action);
    }
}
