/*
 * Runs a full-screen panel for writing, editing or deleting a short "shoutout" text. The panel
 * opens and closes with a circular reveal from an anchor view, or a fade on older platforms.
 * Opening goes through show/toggle into verifyToggle, which first requires finished photo uploads,
 * a birthday and a photo, and retries through upload, profile and activity-result callbacks.
 * Posting, editing and deleting call Amr and show a progress dialog; Amr's success and error
 * callbacks dismiss it and either close the panel or map server error reasons to dialogs. The
 * fields mMode, isUseCredit, isAnimateAnchor and the weak anchor reference are set by toggle and
 * read by every later step.
 */
package com.misario.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.misario.Log;
import com.misario.R;
import com.misario.activity.ProfileEditActivity;
import com.misario.activity.SetBirthDateActivity;
import com.misario.core.Amr;
import com.misario.core.Analytics;
import com.misario.core.ErrorKeys;
import com.misario.core.model.MeProfile;
import com.misario.core.model.MeSettings;
import com.misario.core.model.MeShoutout;
import com.misario.fragments.dialogs.LimitsResetDialog;
import com.misario.fragments.dialogs.NewOutOfDialog;
import com.misario.fragments.dialogs.OutOfSimple;
import com.misario.redesign.components.shoutout.ShoutoutSuggestion;
import com.misario.redesign.components.shoutout.ShoutoutSuggestionsAdapter;
import com.misario.redesign.utils.ExtensionsKt;
import com.misario.utils.EmailValidator;
import com.misario.utils.ReqCode;
import com.misario.utils.Utils;
import com.misario.view.AnimHelper;
import com.misario.view.KeyboardRelativeLayout;
import com.misario.view.inner.InnerBuilder;
import com.beloo.widget.chipslayoutmanager.ChipsLayoutManager;
import com.beloo.widget.chipslayoutmanager.SpacingItemDecoration;
import com.beloo.widget.chipslayoutmanager.gravity.IChildGravityResolver;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.Unit;
import kotlin.jvm.functions.Function4;

import maestro123.easyapp.ProgressDialogFragment;
import maestro123.easyapp.network.ApiError;
import maestro123.pxcomponent.EasyAdapter;

import org.json.JSONObject;

/**
 * Receives shoutout submit and delete results, photo-upload state and profile updates from Amr,
 * and reset choices from the out-of-limit and reset-confirm dialogs.
 */
