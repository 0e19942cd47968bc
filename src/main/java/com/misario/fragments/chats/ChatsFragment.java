/*
 * Runs the chat list screen: a searchable list of matched users above a horizontal strip of
 * potential matches. Match users come from Amr, either its cached list or a list pushed through
 * onMatchListUpdate. They reach the adapter only through directAfterMatchesLoad, which then picks
 * the IDLE or EMPTY state. setState drives list and empty-view visibility, the swipe spinner
 * through a posted runnable, and the search bar. Each loadMatches also starts loader 100, whose
 * VotedListLoader fetches potential matches in the background; onLoadFinished fills the strip and
 * destroys the loader so the next start fetches afresh.
 */
package com.misario.fragments.chats;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.transition.TransitionManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnTextChanged;

import com.misario.Log;
import com.misario.R;
import com.misario.activity.ChatActivity;
import com.misario.core.Amr;
import com.misario.core.model.MatchUser;
import com.misario.core.model.RadarUser;
import com.misario.fragments.BaseNavigateFragment;
import com.misario.redesign.MainActivity;
import com.misario.redesign.components.chats.PotentialMatchAdapter;
import com.misario.redesign.usecases.VotedListUseCase;
import maestro123.easyapp.recycle.DividerItemDecoration;
import com.misario.utils.Utils;
import com.misario.view.AnimHelper;

import java.util.ArrayList;
import java.util.List;

import maestro123.easyapp.network.ApiError;
import maestro123.easyapp.recycle.BaseRecyclerAdapter;
import maestro123.easyapp.recycle.ModernRecyclerView;
import maestro123.easyapp.recycle.SpaceItemDecoration;
import maestro123.pxclean.base.UseCase;

import org.jetbrains.annotations.NotNull;

public class ChatsFragment extends BaseNavigateFragment implements Amr.OnMatchUsersUpdateListener, LoaderManager.LoaderCallbacks<Object> {

    public final static String TAG = ChatsFragment.class.getSimpleName();

    @BindView(R.id.list)
    ModernRecyclerView mList;
    @BindView(R.id.parent)
    ViewGroup mParent;
    @BindView(R.id.empty)
    View mEmpty;
    @BindView(R.id.no_search_results)
    View mEmptySearch;
    @BindView(R.id.search_parent)
    View mSearchParent;
    @BindView(R.id.refresh_layout)
    SwipeRefreshLayout mRefreshLayout;
    @BindView(R.id.edt_search)
    EditText mSearchEditText;

    @BindView(R.id.potential_matches_parent)
    ViewGroup mPotentialMatchesParent;
    @BindView(R.id.potential_matches_list)
    RecyclerView mPotentialMatchList;
    @BindView(R.id.txt_total_potential_matches)
    TextView txtPotentialMatchesCount;

    private ChatsAdapter mAdapter;
    private PotentialMatchAdapter mPotentialMatchAdapter;

    /**
     * Written only in setState and read later by the refresh runnable and by verifySearchEnable.
     */
    private State mState = State.IDLE;

    /**
     * Reads mState when it runs, not when it is posted, so several state changes before it runs
     * end in one setRefreshing call with the latest state.
     */
    private final Runnable mRefreshStateApplyRunnable = new Runnable() {
        @Override
        public void run() {
            mRefreshLayout.setRefreshing(mState == State.LOADING);
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.messages_fragment_view, container, false);
        ButterKnife.bind(this, view);

        mList.setAdapter(mAdapter = new ChatsAdapter(getContext()));
        mList.setLayoutManager(new LinearLayoutManager(getContext()));
        // Each divider is inset by 96dp on the left.
        mList.addItemDecoration(new DividerItemDecoration(getContext(), R.drawable.bg_messages_list_divider).setMargin(Utils.dp(getContext(), 96), 0, 0, 0));

        mAdapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener<MatchUser>() {
            @Override
            public void onItemClick(View view, MatchUser item, int position) {
                // Any exception while building or starting the chat intent is only printed, so a
                // failed tap leaves the screen as it is.
                try {
                    final Intent chatIntent = ChatActivity.createIntent(getContext(), item.getHash());
                    startActivity(chatIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        mRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.primary_color_messages));
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // On a swipe, isRefreshing is still true inside notForceLoad, so LOADING is
                // skipped. The IDLE or EMPTY state set there then posts setRefreshing(false),
                // which stops the spinner.
                loadMatches();
            }
        });

