/*
 * Shows a match celebration over the activity content for one matched user, identified by a hash
 * argument, and decides what "send message" does based on the vote state. The match user is read
 * from the local FastlineSql store in onCreate and the current profile from Amr when the view is
 * built. Both feed the avatars and the description before the entrance animations, which run once
 * the layout has a measured size. Send message opens ChatActivity only when a MatchUser record
 * exists. While the vote is still pending it sets isWaitingConfirm and shows a progress dialog,
 * and the vote callbacks or onStart later resolve that wait.
 */
package com.misario.fragments.user;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.misario.AmorettoApplication;
import com.misario.R;
import com.misario.activity.ChatActivity;
import com.misario.core.Amr;
import com.misario.core.Analytics;
import com.misario.core.ErrorKeys;
import com.misario.core.model.MatchUser;
import com.misario.core.model.MeProfile;
import com.misario.core.model.UserInfo;
import com.misario.fragments.BaseFragment;
import com.misario.utils.TintImageView;
import com.misario.utils.Utils;

import maestro.fastline.data.sql.FastlineSql;

import maestro123.easyapp.ProgressDialogFragment;
import maestro123.easyapp.network.ApiError;

public class MatchScreenFragment extends BaseFragment implements Amr.OnVoteEventListener {

    public static final String TAG = "MatchScreenFragment";

    public static final String ARG_USER_HASH = "userHash";

    /**
     * Tag of the child progress dialog; show and dismiss must use the same tag to find it.
     */
    private static final String AWAIT_PROGRESS_DIALOG = "voteAwaitProgressDialog";
    /**
     * Bundle key that keeps the waiting state across recreation, so onStart can settle a wait that
     * ended while the fragment was gone.
     */
    private static final String SAVED_IS_WAITING_CONFIRM = "isWaitingConfirm";

    private String mMatchUserHash;
    /**
     * Null when the local store has no UserInfo for the hash; applyProfile and the verify
     * animation fall back in that case.
     */
    private UserInfo mMatchUser;
    private MeProfile mProfile;
    /**
     * True from the moment send message meets a pending vote until a success or fail callback for
     * the same hash clears it; the vote callbacks ignore events while it is false.
     */
    private boolean isWaitingConfirm;

    @BindView(R.id.match_screen_parent)
    View mParent;
    @BindView(R.id.background)
    View mBackground;
    @BindView(R.id.title)
    TextView mTitle;
    @BindView(R.id.description_primary)
    TextView mDescription;
    @BindView(R.id.amr_user_parent)
    View mAmrUserParent;
    @BindView(R.id.user_parent)
    View mUserParent;
    @BindView(R.id.amr_user_image)
    ImageView mAmrUserImage;
    @BindView(R.id.user_image)
    ImageView mUserImage;
    @BindView(R.id.amr_user_verify_icon)
    TintImageView mAmrUserVerifyIcon;
    @BindView(R.id.user_verify_icon)
    TintImageView mUserVerifyIcon;
    @BindView(R.id.send_message_layout)
    View btnSendMessage;
    @BindView(R.id.keep_searching_layout)
    View btnKeepSearching;

    /**
     * Base animation time in milliseconds; every duration and delay in startAnimations is a
     * multiple of it.
     */
    private int mDuration = 300;
    /**
     * Used as the tension for the overshoot interpolators and the factor for the decelerate
     * interpolators, scaled by 1.3 for the avatars and buttons.
     */
    private float mOvershootFactor = 1.7f;

    public static MatchScreenFragment create(String userHash) {
        MatchScreenFragment fragment = new MatchScreenFragment();
        Bundle args = new Bundle(1);
        args.putString(ARG_USER_HASH, userHash);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes the fragment was built through create(); without arguments getArguments() is
        // null and this throws.
        mMatchUserHash = getArguments().getString(ARG_USER_HASH);
        mMatchUser = FastlineSql.get().get(UserInfo.class, mMatchUserHash);
        Analytics.Event(Analytics.MATCH, savedInstanceState);
        if (savedInstanceState != null) {
            isWaitingConfirm = savedInstanceState.getBoolean(SAVED_IS_WAITING_CONFIRM);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(SAVED_IS_WAITING_CONFIRM, isWaitingConfirm);
    }

    /**
     * Adds this fragment over android.R.id.content under TAG and puts it on the back stack, so the
     * activity's onBackPressed later in this class removes it.
     */
    public void forceShow(FragmentManager fm) {
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.add(android.R.id.content, this, TAG);
        transaction.addToBackStack(TAG);
        transaction.commit();
    }

    /**
     * Removes the fragment without touching the back stack entry that forceShow added.
     */
    private void forceDismiss(FragmentManager fm) {
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.remove(this);
        transaction.commit();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.match_screen_fragment_view, container, false);
        ButterKnife.bind(this, view);
        // Profile is applied before startAnimations because startAnimations defers while mProfile
        // is null.
        applyProfile(Amr.get().getCurrentUser());
        // At this point the new view is usually not laid out yet, so this call normally just
        // registers mListener and the animations start on the first layout with a non-zero size.
        startAnimations();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Handles a wait that ended while the fragment was stopped: if the vote is no longer
        // pending, either the match now exists and the chat opens, or the wait failed and the
        // retry dialog is shown.
        if (isWaitingConfirm && !Amr.get().isVotePending(mMatchUserHash)) {
            if (FastlineSql.get().exists(MatchUser.class, mMatchUserHash)) {
                onClick(btnSendMessage);
            } else {
                notifyVoteAwaitError();
                popBack();
            }
        }
    }

