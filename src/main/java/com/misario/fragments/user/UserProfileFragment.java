/*
 * Builds a scrolling user profile screen. A zoomable photo pager forms the header, and the body
 * shows name, distance, about text, friends, groups, vote buttons and a shoutout block, with all
 * data and shoutout behavior supplied by subclasses through abstract hooks. onCreateView inflates
 * and binds the views, wires the pull-to-zoom fade and calls initialize; onStart calls initialize
 * again so the screen is filled once canInitialize allows it. A main-thread Handler runs two
 * shoutout timers: a one-shot expiry message that calls validateShoutout and a one-minute tick
 * that calls validateShoutoutTime. updateShoutoutExpireTimer schedules them and onStop clears
 * both, while voting finishes the host activity with a result rather than acting here.
 */
package com.misario.fragments.user;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.misario.R;
import com.misario.activity.BaseActivity;
import com.misario.activity.MainActivity;
import com.misario.activity.ProfileEditActivity;
import com.misario.core.Amr;
import com.misario.core.model.Photo;
import com.misario.core.model.Shoutout;
import com.misario.core.model.SocialFriend;
import com.misario.core.model.SocialGroup;
import com.misario.fragments.BaseFragment;
import com.misario.fragments.FlagFragment;
import com.misario.fragments.dialogs.BaseFirstTimeDialog;
import com.misario.fragments.image.ImageFragment;
import com.misario.fragments.image.ImagePagerAdapter;
import com.misario.utils.CountBuilder;
import com.misario.utils.FlagHelper;
import com.misario.utils.PrettyFormat;
import com.misario.utils.TintImageButton;
import com.misario.utils.TintImageView;
import com.misario.utils.TouchScaleListener;
import com.misario.utils.Utils;
import com.misario.view.AnimHelper;
import com.misario.view.CirclePageIndicator;
import com.ecloud.pulltozoomview.PullToZoomBase;
import com.ecloud.pulltozoomview.PullToZoomScrollViewEx;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import maestro123.easyapp.recycle.ModernRecyclerView;
import maestro123.easyapp.recycle.SpaceItemDecoration;

/**
 * Abstract class for profile fragments. This implements a lot of common methods for both a regular profile and our own.
 */
public abstract class UserProfileFragment extends BaseFragment implements BaseFirstTimeDialog.OnFirstTimeDialogListener, ImageFragment.OnImageClickListener, ViewPager.OnPageChangeListener {

    public static final String TAG = "UserProfileFragment";
    /**
     * Request code used when the edit button launches ProfileEditActivity, so the returning result
     * can be matched to it.
     */
    public static final int REQ_EDIT = 4000;
    /**
     * Protected gray and red colors available to subclasses for the shoutout expiry text, normal
     * and warning.
     */
    protected static final int SHOUTOUT_NORMAL_EXPIRE_COLOR = Color.parseColor("#b5b5b5");
    protected static final int SHOUTOUT_WARNING_EXPIRE_COLOR = Color.parseColor("#d83649");
    /**
     * What codes for uiHandler, one for the expiry check and one for the minute tick; each is
     * removed separately, so clearing one leaves the other scheduled.
     */
    private static final int MSG_SHOUTOUT_EXPIRE = 0;
    private static final int MSG_SHOUTOUT_TIME_TO_EXPIRE = 1;
    /**
     * Base step in milliseconds for the vote button animation: start delays are one, two and three
     * times it, and each duration is twice it, 400 ms.
     */
    private static final int VOTE_ANIMATE_DELAY = 200;
    @BindView(R.id.pager)
    ViewPager mPager;
    @BindView(R.id.pager_parent)
    View mPagerParent;
    @BindView(R.id.pager_indicator)
    CirclePageIndicator mIndicator;
    @BindView(R.id.verify_icon)
    TintImageView mVerifyIcon;
    @BindView(R.id.progress_frame)
    View mProgressFrame;
    @BindView(R.id.title)
    TextView mTitle;

