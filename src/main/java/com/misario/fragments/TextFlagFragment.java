/*
 * A dialog that collects a free-text report and hands it to FlagHelper to submit. create() passes
 * the flag type, title and confirm text to FlagHelper.bindArgs, and onCreate builds the helper
 * that later supplies the title and button text. The report button is enabled only once the
 * trimmed text has at least 10 characters. Pressing it calls submit(0), and the helper reads the
 * text back through getFlagText. The helper's callbacks close the dialog on success, or show the
 * error and leave it open.
 */
package com.misario.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.misario.R;
import com.misario.core.ErrorKeys;
import com.misario.utils.FlagHelper;

import maestro123.easyapp.network.ApiError;

public class TextFlagFragment extends DialogFragment implements FlagHelper.FlagEventDelegate {

    public static final String TAG = TextFlagFragment.class.getSimpleName();

    private TextView txtTitle;
    private Button btnReport;
    private Button btnCancel;
    private EditText mEditText;

    private FlagHelper mHelper;

    public static TextFlagFragment create(FlagHelper.FlagType flagType, String title, String confirmText) {
        TextFlagFragment flagFragment = new TextFlagFragment();
        FlagHelper.bindArgs(flagFragment, flagType, title, confirmText);
        return flagFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHelper = FlagHelper.create(this);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The existing window attributes are copied first so only the size and gravity change:
        // full width, height fitting the content, centered.
        Dialog dialog = new Dialog(getContext(), R.style.Theme_Amoretto_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(layoutParams);

        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_text_flag, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        btnReport = view.findViewById(R.id.btn_report);
        btnCancel = view.findViewById(R.id.btn_cancel);
        txtTitle = view.findViewById(R.id.title);
        mEditText = view.findViewById(R.id.edit);

        txtTitle.setText(mHelper.getTitle());
        btnReport.setText(mHelper.getConfirmButtonText());

        // mEditWatcher is a field set at construction, so it is already assigned here even though
        // it is declared lower in the class.
        mEditText.addTextChangedListener(mEditWatcher);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });
        btnReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This check only blocks empty text; the 10-character trimmed minimum is enforced
                // by keeping the button disabled.
                if (!TextUtils.isEmpty(mEditText.getText())) {
                    mHelper.submit(0);
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mHelper.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Run on resume so the button state reflects any text already in the field.
        verifyButtonState();
    }

    @Override
    public void onFlagSuccess(String what) {
        dismissAllowingStateLoss();
    }

    @Override
    public void onFlagError(String what, ApiError error) {
        ErrorKeys.showError(getContext(), error);
    }

    @Override
    public String getFlagText() {
        return mEditText.getText().toString();
    }

    private void verifyButtonState() {
        // Needs more than 9 characters after trimming whitespace at both ends: "  short text "
        // trims to 10 and enables the button, while "too short" has 9 and does not.
        btnReport.setEnabled(TextUtils.getTrimmedLength(mEditText.getText()) > 9);
    }

    private final TextWatcher mEditWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Rechecks the length after every edit.
            verifyButtonState();
        }
    };
}
