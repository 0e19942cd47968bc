/*
 * Shows nearby users from Amr as a swipeable card stack and turns right, left and upward swipes,
 * the super-like button and votes sent back from the profile screen into like, dislike and
 * super-like votes. Amr callbacks fill the RadarAdapter and move a four-value State, which
 * switches the screen between the scanning radar, an empty or error prompt with invite and
 * settings buttons, and the card list; verifyState applies the current value and then refreshes
 * the undo button. When RadarHelper blocks a vote, the card's hash is kept in mPendingVoteHash,
 * which survives recreation through the saved-instance bundle and is cleared when the first-time
 * dialog is confirmed or dismissed. Limit resets run through a loader behind a progress dialog,
 * and the toolbar messages icon follows the unread, new-match and error counts.
 */
package com.misario.fragments.radar;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.misario.AmorettoApplication;
import com.misario.R;
import com.misario.activity.AmrProfileActivity;
import com.misario.activity.ProfileEditActivity;
import com.misario.activity.SetBirthDateActivity;
import com.misario.core.Amr;
import com.misario.core.AmrApi;
import com.misario.core.Analytics;
import com.misario.core.ErrorKeys;
import com.misario.core.model.MatchUser;
import com.misario.core.model.MeProfile;
import com.misario.core.model.ProfileInfoContainerModel;
import com.misario.core.model.RadarUser;
import com.misario.core.model.UndoUser;
import com.misario.core.model.UserInfo;
import com.misario.fragments.BaseNavigateFragment;
import com.misario.fragments.PurchaseCreditsSheet;
import com.misario.fragments.dialogs.AmrPlusDialog;
import com.misario.fragments.dialogs.BaseFirstTimeDialog;
import com.misario.fragments.dialogs.LimitsResetDialog;
import com.misario.fragments.dialogs.NewOutOfDialog;
import com.misario.fragments.dialogs.OutOfSimple;
import com.misario.fragments.dialogs.OutOfSuperlike;
import com.misario.fragments.helper.RadarHelper;
import com.misario.fragments.user.MatchScreenFragment;
import com.misario.redesign.MainActivity;
import com.misario.redesign.components.radar.RadarAdapter;
import com.misario.redesign.components.radar.RadarItemViewHolder;
import com.misario.redesign.utils.AnimationHolder;
import com.misario.redesign.utils.cardstack.CardConfig;
import com.misario.redesign.utils.cardstack.CardItemTouchHelperCallback;
import com.misario.redesign.utils.cardstack.CardLayoutManager;
import com.misario.redesign.utils.cardstack.ItemTouchHelperFixed;
import com.misario.redesign.utils.cardstack.OnSwipeListener;
import com.misario.utils.ReqCode;
import com.misario.utils.Utils;
import com.misario.view.AnimHelper;
import com.misario.view.CardStackView;
import com.misario.view.ModernRadarView;
import com.misario.view.inner.InnerBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import maestro123.easyapp.ProgressDialogFragment;
import maestro123.easyapp.network.ApiError;

import org.jetbrains.annotations.NotNull;

/**
 * Acts as its own listener for Amr radar, match, points and counter events, for view clicks, for
 * the first-time, out-of and reset dialogs, and for the limit-reset loader, so each of these paths
 * ends in a method of this one instance.
 */