    @SuppressWarnings("unused")
    @OnClick({R.id.send_message_layout, R.id.keep_searching_layout})
    public void onClick(View view) {
        // Clicks can arrive after detachment, and the onStart and vote-callback paths call this
        // directly.
        if (getActivity() == null) {
            return;
        }
        FragmentActivity activity = getActivity();
        if (view.getId() == R.id.send_message_layout) {
            // No stored MatchUser yet means the match is not confirmed; a pending vote waits
            // behind a progress dialog, while a finished vote with no match just closes the
            // screen.
            if (!FastlineSql.get().exists(MatchUser.class, mMatchUserHash)) {
                if (Amr.get().isVotePending(mMatchUserHash)) {
                    isWaitingConfirm = true;
                    ProgressDialogFragment.show(getChildFragmentManager(), R.string.please_wait_plain_text, AWAIT_PROGRESS_DIALOG);
                } else {
                    activity.onBackPressed();
                }
                return;
            }
            // Closes this screen first and then opens the chat, so back from the chat does not
            // return to the match screen.
            activity.onBackPressed();
            activity.startActivity(ChatActivity.createIntent(activity, mMatchUserHash));
        } else {
            activity.onBackPressed();
        }
    }

    @Override
    public void onVoteSuccessful(UserInfo userInfo) {
        // Results are ignored unless the user asked to message and is waiting for this match.
        if (isWaitingConfirm && mMatchUserHash.equals(userInfo.getHash())) {
            onClick(btnSendMessage);
            isWaitingConfirm = false;
            // The child fragment manager is not usable once opening the chat removed this
            // screen.
            if (isAdded()) {
                ProgressDialogFragment.dismiss(getChildFragmentManager(), AWAIT_PROGRESS_DIALOG);
            }
        }
    }

    @Override
    public void onVoteFail(UserInfo userInfo, ApiError error) {
        if (isWaitingConfirm && mMatchUserHash.equals(userInfo.getHash())) {
            ProgressDialogFragment.dismiss(getChildFragmentManager(), AWAIT_PROGRESS_DIALOG);
            // An "already voted" error leaves the screen quietly; any other error shows the
            // message and then offers retry or cancel.
            if (!error.isReason("err_already_voted")) {
                ErrorKeys.showError(Amr.get().getContext(), error);
                notifyVoteAwaitError();
            } else {
                getActivity().onBackPressed();
            }
            // Cleared last, after the dialogs, so a second event for the same hash in the meantime
            // is ignored.
            isWaitingConfirm = false;
        }
    }

