/*
 * Lets the user submit an email address to earn points, then shows a pending panel with the saved
 * address, a resend button and a change-email button. Two frames swap places: verifyState shows
 * the input frame when it gets no address and the pending frame when it gets one. Taps go through
 * onClick into sendRequestIfNotPending, which blocks new sends until the request's release
 * callback clears isRequestPending. Request results go to restoreState, which records the error
 * and resets the buttons on a posted UI pass. Each text edit re-runs verifyButton, which also
 * drops the last error.
 */
package com.misario.fragments.account;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.misario.Log;
import com.misario.R;
import com.misario.core.Amr;
import com.misario.core.AmrApi;
import com.misario.core.Analytics;
import com.misario.core.model.MeProfile;
import com.misario.core.model.MeStats;
import com.misario.fragments.BaseFragment;
import com.misario.redesign.utils.ExtensionsKt;
import com.misario.utils.EmailValidator;
import com.misario.view.AnimHelper;
import com.misario.view.ModernButton;
import com.misario.view.inner.InnerBuilder;

import maestro123.easyapp.network.ApiError;
import maestro123.easyapp.network.ApiRequest;

public class PointsEmailFragment extends BaseFragment implements Amr.OnProfileStatsUpdateListener, View.OnClickListener {

    public static final String TAG = PointsEmailFragment.class.getSimpleName();

    @BindView(R.id.points_confirm_email_input_content)
    View mInputFrame;
    @BindView(R.id.points_confirm_email_pending_frame)
    View mPendingFrame;
    @BindView(R.id.btn_clear)
    ImageView mClearImage;
    @BindView(R.id.txt_credit_count)
    TextView txtCreditCount;
    @BindView(R.id.edit)
    EditText mEdit;
    @BindView(R.id.action_button)
    ModernButton mActionButton;
    @BindView(R.id.btn_change_email)
    ModernButton btnChangeEmail;
    @BindView(R.id.txt_email)
    TextView txtEmail;
    @BindView(R.id.btn_resend)
    ModernButton btnResend;
    @BindView(R.id.txt_error)
    TextView txtError;
    @BindView(R.id.add_email_message)
    TextView txtAddEmail;