@SuppressWarnings("ALL")
public class RadarFragment
        extends BaseNavigateFragment
        implements
            Amr.OnRadarUsersUpdateListener,
            Amr.OnBirthdayPatchListener,
            Amr.OnMatchUsersUpdateListener,
            Amr.OnOutOfPointsListener,
            Amr.OnMatchListener,
            Amr.OnCounterUpdateListener,
            View.OnClickListener,
            BaseFirstTimeDialog.OnFirstTimeDialogListener,
            CardStackView.OnItemClickListener,
            NewOutOfDialog.OnResetButtonClickListener,
            LimitsResetDialog.OnResetConfirmListener,
            LoaderManager.LoaderCallbacks<Object> {

    /**
     * Passed as the delay argument when onActivityResult replays a vote that came back from the
     * profile screen.
     */
    private static final int PROFILE_APPLY_DELAY = 600;

    public static final String TAG = "RadarFragment";

    /**
     * Tags for the two reset-confirm dialogs; onResetConfirm reads the tag it gets back to choose
     * the "target_action" sent to the reset request.
     */
    public static final String RESET_LIMITS_LIKE_CONFIRM_DIALOG = "limitsResetConfirmLikeDialog";
    public static final String RESET_LIMITS_SUPER_LIKE_CONFIRM_DIALOG = "limitsResetConfirmSuperLikeDialog";

    /**
     * The progress dialog tag is shown in onCreateLoader and dismissed in onLoadFinished;
     * REQ_CODE_PROFILE marks profile screens opened from a card tap.
     */
    public static final String RESET_LIMITS_PROGRESS_DIALOG = "limitsResetProgress";
    public static final int RESET_LIMITS_LOADER = 0;
    public static final int REQ_CODE_PROFILE = 3000;

    /**
     * All views in this block are bound by ButterKnife in onViewCreated and are only usable after
     * that call.
     */
    @BindView(R.id.cards_recycler_view)
    RecyclerView mRecyclerView;

    @BindView(R.id.radar_additional_prompt)
    TextView mAdditionalPrompt;

    @BindView(R.id.radar_view_description)
    TextView txtRadarDescription;

    @BindView(R.id.user_avatar)
    ImageView mAvatar;

    @BindView(R.id.update_settings)
    TextView btnUpdateSettings;

    @BindView(R.id.btn_undo)
    ImageButton btnUndo;

    @BindView(R.id.invite_layout)
    View btnInvite;

    @BindView(R.id.img_like)
    View imgLike;

    @BindView(R.id.img_dislike)
    View imgDislike;

    @BindView(R.id.radar_parent_view)
    ModernRadarView mRadarParent;

    /**
     * Starts as Empty, and setCurrentState redraws only when the value changes, so onStart calls
     * verifyState directly to draw the first state.
     */
    private State mCurrentState = State.Empty;
    private RadarAdapter mRadarAdapter;

    /**
     * Hash of the card whose vote RadarHelper blocked; onFirstTimeConfirm replays the vote against
     * it and both first-time callbacks clear it.
     */
    private String mPendingVoteHash;
    /**
     * Icon scale runs from 0.6 at percent 0 to 1.0 at percent 1; for example, percent 0.5 gives
     * 0.6 + 0.4 × 0.5 = 0.8.
     */
    private static final float IconsAnimationMultiply = 0.6f;
    private static final float IconsAnimationMultiplyOffset = 1.f - IconsAnimationMultiply;
    /**
     * Drives the like icon from swipe progress: percent sets both the scale and the alpha, so at 0
     * the icon is fully transparent at 60% size.
     */
    private final AnimationHolder mLikeAnimationHolder = new AnimationHolder() {
        @Override
        public void set(float translation, float percent, boolean animated, boolean immediate) {
            final float midValue = IconsAnimationMultiply + (IconsAnimationMultiplyOffset * percent);
            imgLike.setScaleX(midValue);
            imgLike.setScaleY(midValue);
            imgLike.setAlpha(percent);
            imgLike.setTranslationX(translation);
        }
    };
    /**
     * Same mapping as the like holder, applied to the dislike icon.
     */
    private final AnimationHolder mDislikeAnimationHolder = new AnimationHolder() {
        @Override
        public void set(float translation, float percent, boolean animated, boolean immediate) {
            final float midValue = IconsAnimationMultiply + (IconsAnimationMultiplyOffset * percent);
            imgDislike.setScaleX(midValue);
            imgDislike.setScaleY(midValue);
            imgDislike.setAlpha(percent);
            imgDislike.setTranslationX(translation);
        }
    };
    /**
     * Created in onViewCreated; applySwipeTranslation asks it whether a finger is on the card, and
     * performActionButton uses it to fling cards out.
     */
    private ItemTouchHelperFixed mItemTouchHelperFixed;
    /**
     * Stays null until the toolbar menu is inflated; setMessagesState skips its work while it is
     * null.
     */
    private MenuItem mMessageItem;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Brings back a blocked vote's hash so a first-time dialog confirmed after recreation
        // still knows which user to vote on.
        if (savedInstanceState != null) {
            mPendingVoteHash = savedInstanceState.getString("pendingVoteHash", null);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key is only written when a hash is pending; onCreate reads it with a null default,
        // so a missing key restores no pending vote.
        if (mPendingVoteHash != null) {
            outState.putString("pendingVoteHash", mPendingVoteHash);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_radar, container, false);
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ButterKnife.bind(this, view);

        // The additional prompt and the avatar container both get a top margin equal to the action
        // bar height, which keeps them below the toolbar.
        final int toolbarHeight = Utils.getActionBarHeight(getContext());

        final ViewGroup.MarginLayoutParams topAdditionalPromptParams = (ViewGroup.MarginLayoutParams) mAdditionalPrompt.getLayoutParams();
        topAdditionalPromptParams.topMargin = toolbarHeight;

        final ViewGroup.MarginLayoutParams avatarParentParams = (ViewGroup.MarginLayoutParams) view.findViewById(R.id.user_avatar_parent).getLayoutParams();
        avatarParentParams.topMargin = toolbarHeight;

        btnUndo.setOnClickListener(this);
        mAvatar.setOnClickListener(this);
        btnInvite.setOnClickListener(this);
        btnUpdateSettings.setOnClickListener(this);
        mAdditionalPrompt.setOnClickListener(this);

        // A card tap opens that user's profile for a result; onActivityResult then replays any
        // "doVote" the profile screen returns.
        mRadarAdapter = new RadarAdapter((holder, item) -> {
            startActivityForResult(AmrProfileActivity.createIntent(getContext(), item.getHash(), null, true), REQ_CODE_PROFILE);
            return null;
        });
        // The card's super-like button goes through performSuperLike, which runs the same blocking
        // check as an upward swipe.
        mRadarAdapter.setSuperLikeClickListener(holder -> {
            performSuperLike(holder);
            return null;
        });

        final CardItemTouchHelperCallback<ProfileInfoContainerModel> callback = new CardItemTouchHelperCallback<ProfileInfoContainerModel>(mRadarAdapter, new OnSwipeListener<ProfileInfoContainerModel>() {

            // The sign of ratio picks the icon: positive drives the like icon, negative the
            // dislike icon, and exactly zero resets both.
            @Override
            public void onSwiping(@NotNull RecyclerView.ViewHolder viewHolder, float ratio, int direction) {
                if (ratio == 0) {
                    applySwipeTranslation(mLikeAnimationHolder, ratio);
                    applySwipeTranslation(mDislikeAnimationHolder, ratio);
                } else if (ratio > 0) {
                    applySwipeTranslation(mLikeAnimationHolder, ratio);
                } else if (ratio < 0) {
                    applySwipeTranslation(mDislikeAnimationHolder, ratio);
                }
            }

            @Override
            public void onSwiped(@NotNull RecyclerView.ViewHolder viewHolder, ProfileInfoContainerModel item, int direction) {
                // Maps the swipe direction to a vote: top gives SuperLike, left gives Dislike, and
                // any other direction gives Like. The card is then removed, the undo button
                // refreshed, and more users requested if the stack is running low.
                Amr.get().vote(item.getHash(), direction == CardConfig.INSTANCE.getSWIPED_TOP() ? Amr.PointsAction.SuperLike : direction == CardConfig.INSTANCE.getSWIPED_LEFT() ? Amr.PointsAction.Dislike : Amr.PointsAction.Like);
                mRadarAdapter.removeItem(item);
                verifyUndo();
                loadMoreIfRequired();
            }

            @Override
            public void onSwipedClear() {

            }

            // Moves the icons only while a finger is on the card. Alpha is |ratio| × 2.5 capped at
            // 1, so ratio 0.2 gives 0.5 and any ratio of 0.4 or more gives full opacity.
            private void applySwipeTranslation(AnimationHolder holder, float ratio) {
                if (!mItemTouchHelperFixed.isTouched()) return;
                holder.cancel();
                float alpha = Math.min(1, Math.abs(ratio * 2.5f));
                holder.forceSetPercent(alpha, false);
            }

        }) {
            @Override
            public boolean canSwipeRemove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int direction) {
                // A position of NO_POSITION means the holder has no adapter position, so no item
                // can be looked up and the swipe is refused.
                if (viewHolder.getAdapterPosition() == RecyclerView.NO_POSITION) return false;

                // Both icon holders get these calls before the direction is checked, so they run
                // whether or not the swipe is accepted.
                mLikeAnimationHolder.setExpand(true);
                mLikeAnimationHolder.animate(false);
                mDislikeAnimationHolder.setExpand(true);
                mDislikeAnimationHolder.animate(false);

                final ProfileInfoContainerModel data = mRadarAdapter.getItemAtPosition(viewHolder.getAdapterPosition());
                final Amr.PointsAction action;
                final Map<String, String> analyticTag;

                // Only left, right and up map to an action; any other direction leaves action null
                // and the swipe is refused.
                switch (direction) {
                    case ItemTouchHelper.LEFT:
                        action = Amr.PointsAction.Dislike;
                        analyticTag = Analytics.DISLIKE;
                        break;
                    case ItemTouchHelper.RIGHT:
                        action = Amr.PointsAction.Like;
                        analyticTag = Analytics.LIKE;
                        break;
                    case ItemTouchHelper.UP:
                        action = Amr.PointsAction.SuperLike;
                        analyticTag = Analytics.SUPER_LIKE;
                        break;
                    default:
                        action = null;
                        analyticTag = null;
                        break;
                }

                if (action == null)
                    return false;

                // A blocked swipe is refused and its hash kept for the first-time dialog; the
                // analytics event fires only for swipes that are accepted.
                if (RadarHelper.isBlocked(getChildFragmentManager(), data.getUserInfo(), action)) {
                    mPendingVoteHash = data.getHash();
                    return false;
                } else {
                    if (analyticTag != null) {
                        Analytics.Event(analyticTag);
                    }
                    return true;
                }

            }
        };
        // The layout manager is given the touch helper, and the helper is attached before the
        // adapter is set.
        mItemTouchHelperFixed = new ItemTouchHelperFixed(callback);

        // With no item animator, adapter changes appear without RecyclerView's default add, remove
        // and move animations.
        mRecyclerView.setItemAnimator(null);
        mRecyclerView.setLayoutManager(new CardLayoutManager(mRecyclerView, mItemTouchHelperFixed));
        mItemTouchHelperFixed.attachToRecyclerView(mRecyclerView);
        mRecyclerView.setAdapter(mRadarAdapter);

        // Sets both icons to their starting state at once. The post waits until the root view has
        // been measured, because updateAnimationViewHolders needs its measured width.
        mLikeAnimationHolder.animate(false, true);
        mDislikeAnimationHolder.animate(false, true);
        view.post(new Runnable() {
            @Override
            public void run() {
                updateAnimationViewHolders();
            }
        });
    }

    /**
     * Sets each icon's travel range from the root view width. For example, with width 1080 px and
     * 120 dp equal to 360 px, offset is 180, so the like icon's range is (180, -360) and the
     * dislike icon's range is (-180, 360).
     */
    private void updateAnimationViewHolders() {
        if (getView() == null) return;
        int offset = Utils.dp(getContext(), 120f) / 2;
        mLikeAnimationHolder.valueHolder = new AnimationHolder.ValueHolder(offset, (-getView().getMeasuredWidth() / 2f) + offset);
        mDislikeAnimationHolder.valueHolder = new AnimationHolder.ValueHolder(-offset, (getView().getMeasuredWidth() / 2f) - offset);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Refreshes the avatar and prompt, the screen state and the messages icon each time the
        // fragment starts. The list is only rebuilt once onViewCreated has created the adapter.
        verifyUser(true);
        verifyState();
        verifyMessages();

        if (mRadarAdapter != null) {
            updateList();
        }
    }

    /**
     * Returns false when the holder has no data or the super-like is blocked. The hash is stored
     * before the check, so a blocked super-like is still available to the first-time dialog. On
     * success the card is flung out through the top.
     */
    public boolean performSuperLike(RadarItemViewHolder holder) {
        if (holder.getCurrentData() == null) return false;

        mPendingVoteHash = holder.getCurrentData().getHash();

        if (RadarHelper.isBlocked(getChildFragmentManager(), holder.getCurrentData().getUserInfo(), Amr.PointsAction.SuperLike))
            return false;

        mItemTouchHelperFixed.animateOutTop(holder);

        return true;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Removes any match screen when the fragment stops; commitAllowingStateLoss avoids the
        // exception that commit throws once the fragment manager has saved its state.
        FragmentManager fm = getFragmentManager();
        Fragment f = fm.findFragmentByTag(MatchScreenFragment.TAG);
        if (f != null) {
            fm.beginTransaction().remove(f).commitAllowingStateLoss();
        }
    }

    @Override
    public void onRadarUsersUpdateStart() {
        // Shows the scanning radar only when no cards are on screen, so a refill never hides cards
        // that are still showing.
        if (mRadarAdapter.getItemCount() == 0) {
            setCurrentState(State.Scanning);
        }
    }

    @Override
    public void onRadarUsersUpdate(final ArrayList<RadarUser> items, boolean isFromCache) {
        if (mRadarAdapter == null) return;
        // A cached result clears the stack and shows Scanning. Only a fresh result fills the
        // adapter, and Idle or Empty then depends on whether any users came back.
        if (isFromCache) {
            mRadarAdapter.setItems(Collections.emptyList(), null);
            setCurrentState(State.Scanning);
        } else {
            mRadarAdapter.setItems(items, null);
            setCurrentState(mRadarAdapter.getItemCount() > 0 ? State.Idle : State.Empty);
        }
    }

    @Override
    public void onRadarUsersUpdateError(ApiError error) {
        // An error changes the screen only when there are no cards to show.
        if (mRadarAdapter == null || mRadarAdapter.getItemCount() == 0) {
            setCurrentState(State.Error);
        }
    }

    @Override
    public void onUndoForceUpdate() {
        verifyUndo();
    }

    /**
     * Returns true only when it shows a new match screen. It returns false when the activity is
     * missing or finishing, or when a match screen already exists.
     */
    @Override
    public boolean onMatch(UserInfo userInfo) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            final FragmentManager fm = getFragmentManager();
            Fragment f = fm.findFragmentByTag(MatchScreenFragment.TAG);
            if (f == null) {
                MatchScreenFragment.create(userInfo.getHash()).forceShow(fm);
                return true;
            }
        }

        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Tapping the avatar only tops up the stack when fewer than five cards remain.
            case R.id.user_avatar: {
                loadMoreIfRequired();
                break;
            }
            case R.id.invite_layout: {
                // Both overlay buttons work only when the host is MainActivity; with any other
                // host the tap does nothing.
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).openOverlayFragment(4);
                }
                break;
            }
            case R.id.update_settings: {
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).openOverlayFragment(3);
                }
                break;
            }
            case R.id.radar_additional_prompt: {
                // Points the user at the first missing profile item: a birthday first, then a
                // photo. If both are present, the prompt is hidden.
                final MeProfile meProfile = Amr.get().getCurrentUser();
                if (meProfile != null) {
                    if (TextUtils.isEmpty(meProfile.getBirthday())) {
                        startActivityForResult(new Intent(getContext(), SetBirthDateActivity.class), ReqCode.DATE_PICKER);
                    } else if (TextUtils.isEmpty(Utils.resolvePhoto(meProfile))) {
                        startActivityForResult(new Intent(getContext(), ProfileEditActivity.class), ReqCode.PROFILE_EDIT);
                    } else {
                        mAdditionalPrompt.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case R.id.btn_undo: {
                // The undo is checked against the current undo user before anything happens. If it
                // goes through, updateList rebuilds the stack from Amr's radar users. verifyUndo
                // runs whether or not the undo succeeded.
                final UndoUser firstBeforeCheck = Amr.get().getUndoUser();
                if (RadarHelper.isBlocked(getChildFragmentManager(), firstBeforeCheck, Amr.PointsAction.Undo))
                    return;

                Analytics.Event(Analytics.UNDO);

                final UndoUser item = Amr.get().getUndoUser();
                if (Amr.get().undo(item)) {
                    updateList();
                    mRecyclerView.post(new Runnable() {
                        @Override
                        public void run() {

                        }
                    });
                }
                verifyUndo();
                break;
            }
        }
    }

    @Override
    public void onItemClick(View view, int position, long itemId) {

    }

    /**
     * Replays the blocked vote on its card with no delay, then clears the hash; if no cards are
     * attached, performActionButton returns false and nothing is sent.
     */
    @Override
    public void onFirstTimeConfirm(Amr.PointsAction action) {
        performActionButton(mPendingVoteHash, action, 0);
        mPendingVoteHash = null;
    }

    @Override
    public void onFirstTimeDismiss(Amr.PointsAction action) {
        mPendingVoteHash = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The profile screen sends back the action under "doVote" and the user under "user_hash";
        // a result without a hash is ignored.
        if (requestCode == REQ_CODE_PROFILE && data != null && data.hasExtra("doVote")) {
            final Amr.PointsAction action = (Amr.PointsAction) data.getSerializableExtra("doVote");
            final String hash = data.getStringExtra("user_hash");

            if (TextUtils.isEmpty(hash)) return;

            // Tries the animated path first. It falls back to a direct vote with no animation when
            // the adapter is missing or empty, when its first item is null, or when
            // performActionButton returns false.
            if (mRadarAdapter == null || mRadarAdapter.getItemCount() == 0 || mRadarAdapter.getItemAtPosition(0) == null ||
                    !performActionButton(hash, action, PROFILE_APPLY_DELAY)) {
                directPerformActionButton(action, hash);
            }
        }
    }

    @Override
    public int getNavigationId() {
        return 0;
    }

    @Override
    public String getToolbarTitle() {
        return getString(R.string.app_name);
    }

    @Override
    public int getToolbarIconColor() {
        // The icon color comes from a fixed hex string, parsed each time this method is called.
        return Color.parseColor("#979797");
    }

    @Override
    public boolean isDisplayLogo() {
        return true;
    }

    @Override
    public int getToolbarMenuResource() {
        return R.menu.radar_menu;
    }

    @Override
    public void onToolbarMenuInflated(Menu menu) {
        super.onToolbarMenuInflated(menu);
        // Keeps the messages item so its icon can change later, and draws its current state right
        // away.
        mMessageItem = menu.findItem(R.id.radar_messages);
        verifyMessages();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Clicks on the messages item are consumed here without further action; every other item
        // goes to the base class.
        if (item.getItemId() == R.id.radar_messages) {
            return true;
        }

        return super.onMenuItemClick(item);
    }

    @Override
    public void onConnectionChange(boolean isConnected) {
        super.onConnectionChange(isConnected);
        // Reconnecting after an error requests users again, and loadMoreIfRequired switches back
        // to Scanning if no cards are showing.
        if (isConnected && mCurrentState == State.Error) {
            loadMoreIfRequired();
        }
    }

    @Override
    public void onMatchListUpdate(ArrayList<MatchUser> items) {
        verifyMessages();
    }

    @Override
    public void onMatchListUpdateError(ApiError error) {
    }

    @Override
    public void onProfileUpdate(MeProfile profile) {
        super.onProfileUpdate(profile);
        // Profile changes, and birthday patches that finish or fail, all redraw the avatar and the
        // additional prompt.
        verifyUser(true);
    }

    @Override
    public void onBirthdayPatchFinish() {
        verifyUser(true);
    }

    @Override
    public void onBirthdayPatchError(ApiError error) {
        verifyUser(true);
    }

    @Override
    public boolean onOutOfPoints(UserInfo blockedUser, Amr.PointsAction pointsAction) {
        // Shows a dialog only while the fragment is attached, visible and active, and returns
        // false otherwise. SuperLike gets OutOfSuperlike; Undo gets AmrPlusDialog when revoting is
        // forbidden; every other case, including Undo when revoting is allowed, gets OutOfSimple.
        if (getActivity() != null && isAdded() && !isDetached() && !isHidden() && isActive()) {
            if (pointsAction == Amr.PointsAction.SuperLike) {
                OutOfSuperlike.show(getChildFragmentManager(), blockedUser);
                return true;
            } else if (pointsAction == Amr.PointsAction.Undo) {
                final MeProfile meProfile = Amr.get().getCurrentUser();
                if (meProfile.getStats().getCurrentPoints().isRevoteForbidden()) {
                    AmrPlusDialog.show(getChildFragmentManager());
                    return true;
                }
            }

            OutOfSimple.show(getChildFragmentManager(), pointsAction);

            return true;
        } else return false;
    }

    @Override
    public void onCounterUpdate(int newMessagesCount, int newSupersCount, int newErrorsCount) {
        verifyMessages();
    }

    @Override
    public void onResetButtonClick(Amr.PointsAction action) {
        // Like opens the likes reset dialog; any other action opens the super-likes reset dialog.
        LimitsResetDialog.display(getChildFragmentManager(),
                action == Amr.PointsAction.Like ? RESET_LIMITS_LIKE_CONFIRM_DIALOG : RESET_LIMITS_SUPER_LIKE_CONFIRM_DIALOG,
                action == Amr.PointsAction.Like ? LimitsResetDialog.ResetTextHolder.OutOfLikes : LimitsResetDialog.ResetTextHolder.OutOfSuperLikes);
    }

    @Override
    public void onResetConfirm(String tag) {
        // Turns the dialog tag into the request parameter. An unrecognized tag leaves the bundle
        // empty, so onCreateLoader reads a null "target_action".
        final Bundle param = new Bundle(1);
        if (RESET_LIMITS_LIKE_CONFIRM_DIALOG.equals(tag)) {
            param.putString("target_action", "like");
        } else if (RESET_LIMITS_SUPER_LIKE_CONFIRM_DIALOG.equals(tag)) {
            param.putString("target_action", "superlike");
        }
        toggleLoader(RESET_LIMITS_LOADER, param, this);
    }

    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case RESET_LIMITS_LOADER: {
                // The progress dialog appears as the loader is created and is dismissed in
                // onLoadFinished. Only RESET_LIMITS_LOADER is handled; any other id returns null.
                ProgressDialogFragment.show(getChildFragmentManager(), R.string.please_wait_plain_text, RESET_LIMITS_PROGRESS_DIALOG);
                return AmrApi.ResetLimits(args.getString("target_action"))
                        .loader(getContext(), Amr.get().LimitsResetListener);
            }
            default:
                return null;
        }
    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {
        switch (loader.getId()) {
            case RESET_LIMITS_LOADER: {
                // A "not enough credits" error offers a dialog leading to the credit purchase
                // sheet; any other ApiError gets the generic error display. Non-error data shows
                // nothing here.
                if (data instanceof ApiError) {
                    ApiError error = (ApiError) data;
                    if (error.isReason("err_not_enough_credits")) {
                        new InnerBuilder(getContext())
                                .withId(InnerBuilder.ID_NOT_ENOUGH_CREDITS)
                                .icon(R.drawable.ic_sadness_error)
                                .title(error.getErrorTitle(getContext()))
                                .message(error.getErrorMessage(getContext()))
                                .confirmText(R.string.purchase_credits)
                                .onConfirmClick(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        new PurchaseCreditsSheet().show(getChildFragmentManager(), PurchaseCreditsSheet.TAG);
                                    }
                                })
                                .dismissText(R.string.cancel_plain_text)
                                .dismissOnConfirm()
                                .show();
                    } else {
                        ErrorKeys.showError(getContext(), error);
                    }
                }
                ProgressDialogFragment.dismiss(getChildFragmentManager(), RESET_LIMITS_PROGRESS_DIALOG);
                break;
            }
        }
        // The loader is destroyed after every result, so the next reset creates a new loader
        // rather than reusing the finished one.
        getLoaderManager().destroyLoader(RESET_LIMITS_LOADER);
    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {

    }

    private void verifyMessages() {
        // Precedence is New, then Error, then Empty. For example, 0 unread messages, 0 new matches
        // and 2 error messages give Error, while any unread message gives New whatever the error
        // count.
        if (Amr.get().getUnreadMessagesCount() > 0 || Amr.get().getNewMatchesCount() > 0) {
            setMessagesState(MessagesState.New);
        } else if (Amr.get().getErrorMessagesCount() > 0) {
            setMessagesState(MessagesState.Error);
        } else {
            setMessagesState(MessagesState.Empty);
        }
    }

    private void setMessagesState(MessagesState state) {
        if (mMessageItem != null) {
            switch (state) {
                case Empty:
                    mMessageItem.setIcon(R.drawable.ic_messages_radar);
                    break;
                case New:
                    mMessageItem.setIcon(R.drawable.ic_new_messages_radar);
                    break;
                case Error:
                    mMessageItem.setIcon(R.drawable.ic_error_messages_radar);
                    break;
            }
        }
    }

    /**
     * Needs at least one attached card. If no card matches the hash, the first attached child is
     * used instead. Like, Dislike and SuperLike fling that card out, and Undo is routed through
     * the undo button's click handling. The return value is false for any other action.
     */
    private boolean performActionButton(String hash, Amr.PointsAction action, long delay) {
        if (mRecyclerView.getChildCount() == 0) return false;

        RecyclerView.ViewHolder holder = findViewHolderWithHash(hash);
        if (holder == null) {
            holder = mRecyclerView.getChildViewHolder(mRecyclerView.getChildAt(0));
        }

        switch (action) {
            case Like:
                mItemTouchHelperFixed.animateOutRight(holder);
                return true;
            case Dislike:
                mItemTouchHelperFixed.animateOutLeft(holder);
                return true;
            case SuperLike:
                mItemTouchHelperFixed.animateOutTop(holder);
                return true;
            case Undo:
                onClick(btnUndo);
                return true;
        }

        return false;
    }

    /**
     * Searches only the children currently attached to the RecyclerView, not the whole adapter
     * list, and returns null on a null hash or an empty view.
     */
    private RecyclerView.ViewHolder findViewHolderWithHash(String hash) {
        if (hash == null || mRecyclerView == null || mRecyclerView.getChildCount() == 0) return null;

        for (int i = 0; i < mRecyclerView.getChildCount(); i++) {
            final RecyclerView.ViewHolder holder = mRecyclerView.getChildViewHolder(mRecyclerView.getChildAt(i));
            if (holder instanceof RadarItemViewHolder) {
                final ProfileInfoContainerModel data = ((RadarItemViewHolder) holder).getCurrentData();
                if (data != null && data.getHash().equals(hash)) {
                    return holder;
                }
            }
        }

        return null;
    }

    /**
     * Sends the vote straight to Amr with its analytics event and no card animation; any other
     * action, such as Undo, does nothing.
     */
    private void directPerformActionButton(Amr.PointsAction action, String hash) {
        switch (action) {
            case Like:
                Analytics.Event(Analytics.LIKE);
                Amr.get().vote(hash, action);
                break;
            case Dislike:
                Analytics.Event(Analytics.DISLIKE);
                Amr.get().vote(hash, action);
                break;
            case SuperLike:
                Analytics.Event(Analytics.SUPER_LIKE);
                Amr.get().vote(hash, action);
                break;
        }
    }

    private void verifyUser(boolean immediate) {
        // The placeholder depends on the user's sex. It is shown at once and kept as the
        // placeholder and the error image while Picasso loads the profile photo.
        final Drawable placeHolder = Utils.getVectorDrawable(getContext(),
                Utils.obtainUserSex(getContext()).getMidResource());

        if (mAvatar != null) {
            mAvatar.setImageDrawable(placeHolder);
            if (!immediate) {
                animateAvatar();
            }
            mAdditionalPrompt.setVisibility(View.GONE);
        }

        final MeProfile profileInfo = Amr.get().getCurrentUser();
        final String scrImage = Utils.resolvePhoto(profileInfo);
        if (!TextUtils.isEmpty(scrImage)) {
            AmorettoApplication.picasso
                    .load(scrImage)
                    .placeholder(placeHolder)
                    .error(placeHolder)
                    .into(mAvatar);
        }

        // A missing birthday prompt takes precedence over a missing photo prompt. Each is held
        // back while the related patch or upload is running, or while the first profile request is
        // in flight.
        if (profileInfo != null && TextUtils.isEmpty(profileInfo.getBirthday())
                && !Amr.get().isPatchingBirthday() && !Amr.get().isInitialRequestingProfile()) {
            mAdditionalPrompt.setText(R.string.no_valid_birthday);
            mAdditionalPrompt.setVisibility(View.VISIBLE);
        } else if (TextUtils.isEmpty(scrImage) && !Amr.get().isUploadingPhotos() && !Amr.get().isInitialRequestingProfile()) {
            mAdditionalPrompt.setText(R.string.add_photo_to_profile_popup_message);
            mAdditionalPrompt.setVisibility(View.VISIBLE);
        } else {
            mAdditionalPrompt.setVisibility(View.GONE);
        }
    }

    /**
     * Pops the avatar in: scale goes from 0 to 1 after a 200 ms delay over 400 ms, with an
     * overshoot tension of 2.
     */
    private void animateAvatar() {
        mAvatar.setScaleY(0.f);
        mAvatar.setScaleX(0.f);
        mAvatar.animate()
                .setStartDelay(200)
                .scaleY(1)
                .scaleX(1)
                .setDuration(400)
                .setInterpolator(new OvershootInterpolator(2))
                .start();
    }

    private void updateList() {
        final List<RadarUser> pendingUsers = Amr.get().getRadarUsers();
        final List<ProfileInfoContainerModel> currentUsers = (List<ProfileInfoContainerModel>) mRadarAdapter.getItems();

        // An empty adapter just takes the new list. Otherwise a diff matches items by hash alone
        // and reports every matched pair's contents as unchanged, so items present in both lists
        // are not rebound.
        if (currentUsers.size() == 0) {
            mRadarAdapter.setItems(pendingUsers, null);
        } else {
            final DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new DiffUtil.Callback() {

                @Override
                public int getOldListSize() {
                    return currentUsers.size();
                }

                @Override
                public int getNewListSize() {
                    return pendingUsers.size();
                }

                @Override
                public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                    return currentUsers.get(oldItemPosition).getHash().equals(pendingUsers.get(newItemPosition).getHash());
                }

                @Override
                public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                    return true;
                }
            });

            mRadarAdapter.setItems(pendingUsers, diffResult);
        }

        verifySuperLike();

        // No users means showing Scanning and making a new request; otherwise the cards are shown
        // and the stack is topped up if it is short.
        if (mRadarAdapter.getItemCount() == 0) {
            setCurrentState(State.Scanning);
            Amr.get().requestRadarUsers();
        } else {
            setCurrentState(State.Idle);
            loadMoreIfRequired();
        }
    }

    private void loadMoreIfRequired() {
        if (shouldLoadMore()) {
            if (mRadarAdapter.getItemCount() == 0) {
                setCurrentState(State.Scanning);
            }
            Amr.get().requestRadarUsers();
        }
    }

    private boolean shouldLoadMore() {
        // More users are requested while fewer than five cards remain: 4 cards trigger a request,
        // 5 do not.
        return mRadarAdapter.getItemCount() < 5;
    }

    private void setCurrentState(State state) {
        // Skips the redraw when the state is unchanged, so repeated callbacks do not restart the
        // visibility animations.
        if (mCurrentState != state) {
            mCurrentState = state;
            verifyState();
        }
    }

    private void verifyState() {
        switch (mCurrentState) {
            // Scanning hides the list and shows the radar and its text. The invite and settings
            // buttons fade to INVISIBLE rather than GONE.
            case Scanning: {
                txtRadarDescription.setText(R.string.finding_people_nearby_plain_text);
                AnimHelper.doAlpha(false, mRecyclerView);
                AnimHelper.doAlpha(true, mRadarParent, txtRadarDescription);
                AnimHelper.doAlpha(false, View.INVISIBLE, btnInvite, btnUpdateSettings);
                break;
            }
            // Empty and Error show the same screen: the "empty" text together with the invite and
            // settings buttons.
            case Empty:
            case Error: {
                AnimHelper.doAlpha(false, mRecyclerView);
                txtRadarDescription.setText(R.string.scan_list_empty);
                AnimHelper.doAlpha(true, mRadarParent, btnInvite, btnUpdateSettings, txtRadarDescription);
                break;
            }
            case Idle: {
                AnimHelper.doAlpha(true, mRecyclerView);
                AnimHelper.doAlpha(false, mRadarParent);
                AnimHelper.doAlpha(false, View.INVISIBLE, btnInvite, btnUpdateSettings);
                break;
            }
        }

        // The undo button is refreshed after every state redraw, whichever state is drawn.
        verifyUndo();
    }

    private void verifyUndo() {
        // Scales the undo button to full size or to zero. The pivot at (0, 0) makes it grow from
        // and shrink into its top-left corner.
        float val = Amr.get().shouldDisplayUndo() ? 1.0f : 0.f;
        btnUndo.setPivotX(0);
        btnUndo.setPivotY(0);
        btnUndo.animate()
                .scaleX(val)
                .scaleY(val);

        verifySuperLike();
    }

    private void verifySuperLike() {
    }

    /**
     * The four screen states handled by verifyState.
     */
    public enum State {

        Scanning,
        Empty,
        Idle,
        Error

    }

    /**
     * The three toolbar messages icons chosen by verifyMessages.
     */
    public enum MessagesState {

        Empty,
        Error,
        New

    }

    @Deprecated
    public abstract class SynchronizedEvent implements Runnable {

        private EventSynchronizer mSynchronizer;

        public SynchronizedEvent(EventSynchronizer synchronizer) {
            mSynchronizer = synchronizer;
        }

        @Override
        public void run() {
            mSynchronizer.unlock();
        }

        abstract void perform();

    }

    @Deprecated
    public class EventSynchronizer {

        private int mLockedCount = 0;

        public void lock() {
            mLockedCount++;
        }

        public void unlock() {
            // The lock count never goes below zero; unlocking at zero leaves it at zero.
            mLockedCount = Math.max(0, mLockedCount - 1);
        }

        public void processNext() {

        }

    }

}