public class ShoutoutPostFragment extends BaseFragment implements View.OnClickListener,
        Amr.OnShoutoutSubmitListener, Amr.OnSettingsUpdateListener, NewOutOfDialog.OnResetButtonClickListener,
        Amr.OnPhotosUploadStateChange, LimitsResetDialog.OnResetConfirmListener {

    /**
     * Post starts from an empty text; Edit prefills the current shoutout, shows delete and sends
     * through editCurrentShoutout; RePost prefills the current text but still sends through
     * postShoutout.
     */
    public enum Mode {
        Post,
        Edit,
        RePost
    }

    public static final String TAG = "ShoutoutPostFragment";

    private static final String POST_DIALOG_TAG = "postDialog";
    private static final String RESET_CONFIRM_DIALOG_TAG = "shoutoutResetConfirm";
    private static final String AWAIT_DIALOG_TAG = "awaitDialog";
    private static final long ANCHOR_ANIMATION_DURATION = 200L;

    /**
     * Does nothing unless a fragment is already attached under TAG; it never creates one.
     */
    public static void show(FragmentManager fm, @NonNull View anchorView, @NonNull Mode mode, boolean isUseCredit, boolean isAnimateAnchor) {
        ShoutoutPostFragment fragment = (ShoutoutPostFragment) fm.findFragmentByTag(TAG);
        if (fragment != null) {
            fragment.toggle(anchorView, mode, isUseCredit, isAnimateAnchor);
        }
    }

    private View mPostParent;
    private EditText mEditText;
    private TextView txtMaxChars;
    private ImageView mBtnBack;
    private ImageView mBtnDelete;
    private FloatingActionButton mPostButton;
    private RecyclerView mSuggestionList;
    private KeyboardRelativeLayout mKeyboardLayout;

    /**
     * Set by toggle before each opening and read when the panel fills its text and when posting
     * chooses edit or post.
     */
    private Mode mMode = Mode.Post;
    /**
     * Passed to postShoutout; toggle sets it, and the reset dialogs force it to true before
     * resending.
     */
    private boolean isUseCredit = false;
    private boolean isAnimateAnchor = false;
    /**
     * Set while verifyToggle is waiting for photo uploads to finish, so that
     * onPhotoUploadStateChange knows to retry.
     */
    private boolean isWaitingPhotoUpload = false;
    private boolean isWaitingProfileInfo = false;
    /**
     * Remembered in onPause so onResume can reopen the keyboard the user had open.
     */
    private boolean isKeyboardOpenedBeforePause = false;
    /**
     * The target state, set as soon as a toggle starts rather than when its animation ends, so a
     * second request for the same state during the animation is ignored.
     */
    private boolean isPostParentVisible = false;

    /**
     * Weak, so the panel does not keep the caller's anchor view alive; obtainAnchorView may
     * therefore return null.
     */
    private WeakReference<View> mCurrentAnchorView;
    private ShoutoutSuggestionsAdapter mSuggestionsAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_shoutout_post, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The inflated root is expected to be a KeyboardRelativeLayout, which onPause asks whether
        // the keyboard is showing.
        mKeyboardLayout = (KeyboardRelativeLayout) view;
        mBtnBack = (ImageView) view.findViewById(R.id.btn_back);
        mBtnDelete = (ImageView) view.findViewById(R.id.btn_delete);
        mPostButton = (FloatingActionButton) view.findViewById(R.id.btn_post);
        mPostParent = view.findViewById(R.id.shoutout_post_parent);
        mEditText = (EditText) view.findViewById(R.id.edt_shoutout_post);
        txtMaxChars = (TextView) view.findViewById(R.id.txt_max_chars);
        mSuggestionList = (RecyclerView) view.findViewById(R.id.suggestions_list);
        mEditText.addTextChangedListener(mEdtPostWatcher);
        // Caps the text at 150 characters, the same figure validatePostAvailability shows in the
        // counter.
        mEditText.setFilters(new InputFilter[]{EmailValidator.SingleLineFilter, new InputFilter.LengthFilter(150)});
        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's send key acts as the post button, but only while that button is
                // enabled, which means there is non-blank text.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    if (mPostButton.isEnabled()) {
                        mPostButton.performClick();
                        return true;
                    }
                }
                return false;
            }
        });

        mBtnDelete.setOnClickListener(this);
        mBtnBack.setOnClickListener(this);
        mPostButton.setOnClickListener(this);

        mSuggestionsAdapter = new ShoutoutSuggestionsAdapter();
        mSuggestionsAdapter.setItems(ShoutoutSuggestion.Companion.getSuggestions(), null);
        mSuggestionsAdapter.setOnItemClickListener(new Function4<EasyAdapter<ShoutoutSuggestion, ShoutoutSuggestionsAdapter.ShoutoutSuggestionViewHolder>, ShoutoutSuggestionsAdapter.ShoutoutSuggestionViewHolder, ShoutoutSuggestion, Integer, Unit>() {
            @Override
            public Unit invoke(EasyAdapter<ShoutoutSuggestion, ShoutoutSuggestionsAdapter.ShoutoutSuggestionViewHolder> suggestionShoutoutSuggestionViewHolderEasyAdapter, ShoutoutSuggestionsAdapter.ShoutoutSuggestionViewHolder shoutoutSuggestionViewHolder, ShoutoutSuggestion shoutoutSuggestion, Integer integer) {
                // Picking a suggestion replaces the whole text with its title and puts the caret
                // at the end; the text watcher then updates the button and counter.
                mEditText.setText(shoutoutSuggestion.getTitle());
                mEditText.setSelection(mEditText.length());
                return null;
            }
        });

        // Lays suggestions out as wrapping chips, up to 10 per row, each aligned to the start,
        // with 8dp spacing added by the decoration below.
        mSuggestionList.setLayoutManager(ChipsLayoutManager.newBuilder(getContext())
                .setChildGravity(Gravity.TOP)
                .setScrollingEnabled(true)
                .setMaxViewsInRow(10)
                .setGravityResolver(new IChildGravityResolver() {
                    @Override
                    public int getItemGravity(int position) {
                        return Gravity.START;
                    }
                })
                .setOrientation(1)
                .setRowStrategy(1)
                .withLastRow(true)
                .build());
        mSuggestionList.addItemDecoration(new SpacingItemDecoration(Utils.dp(getContext(), 8.0f), Utils.dp(getContext(), 8.0f)));
        mSuggestionList.setAdapter(mSuggestionsAdapter);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sets the post button and counter from whatever text is already present before the user
        // types.
        validatePostAvailability();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isKeyboardOpenedBeforePause) {
            ExtensionsKt.showKeyboard(mEditText);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Must be read before hideKeyboard below, or it would always record a closed keyboard.
        isKeyboardOpenedBeforePause = mKeyboardLayout.isKeyboardVisible();
        ExtensionsKt.hideKeyboard(mEditText);
    }

    @Override
    public boolean onBackPressed() {
        // While the panel is open, back closes it and consumes the event instead of passing it on.
        if (isPostParentVisible) {
            togglePostParent(obtainAnchorView(), false);
            return true;
        }
        return super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back: {
                togglePostParent(obtainAnchorView(), false);
                break;
            }
            case R.id.btn_delete: {
                // Delete is shown only in Edit mode, and this check keeps the click inert in the
                // other modes as well.
                if (mMode == Mode.Edit) {
                    ExtensionsKt.hideKeyboard(mEditText);
                    new MaterialDialog.Builder(getContext())
                            .title(R.string.shoutout_delete_title)
                            .content(R.string.shoutout_delete_content)
                            .positiveText(R.string.delete_plain_text)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    // The same progress tag as posting, so the shared success and
                                    // error callbacks dismiss it either way.
                                    ProgressDialogFragment.show(getChildFragmentManager(), R.string.please_wait_plain_text, POST_DIALOG_TAG);
                                    Amr.get().deleteCurrentShoutout();
                                }
                            })
                            .negativeText(R.string.cancel_plain_text)
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
                break;
            }
            case R.id.btn_post: {
                // With empty text nothing is sent and the keyboard is raised instead;
                // onResetButtonClick and onResetConfirm also pass through here and need the text
                // to still be present.
                if (!TextUtils.isEmpty(mEditText.getText())) {
                    ExtensionsKt.hideKeyboard(mEditText);
                    ProgressDialogFragment.show(getChildFragmentManager(), R.string.please_wait_plain_text, POST_DIALOG_TAG);
                    // Edit replaces the current shoutout; Post and RePost both create one,
                    // spending a credit when isUseCredit is true.
                    if (mMode == Mode.Edit) {
                        Amr.get().editCurrentShoutout(mEditText.getText().toString());
                    } else {
                        Amr.get().postShoutout(mEditText.getText().toString(), isUseCredit);
                    }
                } else {
                    ExtensionsKt.showKeyboard(mEditText);
                }
                break;
            }
        }
    }

    @Override
    public void onProfileShoutoutSubmit() {
        ProgressDialogFragment.dismiss(getChildFragmentManager(), POST_DIALOG_TAG);
        togglePostParent(obtainAnchorView(), false);
    }

    @Override
    public void onProfileShoutoutDelete() {
        ProgressDialogFragment.dismiss(getChildFragmentManager(), POST_DIALOG_TAG);
        togglePostParent(obtainAnchorView(), false);
    }

    @Override
    public void onProfileShoutoutSubmitError(ApiError e) {
        // Maps server error reasons to responses; the progress dialog is dismissed after the
        // chain, whichever branch runs.
        if (e.isReason("err_forbidden_by_plan") || e.isReason("err_limit")) {
            // Plan or limit errors open the out-of dialog, whose reset button comes back through
            // onResetButtonClick.
            OutOfSimple.show(getChildFragmentManager(), Amr.PointsAction.Shoutout);
        } else if (e.isReason("err_not_enough_credits")) {
            // Too few credits opens the reset dialog, whose confirmation comes back through
            // onResetConfirm with this tag.
            LimitsResetDialog.display(getChildFragmentManager(), RESET_CONFIRM_DIALOG_TAG, LimitsResetDialog.ResetTextHolder.OutOfShoutout);
        } else if (e.isReason("err_blocked_word")) {
            Analytics.Event(Analytics.SHOUTOUT_BLOCKED_WORD);
            int start = -1;
            int end = -1;
            // The server may name the offending word under data.word; without it the caret is
            // simply placed at the end of the text.
            JSONObject data = e.getOriginJson().optJSONObject("data");
            if (data != null && data.has("word")) {
                try {
                    // Both sides are lowercased so the match ignores case; for text "Hello Bad
                    // world" and word "bad" the group spans 6 to 9, and that span is selected.
                    String word = data.optString("word", "").toLowerCase();
                    String text = mEditText.getText().toString().toLowerCase();
                    // the server word is matched literally, as a whole word
                    String regex = "\\b(" + Pattern.quote(word) + ")\\b";
                    if (!TextUtils.isEmpty(regex) && !TextUtils.isEmpty(text)) {
                        Pattern pattern = Pattern.compile(regex);
                        Matcher matcher = pattern.matcher(text);
                        if (matcher.find()) {
                            Log.e(TAG, "find word: " + matcher.group(1) + "/" + matcher.start(1) + "/" + matcher.end(1));
                            System.out.println(matcher.group(1));
                            start = matcher.start(1);
                            end = matcher.end(1);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // No match, no word, or an exception leaves start at -1, so an empty selection at the
            // end of the text is used.
            if (start == -1) {
                start = mEditText.length();
                end = mEditText.length();
            }

            mEditText.requestFocus();
            mEditText.setSelection(start, end);
            // Copied into a final local so the dialog's click listener can use it.
            final int finalEnd = end;
            new InnerBuilder(getContext())
                    .withId(InnerBuilder.ID_BLOCKED_WORD)
                    .title(R.string.err_blocked_word_title)
                    .message(R.string.err_blocked_word_message)
                    .icon(R.drawable.ic_sadness_error)
                    .dismissOnConfirm()
                    .onConfirmClick(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Confirming collapses the selection to the end of the flagged word
                            // and reopens the keyboard only if the panel is still showing.
                            mEditText.setSelection(finalEnd, finalEnd);
                            if (isPostParentVisible) {
                                ExtensionsKt.showKeyboard(mEditText);
                            }
                        }
                    })
                    .show();
        } else if (e.isReason("err_shoutout_not_found")) {
            InnerBuilder.SimpleInfo(getContext(), InnerBuilder.NO_ID,
                    R.string.err_user_shoutout_not_found_title,
                    R.string.err_user_shoutout_not_found_message,
                    R.drawable.ic_shoutout_not_active);
            // The shoutout no longer exists on the server, so the current one is deleted, the
            // profile is requested again and the panel closes.
            Amr.get().deleteCurrentShoutout();
            Amr.get().requestProfile();
            togglePostParent(obtainAnchorView(), false);
        } else if (e.isReason("err_shoutout_expired")) {
            // Marks the current shoutout expired so other screens can reflect it, then explains
            // and closes; the suspended branch below does the same with its own status.
            Amr.get().setCurrentShoutoutStatus("expired");
            InnerBuilder.SimpleInfo(getContext(), InnerBuilder.NO_ID,
                    R.string.err_shoutout_expire_title,
                    R.string.err_shoutout_expire_message,
                    R.drawable.ic_shoutout_not_active);
            togglePostParent(obtainAnchorView(), false);
        } else if (e.isReason("err_shoutout_suspended")) {
            Amr.get().setCurrentShoutoutStatus("suspended");
            InnerBuilder.SimpleInfo(getContext(), InnerBuilder.NO_ID,
                    R.string.err_shoutout_suspended_title,
                    R.string.err_shoutout_suspended_message,
                    R.drawable.ic_shoutout_not_active);
            togglePostParent(obtainAnchorView(), false);
        } else if (e.isReason("err_profile_missing_dob")) {
            // Missing birthday: confirming opens the birthday screen and onActivityResult retries
            // via verifyToggle; cancelling closes the panel.
            new InnerBuilder(getContext())
                    .title(R.string.err_no_birthday_title)
                    .message(R.string.err_no_birthday_message)
                    .icon(R.drawable.ic_sadness_error)
                    .confirmText(R.string.set_birthday)
                    .onConfirmClick(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            startActivityForResult(new Intent(getContext(), SetBirthDateActivity.class), ReqCode.DATE_PICKER);
                        }
                    })
                    .dismissText(R.string.cancel_plain_text)
                    .onCancelClick(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            togglePostParent(obtainAnchorView(), false);
                        }
                    })
                    .show();
        } else if (e.isReason("err_profile_missing_photo")) {
            // Missing photo: confirming opens profile editing; cancelling leaves the panel open
            // with the text intact.
            new InnerBuilder(getContext())
                    .title(R.string.err_no_photo_title)
                    .message(R.string.err_no_photo_message)
                    .icon(R.drawable.ic_sadness_error)
                    .confirmText(R.string.set_photo)
                    .onConfirmClick(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            startActivityForResult(new Intent(getContext(), ProfileEditActivity.class), ReqCode.PROFILE_EDIT);
                        }
                    })
                    .dismissText(R.string.cancel_plain_text)
                    .onCancelClick(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                        }
                    })
                    .show();
        } else {
            // If a shoutout already exists, the current one is requested again and the panel
            // closes, and the generic error is still shown.
            if (e.isReason("err_already_exists")) {
                Amr.get().requestProfileShoutout();
                togglePostParent(obtainAnchorView(), false);
            }
            ErrorKeys.showError(getContext(), e);
        }
        ProgressDialogFragment.dismiss(getChildFragmentManager(), POST_DIALOG_TAG);
    }

    @Override
    public void onProfileShoutoutDeleteError(ApiError e) {
        // Not found on delete means the shoutout is already gone, so no error is shown; the
        // progress dialog is dismissed either way.
        if (!e.isReason("err_shoutout_not_found")) {
            ErrorKeys.showError(getContext(), e);
        }
        ProgressDialogFragment.dismiss(getChildFragmentManager(), POST_DIALOG_TAG);
    }

    @Override
    public void onSettingsUpdate(MeSettings settings) {
    }

    @Override
    public void onSettingsUpdateFail(ApiError e) {

    }

    @Override
    public void onResetButtonClick(Amr.PointsAction action) {
        // Retries the last post with a credit; performClick routes through onClick, so the text in
        // the field is sent again.
        if (action == Amr.PointsAction.Shoutout) {
            isUseCredit = true;
            mPostButton.performClick();
        }
    }

    @Override
    public void onProfileUpdate(MeProfile profile) {
        super.onProfileUpdate(profile);
        // Only reacts while isWaitingProfileInfo is set, then runs the opening checks again.
        if (isWaitingProfileInfo) {
            verifyToggle();
        }
    }

    @Override
    public void onProfileUpdateError(ApiError e) {
        super.onProfileUpdateError(e);
        if (isWaitingProfileInfo) {
            // Clears the wait and closes the await dialog so the user is not left blocked after a
            // failed profile load.
            isWaitingProfileInfo = false;
            ErrorKeys.showError(getContext(), e);
            ProgressDialogFragment.dismiss(getChildFragmentManager(), AWAIT_DIALOG_TAG);
        }
    }

    @Override
    public void onPhotoUploadStateChange(boolean hasUploadingTasks) {
        // When uploads finish after verifyToggle had to wait for them, the wait is cleared and the
        // opening checks run again.
        if (!hasUploadingTasks && isWaitingPhotoUpload) {
            isWaitingPhotoUpload = false;
            verifyToggle();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // ReqCode.DATE_PICKER returns from the birthday screen and retries only on RESULT_OK.
        // ReqCode.PROFILE_EDIT returns from profile editing and retries only if the user now has a
        // photo, whatever the result code.
        if (requestCode == ReqCode.DATE_PICKER) {
            if (resultCode == Activity.RESULT_OK) {
                verifyToggle();
            }
        } else if (requestCode == ReqCode.PROFILE_EDIT) {
            if (!TextUtils.isEmpty(Utils.resolvePhoto(Amr.get().getCurrentUser()))) {
                verifyToggle();
            }
        }
    }

    @Override
    public void onResetConfirm(String tag) {
        // Enough credits now: the same text is sent again, spending a credit.
        if (RESET_CONFIRM_DIALOG_TAG.equals(tag)) {
            isUseCredit = true;
            mPostButton.performClick();
        }
    }

    /**
     * Returns at once if the panel is already in, or heading to, the requested state; the flag is
     * updated before any animation so the result callbacks see the new state.
     */
    private void togglePostParent(View anchor, boolean visible) {
        if (isPostParentVisible == visible) {
            return;
        }
        isPostParentVisible = visible;

        if (visible) {
            // Edit and RePost load the active shoutout's text with the caret at the end; if none
            // is active the field keeps its previous text.
            if (mMode != Mode.Post) {
                Amr.get().ifCurrentShoutoutActive(new Amr.IfCurrentShoutoutActive() {
                    @Override
                    public void active(MeShoutout currentShoutout) {
                        mEditText.setText(currentShoutout.getText());
                        mEditText.setSelection(mEditText.getText().length(), mEditText.getText().length());
                    }

                    @Override
                    public void inactive() {

                    }
                });
            } else {
                mEditText.setText(null);
            }

            if (mMode == Mode.Edit) {
                mBtnDelete.setVisibility(View.VISIBLE);
            } else {
                mBtnDelete.setVisibility(View.GONE);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // A GONE view has no layout to reveal, so it is made INVISIBLE first and shown when
            // the animation starts.
            if (visible && mPostParent.getVisibility() == View.GONE) {
                mPostParent.setVisibility(View.INVISIBLE);
            }
            View containerView = getActivity().getWindow().getDecorView();
            final int containerW = containerView.getMeasuredWidth();
            final int containerH = containerView.getMeasuredHeight();
            // The radius is the window diagonal so the circle covers the whole panel from any
            // centre; a 1080x1920 window gives about 2202.
            int distance = (int) Math.sqrt(Math.pow(containerW, 2) + Math.pow(containerH, 2));
            int startRadius;
            int endRadius;
            int cx;
            int cy;

            // The reveal centres on the anchor's middle when it is visible; for an anchor at
            // screen (900, 1700) sized 112x112, cx is 956 and cy is 1756 minus the status-bar
            // adjustment. Otherwise the window centre is used.
            if (anchor != null && anchor.getVisibility() == View.VISIBLE) {
                int[] pos = new int[2];
                anchor.getLocationOnScreen(pos);
                cx = pos[0] + (anchor.getWidth() >> 1);
                cy = (pos[1] + (anchor.getHeight() >> 1)) - Utils.getAdjustStatusBarHeight(getContext());

            } else {
                cx = containerW >> 1;
                cy = containerH >> 1;
            }

            if (visible) {
                startRadius = 0;
                endRadius = distance;
            } else {
                startRadius = distance;
                endRadius = 0;
            }

            Animator revealAnimator = ViewAnimationUtils.createCircularReveal(mPostParent, cx, cy, startRadius, endRadius);
            revealAnimator.setDuration(600);
            revealAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    if (visible && mPostParent.getVisibility() != View.VISIBLE) {
                        mPostParent.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // Closing ends by hiding the keyboard, setting the panel GONE and restoring
                    // the anchor; opening ends by logging the screen and raising the keyboard.
                    if (!visible) {
                        onInvisibleAnimationEnd(anchor);
                    } else {
                        onVisibleAnimationEnd();
                    }
                }
            });
            revealAnimator.start();

        } else {
            // Older platforms fade the panel instead, with the same end-of-animation steps.
            AnimHelper.doAlpha(mPostParent, visible).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    if (!visible) {
                        onInvisibleAnimationEnd(anchor);
                    } else {
                        onVisibleAnimationEnd();
                    }
                }
            });
        }
    }

    private void onVisibleAnimationEnd() {
        Analytics.Screen("Add Shoutout");
        ExtensionsKt.showKeyboard(mEditText);
    }

    private void onInvisibleAnimationEnd(View anchor) {
        ExtensionsKt.hideKeyboard(mEditText);
        if (mPostParent.getVisibility() == View.VISIBLE) {
            mPostParent.setVisibility(View.GONE);
        }
        restoreAnchorView(anchor);
    }

    private void restoreAnchorView(View anchor) {
        // Grows the anchor back only if it was shrunk; clearing the listener stops the shrink
        // listener set in verifyToggle, which ViewPropertyAnimator keeps, from toggling the panel
        // again at the end.
        if (isAnimateAnchor && anchor != null) {
            anchor.animate()
                    .scaleX(1.0f)
                    .scaleY(1.0f)
                    .setDuration(ANCHOR_ANIMATION_DURATION)
                    .setListener(null);
        }
    }

    /**
     * Stores the request's mode, credit and anchor-animation choice, swaps in the new anchor and
     * runs the opening checks; a second call while open closes the panel through the same path.
     */
    public void toggle(View anchor, Mode mode, boolean isUseCredit, boolean isAnimateAnchor) {
        this.mMode = mode;
        this.isUseCredit = isUseCredit;
        this.isAnimateAnchor = isAnimateAnchor;

        if (mCurrentAnchorView != null) {
            mCurrentAnchorView.clear();
        }
        mCurrentAnchorView = new WeakReference<>(anchor);

        verifyToggle();
    }

    /**
     * Returns true only when the panel was toggled. Checks run in order: photo uploads still
     * running, then a missing birthday, then a missing photo, and each blocking case waits for a
     * callback that calls back here.
     */
    private boolean verifyToggle() {
        View anchor = obtainAnchorView();
        // Without a live anchor nothing happens and false is returned.
        if (anchor == null) {
            return false;
        }

        MeProfile user = Amr.get().getCurrentUser();
        if (Amr.get().isUploadingPhotos()) {
            isWaitingPhotoUpload = true;
            ProgressDialogFragment.show(getChildFragmentManager(), R.string.please_wait_plain_text, AWAIT_DIALOG_TAG);
        } else if (TextUtils.isEmpty(user.getBirthday())) {
            Utils.confirmDialog(getContext(), R.string.no_birthday_confirm_title, R.string.no_birthday_confirm_message, R.string.set_birthday, new Runnable() {
                @Override
                public void run() {
                    startActivityForResult(new Intent(getContext(), SetBirthDateActivity.class), ReqCode.DATE_PICKER);
                }
            });
        } else if (TextUtils.isEmpty(Utils.resolvePhoto(user))) {
            Utils.confirmDialog(getContext(), R.string.no_photo_confirm_title, R.string.no_photo_confirm_message, R.string.set_photo, new Runnable() {
                @Override
                public void run() {
                    startActivityForResult(new Intent(getContext(), ProfileEditActivity.class), ReqCode.PROFILE_EDIT);
                }
            });
        } else {
            // Closes any await dialog left from an upload wait before toggling.
            ProgressDialogFragment.dismiss(getChildFragmentManager(), AWAIT_DIALOG_TAG);
            // When requested, the anchor shrinks to zero over 200ms and the panel toggles only
            // after that animation ends.
            if (isAnimateAnchor) {
                anchor.animate()
                        .scaleX(0.0f)
                        .scaleY(0.0f)
                        .setDuration(ANCHOR_ANIMATION_DURATION)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                // The anchor is looked up again here because the weak reference
                                // may have been cleared during the animation.
                                togglePostParent(obtainAnchorView(), !isPostParentVisible);
                            }
                        });
            } else {
                togglePostParent(obtainAnchorView(), !isPostParentVisible);
            }
            return true;
        }
        return false;
    }

    private final TextWatcher mEdtPostWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            validatePostAvailability();
        }
    };

    private void validatePostAvailability() {
        // The holder lets the anonymous callback set a value that is read afterwards; if neither
        // callback runs before that read, the button stays disabled.
        final AtomicBoolean isPostEnable = new AtomicBoolean(false);
        Amr.get().ifCurrentShoutoutActive(new Amr.IfCurrentShoutoutActive() {
            @Override
            public void active(MeShoutout currentShoutout) {
                // Both branches enable posting only for text that is not blank after trimming.
                isPostEnable.set(TextUtils.getTrimmedLength(mEditText.getText()) > 0);
            }

            @Override
            public void inactive() {
                isPostEnable.set(TextUtils.getTrimmedLength(mEditText.getText()) > 0);
            }
        });
        mPostButton.setEnabled(isPostEnable.get());
        // Shows the raw length against the 150-character cap, for example "42/150".
        txtMaxChars.setText(String.format("%d/%d", mEditText.getText().length(), 150));
        // The counter fades in once the trimmed text reaches 100 characters and fades out below
        // that.
        AnimHelper.doAlpha(txtMaxChars, TextUtils.getTrimmedLength(mEditText.getText()) >= 100);
    }

    private View obtainAnchorView() {
        // Null before the first toggle or once the anchor view has been collected.
        return mCurrentAnchorView != null ? mCurrentAnchorView.get() : null;
    }

}
