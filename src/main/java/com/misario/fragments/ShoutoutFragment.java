/*
 * Shows a feed of shoutouts in a RecyclerView, with the user's own current shoutout in a card that
 * slides away as the list scrolls. A loader reads the list from ShoutoutProvider on each start.
 * Provider state changes and user refreshes go through verifyState, which picks between the list
 * and an animated empty view and sets the refresh spinner. A main-thread handler message refreshes
 * shown times about once a minute, and each run queues the next. Listeners are added in onStart
 * and removed in onStop, which also stops the provider timer and dismisses any tips overlay.
 */
package com.misario.fragments;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.misario.Log;
import com.misario.R;
import com.misario.activity.AmrProfileActivity;
import com.misario.activity.ChatActivity;
import com.misario.core.Amr;
import com.misario.core.ShoutoutProvider;
import com.misario.core.model.MeShoutout;
import com.misario.core.model.Shoutout;
import com.misario.fragments.dialogs.LimitsResetDialog;
import com.misario.fragments.dialogs.NewOutOfDialog;
import com.misario.fragments.dialogs.OutOfSimple;
import com.misario.fragments.dialogs.ShoutLearnMoreDialog;
import com.misario.fragments.dialogs.ShoutoutMenuDialog;
import com.misario.redesign.MainActivity;
import com.misario.utils.FlagHelper;
import com.misario.utils.PrettyFormat;
import com.misario.utils.ReqCode;
import com.misario.utils.Utils;
import com.misario.view.AnimHelper;
import com.misario.view.ModernSwipeRefresh;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.List;

import maestro123.easyapp.network.ApiError;
import maestro123.easyapp.overlay.TipsOverlay;
import maestro123.easyapp.recycle.SpaceItemDecoration;

/**
 * The fragment is itself the listener for the adapter, provider, dialog, loader and menu
 * callbacks; the provider listeners are registered only between onStart and onStop.
 */