        mPotentialMatchList.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
        mPotentialMatchList.setAdapter(mPotentialMatchAdapter = new PotentialMatchAdapter());
        mPotentialMatchList.addItemDecoration(new SpaceItemDecoration(getContext())
                .setStyle(getContext(), 1, R.style.PotentialMatchesSpaceDecorationStyle));

        return view;
    }

    @OnTextChanged(value = R.id.edt_search, callback = OnTextChanged.Callback.AFTER_TEXT_CHANGED)
    void onSearchTextChanged(CharSequence text) {
        // Trimmed, so input of only spaces counts as empty and restores the full list.
        final String query = text.toString().trim();
        boolean hasItems;
        if (query.isEmpty()) {
            hasItems = mAdapter.filter("");
        } else {
            hasItems = mAdapter.filter(query);
        }
        // The no-results view fades in only when the filter leaves no rows; an empty query always
        // hides it.
        AnimHelper.doAlpha(mEmptySearch, !hasItems);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, so returning to the screen shows the cached list at once and asks
        // for fresh data.
        loadMatches();
    }

    @Override
    public void onStop() {
        super.onStop();

        mSearchEditText.clearFocus();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // speech recognizer result used as search query
        if (requestCode == 9999) {
            if (resultCode == Activity.RESULT_OK) {
                // Only the first recognised phrase is used. It filters the list directly and is
                // not written into the search field.
                ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                if (results != null && results.size() > 0) {
                    String voiceMessage = results.get(0);
                    if (!TextUtils.isEmpty(voiceMessage)) {
                        onSearchTextChanged(voiceMessage);
                    }
                }
            }
        }
    }

    @Override
    public String getToolbarTitle() {
        return getString(R.string.navigation_messages);
    }

    @OnClick(R.id.no_search_results_keep_searching)
    public void onKeepSearchingClick(View v) {
        // Acts only when hosted by MainActivity; in any other activity the button does nothing.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).navigateTo(0);
        }
    }

    @Override
    public void onMatchListUpdate(ArrayList<MatchUser> matchUsers) {
        directAfterMatchesLoad(matchUsers);
    }

    @Override
    public void onMatchListUpdateError(ApiError error) {
        // After a failed request the cached list is shown instead; this is skipped when the
        // fragment has no context.
        if (getContext() != null) {
            onMatchListUpdate(Amr.get().getMatchUsers());
        }
    }

    @Override
    public void onToolbarMenuInflated(Menu menu) {
        super.onToolbarMenuInflated(menu);

        // Re-applies the search bar visibility for the current state each time the toolbar menu is
        // inflated.
        verifySearchEnable();
    }

    @Override
    public void onConnectionChange(boolean isConnected) {
        super.onConnectionChange(isConnected);

        // Only gaining a connection reloads; losing it keeps the current list.
        if (isConnected) {
            loadMatches();
        }
    }

    /**
     * Shows cached users, requests fresh ones, then starts the potential-match loader. initLoader
     * would reuse an existing loader with id 100, which onLoadFinished prevents by destroying it.
     */
    private void loadMatches() {
        notForceLoad();
        Amr.get().requestMatchUsers();
        getLoaderManager().initLoader(100, null, this);
    }

    private void notForceLoad() {
        if (getActivity() != null && mRefreshLayout != null) {
            // A non-empty cache is shown and the method ends. With an empty cache the list is
            // first set to EMPTY, then switched to LOADING unless a swipe refresh is already
            // running.
            if (!afterMatchesLoad(Amr.get().getMatchUsers())) {
                if (!mRefreshLayout.isRefreshing()) {
                    Amr.get().requestMatchUsers();
                    setState(State.LOADING);
                }
            }
        }
    }

    private boolean afterMatchesLoad(ArrayList<MatchUser> matchUsers) {
        // Null and empty lists both clear the adapter and return false.
        if (matchUsers != null && matchUsers.size() > 0) {
            directAfterMatchesLoad(matchUsers);
            return true;
        } else {
            directAfterMatchesLoad(null);
        }
        return false;
    }

    private void directAfterMatchesLoad(List<MatchUser> matchUsers) {
        // Null until onCreateView has run, so updates arriving before then are dropped.
        if (mAdapter != null) {
            mAdapter.updateOrigin(matchUsers);
            // The state follows the adapter's count after the update, not the size of the list
            // passed in.
            boolean hasItems = mList.getAdapter() != null && mList.getAdapter().getItemCount() != 0;
            setState(hasItems ? State.IDLE : State.EMPTY);
        }
    }

    /**
     * mState is stored first because the posted runnable and verifySearchEnable both read it.
     */
    public void setState(State state) {
        mState = state;

        switch (state) {
            case IDLE:
                AnimHelper.doAlpha(mList, true);
                AnimHelper.doAlpha(mEmpty, false);
                break;
            case EMPTY:
                AnimHelper.doAlpha(mList, false);
                AnimHelper.doAlpha(mEmpty, true);
                break;
            case LOADING:
                AnimHelper.doAlpha(mList, false);
                AnimHelper.doAlpha(mEmpty, false);
                break;
            // REFRESHING changes no visibility and leaves the search bar as it was. The spinner
            // still stops, since only LOADING turns it on.
            case REFRESHING:
                break;
        }
        updateRefreshState();
        verifySearchEnable();
    }

    private void verifySearchEnable() {
        switch (mState) {
            case IDLE:
                mSearchParent.setVisibility(View.VISIBLE);
                break;
            case EMPTY:
                mSearchParent.setVisibility(View.GONE);
                break;
            case LOADING:
                mSearchParent.setVisibility(View.GONE);
                break;
        }
    }

    private void updateRefreshState() {
        // Removing any pending post first keeps at most one runnable queued.
        mRefreshLayout.removeCallbacks(mRefreshStateApplyRunnable);
        mRefreshLayout.post(mRefreshStateApplyRunnable);
    }

    @Override
    public int getNavigationId() {
        return 1;
    }

    @Override
    public int getToolbarMenuResource() {
        return R.menu.match_list_menu;
    }

    public enum State {IDLE, EMPTY, LOADING, REFRESHING}


    @Override
    public Loader<Object> onCreateLoader(int id, @Nullable Bundle args) {
        // The id is ignored; each loader created here starts at offset 0.
        return new VotedListLoader(getContext(), 0);
    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object result) {
        switch (loader.getId()) {
            case 100:
                // Any other result, such as null, leaves the strip collapsed and unchanged.
                if (result instanceof List) {
                    mPotentialMatchAdapter.setItems((List<RadarUser>) result, null);
                    // Shows -1 when the use case never reported a total count.
                    txtPotentialMatchesCount.setText("" + ((VotedListLoader) loader).getTotalCount());

                    // The delayed transition animates the strip growing from its current height to
                    // WRAP_CONTENT.
                    TransitionManager.beginDelayedTransition(mParent);
                    final ViewGroup.LayoutParams layoutParams = mPotentialMatchesParent.getLayoutParams();
                    layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    mPotentialMatchesParent.setLayoutParams(layoutParams);
                }
                break;
        }
        Log.e(TAG, "loader result: " + result);
        // Destroying the loader after each result lets the next initLoader with id 100 start a new
        // load instead of redelivering this result.
        getLoaderManager().destroyLoader(loader.getId());
    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {

    }

    /**
     * Loads one batch of potential matches off the main thread and keeps the total count reported
     * during the load for onLoadFinished to read.
     */
    public static class VotedListLoader extends AsyncTaskLoader<Object> {

        private int mOffset;
        /**
         * -1 means no total count has been reported.
         */
        private int mTotalCount = -1;

        public VotedListLoader(Context context, int offset) {
            super(context);

            mOffset = offset;
        }

        @Override
        protected void onStartLoading() {
            super.onStartLoading();

            // AsyncTaskLoader does not begin loading on its own, so each start forces a new
            // loadInBackground run.
            forceLoad();
        }

        @Override
        public Object loadInBackground() {
            VotedListUseCase.VotedListParams params = new VotedListUseCase.VotedListParams("to_me", "back", 20, mOffset);
            // Only the total-count callback does anything. The list itself comes from the return
            // value of executeLock, which becomes the loader result.
            VotedListUseCase.VotedListUseCaseCallback callback = new VotedListUseCase.VotedListUseCaseCallback<List<RadarUser>>() {

                @Override
                public void onComplete(@NotNull UseCase type, @Nullable UseCase.Params params, @Nullable List<RadarUser> result) {
                }

                @Override
                public void onError(@NotNull UseCase type, @Nullable UseCase.Params params, @NotNull ApiError error) {
                }

                @Override
                public void onStart(@NotNull UseCase type, @Nullable UseCase.Params params) {
                }

                @Override
                public void onTotalCountChanged(int totalCount) {
                    mTotalCount = totalCount;
                    Log.e(TAG, "totalCount: " + totalCount);
                }
            };
            return new VotedListUseCase().executeLock(params, callback);
        }

        public int getTotalCount() {
            return mTotalCount;
        }
    }

}