    /**
     * Retry re-arms the wait and asks Amr to vote again, so its result comes back through
     * onVoteSuccessful or onVoteFail. Cancel closes the screen and hands the hash to
     * restoreVotedUser.
     */
    private void notifyVoteAwaitError() {
        new MaterialDialog.Builder(getContext())
                .title(R.string.err_match_await_title)
                .content(R.string.err_match_await_message)
                .positiveText(R.string.retry)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        isWaitingConfirm = true;
                        ProgressDialogFragment.show(getChildFragmentManager(), R.string.please_wait_plain_text, AWAIT_PROGRESS_DIALOG);
                        Amr.get().tryReVote(mMatchUserHash);
                    }
                })
                .negativeText(R.string.cancel_plain_text)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        getActivity().onBackPressed();
                        Amr.get().restoreVotedUser(mMatchUserHash);
                    }
                })
                .show();
    }

    /**
     * When mMatchUser is null the match avatar uses gender "M" and the description gets an empty
     * name; the current user's own photo and gender always come from profile.
     */
    private void applyProfile(MeProfile profile) {
        mProfile = profile;

        String photo = Utils.resolvePhoto(profile);
        String amrPhoto = Utils.resolvePhoto(mMatchUser);
        applyPhoto(mUserImage, photo, profile.getGender());
        applyPhoto(mAmrUserImage, amrPhoto, mMatchUser != null ? mMatchUser.getGender() : "M");
        mDescription.setText(getString(R.string.you_and_kevin_have_liked_each_other_plain_text,
                mMatchUser != null ? mMatchUser.getName() : ""));
    }

    /**
     * A null or empty photo sets the gender default drawable directly; otherwise Picasso shows the
     * same drawable while loading and if the load fails.
     */
    private void applyPhoto(ImageView view, String photo, String gender) {
        Utils.Sex sex = Utils.Sex.ofChar(gender);
        Drawable defaultPhoto = Utils.getVectorDrawable(getContext(), sex.getMidResource());
        boolean isPhotoPresented = !TextUtils.isEmpty(photo);
        if (!isPhotoPresented) {
            view.setImageDrawable(defaultPhoto);
        } else {
            AmorettoApplication.picasso.load(photo)
                    .error(defaultPhoto)
                    .placeholder(defaultPhoto)
                    .into(view);
        }
    }

    private void startAnimations() {
        // Measured sizes drive the slide offsets below, so with a zero width or height the start
        // is deferred to mListener. Removing before adding keeps a repeated call from registering
        // the listener twice.
        if (mParent.getMeasuredWidth() == 0 || mParent.getMeasuredHeight() == 0 || mProfile == null) {
            mParent.getViewTreeObserver().removeGlobalOnLayoutListener(mListener);
            mParent.getViewTreeObserver().addOnGlobalLayoutListener(mListener);
            return;
        }
        // With mDuration 300, the background fades in over 150 ms, while the title and description
        // drop from one own height above and fade in over 300 ms.
        mBackground.setAlpha(0f);
        mBackground
                .animate()
                .alpha(1f)
                .setDuration((long) (mDuration * 0.5f))
                .start();
        mTitle.setAlpha(0f);
        mTitle.setTranslationY(-mTitle.getMeasuredHeight());
        mTitle.animate().alpha(1f).translationY(0)
                .setDuration(mDuration)
                .setInterpolator(new DecelerateInterpolator(mOvershootFactor))
                .start();
        mDescription.setAlpha(0f);
        mDescription.setTranslationY(-mDescription.getMeasuredHeight());
        mDescription.animate().alpha(1f).translationY(0)
                .setDuration(mDuration)
                .setInterpolator(new DecelerateInterpolator(mOvershootFactor))
                .start();

        // The two avatar groups fade in over 600 ms, turning from +90 and -90 degrees to upright
        // and sliding in by the other image's measured width, with overshoot tension 1.7 × 1.3 =
        // 2.21.
        mAmrUserParent.setAlpha(0f);
        mAmrUserParent.setRotation(90f);
        mAmrUserParent.setTranslationX(mUserImage.getMeasuredWidth());
        mAmrUserParent.animate().alpha(1f)
                .rotation(0f)
                .translationX(0f)
                .setDuration((long) (mDuration * 2f))
                .setInterpolator(new OvershootInterpolator(mOvershootFactor * 1.3f))
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // The match's verify badge pops in only after its avatar settles, and only
                        // for a known, verified match user.
                        if (mMatchUser != null && mMatchUser.isVerified()) {
                            animateVerifyIcon(mAmrUserVerifyIcon);
                        }
                    }
                });

        mUserParent.setAlpha(0f);
        mUserParent.setRotation(-90f);
        mUserParent.setTranslationX(-mAmrUserImage.getMeasuredWidth());
        mUserParent.animate().alpha(1f)
                .rotation(0f)
                .translationX(0f);
        mUserParent.animate().alpha(1f)
                .rotation(0f)
                .translationX(0f)
                .setDuration((long) (mDuration * 2f))
                .setInterpolator(new OvershootInterpolator(mOvershootFactor * 1.3f))
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        if (mProfile.isVerified()) {
                            animateVerifyIcon(mUserVerifyIcon);
                        }
                    }
                });

        // With mDuration 300, send message starts 4 heights low after 180 ms and keep searching
        // starts 5 heights low after 270 ms; both rise for 480 ms.
        animateActionButton(btnSendMessage, 4f, (long) (mDuration * 0.6f));
        animateActionButton(btnKeepSearching, 5f, (long) (mDuration * 0.9f));
    }

    /**
     * Grows the badge from zero scale and alpha to full with the default duration and an
     * overshoot.
     */
    private void animateVerifyIcon(View view) {
        view.setAlpha(0f);
        view.setScaleX(0f);
        view.setScaleY(0f);

        view.animate().alpha(1f)
                .scaleX(1f)
                .scaleY(1f)
                .setInterpolator(new OvershootInterpolator(mOvershootFactor))
                .start();
    }

    private void animateActionButton(View view, float translation, long startDelay) {
        view.setAlpha(0f);
        view.setTranslationY(view.getMeasuredHeight() * translation);
        view.animate().alpha(1f)
                .translationY(0f)
                .setDuration((long) (mDuration * 1.6f))
                .setStartDelay(startDelay)
                .setInterpolator(new DecelerateInterpolator(mOvershootFactor * 1.3f))
                .start();
    }

    private final ViewTreeObserver.OnGlobalLayoutListener mListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Layout passes can report zero size before the real layout, so the listener stays
            // registered until both dimensions are positive, then removes itself and runs the
            // animations once.
            if (mParent.getMeasuredWidth() > 0 && mParent.getMeasuredHeight() > 0) {
                mParent.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                startAnimations();
            }
        }
    };
}