public class ShoutoutFragment extends BaseNavigateFragment implements View.OnClickListener, ShoutoutAdapter.OnShoutoutEventListener,
        ShoutoutProvider.OnShoutoutProviderStateChangeListener, LimitsResetDialog.OnResetConfirmListener,
        Amr.OnShoutoutSubmitListener, Amr.OnProfileShoutoutUpdateListener, NewOutOfDialog.OnResetButtonClickListener,
        LoaderManager.LoaderCallbacks<List<Shoutout>>, MenuDialogFragment.OnMenuItemClickListener {

    public static final String TAG = "ShoutoutFragment";
    public static final String RESET_CONFIRM_DIALOG_TAG = "resetShoutoutConfirmDialog";
    /**
     * Milliseconds between refreshes of shown times. onLoadFinished, an idle scroll and each
     * updateTime run queue the next message.
     */
    private static final long TIME_UPDATE_DELAY = 60000L;
    private static final int MSG_UPDATE_TIME = 1;
    /**
     * The only loader; onStart restarts it so each start reads the provider's list again.
     */
    private static final int LOADER_ID = 0;

    private static final int TIPS_PRIMARY = 0, TIPS_FILTERS = 1, TIPS_POST = 2;

    /**
     * Overlay now shown, or null. It is package-private so TipsRunnable can set it and
     * TipsDismissListener can clear it; while it is non-null, displayTips posts nothing.
     */
    TipsOverlay mCurrentTips;
    private LinearLayoutManager mLayoutManager;
    private RecyclerView mList;
    private ShoutoutAdapter mAdapter;
    private View mMorePostsParent;
    private ModernSwipeRefresh mEmptySwipeRefresh;
    private FloatingActionButton btnPost;
    private FloatingActionButton btnJumpToTop;
    /**
     * Vertical scroll summed in the current direction only; reset when the direction flips and
     * when scrolling goes idle.
     */
    private int mDiff;
    private SwipeRefreshLayout mRefreshLayout;
    private Runnable mRefreshStatePostRunnable;

    /**
     * Set once in onCreate and compared with mDiff to decide when the jump-to-top button changes.
     */
    private int mTouchSlop;
    private View mShadow;
    private View mShoutoutParent;
    private View mEmptyView;
    private View imgShoutoutAttention;
    private View imgShoutoutExpire;
    private View imgShoutoutQuotation;

    private View btnGoToSettings;

    private TextView txtShoutoutStatus;
    private TextView txtShoutoutText;
    private Button btnShoutoutEdit;
    private Button btnShoutoutClose;

    private TextView txtStateEmpty;
    private TextView txtStateSearch;

    /**
     * True from onCreateLoader until onLoadFinished; while true, an empty adapter is not treated
     * as an empty feed.
     */
    private boolean isLoaderRequested;

    /**
     * Set by a swipe or a tap on the empty image. It is cleared only once the provider requests
     * nothing, and it keeps the spinner on until then.
     */
    private boolean isRefreshRequested;
    private boolean isRefreshing;
    /**
     * Spinner start and end offsets in pixels, computed in verifyShoutout and applied later by
     * mRefreshOffsetApplyRunnable.
     */
    private int mRefreshStartOffset;
    private int mRefreshEndOffset;
    /**
     * Time the empty view began showing progress, or -1; verifyState uses it to decide how long to
     * wait before showing the empty message.
     */
    private long mLastStateChangeTime = -1;
    private final RecyclerView.OnScrollListener mScrollListener = new RecyclerView.OnScrollListener() {

        public void onScrolled(RecyclerView view, int horizontalScroll, int verticalScroll) {
            super.onScrolled(view, horizontalScroll, verticalScroll);

            if (view.getChildCount() == 0) { // nothing laid out in the list
                // With no rows there is nothing to jump to or announce, so both controls are
                // hidden before any measurement that needs child 0.
                mMorePostsParent.setVisibility(View.GONE);
                btnJumpToTop.hide();
                return;
            }

            // Height of the first laid-out row; the jump button appears only once the scroll
            // offset exceeds it.
            final float threshold = mList.getChildAt(0).getMeasuredHeight();

            // A change of direction restarts the count, so mDiff measures only the current drag:
            // scrolling down 30 and then up 10 leaves mDiff at -10, not 20.
            if ((mDiff < 0 && verticalScroll > 0) || (mDiff > 0 && verticalScroll < 0)) {
                mDiff = 0;
            }
            mDiff += verticalScroll;

            if (mShoutoutParent.getVisibility() == View.VISIBLE) {
                // The card moves against the scroll and is clamped between 0 (fully shown) and
                // minus its bottom edge (fully off the top). With top 0 and height 120 it stays
                // within -120..0.
                float translation = mShoutoutParent.getTranslationY() - verticalScroll;
                float minTranslation = -(mShoutoutParent.getTop() + mShoutoutParent.getMeasuredHeight());

                if (translation < minTranslation) {
                    translation = minTranslation;
                } else if (translation > 0) {
                    translation = 0;
                }

                // mShadow is null when the layout has no shadow view; when present it tracks the
                // card's translation.
                if (mShadow != null) {
                    mShadow.setTranslationY(translation);
                }
                mShoutoutParent.setTranslationY(translation);
            }

            int firstVisiblePosition = mList.getChildAdapterPosition(mList.getChildAt(0));

            // Shows the button only past one row and after an upward drag of at least the slop.
            // Any other drag of at least the slop hides it, and smaller moves leave it as it was.
            if (mList.computeVerticalScrollOffset() > threshold && mDiff <= -mTouchSlop) {
                btnJumpToTop.show();
            } else {
                if (Math.abs(mDiff) >= mTouchSlop) {
                    btnJumpToTop.hide();
                }
            }

            // Asks for the next page once five or fewer items remain from the first visible one,
            // e.g. 40 items with the first visible at 35.
            if (ShoutoutProvider.get().haveMoreElements() && mAdapter.getItemCount() - firstVisiblePosition <= 5) {
                ShoutoutProvider.get().requestMoreShoutouts();
            }

            // The more-posts pill appears only past position 3 when the adapter reports unvisited
            // items.
            if (firstVisiblePosition > 3 && mAdapter.haveUnvisited()) {
                mMorePostsParent.setVisibility(View.VISIBLE);
            } else {
                mMorePostsParent.setVisibility(View.GONE);
            }
        }

        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                mDiff = 0;

                if (mShoutoutParent.getVisibility() == View.VISIBLE) {
                    final float translation = mShoutoutParent.getTranslationY();
                    final float maxTranslation = mShoutoutParent.getMeasuredHeight() + mShoutoutParent.getTop();
                    final boolean allowed = translation == 0 && translation == -mShoutoutParent.getMeasuredHeight() - mShoutoutParent.getTop();

                    if (!allowed) {
                        // Settles the card. If more than half of it is hidden and the list has
                        // scrolled at least its full extent, the card finishes hiding; otherwise
                        // it slides back to 0. With extent 120 and offset 200, translation -70
                        // hides it to -120, while -50 brings it back.
                        if (translation < -maxTranslation / 2 && mList.computeVerticalScrollOffset() >= maxTranslation) {
                            mBackAnimator = ValueAnimator.ofFloat(translation, -maxTranslation);
                        } else {
                            mBackAnimator = ValueAnimator.ofFloat(translation, 0);
                        }
                    }

                    if (mBackAnimator != null) {
                        mBackAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                float animatedValue = (float) animation.getAnimatedValue();
                                mShoutoutParent.setTranslationY(animatedValue);
                                if (mShadow != null) {
                                    mShadow.setTranslationY(animatedValue);
                                }
                            }
                        });
                        mBackAnimator.setDuration(150);
                        mBackAnimator.start();
                    }
                }
                // Time updates run only while the list is idle. Any new scroll state removes the
                // pending message and cancels the settle animation.
                uiHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, TIME_UPDATE_DELAY);
            } else {
                if (mBackAnimator != null) {
                    mBackAnimator.cancel();
                    mBackAnimator = null;
                }
                uiHandler.removeMessages(MSG_UPDATE_TIME);
            }
        }

    };
    /**
     * Settle animation for the own-shoutout card; it is cancelled and cleared as soon as scrolling
     * resumes.
     */
    private ValueAnimator mBackAnimator;
    /**
     * Runs on the main looper so updateTime can touch views; MSG_UPDATE_TIME is the only message
     * it acts on.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_UPDATE_TIME) {
                updateTime();
            }
        }
    };

    /**
     * Posted to mRefreshLayout after any pending copy is removed, so only the latest isRefreshing
     * value takes effect.
     */
    private final Runnable mRefreshStateApplyRunnable = new Runnable() {
        @Override
        public void run() {
            mRefreshLayout.setRefreshing(isRefreshing);
        }
    };

    /**
     * Applies the offsets computed by verifyShoutout. It is posted in the same remove-then-post
     * way.
     */
    private final Runnable mRefreshOffsetApplyRunnable = new Runnable() {
        @Override
        public void run() {
            mRefreshLayout.setProgressViewOffset(false, mRefreshStartOffset, mRefreshEndOffset);
        }
    };


    /**
     * Empty view while searching: fades out the empty text and the settings button, and fades in
     * the searching text.
     */
    private final Runnable mStateProgressRunnable = new Runnable() {
        @Override
        public void run() {
            AnimHelper.doAlpha(false, View.INVISIBLE, txtStateEmpty, btnGoToSettings);
            AnimHelper.doAlpha(true, View.VISIBLE, txtStateSearch);
        }
    };

    /**
     * Opposite of mStateProgressRunnable; verifyState may post it with a delay.
     */
    private final Runnable mStateEmptyRunnable = new Runnable() {
        @Override
        public void run() {
            AnimHelper.doAlpha(true, View.INVISIBLE, txtStateEmpty, btnGoToSettings);
            AnimHelper.doAlpha(false, View.VISIBLE, txtStateSearch);
        }
    };

    @Override
    public int getNavigationId() {
        return 6;
    }

    public int getToolbarMenuResource() {
        return R.menu.shoutout_menu;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // The touch slop is scaled for the screen density and is read again in the scroll
        // listener.
        mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_shout_out, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mShadow = view.findViewById(R.id.shadow);
        mEmptySwipeRefresh = (ModernSwipeRefresh) view.findViewById(R.id.modern_refresh_layout);
        mList = (RecyclerView) view.findViewById(R.id.list);
        mMorePostsParent = view.findViewById(R.id.more_posts_parent);
        btnPost = (FloatingActionButton) view.findViewById(R.id.fab_post);
        mRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
        btnJumpToTop = (FloatingActionButton) view.findViewById(R.id.fab_jump_to_top);
        mShoutoutParent = view.findViewById(R.id.my_shoutout_parent);
        btnShoutoutEdit = (Button) view.findViewById(R.id.btn_edit);
        btnShoutoutClose = (Button) view.findViewById(R.id.btn_close);
        txtShoutoutText = (TextView) view.findViewById(R.id.my_shoutout_text);
        txtShoutoutStatus = (TextView) view.findViewById(R.id.my_shoutout_status);
        txtStateEmpty = (TextView) view.findViewById(R.id.txt_state_empty);
        txtStateSearch = (TextView) view.findViewById(R.id.txt_state_search);
        mEmptyView = view.findViewById(R.id.empty);
        btnGoToSettings = view.findViewById(R.id.btn_go_to_settings);
        imgShoutoutExpire = view.findViewById(R.id.my_shoutout_expire);
        imgShoutoutQuotation = view.findViewById(R.id.my_shoutout_quotation);
        imgShoutoutAttention = view.findViewById(R.id.my_shoutout_attention);

        btnPost.setOnClickListener(this);
        btnJumpToTop.setOnClickListener(this);
        mMorePostsParent.setOnClickListener(this);
        view.findViewById(R.id.settings).setOnClickListener(this);
        btnGoToSettings.setOnClickListener(this);
        view.findViewById(R.id.empty_image).setOnClickListener(this);

        mAdapter = new ShoutoutAdapter(getContext());
        mLayoutManager = new LinearLayoutManager(getContext());

        mAdapter.setOnShoutoutClickListener(this);

        mList.addItemDecoration(SpaceItemDecoration.create(getContext(), R.style.ShoutoutListSpaces));
        mList.setLayoutManager(mLayoutManager);
        mList.setAdapter(mAdapter);
        // The scroll listener drives the card translation, the jump button, paging and the
        // more-posts pill.
        mList.setOnScrollListener(mScrollListener);

        mRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.primaryColorBlue));
        // A swipe marks a user refresh, asks the provider for fresh data, and rechecks state with
        // self=true so that any provider request keeps the spinner on.
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                isRefreshRequested = true;
                ShoutoutProvider.get().updateShoutouts();
                verifyState(true);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Timer scheduling is re-enabled and the loader restarted before the listeners are
        // attached. After that, provider updates reach verifyState and the adapter.
        ShoutoutProvider.get().setCanScheduleTimer(true);
        getLoaderManager().restartLoader(LOADER_ID, null, this);
        ShoutoutProvider.get().updateShoutouts();
        ShoutoutProvider.get().addStateChangeListener(this);
        ShoutoutProvider.get().addOnShoutoutEventListener(mAdapter);
        Amr.get().setHaveNewShoutouts(false);

        // The card is laid out first, so its padding and spinner offsets are set before the state
        // check runs.
        verifyShoutout();
        verifyState(false);
        displayTips();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Undoes onStart: disables and stops the provider timer, drops pending time messages and
        // removes both provider listeners.
        ShoutoutProvider.get().setCanScheduleTimer(false);
        uiHandler.removeMessages(MSG_UPDATE_TIME);
        ShoutoutProvider.get().stopTimer();
        ShoutoutProvider.get().removeStateChangeListener(this);
        ShoutoutProvider.get().removeOnShoutoutEventListener(mAdapter);

        if (mCurrentTips != null) {
            mCurrentTips.dismiss();
            mCurrentTips = null;
        }
    }

    @Override
    public void onConnectionChange(boolean connected) {
        super.onConnectionChange(connected);
        if (connected) {
            // Fetches again when the connection returns, which ends in a state change callback.
            ShoutoutProvider.get().updateShoutouts();
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back first closes an open tips overlay and consumes the press.
        if (mCurrentTips != null) {
            mCurrentTips.dismiss();
            mCurrentTips = null;
            return true;
        }
        return super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fab_jump_to_top:
            case R.id.more_posts_parent:
                jumpToTop();
                break;
            case R.id.fab_post:
                // With an active own shoutout that has not expired, only a limit dialog appears;
                // an expired one opens the post screen in RePost mode. With none, posting needs
                // enough points, or else the out-of-points dialog shows.
                Amr.get().ifCurrentShoutoutActive(new Amr.IfCurrentShoutoutActive() {
                    @Override
                    public void active(final MeShoutout shoutout) {
                        if (!PrettyFormat.isExpired(shoutout.getDateCreated(), shoutout.getLifeTime())) {
                            new MaterialDialog.Builder(getActivity())
                                    .title(R.string.shoutout_post_limit_dialog_title)
                                    .content(R.string.shoutout_post_limit_dialog_message)
                                    .positiveText(R.string.ok_got_it)
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        } else {
                            ShoutoutPostFragment.show(getFragmentManager(), btnPost, ShoutoutPostFragment.Mode.RePost, false, false);
                        }
                    }

                    @Override
                    public void inactive() {
                        if (!Amr.get().isEnoughPoints(Amr.PointsAction.Shoutout)) {
                            OutOfSimple.show(getChildFragmentManager(), Amr.PointsAction.Shoutout);
                        } else {
                            ShoutoutPostFragment.show(getFragmentManager(), btnPost, ShoutoutPostFragment.Mode.Post, false, false);
                        }
                    }
                });
                break;
            case R.id.btn_go_to_settings:
            case R.id.settings:
                // Inside MainActivity the filters open as an overlay fragment; elsewhere they open
                // as a dialog on the child fragment manager.
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).openOverlayFragment(new ShoutoutFilters(), ShoutoutFilters.TAG, null);
                } else {
                    new ShoutoutFilters().show(getChildFragmentManager(), ShoutoutFilters.TAG);
                }
                break;
            case R.id.empty_image:
                // Does the same as a swipe refresh, for the empty screen.
                isRefreshRequested = true;
                ShoutoutProvider.get().updateShoutouts();
                verifyState(true);
                break;
        }
    }

    @Override
    public String getToolbarTitle() {
        return getString(R.string.navigation_shoutout);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.shoutout_filters: {
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).openOverlayFragment(new ShoutoutFilters(), ShoutoutFilters.TAG, null);
                } else {
                    new ShoutoutFilters().show(getChildFragmentManager(), ShoutoutFilters.TAG);
                }
                return true;
            }
        }
        return super.onMenuItemClick(item);
    }

    @Override
    public void onShoutoutClick(Shoutout shoutout) {
        // Opens chat only when ChatActivity allows a reply from this activity; otherwise the tap
        // does nothing.
        if (ChatActivity.canReplyOnShoutout(getActivity())) {
            startActivityForResult(ChatActivity.createIntent(getContext(), shoutout.getAuthorHash(), shoutout.getHash()),
                    ReqCode.CHAT);
        }
    }

    @Override
    public void onShoutoutProfileClick(Shoutout shoutout) {
        startActivityForResult(AmrProfileActivity.createIntent(getContext(), shoutout.getAuthorHash(), shoutout.getHash(), false), ReqCode.USER_PROFILE);
    }

    @Override
    public void onShoutoutReplyClick(Shoutout shoutout) {
        onShoutoutClick(shoutout);
    }

    @Override
    public void onShoutoutReportClick(Shoutout shoutout) {
        FlagFragment.create(FlagHelper.FlagType.Shoutout, shoutout.getHash(), shoutout.getAuthorName()).show(getChildFragmentManager(), FlagFragment.TAG);
    }

    @Override
    public void onExternalMenuRequired(Shoutout shoutout) {
        ShoutoutMenuDialog.create(shoutout.getHash()).show(getChildFragmentManager(), ShoutoutMenuDialog.TAG);
    }

    @Override
    public void jumpToTopIfRequired() {
        int firstVisiblePosition;
        // Close to the top (first visible position at most 3) it scrolls up. Further down, it only
        // shows the pill when there are unvisited items.
        if (mAdapter.getItemCount() > 0) {
            firstVisiblePosition = mList.getChildAdapterPosition(mList.getChildAt(0));
            if (firstVisiblePosition <= 3) {
                jumpToTop();
            } else if (mAdapter.haveUnvisited()) {
                mMorePostsParent.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void invalidateDecorations() {
        mList.invalidateItemDecorations();
    }

    @Override
    public int visiblePosition() {
        // Returns -1 when no row is laid out.
        int position = -1;
        if (mList.getChildCount() > 0) {
            position = mList.getChildAdapterPosition(mList.getChildAt(0));
        }
        return position;
    }

    @Override
    public void onProfileShoutoutSubmit() {
        verifyShoutout();
    }

    @Override
    public void onProfileShoutoutDelete() {
        verifyShoutout();
    }

    @Override
    public void onProfileShoutoutSubmitError(ApiError error) {

    }

    @Override
    public void onProfileShoutoutDeleteError(ApiError error) {

    }

    @Override
    public void onProfileShoutoutUpdate(Shoutout shoutout) {
        verifyShoutout();
    }

    @Override
    public void onResetButtonClick(Amr.PointsAction action) {
        // Only the shoutout points action leads to the reset confirmation here.
        if (action == Amr.PointsAction.Shoutout) {
            LimitsResetDialog.display(getChildFragmentManager(), RESET_CONFIRM_DIALOG_TAG, LimitsResetDialog.ResetTextHolder.OutOfShoutout);
        }
    }

    @Override
    public void onResetConfirm(String dialogTag) {
        if (RESET_CONFIRM_DIALOG_TAG.equals(dialogTag)) {
            View anchorView;
            boolean animateAnchor = false;
            // The post screen is anchored on the card's edit button when the card is shown, else
            // on the post button. Only the post button case animates the anchor, and the fourth
            // argument is true here but false in every other call in this class.
            if (mShoutoutParent.getVisibility() == View.VISIBLE) {
                anchorView = btnShoutoutEdit;
            } else {
                anchorView = btnPost;
                animateAnchor = true;
            }
            // animateAnchor is assigned twice, so it cannot be captured by the anonymous class;
            // this final copy can.
            final boolean finalAnimateAnchor = animateAnchor;
            Amr.get().ifCurrentShoutoutActive(new Amr.IfCurrentShoutoutActive() {
                @Override
                public void active(MeShoutout shoutout) {
                    ShoutoutPostFragment.show(getFragmentManager(), anchorView, ShoutoutPostFragment.Mode.RePost, true, finalAnimateAnchor);
                }

                @Override
                public void inactive() {
                    ShoutoutPostFragment.show(getFragmentManager(), anchorView, ShoutoutPostFragment.Mode.Post, true, finalAnimateAnchor);
                }
            });
        }
    }

    @Override
    public void onShoutoutProviderStateChange(boolean requestingShoutout, boolean requestingAnything) {
        // The user-refresh flag clears only when the provider requests neither shoutouts nor
        // anything else. Every change then rechecks state with self=false.
        if (isRefreshRequested && !requestingShoutout && !requestingAnything) {
            isRefreshRequested = false;
        }
        verifyState(false);
    }

    @Override
    public void verifyState() {
        verifyState(false);
    }

    @Override
    public Loader<List<Shoutout>> onCreateLoader(int id, Bundle args) {
        // Set before the load starts so verifyState does not show the empty view during the first
        // load.
        isLoaderRequested = true;
        return new ShoutoutsLoader(getContext());
    }

    @Override
    public void onLoadFinished(Loader<List<Shoutout>> loader, List<Shoutout> data) {
        isLoaderRequested = false;
        mAdapter.update(data);
        verifyState(false);
        // The first time refresh is queued only after data arrives.
        uiHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, TIME_UPDATE_DELAY);
    }

    @Override
    public void onLoaderReset(Loader<List<Shoutout>> loader) {

    }

    @Override
    public boolean onMenuItemClick(MenuDialogFragment fragment, MenuItem item) {
        // Only menus from ShoutoutMenuDialog are handled; a missing shoutout or another item
        // returns false.
        if (fragment instanceof ShoutoutMenuDialog) {
            Shoutout shoutout = ((ShoutoutMenuDialog) fragment).getShoutout();
            if (shoutout != null) {
                switch (item.getItemId()) {
                    case R.id.menu_profile:
                        onShoutoutProfileClick(shoutout);
                        return true;
                    case R.id.menu_reply:
                        onShoutoutReplyClick(shoutout);
                        return true;
                    case R.id.menu_report:
                        onShoutoutReportClick(shoutout);
                        return true;
                }
            }
        }
        return false;
    }

    private void verifyState(boolean self) {
        // The whole check is posted to the root view so it runs on the main thread after the
        // current pass. Without a view it does nothing.
        final View affectView = getView();
        if (affectView != null) {
            affectView.post(mRefreshStatePostRunnable = new Runnable() {
                @Override
                public void run() {

                    // Empty means no items and no load in flight, so a running loader keeps the
                    // list shown.
                    final boolean needShowEmpty = mAdapter.getItemCount() == 0 && !isLoaderRequested;
                    AnimHelper.doAlpha(mEmptyView, needShowEmpty);
                    AnimHelper.doAlpha(mRefreshLayout, !needShowEmpty);

                    // && binds tighter than ||. So the spinner is on when the provider requests
                    // shoutouts, when a user refresh is pending, or when (self or empty) holds and
                    // the provider requests anything.
                    isRefreshing = (self || needShowEmpty) && ShoutoutProvider.get().isRequestingAnything() || ShoutoutProvider.get().isRequestingShoutouts() || isRefreshRequested;
                    Log.e(TAG, "isRefreshing: " + isRefreshing);
                    mRefreshLayout.removeCallbacks(mRefreshStateApplyRunnable);
                    mRefreshLayout.post(mRefreshStateApplyRunnable);

                    if (needShowEmpty) {
                        float offset = 0;
                        // Both pending empty-state runnables are removed first, so a delayed empty
                        // message cannot fade in after progress has resumed.
                        affectView.removeCallbacks(mStateProgressRunnable);
                        affectView.removeCallbacks(mStateEmptyRunnable);
                        if (isRefreshing) {
                            // Only the first progress pass records the time, so repeated checks
                            // while loading keep the original start.
                            if (mLastStateChangeTime == -1) {
                                mLastStateChangeTime = System.currentTimeMillis();
                            }
                            affectView.post(mStateProgressRunnable);
                        } else {
                            // When loading ends, the empty message shows after 2400 ms with offset
                            // 14. If progress had shown for at least 3000 ms, it shows at once
                            // with offset 0. Progress from t=0 to t=3500 gives delay 0.
                            long delay = 2400;
                            offset = 14;
                            if (mLastStateChangeTime != -1 && (System.currentTimeMillis() - mLastStateChangeTime) >= 3000) {
                                delay = 0;
                                offset = 0;
                            }
                            mLastStateChangeTime = -1;
                            affectView.postDelayed(mStateEmptyRunnable, delay);
                        }
                        mEmptySwipeRefresh.setState(isRefreshing ? ModernSwipeRefresh.State.PROGRESS : ModernSwipeRefresh.State.IDLE, offset);
                    } else {
                        // Once the list has items, the progress timer resets and the empty-state
                        // views are hidden.
                        mLastStateChangeTime = -1;
                        mEmptySwipeRefresh.stopAnimation();
                        AnimHelper.doAlpha(false, View.INVISIBLE, txtStateEmpty, btnGoToSettings);
                        AnimHelper.doAlpha(false, View.INVISIBLE, txtStateSearch);
                    }
                }
            });
        }
    }

    private void jumpToTop() {
        mList.smoothScrollToPosition(0);
    }

    private void updateTime() {
        // Refreshes the time label of every shoutout holder now bound in the list.
        Utils.forEachHolder(mList, new Utils.HolderCallback<ShoutoutAdapter.ShoutoutViewHolder>() {
            @Override
            public void perform(ShoutoutAdapter.ShoutoutViewHolder holder) {
                holder.updateTime();
            }

            @Override
            public boolean accept(RecyclerView.ViewHolder holder) {
                return holder instanceof ShoutoutAdapter.ShoutoutViewHolder;
            }
        });
        Amr.get().ifCurrentShoutoutActive(new Amr.IfCurrentShoutoutActive() {
            @Override
            public void active(MeShoutout shoutout) {
                // Suspended or already expired cards keep their status text. For a live card past
                // its lifetime, the profile shoutout is requested again and the status is set to
                // expired before the countdown text is redrawn.
                if (!shoutout.isExpired() && !shoutout.isSuspended()) {
                    if (PrettyFormat.isExpired(shoutout.getDateCreated(), shoutout.getLifeTime())) {
                        Amr.get().requestProfileShoutout();
                        Amr.get().setCurrentShoutoutStatus("expired");
                    }
                    txtShoutoutStatus.setText(PrettyFormat.profileShoutoutExpireTime(shoutout.getDateCreated(), shoutout.getLifeTime()));
                    txtShoutoutStatus.setTextColor(getResources().getColor(PrettyFormat.isCriticalExpire(shoutout.getDateCreated(), shoutout.getLifeTime()) ? R.color.shoutout_status_error_color : R.color.shoutout_status_normal_color));
                }
            }

            @Override
            public void inactive() {

            }
        });
        // Requeues itself, keeping the cycle going until a scroll or onStop removes the message.
        uiHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, TIME_UPDATE_DELAY);
    }

    private void verifyShoutout() {
        Amr.get().ifCurrentShoutoutActive(new Amr.IfCurrentShoutoutActive() {
            @Override
            public void active(final MeShoutout shoutout) {
                if (mShadow != null) {
                    mShadow.setTranslationY(0);
                }
                mShoutoutParent.setTranslationY(0);
                mShoutoutParent.setVisibility(View.VISIBLE);
                // Top padding is the card height plus 8 dp so the first row starts below the card,
                // and the spinner moves down by the same amount. With a 120 px card at density 2,
                // padding is 136, start 24 and end 200.
                int padding = getResources().getDimensionPixelSize(R.dimen.my_shoutout_height) + Utils.dp(getContext(), 8);
                mList.setPadding(mList.getPaddingLeft(), padding, mList.getPaddingRight(), mList.getPaddingBottom());
                mRefreshStartOffset = padding - Utils.dp(getContext(), 56);
                mRefreshEndOffset = padding + Utils.dp(getContext(), 32);
                txtShoutoutText.setText(shoutout.getText());

                // There are three card states. Suspended shows a learn-more action, expired offers
                // close and repost, and a live shoutout shows its countdown with edit.
                if (shoutout.isSuspended()) {
                    btnShoutoutClose.setVisibility(View.GONE);
                    btnShoutoutEdit.setText(R.string.learn_more);
                    txtShoutoutStatus.setText(R.string.inappropriate_content);
                    txtShoutoutStatus.setTextColor(getResources().getColor(R.color.shoutout_status_error_color));

                    imgShoutoutAttention.setVisibility(View.VISIBLE);
                    imgShoutoutQuotation.setVisibility(View.GONE);
                    imgShoutoutExpire.setVisibility(View.GONE);
                } else {
                    if (shoutout.isExpired()) {
                        btnShoutoutClose.setVisibility(View.VISIBLE);
                        btnShoutoutClose.setText(R.string.close);
                        btnShoutoutEdit.setText(R.string.repost);

                        txtShoutoutStatus.setText(R.string.expired);
                        txtShoutoutStatus.setTextColor(getResources().getColor(R.color.shoutout_status_error_color));

                        imgShoutoutAttention.setVisibility(View.GONE);
                        imgShoutoutQuotation.setVisibility(View.GONE);
                        imgShoutoutExpire.setVisibility(View.VISIBLE);
                    } else {
                        btnShoutoutClose.setVisibility(View.GONE);
                        btnShoutoutEdit.setText(R.string.edit_plain_text);

                        txtShoutoutStatus.setText(PrettyFormat.profileShoutoutExpireTime(shoutout.getDateCreated(), shoutout.getLifeTime()));
                        txtShoutoutStatus.setTextColor(getResources().getColor(PrettyFormat.isCriticalExpire(shoutout.getDateCreated(), shoutout.getLifeTime()) ? R.color.shoutout_status_error_color : R.color.shoutout_status_normal_color));
                        txtShoutoutStatus.setBackgroundResource(R.drawable.bg_shoutout_normal);

                        imgShoutoutAttention.setVisibility(View.GONE);
                        imgShoutoutQuotation.setVisibility(View.VISIBLE);
                        imgShoutoutExpire.setVisibility(View.GONE);
                    }
                }

                // One listener serves the card and both buttons. It captures this shoutout, so
                // verifyShoutout runs again on each profile shoutout change to rebind it.
                final View.OnClickListener o = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case R.id.btn_edit:
                            case R.id.my_shoutout_parent:
                                // Suspended opens the explanation dialog. Expired reposts if
                                // points allow, else shows the out-of-points dialog. Live opens
                                // edit mode anchored on the tapped view.
                                if (shoutout.isSuspended()) {
                                    new ShoutLearnMoreDialog().show(getFragmentManager(), ShoutLearnMoreDialog.TAG);
                                } else if (shoutout.isExpired()) {
                                    if (!Amr.get().isEnoughPoints(Amr.PointsAction.Shoutout)) {
                                        OutOfSimple.show(getFragmentManager(), Amr.PointsAction.Shoutout);
                                    } else {
                                        ShoutoutPostFragment.show(getFragmentManager(), v, ShoutoutPostFragment.Mode.RePost, false, false);
                                    }
                                } else {
                                    ShoutoutPostFragment.show(getFragmentManager(), v, ShoutoutPostFragment.Mode.Edit, false, false);
                                }
                                break;
                            case R.id.btn_close:
                                Amr.get().closeShoutout(shoutout.getHash());
                                break;
                        }
                    }
                };

                mShoutoutParent.setOnClickListener(o);
                btnShoutoutEdit.setOnClickListener(o);
                btnShoutoutClose.setOnClickListener(o);
            }

            @Override
            public void inactive() {
                // Clears the edit and close listeners, which still held the former shoutout.
                // Padding and spinner offsets return to the no-card values, -56 dp and 32 dp.
                btnShoutoutEdit.setOnClickListener(null);
                btnShoutoutClose.setOnClickListener(null);
                mShoutoutParent.setVisibility(View.GONE);
                if (mShadow != null) {
                    mShadow.setTranslationY(0);
                }
                mList.setPadding(mList.getPaddingLeft(), 0, mList.getPaddingRight(), mList.getPaddingBottom());
                mRefreshStartOffset = -Utils.dp(getContext(), 56);
                mRefreshEndOffset = Utils.dp(getContext(), 32);
            }
        });

        // Runs after either branch. Removing before posting leaves a single pending offset update.
        mRefreshLayout.removeCallbacks(mRefreshOffsetApplyRunnable);
        mRefreshLayout.post(mRefreshOffsetApplyRunnable);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // In the main pager this page starts beside the shown one, so its tips wait for the visit.
        if (isVisibleToUser && isResumed()) {
            // isResumed guards displayTips, which posts to getView() and needs the view to exist.
            displayTips();
        }
    }

    private void displayTips() {
        // Shows tips only when Amr allows them, the page is visible and no overlay is already set.
        // TipsRunnable builds the overlay later from the view's queue.
        if (Amr.get().displayShoutoutTips() && getUserVisibleHint()) {
            if (mCurrentTips == null) {
                getView().post(new TipsRunnable(this));
            }
        }
    }

    /**
     * Loader that reads ShoutoutProvider.getShoutouts on a background thread. onStartLoading
     * forces a load every time, so each restart reads again.
     */
    public static final class ShoutoutsLoader extends AsyncTaskLoader<List<Shoutout>> {

        public ShoutoutsLoader(Context context) {
            super(context);
        }

        @Override
        protected void onStartLoading() {
            super.onStartLoading();
            forceLoad();
        }

        @Override
        public List<Shoutout> loadInBackground() {
            return ShoutoutProvider.get().getShoutouts();
        }

    }
}