    /**
     * Read from the "variant" argument; only its points amount is used, for the header.
     */
    private PointsVariant mVariant;
    /**
     * Last failure from the email request, null when there is none. restoreState sets it and
     * verifyButton clears it; it drives the clear icon's tap and the error text.
     */
    private ApiError mLastError;
    /**
     * isNewEmailState is true while the user edits an address already on record, which makes
     * verifyState show a prefilled input frame and changes titles. isRequestPending keeps requests
     * from overlapping.
     */
    private boolean isNewEmailState = false, isRequestPending;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must be created with a PointsVariant under "variant"; without it mVariant
        // is null and onViewCreated fails when it reads the points.
        mVariant = (PointsVariant) getArguments().getSerializable("variant");
        Analytics.Screen("Verify Email", savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.points_confirm_email_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ButterKnife.bind(this, view);

        mActionButton.setOnClickListener(this);

        btnResend.setOnClickListener(this);

        btnChangeEmail.setOnClickListener(this);

        // The header shows the variant's points, for example 2 for the confirm-email variant built
        // by PointsVariant.obtain.
        txtCreditCount.setText(CreditsUtils
                .obtainHighlightedText(getContext(), R.string.credits_get_header_stub, mVariant.getPointsIncrease()));

        mEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's send action counts as a tap on the action button only while it is
                // enabled, that is, while the text passes EmailValidator.checkEmail. Returning
                // false lets the editor handle the action itself.
                if (actionId == EditorInfo.IME_ACTION_SEND && mActionButton.isEnabled()) {
                    mActionButton.performClick();
                    return true;
                }
                return false;
            }
        });
        mEdit.setFilters(EmailValidator.getEmailFilter());
        mEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit refreshes the clear icon and the button's enabled state, and wipes any
                // error shown.
                verifyButton();
            }
        });
        // The stored email is filled in only on first creation, so text restored after recreation
        // is not overwritten.
        if (savedInstanceState == null) {
            mEdit.setText(getCurrentEmail());
        }
        mClearImage.setOnClickListener(this);

        // The first layout choice is made without animation.
        softVerifyState(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The null checks cover calls made after the views are unbound. The keyboard opens only
        // when the input frame is the visible one.
        if (mInputFrame != null && mEdit != null &&
                mInputFrame.getVisibility() == View.VISIBLE) {
            ExtensionsKt.showKeyboard(mEdit);
        }
        // Both steps re-run on resume so the panel matches the email stored in Amr, which may have
        // changed while paused.
        verifyButton();
        softVerifyState(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mEdit != null) {
            ExtensionsKt.hideKeyboard(mEdit);
        }
    }

    @Override
    public boolean isUpNavigated() {
        return true;
    }

    @Override
    public String getToolbarTitle() {
        return getString(isNewEmailState ? R.string.change_email_title : R.string.confirm_email);
    }

    @Override
    public void onProfileStatsUpdate(MeProfile profile, MeStats stats) {
        // This only resets the flag; the frames change on the next softVerifyState or
        // sendVerifyState call.
        if (stats != null && stats.isEmailConfirmed()) {
            isNewEmailState = false;
        }
    }

    @Override
    public void onProfileStatsUpdateError(ApiError error) {

    }

    private String getCurrentEmail() {
        // The address saved by saveLastEmail after a successful or already-set request.
        return Amr.get().getLastEmail();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_button:
                // The action button sends the typed text. Resend sends the address shown in the
                // pending panel with isResend true, which leaves the panels as they are and logs a
                // different event.
                sendRequestIfNotPending(mEdit.getText().toString(), false);
                return;
            case R.id.btn_resend:
                sendRequestIfNotPending(String.valueOf(txtEmail.getText()), true);
                return;
            case R.id.btn_clear:
                // btn_clear doubles as an error marker. With no error it empties the field. After
                // a failure restoreState gives it the failed icon, and a tap explains a format or
                // already-used error in a dialog. Other errors do nothing.
                if (mLastError == null) {
                    mEdit.setText(null);
                } else if (isInvalidEmailError()) {
                    new MaterialDialog.Builder(getContext())
                            .content(R.string.email_invalid)
                            .positiveText(android.R.string.ok)
                            .show();
                } else if (isEmailUsedError()) {
                    new MaterialDialog.Builder(getContext())
                            .title(R.string.email_already_used_dialog_title)
                            .content(R.string.email_already_used_dialog_message)
                            .positiveText(android.R.string.ok)
                            .show();
                }
                return;
            case R.id.btn_change_email:
                // The animated switch goes to the input frame, prefilled with the current email.
                isNewEmailState = true;
                verifyState(null, true);
                return;
        }
    }

    @Override
    public boolean onBackPressed() {
        // In change mode, Back returns to the pending panel instead of leaving the screen, and
        // softVerifyState keeps what the user typed.
        if (isNewEmailState) {
            isNewEmailState = false;
            softVerifyState(true);
            return true;
        }
        return super.onBackPressed();
    }

    private void restoreState(ApiError error) {
        // The error is stored at once, but views change in a runnable posted to the view's queue,
        // so they update on the main thread. The null checks cover views unbound before it runs. A
        // null error means success, which ends change mode. Both buttons go back to Idle either
        // way.
        mLastError = error;
        if (getView() != null) {
            getView().post(new Runnable() {
                @Override
                public void run() {
                    if (txtError != null && mActionButton != null && mClearImage != null) {
                        if (mLastError != null) {
                            mClearImage.setImageResource(R.drawable.ic_input_failed);
                            txtError.setText(getErrorText());
                        } else {
                            isNewEmailState = false;
                        }
                        setProgressButtonsState(ModernButton.State.Idle);
                    }
                }
            });
        }
    }

    private void sendRequestIfNotPending(final String email, final boolean isResend) {
        if (!isRequestPending) {
            // Order matters. The flag is set first so a second tap is ignored. Buttons show
            // Loading, the keyboard closes, and verifyButton clears any earlier error text before
            // the request starts.
            isRequestPending = true;
            setProgressButtonsState(ModernButton.State.Loading);

            ExtensionsKt.hideKeyboard(mEdit);

            verifyButton();

            sendRequest(email, isResend);
        }
    }

    private String getErrorText() {
        // For example, reason "err_email_already_used" gives email_already_used. A "format" error
        // on parameter "email" gives email_invalid. Any other error gives the generic message.
        if (mLastError != null) {
            if (isInvalidEmailError()) {
                return getString(R.string.email_invalid);
            } else if (isEmailUsedError()) {
                return getString(R.string.email_already_used);
            } else {
                return getString(R.string.something_went_wrong);
            }
        }

        return null;
    }

    private boolean isInvalidEmailError() {
        return mLastError != null &&
                mLastError.isParameterEquals("email") &&
                mLastError.isAttributeEquals("format");
    }

    private boolean isEmailUsedError() {
        return mLastError != null &&
                "err_email_already_used".equals(mLastError.getReason());
    }

    private void setProgressButtonsState(ModernButton.State state) {
        // Both buttons share one state because either can start the request.
        mActionButton.setState(state);
        btnResend.setState(state);
    }

    private void sendRequest(final String email, final boolean isResend) {
        ApiRequest request = AmrApi.EmailPut(email);

        request.async(new ApiRequest.SimpleRequestEventListener() {

            @Override
            public void onRequestFinishSuccessful(ApiRequest request, Object response) {
                // The email is saved and stats refreshed before the detached check, so stored data
                // updates even if the screen is gone.
                Amr.get().saveLastEmail(email);
                Amr.get().requestProfileStats();

                Analytics.Event(isResend ? Analytics.VERIFICATION_EMAIL_RESENT : Analytics.VERIFICATION_EMAIL_SENT);

                if (!isDetached()) {

                    restoreState(null);

                    // The first send switches to the pending panel; a resend does not. The switch
                    // is posted after restoreState's runnable, which runs first and resets
                    // isNewEmailState, so sendVerifyState gets the address and picks the pending
                    // frame.
                    if (!isResend) {
                        if (getView() != null) {
                            getView().post(new Runnable() {
                                @Override
                                public void run() {
                                    sendVerifyState(true);
                                }
                            });
                        }
                    }

                    if (getContext() != null && getView() != null) {
                        Amr.get().post(new Runnable() {
                            @Override
                            public void run() {
                                InnerBuilder.SimpleInfo(getContext(), InnerBuilder.ID_EMAIL_WAS_SENT,
                                        R.string.email_was_sent_title,
                                        R.string.email_was_sent_message,
                                        R.drawable.ic_message_notify);
                            }
                        });
                    }
                }
            }

            @Override
            public void onRequestFail(ApiRequest request, ApiError error) {
                if (!isDetached()) {
                    // "err_email_already_set" counts as confirmed: it saves the email, marks it
                    // not pending and confirmed, leaves change mode, shows the pending panel and a
                    // message. Any other error goes to restoreState to be shown.
                    if ("err_email_already_set".equals(error.getReason())) {
                        Amr.get().saveLastEmail(email);
                        Amr.get().saveEmailPending(false);
                        Amr.get().saveEmailConfirmed(true);
                        Amr.get().requestProfileStats();
                        isNewEmailState = false;

                        restoreState(null);

                        if (getView() != null) {
                            getView().post(new Runnable() {
                                @Override
                                public void run() {
                                    sendVerifyState(true);
                                }
                            });
                        }

                        if (getContext() != null) {
                            Amr.get().post(new Runnable() {
                                @Override
                                public void run() {
                                    new InnerBuilder(getContext())
                                            .withId(0)
                                            .message(R.string.email_already_set_message)
                                            .icon(R.drawable.ic_message_notify)
                                            .dismissOnConfirm()
                                            .immediately()
                                            .show();
                                }
                            });
                        }
                    } else {
                        restoreState(error);
                    }
                }
            }

            @Override
            public void release(ApiRequest request) {
                // Clearing the flag here lets the next tap send again; until it runs, taps are
                // ignored.
                isRequestPending = false;
            }
        });
    }

    private void verifyButton() {
        // The clear icon shows only when there is text. The action button is enabled only for text
        // that passes checkEmail.
        if (TextUtils.isEmpty(mEdit.getText())) {
            mClearImage.setImageDrawable(null);
        } else {
            mClearImage.setImageResource(R.drawable.ic_email_clear);
        }
        mActionButton.setEnabled(EmailValidator.checkEmail(mEdit.getText()));
        mLastError = null;
        txtError.setText(null);
    }

    private void softVerifyState(boolean animate) {
        // verifyState may overwrite the field with null or the current email, so the text and
        // cursor are saved first and restored afterwards. For example, typed "abc" with the cursor
        // at 3 comes back as "abc" with the cursor at 3.
        Editable editable = mEdit.getText();
        int start = mEdit.getSelectionEnd();
        String email = getCurrentEmail();
        txtEmail.setText(email);
        verifyState(isNewEmailState ? null : email, animate);
        mEdit.setText(editable);
        mEdit.setSelection(start, start);
    }

    private void sendVerifyState(boolean animate) {
        // Same frame choice as softVerifyState but without keeping the input; used once a request
        // has finished.
        String email = getCurrentEmail();
        txtEmail.setText(email);
        verifyState(isNewEmailState ? null : email, animate);
    }

    private void verifyState(String emailRemain, boolean animate) {
        // A non-empty address shows the pending frame; null or empty shows the input frame. The
        // frames shift with AnimHelper when animated and switch visibility directly when not.
        boolean haveValidEmail = !TextUtils.isEmpty(emailRemain);
        Log.e(TAG, "haveValidEmail: " + haveValidEmail + ", email: " + emailRemain);
        if (!animate) {
            mPendingFrame.setVisibility(haveValidEmail ? View.VISIBLE : View.GONE);
            mInputFrame.setVisibility(haveValidEmail ? View.GONE : View.VISIBLE);
        } else {
            AnimHelper.doShift(mPendingFrame, haveValidEmail);
            AnimHelper.doShift(mInputFrame, !haveValidEmail);
        }

        if (mActionButton != null) {
            mActionButton.setTitle(isNewEmailState ? R.string.save_email : R.string.email_apply);
        }

        if (txtAddEmail != null) {
            txtAddEmail.setText(
                    isNewEmailState ? R.string.points_confirm_email_input_description_update : R.string.points_confirm_email_input_description);
        }

        updateTitle();

        if (!haveValidEmail) {
            // In the input frame, change mode prefills the current email with the cursor at its
            // trimmed length. Otherwise the field is emptied. Either way the field takes focus and
            // opens the keyboard.
            if (isNewEmailState) {
                String email = getCurrentEmail();
                int length = TextUtils.getTrimmedLength(email);
                mEdit.setText(email);
                mEdit.setSelection(length, length);
            } else {
                mEdit.setText(null);
            }
            mEdit.requestFocus();
            ExtensionsKt.showKeyboard(mEdit);
        } else {
            ExtensionsKt.hideKeyboard(mEdit);
        }
    }
}