    @BindView(R.id.menu)
    TintImageButton mMenu;
    @BindView(R.id.edit_btn)
    ImageButton btnEdit;
    @BindView(R.id.back_btn)
    ImageButton btnBack;
    @BindView(R.id.distance)
    TextView mDistance;
    @BindView(R.id.scroll_view)
    PullToZoomScrollViewEx mScrollView;
    @BindView(R.id.space_stub)
    View mSpace;
    @BindView(R.id.about_title)
    TextView mAboutTitle;
    @BindView(R.id.about_divider)
    View mAboutDivider;
    @BindView(R.id.super_liked)
    View mSuperLiked;
    @BindView(R.id.super_liked_txt)
    TextView txtSuperLiked;
    @BindView(R.id.action_buttons_row)
    View mActionButtonsRow;
    @BindView(R.id.btn_dislike)
    ImageButton btnDislike;
    @BindView(R.id.btn_like)
    ImageButton btnLike;
    @BindView(R.id.btn_super_like)
    ImageButton btnSuperLike;
    @BindView(R.id.about_content)
    TextView mAbout;
    @BindView(R.id.friends_title)
    TextView mFriendsTitle;
    @BindView(R.id.groups_title)
    TextView mGroupsTitle;
    @BindView(R.id.friend_divider)
    View mFriendsDivider;
    @BindView(R.id.groups_divider)
    View mGroupsDivider;
    @BindView(R.id.friend_list)
    ModernRecyclerView mFriendsList;
    @BindView(R.id.groups_list)
    ModernRecyclerView mGroupsList;
    @BindView(R.id.shoutout_parent)
    protected View mShoutoutParent;

    @BindView(R.id.shoutout_title)
    protected TextView txtShoutoutTitle;
    @BindView(R.id.shoutout_description)
    protected TextView txtShoutoutDescription;
    @BindView(R.id.shoutout_content)
    protected TextView txtShoutoutContent;
    @BindView(R.id.shoutout_close)
    protected TextView btnShoutoutClose;
    @BindView(R.id.shoutout_action)
    protected TextView btnShoutoutAction;
    @BindView(R.id.shoutout_left_quotation)
    protected View imgShoutoutQuoteLeft;
    @BindView(R.id.shoutout_right_quotation)
    protected View imgShoutoutQuoteRight;
    @BindView(R.id.shoutout_divider)
    View mShoutoutDivider;
    @BindView(R.id.expire_time)
    protected TextView txtExpireTime;
    @BindView(R.id.img_add_shoutout)
    protected TintImageView imgAddShoutout;

    /**
     * One shared instance serves as the touch listener for the vote, edit and back buttons.
     */
    private final View.OnTouchListener mTouchListener = new TouchScaleListener();

