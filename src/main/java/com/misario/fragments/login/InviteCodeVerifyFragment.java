/*
 * Lets the user type an invite code and checks it with the server through a Loader, closing an
 * InviteCodeActivity host with RESULT_OK on success. The verify control is enabled only while the
 * text field is non-empty, and this is rechecked after every edit. Tapping it shows the progress
 * bar, locks the field and starts the loader under VERIFY_LOADER_ID. onLoadFinished then either
 * unlocks the field or finishes the host, and in both cases destroys the loader so the next tap
 * makes a fresh request. onActivityCreated reconnects to a loader that already exists, for example
 * one still running when the fragment is recreated.
 */
package com.misario.fragments.login;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import butterknife.BindView;
import butterknife.OnClick;

import com.misario.Log;
import com.misario.R;
import com.misario.activity.login.InviteCodeActivity;
import com.misario.core.AmrApi;
import com.misario.fragments.BaseInfoFragment;
import com.misario.redesign.utils.ExtensionsKt;
import com.misario.utils.TintImageButton;
import com.misario.utils.TintImageView;
import com.misario.utils.Utils;

import maestro123.easyapp.network.ApiError;

public class InviteCodeVerifyFragment extends BaseInfoFragment implements LoaderManager.LoaderCallbacks<Object> {

    public static final String TAG = "InviteCodeVerifyFragment";

    /**
     * Starting and reconnecting share this one id, so initLoader reuses a running loader and at
     * most one check runs at a time.
     */
    private static final int VERIFY_LOADER_ID = 0;

    @BindView(R.id.edit)
    EditText mEdit;
    @BindView(R.id.verify_invite_layout)
    View mVerify;
    @BindView(R.id.progress)
    ProgressBar mProgress;
    @BindView(R.id.verify_msg_txt)
    TextView txtMessage;
    @BindView(R.id.verify_icon)
    TintImageView mVerifyIcon;
    @BindView(R.id.back_btn)
    TintImageButton btnBack;

    @Override
    public int getLayoutId() {
        return R.layout.invitation_fragment_view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // When Utils.isLollipop() holds, the back button's top margin grows by the status bar
        // height so the button sits below the status bar.
        if (Utils.isLollipop()) {
            ((ViewGroup.MarginLayoutParams) btnBack.getLayoutParams()).topMargin += Utils.getStatusBarHeight(getContext());
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader is called only when a loader with this id already exists, so this re-attaches
        // callbacks without starting a new request.
        if (getLoaderManager().getLoader(VERIFY_LOADER_ID) != null) {
            getLoaderManager().initLoader(VERIFY_LOADER_ID, null, this);
        }
    }

    @Override
    protected void initialize() {
        super.initialize();
        // Sets the verify control's enabled state before any typing.
        verifyAvailability();
        // Rechecks after every edit; verifyAvailability also clears any error message on screen.
        mEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                verifyAvailability();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // mEdit can be null here, for example after the binding has cleared the fields.
        if (mEdit != null) {
            ExtensionsKt.hideKeyboard(mEdit);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The progress drawable may be null; when it is present it is tinted with apply_color.
        if (mProgress.getProgressDrawable() != null) {
            mProgress.getProgressDrawable().setColorFilter(getResources().getColor(R.color.apply_color), PorterDuff.Mode.SRC_IN);
        }
        ExtensionsKt.showKeyboard(mEdit);
    }

    @Override
    public CharSequence getTitle() {
        return getString(R.string.enter_referal_code);
    }

    @Override
    public CharSequence getDescription() {
        return null;
    }

    @Override
    public int getImage() {
        return 0;
    }

    @OnClick(R.id.verify_invite_layout)
    public void startVerify(View view) {
        Log.e(TAG, "startVerify");
        mProgress.animate().alpha(1).start();
        txtMessage.animate().alpha(0).start();
        mEdit.setEnabled(false);
        // If no loader has this id, a new one is created and onCreateLoader reads the current
        // text; if one exists, it is reused.
        getLoaderManager().initLoader(VERIFY_LOADER_ID, null, this);
    }

    @OnClick(R.id.back_btn)
    public void onBackClick(View view) {
        // Only an InviteCodeActivity host is finished; in any other host the back button does
        // nothing.
        if (getActivity() instanceof InviteCodeActivity) {
            getActivity().finish();
        }
    }

    private void verifyAvailability() {
        // Clears earlier error text whenever the field changes or the screen initializes.
        txtMessage.setText(null);
        mVerify.setEnabled(!TextUtils.isEmpty(mEdit.getText()));
    }

    @NonNull
    @Override
    public Loader<Object> onCreateLoader(int id, @Nullable Bundle args) {
        // The code is read from the field once, at creation; startVerify disables the field first,
        // so the text cannot change while the request runs.
        return AmrApi.VerifyCode(mEdit.getText().toString()).loader(getContext());
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Object> loader, Object data) {
        // An ApiError means verification failed; any other result object counts as success.
        if (data instanceof ApiError) {
            // Let the user correct the code after a failed attempt
            mProgress.animate().alpha(0).start();
            mEdit.setEnabled(true);
            // Only the err_input_not_valid reason shows the wrong-code message and reopens the
            // keyboard; other errors just re-enable the field and leave the message hidden.
            if (((ApiError) data).isReason("err_input_not_valid")) {
                ExtensionsKt.showKeyboard(mEdit);
                txtMessage.animate().alpha(1f).start();
                txtMessage.setText(R.string.wrong_error_code_text);
            }
        } else {
            mProgress.animate().alpha(0).start();
            txtMessage.animate().alpha(0).start();
            if (getActivity() instanceof InviteCodeActivity) {
                // The result is set before finish so that it reaches the caller.
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
        }
        // Without this, the next initLoader would return this finished loader instead of sending
        // the newly typed code.
        getLoaderManager().destroyLoader(loader.getId());
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Object> loader) {
    }
}