    /**
     * Bound to the main looper, so the validate callbacks run on the UI thread wherever the
     * messages were posted; messages carry no data, so the tick re-reads getShoutout when it
     * fires.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_SHOUTOUT_EXPIRE: {
                    validateShoutout();
                    break;
                }
                case MSG_SHOUTOUT_TIME_TO_EXPIRE: {
                    validateShoutoutTime(getShoutout());
                    break;
                }
            }
        }
    };

    /**
     * Maps the clicked button id to a points action; any other id leaves it null and the click is
     * ignored. The action goes straight to onFirstTimeConfirm, so a vote click finishes the
     * activity with a result.
     */
    private final View.OnClickListener mVoteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Amr.PointsAction action = null;
            switch (v.getId()) {
                case R.id.btn_like: {
                    action = Amr.PointsAction.Like;
                    break;
                }
                case R.id.btn_dislike: {
                    action = Amr.PointsAction.Dislike;
                    break;
                }
                case R.id.btn_super_like: {
                    action = Amr.PointsAction.SuperLike;
                    break;
                }
            }
            if (action != null) {
                onFirstTimeConfirm(action);
            }
        }
    };

    /**
     * Set by animateVoteButtons and cleared when the like button's animation ends, so a second
     * call during a run does nothing.
     */
    private boolean isVoteAnimating = false;

    /**
     * Assembles the view tree by hand: the image pager layout becomes the zoom header and the
     * scroll content layout the body, both inflated without attaching. The content is set into the
     * scroll view before ButterKnife.bind so that ids inside it can be found from the root.
     * Binding has to come before initialize, which reads the bound fields.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.user_profile_fragment_view, container, false);
        final PullToZoomScrollViewEx scrollView = view.findViewById(R.id.scroll_view);
        final View scrollContent = inflater.inflate(R.layout.user_profile_fragment_scroll_content, container, false);
        final View zoom = inflater.inflate(R.layout.image_pager_layout, container, false);

        Utils.adjustPaddingToFit(view.findViewById(R.id.bar_parent), false);

        // Header height is the status bar plus 65% of the screen height; for example a 2000 px
        // screen with a 60 px status bar gives 1300 + 60 = 1360 px, used for the header params and
        // the pager parent's minimum height.
        final int statusBarHeight = Utils.getStatusBarHeight(getContext());
        final float size = getResources().getDisplayMetrics().heightPixels * 0.65F;
        final int sizeInt = (int) (statusBarHeight + size);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, sizeInt);

        zoom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        scrollView.setParallax(false);
        scrollView.setZoomView(zoom);
        scrollView.setHeaderLayoutParams(lp);
        scrollView.setScrollContentView(scrollContent);
        // Fades the edit button, back button and indicator as the header is pulled, then animates
        // them back to full opacity on release; mAlpha keeps the last applied value so the return
        // animation starts where the fade stopped.
        scrollView.setOnPullZoomListener(new PullToZoomBase.OnPullZoomListener() {

            private float mAlpha;
            private ValueAnimator mAnimator;

            @Override
            public void onPullZooming(int height) {
                // Cancels a running return animation so its updates don't overwrite the alpha set
                // by the new pull.
                cancelAnimator();
                // Pull height divided by the space left below the header; for example a 2400 px
                // scroll view with a 1360 px header leaves 1040 px, so a 520 px pull gives 0.5 and
                // an alpha of 0.5.
                final float progres = Math.abs((float) height / (scrollView.getHeight() - sizeInt));
                applyAlpha(1F - progres);
            }

            @Override
            public void onPullZoomEnd() {
                cancelAnimator();
                mAnimator = ValueAnimator.ofFloat(mAlpha, 1F);
                mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        final float progress = (float) animation.getAnimatedValue();
                        applyAlpha(progress);
                    }
                });
                mAnimator.start();
            }

            private void applyAlpha(float alpha) {
                btnEdit.setAlpha(alpha);
                btnBack.setAlpha(alpha);
                mIndicator.setAlpha(alpha);
                mAlpha = alpha;
            }

            private void cancelAnimator() {
                if (mAnimator != null) {
                    mAnimator.cancel();
                    mAnimator = null;
                }
            }
        });

        ButterKnife.bind(this, view);

        // Keeps up to four pages on each side of the current one alive, so swiping between nearby
        // photos doesn't recreate their fragments.
        mPager.setOffscreenPageLimit(4);
        mPagerParent.setMinimumHeight(sizeInt);
        // One decoration instance is shared by both horizontal lists.
        SpaceItemDecoration itemDecoration = SpaceItemDecoration.create(getContext(), R.style.ProfileSpaceDecoration);
        mFriendsList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        mFriendsList.addItemDecoration(itemDecoration);
        mGroupsList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        mGroupsList.addItemDecoration(itemDecoration);

        mVerifyIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(v.getContext(), R.string.verified_profile, Toast.LENGTH_SHORT).show();
            }
        });

        mShoutoutParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onShoutoutClick(v);
            }
        });

        initialize();
        return view;
    }

    /**
     * Attaches to Amr while started and detaches in onStop. Running initialize again here fills
     * the views if the data became ready after onCreateView, then reschedules shoutout expiry
     * without the five-minute extension.
     */
    @Override
    public void onStart() {
        super.onStart();
        Amr.get().attach(this);
        initialize();
        updateShoutoutExpireTimer(false);
    }

    /**
     * Removes both pending messages so no validate callback fires while stopped; onStart schedules
     * them again.
     */
    @Override
    public void onStop() {
        super.onStop();
        Amr.get().detach(this);
        uiHandler.removeMessages(MSG_SHOUTOUT_EXPIRE);
        uiHandler.removeMessages(MSG_SHOUTOUT_TIME_TO_EXPIRE);
    }

    /**
     * Recomputes the one-shot expiry message from the shoutout's creation date and lifetime. With
     * no shoutout, only the pending expiry message is removed; an expired or suspended one stops
     * both timers. With isPlusOneRestart the deadline moves by five minutes: 120000 ms left
     * becomes 420000 ms, and a deadline already passed becomes exactly 300000 ms, so a restart
     * always schedules instead of validating at once.
     */
    protected void updateShoutoutExpireTimer(boolean isPlusOneRestart) {
        uiHandler.removeMessages(MSG_SHOUTOUT_EXPIRE);
        Shoutout shoutout = getShoutout();
        if (shoutout != null) {
            if (!shoutout.isExpired() && !shoutout.isSuspended()) {
                long expireIn = PrettyFormat.getExpireIn(shoutout.getDateCreated(), shoutout.getLifeTime());
                if (isPlusOneRestart) {
                    if (expireIn <= 0L) {
                        expireIn = (5 * 60 * 1000L);//5 mins
                    } else {
                        expireIn += (5 * 60 * 1000L);//5 mins
                    }
                }
                // Deadline already passed: validate immediately and drop the minute tick instead
                // of scheduling anything.
                if (expireIn <= 0L) {
                    validateShoutout();
                    stopShoutoutTimer();
                } else {
                    startShoutoutTimer();
                    uiHandler.sendEmptyMessageDelayed(MSG_SHOUTOUT_EXPIRE, expireIn);
                }
            } else {
                stopShoutoutTimer();
                uiHandler.removeMessages(MSG_SHOUTOUT_EXPIRE);
            }
        }
    }

    /**
     * Posts a single tick 60 seconds ahead; removing first means repeated calls replace the
     * pending tick rather than stacking a second one.
     */
    protected void startShoutoutTimer() {
        uiHandler.removeMessages(MSG_SHOUTOUT_TIME_TO_EXPIRE);
        uiHandler.sendEmptyMessageDelayed(MSG_SHOUTOUT_TIME_TO_EXPIRE, 60L * 1000L);
    }

    protected void stopShoutoutTimer() {
        uiHandler.removeMessages(MSG_SHOUTOUT_TIME_TO_EXPIRE);
    }

    /**
     * Fills every bound view from the subclass hooks. It runs from both onCreateView and onStart,
     * so each step sets visibility both ways and sets adapters and listeners again rather than
     * assuming a fresh view. When canInitialize is false, only the progress frame is shown and
     * everything else is left as it was.
     */
    protected void initialize() {
        if (!canInitialize()) {
            mProgressFrame.setVisibility(View.VISIBLE);
            return;
        }

        final CharSequence name = getUserName();
        final int age = getUserAge();
        if (TextUtils.isEmpty(name)) {
            mTitle.setVisibility(View.GONE);
        } else {
            CharSequence result = name;
            // For example name Anna with age 25 shows "Anna, 25"; an age of zero or below shows
            // the name alone.
            if (age > 0) {
                result = String.format("%s, %d", name, age);
            }
            mTitle.setText(result);
            mTitle.setVisibility(View.VISIBLE);
        }

        // The super-like caption resource is picked from the gender value returned by getGender.
        txtSuperLiked.setText(Utils.Sex.ofChar(getGender()).getSuperLikeTextResource());
        mVerifyIcon.setVisibility(isVerified() ? View.VISIBLE : View.GONE);
        mSuperLiked.setVisibility(isSuperLike() ? View.VISIBLE : View.GONE);

        // The distance line is shown only when the subclass allows it and the formatted distance
        // is non-empty.
        if (canDisplayDistance()) {
            final String sDistance = CountBuilder.distanceFrom(getDistance(), true);
            if (!TextUtils.isEmpty(sDistance)) {
                mDistance.setText(sDistance);
                mDistance.setVisibility(View.VISIBLE);
            } else {
                mDistance.setVisibility(View.GONE);
            }
        } else {
            mDistance.setVisibility(View.GONE);
        }

        final CharSequence about = getAbout();
        if (TextUtils.isEmpty(about)) {
            mAboutDivider.setVisibility(View.GONE);
            mAbout.setVisibility(View.GONE);
            mAboutTitle.setVisibility(View.GONE);
        } else {
            // The own profile gets a fixed title; other profiles get the title text, a space and
            // the user name, except under a Russian locale, where the plain title is used.
            if ((this instanceof MeProfileFragment)) {
                mAboutTitle.setText(R.string.about_you_plain_text);
            } else {
                if (!Utils.isRuLocale()) {
                    mAboutTitle.setText(String.format("%s%s%s", getString(R.string.about_me_user_profile_simple), " ", getUserName()));
                } else {
                    mAboutTitle.setText(R.string.about_me_user_profile_simple);
                }
            }
            mAbout.setText(about);
            mAboutDivider.setVisibility(View.VISIBLE);
            mAbout.setVisibility(View.VISIBLE);
            mAboutTitle.setVisibility(View.VISIBLE);
        }

        prepareFriends();
        prepareGroups();

        // The vote row and its spacer are shown or hidden together; listeners are set again on
        // every call, replacing the earlier ones.
        if (!canVote()) {
            mActionButtonsRow.setVisibility(View.GONE);
            mSpace.setVisibility(View.GONE);
        } else {
            mActionButtonsRow.setVisibility(View.VISIBLE);
            mSpace.setVisibility(View.VISIBLE);
            btnLike.setOnClickListener(mVoteClickListener);
            btnDislike.setOnClickListener(mVoteClickListener);
            btnSuperLike.setOnClickListener(mVoteClickListener);
            btnLike.setOnTouchListener(mTouchListener);
            btnDislike.setOnTouchListener(mTouchListener);
            btnSuperLike.setOnTouchListener(mTouchListener);
            // Super-like is disabled once this profile is already super-liked.
            btnSuperLike.setEnabled(!isSuperLike());
        }

        // A new popup is built on each call, and any item in it opens the flag dialog for this
        // user's hash and name; String.valueOf turns a null name into the text "null".
        if (!canReport()) {
            mMenu.setVisibility(View.GONE);
        } else {
            PopupMenu popupMenu = new PopupMenu(getContext(), mMenu);
            popupMenu.inflate(R.menu.report_menu);
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    FlagFragment.create(FlagHelper.FlagType.User, getUserHash(), String.valueOf(getUserName())).show(getChildFragmentManager(), FlagFragment.TAG);
                    return true;
                }
            });
            mMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupMenu.show();
                }
            });
        }

        btnEdit.setVisibility(canEdit() ? View.VISIBLE : View.GONE);
        // The edit screen's result comes back under REQ_EDIT.
        btnEdit.setOnClickListener(v -> startActivityForResult(new Intent(getContext(), ProfileEditActivity.class), REQ_EDIT));
        btnBack.setOnClickListener(v -> getActivity().onBackPressed());

        btnEdit.setOnTouchListener(mTouchListener);
        btnBack.setOnTouchListener(mTouchListener);

        // Inside MainActivity the button shows a drawer icon, elsewhere a back icon; the click
        // calls onBackPressed in both cases.
        btnBack.setImageResource(getActivity() instanceof MainActivity ? R.drawable.ic_drawer_menu_profile : R.drawable.ic_back_profile);

        // With no photos from the subclass, a one-photo list is built from resolvePhoto via
        // setPhotoL; if that also returns null, photos stays null and is passed to the adapter as
        // it is.
        AbstractList<Photo> photos = getPhotos();
        if (photos == null || photos.size() == 0) {
            final String resolvedPhoto = resolvePhoto();
            if (resolvedPhoto != null) {
                photos = new ArrayList<>();
                final Photo photo = new Photo();
                photo.setPhotoL(resolvedPhoto);
                photos.add(0, photo);
            }
        }

        if (photos != null) {
            // Sorts the list in place by getOrder through Utils.intCompare, so the list returned
            // by getPhotos is itself reordered.
            Collections.sort(photos, new Comparator<Photo>() {
                @Override
                public int compare(Photo o1, Photo o2) {
                    return Utils.intCompare(o1.getOrder(), o2.getOrder());
                }
            });
        }

        // On the first run the pager has no adapter, so it starts at the subclass's active photo;
        // later runs keep the page the user was on across the new adapter.
        final int position = mPager.getAdapter() != null ? mPager.getCurrentItem() : getActivePhoto();
        mPager.setAdapter(new ImagePagerAdapter(getChildFragmentManager(), photos, getGender(), getPhotosCount()));

        // The indicator is shown and the saved position restored only when there is more than one
        // page.
        if (mPager.getAdapter().getCount() > 1) {
            mIndicator.setVisibility(View.VISIBLE);
            mIndicator.setViewPager(mPager);
            mIndicator.setOnPageChangeListener(this);
            mPager.setCurrentItem(position);
        } else {
            mIndicator.setVisibility(View.GONE);
        }

        // The progress frame fades out once content is filled, and the shoutout state is checked
        // last, after the rest of the views are updated.
        AnimHelper.doAlpha(mProgressFrame, false);
        validateShoutoutState(getShoutout());
    }

    @Override
    public void onFirstTimeDismiss(Amr.PointsAction pointsAction) {

    }

    /**
     * Both the vote buttons and the first-time dialog end here: the action under "doVote" and the
     * user hash under "user_hash" go back with RESULT_OK, and the activity finishes, leaving the
     * vote to whoever started it.
     */
    @Override
    public void onFirstTimeConfirm(Amr.PointsAction pointsAction) {
        final Activity activity = getActivity();
        final Intent data = new Intent();
        data.putExtra("doVote", pointsAction);
        data.putExtra("user_hash", getUserHash());
        activity.setResult(Activity.RESULT_OK, data);
        activity.finish();
    }

    /**
     * Tapping a photo closes the screen, using transitions when the host is a BaseActivity.
     */
    @Override
    public void onImageClick(View view) {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).finishWithTransitions();
        } else {
            getActivity().finish();
        }
    }

    /**
     * Reconnecting re-runs shoutout validation; losing the connection adds nothing beyond the base
     * class.
     */
    @Override
    public void onConnectionChange(boolean connected) {
        super.onConnectionChange(connected);
        if (connected) {
            validateShoutout();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Current photo page, readable from outside the fragment.
     */
    public int getPagerPosition() {
        return mPager.getCurrentItem();
    }

    /**
     * Returns early while the list isn't bound yet. The title is the friends title text followed
     * by the count, for example " (3)" for three friends; a null or empty list hides title,
     * divider and list together.
     */
    public void prepareFriends() {
        if (mFriendsList == null) {
            return;
        }
        final ArrayList<SocialFriend> friends = getFriends();
        if (friends == null || friends.size() == 0) {
            mFriendsDivider.setVisibility(View.GONE);
            mFriendsTitle.setVisibility(View.GONE);
            mFriendsList.setVisibility(View.GONE);
        } else {
            mFriendsTitle.setText(new StringBuilder(getString(getFriendsTitle())).append(" (").append(friends.size()).append(")"));
            mFriendsList.setAdapter(new ProfileFriendsAdapter(getContext(), friends));
            mFriendsTitle.setVisibility(View.VISIBLE);
            mFriendsDivider.setVisibility(View.VISIBLE);
            mFriendsList.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same steps as prepareFriends, applied to groups and getGroupsTitle.
     */
    public void prepareGroups() {
        if (mGroupsList == null) {
            return;
        }
        final ArrayList<SocialGroup> groups = getGroups();
        if (groups == null || groups.size() == 0) {
            mGroupsDivider.setVisibility(View.GONE);
            mGroupsTitle.setVisibility(View.GONE);
            mGroupsList.setVisibility(View.GONE);
        } else {
            mGroupsTitle.setText(new StringBuilder(getString(getGroupsTitle())).append(" (").append(groups.size()).append(")"));
            mGroupsList.setAdapter(new ProfileGroupsAdapter(getContext(), groups));
            mGroupsTitle.setVisibility(View.VISIBLE);
            mGroupsDivider.setVisibility(View.VISIBLE);
            mGroupsList.setVisibility(View.VISIBLE);
        }
    }

    protected View getShoutoutParent() {
        return mShoutoutParent;
    }

    /**
     * Slides the three vote buttons back into place one after another: dislike after 200 ms,
     * super-like after 400 ms and like after 600 ms, each over 400 ms with a slight overshoot. The
     * flag blocks re-entry until the like button's animation ends.
     */
    private void animateVoteButtons() {
        if (btnDislike != null && btnSuperLike != null && btnLike != null && !isVoteAnimating) {
            isVoteAnimating = true;
            animateVoteButton(btnDislike, VOTE_ANIMATE_DELAY);
            animateVoteButton(btnSuperLike, (VOTE_ANIMATE_DELAY * 2));
            final ViewPropertyAnimator animator = animateVoteButton(btnLike, (VOTE_ANIMATE_DELAY * 3));
            if (animator != null) {
                animator.setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        isVoteAnimating = false;
                    }
                });
            }
        }
    }

    /**
     * Animates only a view that is offset vertically, bringing it to zero offset and full alpha;
     * returns null when the view is already in place, so no animator is started.
     */
    private ViewPropertyAnimator animateVoteButton(View view, int delay) {
        if (view.getTranslationY() != 0) {
            final ViewPropertyAnimator animator = view.animate().translationY(0).alpha(1F)
                    .setDuration((VOTE_ANIMATE_DELAY * 2)).setStartDelay(delay)
                    .setInterpolator(new OvershootInterpolator(1.3F));
            animator.start();
            return animator;

        }
        return null;
    }

    /**
     * Subclass hooks read by initialize on each run once canInitialize returns true, and by the
     * timer and vote code.
     */
    public abstract boolean canDisplayDistance();

    public abstract CharSequence getAbout();

    public abstract CharSequence getUserName();

    public abstract String getUserHash();

    public abstract int getUserAge();

    /**
     * Page index used only on the first initialize, before the pager has an adapter.
     */
    public abstract int getActivePhoto();

    /**
     * Fallback photo value used when getPhotos returns null or an empty list; null means no
     * fallback photo.
     */
    public abstract String resolvePhoto();

    /**
     * False keeps only the progress frame visible; initialize runs again from onStart.
     */
    public abstract boolean canInitialize();

    public abstract boolean canVote();

    public abstract boolean canReport();

    public abstract boolean canEdit();

    public abstract int getDistance();

    public abstract boolean isVerified();

    public abstract boolean isSuperLike();

    public abstract CharSequence getGender();

    /**
     * Overridable string resources; prepareFriends and prepareGroups pass them to getString.
     */
    public int getFriendsTitle() {
        return R.string.friends_plain_text;
    }

    public int getGroupsTitle() {
        return R.string.interests_plain_text;
    }

    public abstract ArrayList<SocialGroup> getGroups();

    public abstract ArrayList<SocialFriend> getFriends();

    /**
     * Called by the expiry message, by onConnectionChange on reconnect and by
     * updateShoutoutExpireTimer when the deadline has passed.
     */
    public abstract void validateShoutout();

    /**
     * Called at the end of every completed initialize.
     */
    public abstract void validateShoutoutState(Shoutout shoutout);

    /**
     * Called by the minute tick with the current getShoutout value.
     */
    public abstract void validateShoutoutTime(Shoutout shoutout);

    public abstract void onShoutoutClick(View v);

    public abstract AbstractList<Photo> getPhotos();

    /**
     * Passed to ImagePagerAdapter together with the photo list.
     */
    public abstract int getPhotosCount();

    /**
     * Read by the timer scheduling, the minute tick and initialize; a null shoutout makes
     * updateShoutoutExpireTimer schedule nothing.
     */
    public abstract Shoutout getShoutout();
}
