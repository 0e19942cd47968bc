/*
 * Runs one chat conversation: a message list fed by ChatProvider, an input bar that can switch
 * between text entry and a GIF search strip, an attach frame with image, sticker and GIF buttons,
 * and a full-screen pager for browsing image and GIF messages. Keyboard height reported by
 * SizeNotifierFrameLayout drives a toggle panel below the input, which takes the keyboard's place
 * when the attach panel is shown. Flags such as isKeyboardOpen, isGifFrameVisible,
 * isAttachFrameVisible, isImagesPagerVisible and mCurrentInputType are shared by the toggle
 * methods, and each toggle returns early when asked for the state it already has. Arguments are
 * read in onCreate, views are wired in onViewCreated, and ChatProvider listeners and the
 * active-chat mark are added and removed in the start/stop and resume/pause callbacks.
 */
package com.misario.fragments.chats;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.misario.AmorettoApplication;
import com.misario.Log;
import com.misario.R;
import com.misario.activity.AmrProfileActivity;
import com.misario.activity.ChatActivity;
import com.misario.core.Amr;
import com.misario.core.AmrApi;
import com.misario.core.Analytics;
import com.misario.core.ChatProvider;
import com.misario.core.ErrorKeys;
import com.misario.core.model.MatchUser;
import com.misario.core.model.Shoutout;
import com.misario.core.model.Sticker;
import com.misario.core.model.UserInfo;
import com.misario.fragments.BaseFragment;
import com.misario.fragments.ChatAttachFragment;
import com.misario.fragments.FlagFragment;
import com.misario.fragments.GifImagePreviewFragment;
import com.misario.fragments.ImagePreviewFragment;
import com.misario.fragments.SimpleImagePreviewFragment;
import com.misario.fragments.chats.holders.MessageImageHolder;
import com.misario.gcm.GCMIntentService;
import com.misario.redesign.utils.ExtensionsKt;
import com.misario.utils.ChatItemAnimator;
import com.misario.utils.CircleTransform;
import com.misario.utils.EmailValidator;
import com.misario.utils.FlagHelper;
import com.misario.utils.ReqCode;
import com.misario.utils.TimeUtils;
import com.misario.utils.TouchScaleListener;
import com.misario.utils.Utils;
import com.misario.view.AnimHelper;
import com.misario.view.MsgDecoration;
import com.misario.view.inner.InnerBuilder;

import giphy.GifRecyclerAdapter;
import giphy.GiphyData;
import giphy.GiphyLoader;

import java.util.ArrayList;

import maestro.fastline.data.sql.FastlineSql;
import maestro.fastline.data.sql.Query;

import maestro123.easyapp.ProgressDialogFragment;
import maestro123.easyapp.network.ApiError;
import maestro123.easyapp.network.ApiRequest;
import maestro123.easyapp.recycle.BaseRecyclerAdapter;
import maestro123.easyapp.recycle.ModernRecyclerView;
import maestro123.easyapp.recycle.SpaceItemDecoration;
import maestro123.easyapp.submit.SubmitData;
import maestro123.easyapp.view.SizeNotifierFrameLayout;

/**
 * Receives user-removal events from Amr, image and sticker picks from the attach panel, GIF search
 * results from the loader, scroll and shoutout callbacks from ChatAdapter, and list and shoutout
 * events from ChatProvider.
 */
public class ChatFragment extends BaseFragment implements Amr.OnUserRemovedListener, ChatAttachFragment.OnAttachEventListener, LoaderManager.LoaderCallbacks<Object>, ChatAdapter.AdditionalDelegate, ChatProvider.OnAdditionalEventsListener {

    public static final String TAG = ChatFragment.class.getSimpleName();

    /**
     * What-code of the handler messages whose obj is the GIF search string typed by the user.
     */
    private static final int MSG_POST = 0;

    /**
     * Only loader id this fragment handles; onCreateLoader returns null and onLoadFinished does
     * nothing for any other id.
     */
    private static final int GIF_SEARCH_LOADER_ID = 0;

    public static final String ARG_CHAT_USER = "chatUser";
    public static final String ARG_SHOUTOUT_HASH = "shoutoutHash";
    /**
     * Key under which postGifQuery stores the search text in mGifPostBundle and onCreateLoader
     * reads it back.
     */
    private static final String ARG_QUERY = "query";

    /**
     * Tints for the image and sticker tab buttons; the selected colour marks the attach page
     * currently shown.
     */
    private static final int TAB_NORMAL_COLOR = Color.parseColor("#a5aec2");
    private static final int TAB_SELECTED_COLOR = Color.parseColor("#2db3c3");
    /**
     * Returned from getToolbarIconColor for the toolbar icons.
     */
    private static final int TAB_ICON_COLOR = Color.parseColor("#5f6470");

    /**
     * Runs on the main looper, so postGifQuery and the loader it starts are always driven from the
     * UI thread even when queued from the text watcher.
     */
    private final Handler mPostHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            // Only MSG_POST is handled; other what-codes are ignored.
            super.handleMessage(msg);
            final int what = msg.what;
            switch (what) {
                case MSG_POST:
                    // The cast relies on afterTextChanged putting the editable's String into
                    // msg.obj.
                    postGifQuery((String) msg.obj);
                    break;
            }
        }
    };

    private EditText mEdit;
    private ModernRecyclerView mList;
    private ModernRecyclerView mGifList;
    private ChatAdapter mAdapter;
    private View mEmptyView;
    private TextView mEmptyTitle;
    private TextView mEmptyTagLine;
    private TextView mEmptyMatchTime;
    private ImageView mEmptyImage;
    private ProgressBar mFirstTimeProgress;

    private SizeNotifierFrameLayout mSizeNotifierFrameLayout;

    private ValueAnimator mToggleParentAnimator;
    private ValueAnimator mGifFrameAnimator;
    private ValueAnimator mAttachFrameAnimator;
    private ValueAnimator mInputTypeAnimator;

    private String mUserHash;
    private String mShoutoutHash;
    private MatchUser mMatchUser;
    private Shoutout mShoutout;
    private UserInfo mUserInfo;
    /**
     * Last positive keyboard height in pixels; restored from preferences in onCreate, saved in
     * onStart and onStop, and used by toggle as the height of the attach panel.
     */
    private int mLastKeyboardSize = 0;
    private boolean isKeyboardOpen = false;
    private boolean isGifFrameVisible = false;
    private boolean isAttachFrameVisible = false;
    /**
     * Set by onListRequestFinish; until then mEmptyVerifier keeps the empty view hidden for a
     * match whose chat was never requested.
     */
    private boolean isInitialListRequested = false;
    /**
     * Snapshot of isKeyboardOpen taken in onPause so onResume can reopen the keyboard.
     */
    private boolean isKeyboardOpenedBeforePause = false;

    private View mSendParent;
    private View mAttachFrame;
    private View mGifListParent;
    private View mGifProgress;
    private View mGifNoResultsParent;
    private View mGifErrorLoadParent;
    private ImageView mGifPoweredIcon;

    /**
     * Panel under the input bar whose height is animated to match the keyboard so the attach
     * content can replace it.
     */
    private View mToggleParent;
    private View btnSend;
    private ImageView btnAttach;
    private ImageView btnAttachGif;
    private ImageView btnAttachImage;
    private ImageView btnAttachSticker;

    private LinearLayoutManager mLayoutManager;
    private LinearLayoutManager mGifLayoutManager;

    private GifRecyclerAdapter mGifAdapter;

    /**
     * Reused for every GIF query; only the ARG_QUERY entry is overwritten.
     */
    private Bundle mGifPostBundle;

    private View mBtnSendParent;

    private ViewPager mImagesPager;
    private ChatImagesPagerAdapter mImagesAdapter;
    private View mImagesPagerParent;
    private View btnCloseImagesPager;

    /**
     * View the image pager's circular reveal grows from and shrinks back to; cleared once the
     * pager closes.
     */
    private View mPagerAnchorView;

    /**
     * Text the user had typed before switching to GIF search, put back when the input returns to
     * Text mode.
     */
    private String mMessageText;

    /**
     * Null until the first toggleInputType call, so the first switch to either mode always runs.
     */
    private InputType mCurrentInputType;

    /**
     * Called with the current keyboard height (0 when hidden); the return value comes back true
     * only when this call collapsed the toggle panel instead of moving the send bar.
     */
    private final SizeNotifierFrameLayout.SizeNotifierFrameLayoutDelegate mSizeDelegate = new SizeNotifierFrameLayout.SizeNotifierFrameLayoutDelegate() {
        @Override
        public boolean onSizeChanged(int keyboardHeight, boolean isWidthGreater) {
            // Only positive heights are kept, so a keyboard closing (height 0) does not wipe the
            // size toggle needs later.
            if (keyboardHeight > 0) {
                mLastKeyboardSize = keyboardHeight;
            }

            final boolean nowKeyboardOpen = keyboardHeight > 0;
            try {
                // With no messages, the empty view is shown only when the keyboard is closed and
                // the verifier allows it, so it never sits behind an open keyboard.
                if (mAdapter == null || mAdapter.getItemCount() == 0) {
                    mEmptyView.setVisibility(keyboardHeight <= 0 && mEmptyVerifier.canShowEmptyView() ? View.VISIBLE : View.GONE);
                }

                if (keyboardHeight > 0) {
                    // Only on the closed-to-open transition is the attach frame closed, and
                    // without collapsing, since the keyboard now fills that space.
                    if (nowKeyboardOpen != isKeyboardOpen) {
                        toggleAttachFrame(false, false);
                    }
                    // If the toggle panel is still open when the keyboard appears it is zeroed at
                    // once; the early return skips the margin update for this pass, while the
                    // finally block still records the keyboard as open.
                    if (mToggleParent.getMeasuredHeight() > 0) {
                        mToggleParent.getLayoutParams().height = 0;
                        mToggleParent.requestLayout();
                        return true;
                    }

                }
                // Otherwise the send bar is pushed up by the keyboard height, or back to 0 when
                // the keyboard is hidden.
                final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mSendParent.getLayoutParams();
                params.bottomMargin = keyboardHeight;
            } finally {
                // In finally so the state is updated on every path, including the early return
                // above.
                isKeyboardOpen = nowKeyboardOpen;
            }
            return false;
        }
    };

    /**
     * Builds the pager list from the unbroken run of same-type messages around the tapped one, so
     * the user can swipe through neighbouring images.
     */
    private final MessageImageHolder.OnMessageImageClickListener mMessageImageClickListener = new MessageImageHolder.OnMessageImageClickListener() {
        @Override
        public void onMessageImageClick(View v, com.misario.core.model.Message m, String url, int adapterPosition) {
            final ArrayList<Pair<String, com.misario.core.model.Message>> items = new ArrayList<>();

            int selectionIndex = adapterPosition;
            int previousIndex = adapterPosition;
            int nextIndex = adapterPosition;
            // Walks backwards, inserting at the front to keep list order. Example: tapping
            // position 5 with positions 3 and 4 of the same type adds 4 then 3 at index 0, giving
            // [3, 4].
            while (previousIndex > -1 && mAdapter.isPreviousSameType(previousIndex)) {
                com.misario.core.model.Message msg = mAdapter.getItem(--previousIndex);
                items.add(0, Pair.create(mAdapter.obtainImageSource(msg, false), msg));
            }
            // The tapped image's index in the list equals the number of earlier items found; in
            // the example above it is 2.
            selectionIndex = items.size();
            // The tapped message uses the url handed over by its holder rather than
            // obtainImageSource.
            items.add(Pair.create(url, m));
            // Walks forward the same way, appending after the tapped item.
            while (nextIndex < mAdapter.getItemCount() && mAdapter.isNextSameType(nextIndex)) {
                com.misario.core.model.Message msg = mAdapter.getItem(++nextIndex);
                items.add(Pair.create(mAdapter.obtainImageSource(msg, false), msg));
            }

            // A new adapter is built on every tap from the child fragment manager, replacing any
            // earlier gallery.
            mImagesAdapter = new ChatImagesPagerAdapter(getChildFragmentManager(), items);
            mImagesPager.setAdapter(mImagesAdapter);
            // Jumps straight to the tapped image without a scroll animation.
            mImagesPager.setCurrentItem(selectionIndex, false);

            mPagerAnchorView = v;
            toggleImagesPager(mPagerAnchorView, true);
        }
    };

    /**
     * Result handler for the block request started from the menu; on success match users are
     * re-requested and this user is deleted locally.
     */
    private final ApiRequest.OnRequestEventListener mBlockRequestListener = new ApiRequest.SimpleRequestEventListener() {

        @Override
        public void onRequestFinishSuccessful(final ApiRequest apiRequest, final Object response) {
            super.onRequestFinishSuccessful(apiRequest, response);
            Amr.get().requestMatchUsers();
            Amr.get().deleteUser(mUserHash);
            try {
                // Dismissal is wrapped so any exception it throws is only printed and does not
                // escape the network callback.
                ProgressDialogFragment.dismiss(getChildFragmentManager(), BLOCK_PROGRESS_DIALOG);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onRequestFail(final ApiRequest apiRequest, final ApiError error) {
            super.onRequestFail(apiRequest, error);
            // Shows the error for the failed request before dismissing the progress dialog.
            ErrorKeys.showError(getContext(), error);
            try {
                ProgressDialogFragment.dismiss(getChildFragmentManager(), BLOCK_PROGRESS_DIALOG);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Builds the fragment with the chat user hash; the shoutout hash is stored only when
     * non-empty, so loadShoutout's containsKey check treats an empty value as no shoutout.
     */
    public static ChatFragment create(String chatUser, String shoutoutHash) {
        final ChatFragment fragment = new ChatFragment();
        final Bundle args = new Bundle(2);
        args.putString(ARG_CHAT_USER, chatUser);
        if (!TextUtils.isEmpty(shoutoutHash))
            args.putString(ARG_SHOUTOUT_HASH, shoutoutHash);
        fragment.setArguments(args);
        return fragment;
    }

    public static ChatFragment create(Intent intent) {
        // Reads the same ARG_ keys as intent extras, so an intent built with them can be forwarded
        // directly.
        return create(intent.getStringExtra(ARG_CHAT_USER), intent.getStringExtra(ARG_SHOUTOUT_HASH));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires arguments from create; mUserHash identifies the chat everywhere else in this
        // class.
        mUserHash = getArguments().getString(ARG_CHAT_USER);
        // Local user info for the chat partner; may be null, in which case avatar and empty-view
        // setup in onViewCreated are skipped.
        mUserInfo = FastlineSql.get().get(UserInfo.class, mUserHash);

        // Runs before onViewCreated so mShoutout is ready when the adapter is built.
        loadShoutout();

        Analytics.Screen("Individual Chat", savedInstanceState);
        // Restores the saved keyboard height, falling back to the current value of 0 when nothing
        // is stored.
        mLastKeyboardSize = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt(PREF_KEYBOARD_SIZE, mLastKeyboardSize);
    }

    /**
     * A shoutout is used only while no messages exist for this shoutout and user; once any do, the
     * hash and object are cleared and the chat behaves as a normal chat. Example: a count of 0
     * loads the Shoutout row, a count of 3 sets both to null.
     */
    private void loadShoutout() {
        if (getArguments().containsKey(ARG_SHOUTOUT_HASH)) {
            mShoutoutHash = getArguments().getString(ARG_SHOUTOUT_HASH);
            final long l = FastlineSql.get().countOf(com.misario.core.model.Message.class, Query.Create().Where().ColumnEquals("shoutout_hash", mShoutoutHash).And().ColumnEquals("user_hash", mUserHash).build());
            if (l <= 0l) {
                mShoutout = FastlineSql.get().get(Shoutout.class, mShoutoutHash);
                // Without stored user info, the partner's info is built from the shoutout so name
                // and photo can still be shown.
                if (mUserInfo == null && mShoutout != null) {
                    mUserInfo = UserInfo.fromShoutout(mShoutout);
                }
            } else {
                mShoutoutHash = null;
                mShoutout = null;
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.chat_one_fragment_view, container, false);
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The semi-transparent white toolbar lets the chat background show through.
        getToolbar().setBackgroundColor(Color.parseColor("#99ffffff"));
        // The layout's background must be a LayerDrawable with a pattern layer; the cast and
        // setAlpha depend on it. Alpha 5 out of 255 leaves the pattern barely visible.
        final LayerDrawable layerDrawable = (LayerDrawable) view.getBackground();
        final Drawable pattern = layerDrawable.findDrawableByLayerId(R.id.pattern);
        pattern.setAlpha(5);

        mEdit = (EditText) view.findViewById(R.id.edit_text);
        mList = (ModernRecyclerView) view.findViewById(R.id.list);
        mGifList = (ModernRecyclerView) view.findViewById(R.id.gif_list);
        mList.setHasFixedSize(true);
        mSizeNotifierFrameLayout = (SizeNotifierFrameLayout) view.findViewById(R.id.chat_parent);
        mSendParent = view.findViewById(R.id.send_parent);
        mAttachFrame = view.findViewById(R.id.attach_frame);
        mToggleParent = view.findViewById(R.id.chat_toggle_parent);
        mBtnSendParent = view.findViewById(R.id.btn_send_parent);
        mGifListParent = view.findViewById(R.id.gif_list_parent);

        btnSend = view.findViewById(R.id.btn_send);
        btnAttach = (ImageView) view.findViewById(R.id.btn_attach);
        btnAttachGif = (ImageView) view.findViewById(R.id.btn_attach_gif);
        btnAttachImage = (ImageView) view.findViewById(R.id.btn_attach_image);
        btnAttachSticker = (ImageView) view.findViewById(R.id.btn_attach_sticker);
        mEmptyView = view.findViewById(R.id.empty);
        mEmptyTitle = (TextView) view.findViewById(R.id.empty_title);
        mEmptyTagLine = (TextView) view.findViewById(R.id.empty_tag_line);
        mEmptyMatchTime = (TextView) view.findViewById(R.id.empty_match_time);
        mEmptyImage = (ImageView) view.findViewById(R.id.empty_image);
        mFirstTimeProgress = (ProgressBar) view.findViewById(R.id.first_time_progress);
        mGifProgress = view.findViewById(R.id.gif_load_progress);
        mGifErrorLoadParent = view.findViewById(R.id.gif_error_load_parent);
        mGifNoResultsParent = view.findViewById(R.id.gif_no_results_parent);
        mGifPoweredIcon = (ImageView) view.findViewById(R.id.giphy_icon);

        mImagesPager = (ViewPager) view.findViewById(R.id.chat_image_pager);
        mImagesPagerParent = view.findViewById(R.id.chat_image_pager_parent);
        btnCloseImagesPager = view.findViewById(R.id.btn_close_images);

        mImagesPager.setPageMargin(Utils.dp(getContext(), 8));
        btnCloseImagesPager.setOnTouchListener(new TouchScaleListener());
        btnCloseImagesPager.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleImagesPager(mPagerAnchorView, false);
            }
        });

        // The watcher re-runs verifyState on every edit and, in GIF mode, queues searches.
        mEdit.addTextChangedListener(mEditWatcher);
        mSizeNotifierFrameLayout.setDelegate(mSizeDelegate);

        mLayoutManager = new LinearLayoutManager(getContext());
        // stackFromEnd makes a short conversation sit at the bottom, next to the input bar.
        mLayoutManager.setStackFromEnd(true);

        mAdapter = new ChatAdapter(getContext(), getChildFragmentManager(), mUserHash);
        mAdapter.setAdditionalDelegate(this);
        mAdapter.setImageClickListener(mMessageImageClickListener);
        // Registers for ChatProvider events before loading cached messages; onStart and onStop add
        // and remove the same listener on every start/stop cycle.
        ChatProvider.get().addAdditionalEventListener(mUserHash, this);
        // Fills the list with messages already held by ChatProvider; newer ones are requested in
        // onActivityCreated.
        mAdapter.update(ChatProvider.get().getMessages(mUserHash));
        if (mShoutout != null) {
            mAdapter.setShoutout(mShoutout);
        }

        mMatchUser = Amr.get().getMatchUser(mUserHash);
        // The first-time spinner shows only for a match whose chat was never requested and which
        // has no messages yet; onListRequestFinish hides it.
        mFirstTimeProgress.setVisibility(mMatchUser != null && !mMatchUser.isChatRequested() && mAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);

        // Draws date headers and the partner avatar beside messages; the Picasso calls below load
        // the avatar straight into it.
        final MsgDecoration msgDecoration = new MsgDecoration(getContext(), R.style.TextDecorationStyle);
        msgDecoration.setHeaderStartOffset(Utils.dp(getContext(), 24));
        msgDecoration.setStyle(getContext(), 1, R.style.MessageSpaceStyle);
        msgDecoration.setListReference(mList);

        mList.setLayoutManager(mLayoutManager);
        mList.setItemAnimator(new ChatItemAnimator());
        mList.addItemDecoration(msgDecoration);
        // The verifier decides whether an empty adapter may show the empty view; see
        // mEmptyVerifier.
        mList.setEmptyView(mEmptyView, mEmptyVerifier);
        mList.setAdapter(mAdapter);

        // GIF results scroll horizontally in a strip above the input.
        mGifLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        mGifAdapter = new GifRecyclerAdapter(getContext());

        mGifList.addItemDecoration(new SpaceItemDecoration(getContext()).setStyle(getContext(), 1, R.style.GifListSpace));
        mGifList.setLayoutManager(mGifLayoutManager);
        mGifList.setAdapter(mGifAdapter);
        // Tapping a GIF sends it right away and closes the GIF frame, which also switches the
        // input back to text.
        mGifAdapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener<GiphyData>() {
            @Override
            public void onItemClick(final View v, final GiphyData data, final int position) {
                ChatProvider.get().SendGif(mUserHash, mShoutoutHash, data);
                toggleGifFrame(false);
            }
        });

        if (mUserInfo != null) {
            final int dd = getResources().getDimensionPixelSize(R.dimen.chat_profile_icon_size);
            // The system user gets a fixed avatar and the whole send bar is hidden, so that chat
            // cannot be replied to.
            if (Utils.isSystemUser(mUserHash)) {
                AmorettoApplication.picasso.load(R.drawable.system_user_avatar)
                        .resize(dd, dd)
                        .transform(new CircleTransform(getContext(), R.style.ChatIconCircleTransform))
                        .into(msgDecoration);
                mSendParent.setVisibility(View.GONE);
            } else {
                // The gender-based circle drawable serves as placeholder and error image for the
                // avatar.
                final Utils.Sex sex = Utils.Sex.ofChar(mUserInfo.getGender());
                final Drawable errorDrawable = Utils.getVectorDrawable(getContext(), sex.getCircleResource());
                final String iconUri = Utils.resolvePhoto(mUserInfo);
                if (!TextUtils.isEmpty(iconUri)) {
                    AmorettoApplication.picasso.load(iconUri)
                            .resize(dd, dd)
                            .centerCrop()
                            .transform(new CircleTransform(getContext(), R.style.ChatIconCircleTransform))
                            .error(errorDrawable)
                            .placeholder(errorDrawable)
                            .into(msgDecoration);
                } else {
                    // With no photo URI the fallback is handed to the decoration through its
                    // failure callback, the same path a failed load takes.
                    msgDecoration.onBitmapFailed(null, errorDrawable);
                }
            }

            // Tapping the empty-state picture opens the partner profile.
            mEmptyImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openAccountInfo();
                }
            });
            // Called only inside this block because verifyEmpty reads mUserInfo without a null
            // check.
            verifyEmpty();
        }

        final Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openAccountInfo();
                }
            });
        }

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field only refreshes the button state; otherwise the text is sent with
                // the current shoutout hash (null for a plain chat), cleared, and the list
                // scrolled to the end.
                if (TextUtils.isEmpty(mEdit.getText().toString())) {
                    verifyState();
                } else {
                    ChatProvider.get().SendText(mUserHash, mShoutoutHash, mEdit.getText().toString());
                    mEdit.setText(null);
                    jumpToBottom();
                }
            }
        });

        btnAttach.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the GIF frame is open the attach button shows a close icon, so a tap
                // closes the GIF frame instead of opening the attach frame.
                if (isGifFrameVisible) {
                    toggleGifFrame(false);
                } else {
                    toggleAttachFrame(!isAttachFrameVisible);
                }
            }
        });

        btnAttachGif.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleGifFrame(!isGifFrameVisible);
            }
        });
        btnAttachImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches the attach panel to images; toggle(false) opens the panel at keyboard
                // height and hides the keyboard.
                setAttachState(ChatAttachFragment.State.Image);
                toggle(false);
            }
        });
        btnAttachSticker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same as the image button but selects the sticker page.
                setAttachState(ChatAttachFragment.State.Sticker);
                toggle(false);
            }
        });

        // Keeps the tab tints in step with swipes inside the attach panel: page 0 is images, page
        // 1 stickers. Wired only if the attach fragment already exists at this point.
        final ChatAttachFragment fragment = (ChatAttachFragment) getChildFragmentManager().findFragmentByTag(ChatAttachFragment.TAG);
        if (fragment != null) {
            fragment.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    super.onPageSelected(position);
                    switch (position) {
                        case 0:
                            btnAttachImage.setColorFilter(TAB_SELECTED_COLOR);
                            btnAttachSticker.setColorFilter(TAB_NORMAL_COLOR);
                            break;
                        case 1:
                            btnAttachImage.setColorFilter(TAB_NORMAL_COLOR);
                            btnAttachSticker.setColorFilter(TAB_SELECTED_COLOR);
                            break;
                    }
                }
            });
        }

        mList.addOnItemTouchListener(msgDecoration);
        mList.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                if (mList.getChildCount() == 0) {
                    return;
                }
                // When the first visible row is within the top five, older messages before that
                // row's message are requested. Example: a first visible position of 3 loads "back"
                // from the message at position 3.
                final int position = mList.getChildAdapterPosition(mList.getChildAt(0));
                if (position != RecyclerView.NO_POSITION && position < 5) {
                    final com.misario.core.model.Message message = mAdapter.getItem(position);
                    ChatProvider.get().LoadAdditionalMessages(message.getChatUserHash(), message.getHash(), "back", true);
                }

                Log.e(TAG, "onScrollStateChange: " + newState);
                // Passes the scroll state on to the decoration.
                msgDecoration.onScrollStateChange(newState);
            }
        });

        // Tapping the avatar drawn by the decoration opens the partner profile.
        msgDecoration.setOnIconClickListener(new MsgDecoration.OnIconClickListener() {
            @Override
            public void onIconClick() {
                openAccountInfo();
            }
        });
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Clears any pending notification for this chat and requests newer messages ("forward")
        // with no anchor message.
        GCMIntentService.removeNotification(getContext(), mUserHash);
        ChatProvider.get().LoadAdditionalMessages(mUserHash, null, "forward", false);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case ReqCode.USER_PROFILE:
                // A profile screen can return a shoutout hash: the same hash changes nothing, a
                // different one first removes the current shoutout from the adapter, and with no
                // current shoutout the new one is just loaded.
                if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("shoutout_hash")) {
                    final String h = data.getStringExtra("shoutout_hash");
                    if (mShoutoutHash != null) {
                        if (mShoutoutHash.equals(h)) {
                            return;
                        } else {
                            mAdapter.removeCurrentShoutout();
                        }
                    }
                    // Written into the arguments so loadShoutout picks it up; loadShoutout may
                    // still drop it if messages already exist for it.
                    getArguments().putString(ARG_SHOUTOUT_HASH, data.getStringExtra("shoutout_hash"));
                    loadShoutout();
                    // The adapter is refreshed only when the shoutout actually loaded from the
                    // database.
                    if (mShoutout != null) {
                        mAdapter.setShoutout(mShoutout);
                        mAdapter.notifyDataSetChanged();
                    }
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A shoutout chat whose shoutout is missing or expired shows an error and closes; the
        // return skips marking the chat active.
        if (!TextUtils.isEmpty(mShoutoutHash)) {
            if (mShoutout == null) {
                displayShoutoutError();
                if (getActivity() instanceof ChatActivity) {
                    ((ChatActivity) getActivity()).finishWithTransitions();
                }
                return;
            } else if (mShoutout.isExpired()) {
                displayShoutoutError();
                if (getActivity() instanceof ChatActivity) {
                    ((ChatActivity) getActivity()).finishWithTransitions();
                }
                return;
            }
        }
        // Refreshes the send button and closes the attach frame before marking this chat as the
        // one on screen.
        verifyState();
        ChatProvider.get().addActiveChat(mUserHash);
        // Reopens the keyboard if it was open when the fragment paused.
        if (isKeyboardOpenedBeforePause) {
            ExtensionsKt.showKeyboard(mEdit);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        ChatProvider.get().removeActiveChat(mUserHash);
        // Captured before hideKeyboard so the state reflects what the user had, not the forced
        // close.
        isKeyboardOpenedBeforePause = isKeyboardOpen;
        ExtensionsKt.hideKeyboard(mEdit);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Persists the keyboard height so a later instance can size the attach panel before the
        // keyboard is ever shown.
        storeLastKeyboardSize();
        ChatProvider.get().addAdditionalEventListener(mUserHash, this);
        // Marks the match visited and clears its unread count, both through Amr.silent.
        Amr.get().silent(new Runnable() {
            @Override
            public void run() {
                Amr.get().setMatchUserVisited(mUserHash);
                Amr.get().dropUnreadMessagesCount(mUserHash);
            }
        });

        Amr.get().silent(new Runnable() {
            @Override
            public void run() {
                // Closes the chat when its backing record is gone: the MatchUser row for a plain
                // chat, or the Shoutout row for a shoutout chat. isActive is checked before
                // closing.
                if (TextUtils.isEmpty(mShoutoutHash) && !FastlineSql.get().exists(MatchUser.class, Query.CreateWhere().ColumnEquals("hash", mUserHash))) {
                    if (isActive()) {
                        onUserRemoved(mUserHash);
                    }
                } else if (!TextUtils.isEmpty(mShoutoutHash) && !FastlineSql.get().exists(Shoutout.class, Query.CreateWhere().ColumnEquals("hash", mShoutoutHash))) {
                    if (isActive()) {
                        onUserRemoved(mUserHash);
                    }
                }
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves the keyboard height, drops the ChatProvider listener and hides the keyboard; the
        // listener is added again in onStart.
        storeLastKeyboardSize();
        ChatProvider.get().removeAdditionalListener(mUserHash, this);
        ExtensionsKt.hideKeyboard(mEdit);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Hides the keyboard when the page is no longer visible to the user; nothing happens when
        // it becomes visible.
        if (!isVisibleToUser) {
            ExtensionsKt.hideKeyboard(mEdit);
        }
    }

    @Override
    public void onUserRemoved(String userHash) {
        // Reacts only to removal of this chat's own user; other hashes and empty values are
        // ignored.
        if (!TextUtils.isEmpty(userHash) && userHash.equals(mUserHash)) {
            forceClose();
        }
    }

    @Override
    public boolean deleteIfMatchNotFound(String userHash) {
        // Returns true only for a plain chat; a shoutout chat reports false.
        return TextUtils.isEmpty(mShoutoutHash);
    }

    @Override
    public void onShoutoutNotFound(String shoutoutHash) {
        // Posted to the view so the dialog and finish run on the UI thread; nothing happens once
        // the view is gone.
        if (getView() != null) {
            getView().post(new Runnable() {
                @Override
                public void run() {
                    displayShoutoutError();
                    if (getActivity() instanceof ChatActivity) {
                        ((ChatActivity) getActivity()).finishWithTransitions();
                    }
                }
            });
        }
    }

    @Override
    public void onListRequestFinish(final String userHash, final ApiError error) {
        // Recorded first so mEmptyVerifier can allow the empty view from now on.
        isInitialListRequested = true;
        // Only matters while a match's chat was never requested: on error the match is marked
        // requested locally, and in either case the spinner is hidden and the empty view
        // re-evaluated on the view.
        if (mMatchUser != null && !mMatchUser.isChatRequested()) {
            if (error != null) {
                Amr.get().setMatchUserChatRequested(mMatchUser);
            }
            Amr.get().post(getView(), new Runnable() {
                @Override
                public void run() {
                    mFirstTimeProgress.setVisibility(View.GONE);
                    mList.ensureEmptyView();
                }
            });
        }
    }

    @Override
    public void onImageSelected(final SubmitData data) {
        // Sends the picked image with the current shoutout hash.
        ChatProvider.get().SendImage(mUserHash, mShoutoutHash, data);
    }

    @Override
    public void onStickerSelected(final Sticker sticker) {
        // Sends the picked sticker with the current shoutout hash.
        ChatProvider.get().SendSticker(mUserHash, mShoutoutHash, sticker);
    }

    @Override
    public int getToolbarIconColor() {
        return TAB_ICON_COLOR;
    }

    @Override
    public String getToolbarTitle() {
        // The system user is titled with a fixed string; others use the stored name, or an empty
        // title without user info.
        if (Utils.isSystemUser(mUserHash)) {
            return getString(R.string.system_user_name);
        } else {
            return mUserInfo != null ? mUserInfo.getName() : "";
        }
    }

    @Override
    public int getToolbarMenuResource() {
        // Returns -1 instead of the chat menu resource when the user hash is "SYSTEM".
        return "SYSTEM".equals(mUserHash) ? -1 : R.menu.chat_menu;
    }

    @Override
    public boolean onMenuItemClick(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.show_info:
                openAccountInfo();
                return true;
            case R.id.report_menu:
                // Opens the report dialog for this user, passing the name or an empty string.
                final FlagFragment fragment = FlagFragment.create(FlagHelper.FlagType.User, mUserHash, mUserInfo != null ? mUserInfo.getName() : "");
                fragment.show(getChildFragmentManager(), FlagFragment.TAG);
                return true;
            case R.id.block_menu:
                // Asks for confirmation; on confirm a progress dialog is shown under
                // BLOCK_PROGRESS_DIALOG and the block request runs asynchronously, with
                // mBlockRequestListener dismissing the dialog.
                new MaterialDialog.Builder(getContext())
                        .title(R.string.block_user_plain_text)
                        .content(getString(R.string.are_you_sure_you_want_to_block_plain_text) + " " + (mUserInfo != null ? mUserInfo.getName() : "") + "?")
                        .positiveText(R.string.block_plain_text)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                dialog.dismiss();
                                ProgressDialogFragment.show(getChildFragmentManager(), R.string.please_wait_plain_text, BLOCK_PROGRESS_DIALOG);
                                AmrApi.BlockUser(mUserHash).async(mBlockRequestListener);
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
                return true;
            default:
                return super.onMenuItemClick(item);
        }
    }

    @Override
    public boolean isUpNavigated() {
        return true;
    }

    @Override
    public boolean onBackPressed() {
        if (isGifFrameVisible) {
            toggleGifFrame(false);
        } else if (isAttachFrameVisible) {
            toggleAttachFrame(false);
        } else if (isImagesPagerVisible) {
            toggleImagesPager(mPagerAnchorView, false);
        } else {
            return super.onBackPressed();
        }
        return true;
    }

    @Override
    public Loader<Object> onCreateLoader(final int id, final Bundle args) {
        switch (id) {
            case GIF_SEARCH_LOADER_ID:
                // Each new search clears old results, shows the progress indicator and hides the
                // no-results and error panels before the loader is created.
                mGifAdapter.clear();
                AnimHelper.doAlpha(mGifProgress, true);
                AnimHelper.doAlpha(mGifNoResultsParent, false);
                AnimHelper.doAlpha(mGifErrorLoadParent, false);
                // The query text comes from the bundle built in postGifQuery.
                return new GiphyLoader(getContext(), args.getString(ARG_QUERY), 20, false);
            default:
                return null;
        }
    }

    @Override
    public void onLoadFinished(final Loader<Object> loader, final Object data) {
        switch (loader.getId()) {
            case GIF_SEARCH_LOADER_ID:
                // Results that arrive after the GIF frame was closed are dropped.
                if (isGifFrameVisible) {
                    AnimHelper.doAlpha(mGifProgress, false);
                    // An ArrayList result counts as success; any other value is treated as a
                    // failed load and shows the error panel.
                    if (data instanceof ArrayList) {
                        mGifAdapter.update((ArrayList) data);
                        AnimHelper.doAlpha(mGifErrorLoadParent, false);
                        // An empty result list shows the no-results panel and hides the powered-by
                        // icon; a non-empty one does the reverse.
                        if (mGifAdapter.getItemCount() == 0) {
                            AnimHelper.doAlpha(mGifNoResultsParent, true);
                            AnimHelper.doAlpha(mGifPoweredIcon, false);
                        } else {
                            AnimHelper.doAlpha(mGifNoResultsParent, false);
                            AnimHelper.doAlpha(mGifPoweredIcon, true);
                        }
                    } else {
                        AnimHelper.doAlpha(mGifNoResultsParent, false);
                        AnimHelper.doAlpha(mGifPoweredIcon, false);
                        AnimHelper.doAlpha(mGifErrorLoadParent, true);
                    }
                }
                break;
        }
    }

    @Override
    public void onLoaderReset(final Loader<Object> loader) {

    }

    @Override
    public void jumpToBottom() {
        // Invalidates decorations so headers and avatars are redrawn, then jumps to the last
        // message.
        mList.invalidateItemDecorations();
        mList.scrollToPosition(mAdapter.getItemCount() - 1);
    }

    @Override
    public void onMessagesUpdated() {
        // Hides the empty view as soon as any message update arrives.
        if (mEmptyView.getVisibility() != View.GONE) {
            mEmptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void releaseShoutout() {
        mShoutout = null;
        mShoutoutHash = null;
        getArguments().remove(ARG_SHOUTOUT_HASH);
    }

    @Override
    public void onConnectionChange(final boolean connected) {
        super.onConnectionChange(connected);

        // On reconnect while the GIF frame shows its error panel, the search is retried with the
        // typed text, or "Hello" when the field is empty.
        if (connected && isGifFrameVisible) {
            if (mGifErrorLoadParent.getVisibility() == View.VISIBLE) {
                final String q = mEdit.getText().toString();
                postGifQuery(TextUtils.isEmpty(q) ? "Hello" : q);
            }
        }
    }

    private void displayShoutoutError() {
        // Shows the shoutout-not-found message; callers close the chat right after it.
        new InnerBuilder(getContext())
                .withId(InnerBuilder.NO_ID)
                .icon(R.drawable.ic_shoutout_not_active)
                .title(R.string.err_shoutout_not_found_title)
                .message(R.string.err_shoutout_not_found_message)
                .dismissOnConfirm()
                .show();
    }

    /**
     * Switches the attach panel page, if that fragment exists, and tints the matching tab button;
     * the tints are set even when the fragment is missing.
     */
    private void setAttachState(ChatAttachFragment.State state) {
        final ChatAttachFragment fragment = (ChatAttachFragment) getChildFragmentManager().findFragmentByTag(ChatAttachFragment.TAG);
        if (fragment != null) {
            fragment.setState(state);
        }
        switch (state) {
            case Image:
                btnAttachImage.setColorFilter(TAB_SELECTED_COLOR);
                btnAttachSticker.setColorFilter(TAB_NORMAL_COLOR);
                break;
            case Sticker:
                btnAttachImage.setColorFilter(TAB_NORMAL_COLOR);
                btnAttachSticker.setColorFilter(TAB_SELECTED_COLOR);
                break;
        }
    }

    /**
     * Opens the profile for a result, handled in onActivityResult; empty and system users are
     * skipped.
     */
    public void openAccountInfo() {
        if (isUserValidForActions()) {
            startActivityForResult(AmrProfileActivity.createIntent(getContext(), mUserHash, mShoutoutHash, false), ReqCode.USER_PROFILE);
        }
    }

    /**
     * With show true and the panel open, the keyboard is shown in its place. With show false the
     * panel opens at the last keyboard height, or 40% of the screen height when none is known
     * (1920 px gives 768), and the keyboard is hidden. Show true with a closed panel does nothing.
     */
    protected void toggle(boolean show) {
        if (mToggleParent.getHeight() > 0 && show) {
            ExtensionsKt.showKeyboard(mEdit);
        } else if (!show) {
            int h = mLastKeyboardSize;
            if (h == 0)
                h = (int) (getResources().getDisplayMetrics().heightPixels * 0.4f);
            mLastKeyboardSize = h;
            final ViewGroup.LayoutParams params = mToggleParent.getLayoutParams();
            // While the keyboard is up the height is only written into the params, so the panel
            // takes the keyboard's place once it hides; with no keyboard the height is animated
            // from its current value.
            if (mSizeNotifierFrameLayout.getKeyboardHeight() > 0) {
                params.height = h;
                if (mSizeNotifierFrameLayout.getKeyboardHeight() <= 0) {
                    mToggleParent.requestLayout();
                }
            } else {
                // Cancels any running panel animation so two animators never write the same
                // params.
                if (mToggleParentAnimator != null) {
                    mToggleParentAnimator.cancel();
                }
                mToggleParentAnimator = ValueAnimator.ofInt(params.height, h);
                mToggleParentAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        params.height = (Integer) animation.getAnimatedValue();
                        mToggleParent.requestLayout();
                    }
                });
                mToggleParentAnimator.start();
            }
            ExtensionsKt.hideKeyboard(mEdit);
        }
    }

    /**
     * Closes the toggle panel, animated or at once, and reports whether it was open; a panel
     * already at height 0 returns false and nothing changes.
     */
    protected boolean collapse(boolean animated) {
        if (mToggleParent.getMeasuredHeight() > 0) {
            if (animated) {
                if (mToggleParentAnimator != null) {
                    mToggleParentAnimator.cancel();
                }
                final ViewGroup.LayoutParams params = mToggleParent.getLayoutParams();
                mToggleParentAnimator = ValueAnimator.ofInt(params.height, 0);
                mToggleParentAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        params.height = (Integer) animation.getAnimatedValue();
                        mToggleParent.requestLayout();
                    }
                });
                mToggleParentAnimator.start();
            } else {
                mToggleParent.getLayoutParams().height = 0;
                mToggleParent.requestLayout();
            }

            return true;
        }
        return false;
    }

    /**
     * Profile and account actions need a non-empty, non-system user hash.
     */
    private boolean isUserValidForActions() {
        return !TextUtils.isEmpty(mUserHash) && !Utils.isSystemUser(mUserHash);
    }

    private void verifyState() {
        // Whitespace-only text leaves the send button disabled; this also closes the attach frame,
        // so every edit and every resume closes it.
        final boolean isBtnSendState = TextUtils.getTrimmedLength(mEdit.getText()) > 0;
        btnSend.setEnabled(isBtnSendState);
        toggleAttachFrame(false);
    }

    /**
     * Fills the empty-state card with the partner photo or gender fallback, the name, the match
     * time and the tag line; mUserInfo must be non-null.
     */
    private void verifyEmpty() {
        final String iconUri = Utils.resolvePhoto(mUserInfo);
        final Utils.Sex sex = Utils.Sex.ofChar(mUserInfo.getGender());
        final Drawable errorDrawable = Utils.getVectorDrawable(getContext(), sex.getMidResource());
        if (!TextUtils.isEmpty(iconUri)) {
            AmorettoApplication.picasso.load(iconUri)
                    .error(errorDrawable)
                    .placeholder(errorDrawable)
                    .into(mEmptyImage);
        } else {
            mEmptyImage.setImageDrawable(errorDrawable);
        }
        mEmptyTitle.setText(getString(R.string.you_and_kevin_have_liked_each_other_plain_text, mUserInfo.getName()));
        mEmptyMatchTime.setText(TimeUtils.getTimeString(mUserInfo.getMatchDate()));
        mEmptyTagLine.setText(Amr.get().getTagLine());
    }

    /**
     * Closes the chat only when hosted in ChatActivity; in other hosts nothing happens.
     */
    private void forceClose() {
        if (getActivity() instanceof ChatActivity) {
            ((ChatActivity) getActivity()).finishWithTransitions();
        }
    }

    private void storeLastKeyboardSize() {
        // Zero is never written, so a stored size always comes from a keyboard that was actually
        // seen.
        if (mLastKeyboardSize > 0) {
            PreferenceManager.getDefaultSharedPreferences(getContext())
                    .edit()
                    .putInt(PREF_KEYBOARD_SIZE, mLastKeyboardSize)
                    .apply();
        }
    }

    /**
     * Stores the query in the shared bundle and hands it to toggleLoader with the GIF loader id
     * and this fragment as callbacks.
     */
    private void postGifQuery(String query) {
        if (mGifPostBundle == null) {
            mGifPostBundle = new Bundle(1);
        }
        mGifPostBundle.putString(ARG_QUERY, query);
        toggleLoader(GIF_SEARCH_LOADER_ID, mGifPostBundle, this);
    }

    /**
     * Drops typed queries still waiting in the handler and destroys the GIF loader, so no late
     * results arrive after leaving GIF mode.
     */
    private void cancelGifSearch() {
        mPostHandler.removeMessages(MSG_POST);
        destroyLoaders(GIF_SEARCH_LOADER_ID);
    }

    /**
     * Swaps the attach button icon between the normal attach glyph and the close glyph.
     */
    private void setAttachButtonState(AttachButtonState state) {
        switch (state) {
            case Close:
                btnAttach.setImageResource(R.drawable.ic_message_attach_close);
                break;
            case Normal:
                btnAttach.setImageResource(R.drawable.ic_message_attach);
                break;
        }
    }

    /**
     * Animates the GIF strip height from its current value to gif_frame_size or 0; a repeat call
     * for the current state returns before any work.
     */
    private void toggleGifFrame(boolean visible) {
        if (isGifFrameVisible == visible)
            return;

        if (mGifFrameAnimator != null) {
            mGifFrameAnimator.cancel();
        }

        // Set before the animation starts so overlapping calls see the new state at once.
        isGifFrameVisible = visible;

        final ViewGroup.LayoutParams params = mGifListParent.getLayoutParams();
        int height;
        if (visible) {
            height = getResources().getDimensionPixelSize(R.dimen.gif_frame_size);
        } else {
            height = 0;
        }
        mGifFrameAnimator = ValueAnimator.ofInt(params.height, height);
        mGifFrameAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                params.height = (int) valueAnimator.getAnimatedValue();
                mGifListParent.requestLayout();
            }
        });
        mGifFrameAnimator.start();

        // Opening closes the attach frame without collapsing, turns the attach button into a close
        // button and switches the input to GIF search.
        if (visible) {
            toggleAttachFrame(false, false);
            setAttachButtonState(AttachButtonState.Close);
            toggleInputType(InputType.GifSearch);
        } else {
            // Closing returns the input to text, then shrinks the attach button, swaps its icon
            // back and grows it again.
            toggleInputType(InputType.Text);
            animateAttachButton(btnAttach, 0, false, new Runnable() {
                @Override
                public void run() {
                    setAttachButtonState(AttachButtonState.Normal);
                    animateAttachButton(btnAttach, 0, true, null);
                }
            });
        }
    }

    private void toggleAttachFrame(boolean visible) {
        toggleAttachFrame(visible, true);
    }

    /**
     * Animates the attach frame's width over 300 ms; open width is three 36 dp buttons plus 12 dp,
     * closed is 48 dp. Example: at 2 px per dp that is 72 × 3 + 24 = 240 px against 96 px.
     */
    private void toggleAttachFrame(final boolean visible, final boolean collapseAllow) {
        if (isAttachFrameVisible == visible)
            return;

        isAttachFrameVisible = visible;
        final ViewGroup.LayoutParams params = mAttachFrame.getLayoutParams();
        final int width;
        if (visible) {
            width = Utils.dp(getContext(), 36) * 3 + Utils.dp(getContext(), 12);
        } else {
            width = Utils.dp(getContext(), 48);
        }

        if (mAttachFrameAnimator != null) {
            mAttachFrameAnimator.cancel();
        }

        mAttachFrameAnimator = ValueAnimator.ofInt(params.width, width);
        mAttachFrameAnimator.setDuration(300L);
        mAttachFrameAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                params.width = (int) valueAnimator.getAnimatedValue();
                mAttachFrame.requestLayout();
            }
        });
        mAttachFrameAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // The attach fragment is told before it appears and after it is fully hidden,
                // matching the start and end of the width animation.
                if (visible) {
                    final ChatAttachFragment fragment = (ChatAttachFragment) getChildFragmentManager().findFragmentByTag(ChatAttachFragment.TAG);
                    if (fragment != null) {
                        fragment.beforeAppear();
                    }
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (!visible) {
                    final ChatAttachFragment fragment = (ChatAttachFragment) getChildFragmentManager().findFragmentByTag(ChatAttachFragment.TAG);
                    if (fragment != null) {
                        fragment.afterDisappear();
                    }
                }
            }
        });
        // Opening first shrinks the attach button, then widens the frame and pops the three
        // buttons in.
        if (visible) {
            animateAttachButton(btnAttach, 0, false, new Runnable() {
                @Override
                public void run() {
                    mAttachFrameAnimator.start();
                    animateAttachButtons(visible, null);
                }
            });
        } else {
            // Closing narrows the frame and hides the buttons; when the image button's hide
            // finishes, the attach button returns, both tab tints reset, and the toggle panel
            // collapses if allowed, animated only when no keyboard is showing.
            mAttachFrameAnimator.start();
            animateAttachButtons(visible, new Runnable() {
                @Override
                public void run() {
                    animateAttachButton(btnAttach, 0, true, null);
                    btnAttachImage.setColorFilter(TAB_NORMAL_COLOR);
                    btnAttachSticker.setColorFilter(TAB_NORMAL_COLOR);
                    if (collapseAllow) {
                        collapse(mSizeNotifierFrameLayout.getKeyboardHeight() == 0);
                    }
                }
            });
        }
    }

    /**
     * Staggers the three buttons: showing runs image, sticker, GIF at 0, 100, 200 ms; hiding
     * reverses to 200, 100, 0. endRunnable rides on the image button, which finishes first when
     * showing and last when hiding.
     */
    private void animateAttachButtons(boolean show, Runnable endRunnable) {
        animateAttachButton(btnAttachImage, show ? 0 : 200, show, endRunnable);
        animateAttachButton(btnAttachSticker, 100, show, null);
        animateAttachButton(btnAttachGif, show ? 200 : 0, show, null);
    }

    /**
     * Scales a view to 1 or 0 over 100 ms with alpha fixed at 1; a shown view is made visible when
     * the animation starts and a hidden one gone when it ends. view.animate() returns the view's
     * own ViewPropertyAnimator, so each call replaces the listener set by the previous one on that
     * view.
     */
    private void animateAttachButton(final View view, long startDelay, final boolean show, Runnable endRunnable) {
        final float value = show ? 1.0f : 0.0f;
        view.animate()
                .scaleY(value)
                .scaleX(value)
                .alpha(1.0f)
                .setStartDelay(startDelay)
                .setDuration(100L)
                .withEndAction(endRunnable)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        if (show) {
                            if (view.getVisibility() != View.VISIBLE) {
                                view.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        if (!show) {
                            if (view.getVisibility() == View.VISIBLE) {
                                view.setVisibility(View.GONE);
                            }
                        }
                    }
                });
    }

    /**
     * Switches the input between message text and GIF search; the animations on mBtnSendParent run
     * only after the type has changed.
     */
    private void toggleInputType(InputType toggled) {
        if (toggled == mCurrentInputType)
            return;

        if (mInputTypeAnimator != null) {
            mInputTypeAnimator.cancel();
        }

        // Assigned before the text is cleared below, so the watcher already sees GifSearch and
        // that clear posts a query too; postGifQuery at the end of this case then sets the
        // starting query.
        mCurrentInputType = toggled;

        final ViewGroup.LayoutParams params = mBtnSendParent.getLayoutParams();
        final int width = Utils.dp(getContext(), 48);
        switch (toggled) {
            case GifSearch:
                // Saves the message draft, empties the field and limits it to one line for
                // searching.
                mMessageText = mEdit.getText().toString();
                mEdit.setText(null);
                mEdit.setFilters(EmailValidator.getSingleLineFilter());
                mEdit.setHint(R.string.gif_search_hint);
                // Hides the send button, then animates its width to 0 and finally focuses the
                // field and shows the keyboard.
                animateAttachButton(mBtnSendParent, 0, false, new Runnable() {
                    @Override
                    public void run() {
                        mInputTypeAnimator = ValueAnimator.ofInt(params.width, 0);
                        mInputTypeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                params.width = (int) valueAnimator.getAnimatedValue();
                                mBtnSendParent.requestLayout();
                            }
                        });
                        mInputTypeAnimator.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                mEdit.requestFocus();
                                ExtensionsKt.showKeyboard(mEdit);
                            }
                        });
                        mInputTypeAnimator.start();
                    }
                });
                postGifQuery("Hello!");
                break;
            case Text:
                // Drops the single-line filter, widens the send area back to 48 dp and shows the
                // button, then restores the draft and hint.
                mEdit.setFilters(new InputFilter[0]);
                mInputTypeAnimator = ValueAnimator.ofInt(params.width, width);
                mInputTypeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        params.width = (int) valueAnimator.getAnimatedValue();
                        mBtnSendParent.requestLayout();
                    }
                });
                mInputTypeAnimator.start();
                animateAttachButton(mBtnSendParent, 0, true, new Runnable() {
                    @Override
                    public void run() {
                        mEdit.setText(mMessageText);
                        mEdit.setHint(R.string.send_a_message_plain_text);
                    }
                });
                // Stops pending and running GIF searches, since restoring the draft in Text mode
                // starts no search of its own.
                cancelGifSearch();
                break;
        }
    }

    /**
     * Keyboard state when the pager opened, used to reopen the keyboard once it closes.
     */
    private boolean isKeyboardOpenedBeforeOpenImages = false;
    private boolean isImagesPagerVisible = false;

    /**
     * Opens or closes the image pager; opening hides the keyboard first. On Lollipop and later a
     * circular reveal from the anchor's centre is used, otherwise an alpha fade.
     */
    private void toggleImagesPager(View anchorView, final boolean toggled) {
        if (isImagesPagerVisible == toggled) {
            return;
        }
        isImagesPagerVisible = toggled;
        if (isImagesPagerVisible) {
            isKeyboardOpenedBeforeOpenImages = isKeyboardOpen;
            ExtensionsKt.hideKeyboard(mEdit);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // A gone view cannot run a reveal, so it is made invisible (laid out) first.
            if (toggled && mImagesPagerParent.getVisibility() == View.GONE) {
                mImagesPagerParent.setVisibility(View.INVISIBLE);
            }
            final View root = getActivity().getWindow().getDecorView();
            final int measureWidth = root.getMeasuredWidth();
            final int measureHeight = root.getMeasuredHeight();
            // The end radius is the screen diagonal so the circle covers the screen from any
            // anchor. Example: 1080 × 1920 gives √4852800 ≈ 2202 px.
            final int lenth = (int) Math.sqrt(Math.pow(measureWidth, 2.0) + Math.pow(measureHeight, 2.0));

            final Rect startRect = new Rect();
            anchorView.getGlobalVisibleRect(startRect);

            // The reveal centre is the anchor's midpoint in window coordinates; the shift by one
            // halves width and height.
            final int x = startRect.left + (anchorView.getWidth() >> 1);
            final int y = startRect.top + (anchorView.getHeight() >> 1);

            final int startWidth;
            final int endWidth;

            if (toggled) {
                startWidth = 0;
                endWidth = lenth;
            } else {
                startWidth = lenth;
                endWidth = 0;
            }

            final Animator revealAnimator = ViewAnimationUtils.createCircularReveal(mImagesPagerParent, x, y, startWidth, endWidth).setDuration(600L);
            revealAnimator.addListener(new AnimHelper(mImagesPagerParent, toggled) {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // After the pager closes the keyboard is reopened if it was open before.
                    if (!toggled && isKeyboardOpenedBeforeOpenImages) {
                        ExtensionsKt.showKeyboard(mEdit);
                    }
                }
            });
            revealAnimator.start();
        } else {
            AnimHelper.doAlpha(mImagesPagerParent, toggled).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    if (!toggled && isKeyboardOpenedBeforeOpenImages) {
                        ExtensionsKt.showKeyboard(mEdit);
                    }
                }
            });
        }
        // The anchor is cleared only on close, after the closing animation has already taken its
        // position.
        if (!toggled) {
            mPagerAnchorView = null;
        }
    }

    /**
     * Allows the empty view only with no messages and either no match, a match whose chat was
     * already requested, or an initial list request that finished. Example: a match not yet
     * requested with no reply yet returns false, leaving the first-time spinner alone.
     */
    private final ModernRecyclerView.EmptyStateVerifier mEmptyVerifier = new ModernRecyclerView.EmptyStateVerifier() {

        @Override
        public boolean canShowEmptyView() {
            return (mAdapter == null || mAdapter.getItemCount() == 0) && (mMatchUser == null || mMatchUser.isChatRequested() || ((mMatchUser != null && isInitialListRequested)));
        }
    };

    private final TextWatcher mEditWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // In GIF mode each edit replaces any queued query with the new text; an empty field
            // searches "Hello". The send state is refreshed in both modes.
            if (mCurrentInputType == InputType.GifSearch) {
                if (!TextUtils.isEmpty(editable)) {
                    mPostHandler.removeMessages(MSG_POST);
                    mPostHandler.obtainMessage(MSG_POST, editable.toString()).sendToTarget();
                } else {
                    postGifQuery("Hello");
                }
            }
            verifyState();
        }
    };

    /**
     * Preferences key for mLastKeyboardSize.
     */
    private static final String PREF_KEYBOARD_SIZE = "lastKeyboardSize";

    /**
     * Tag shared by the show and dismiss calls of the block progress dialog.
     */
    private static final String BLOCK_PROGRESS_DIALOG = "blockProgressDialog";

    private final static long DEF_ANIMATION_DURATION = 100L;

    /**
     * Text is normal message entry; GifSearch reuses the same field as a one-line search box.
     */
    private enum InputType {
        Text,
        GifSearch
    }

    /**
     * Icon states of the attach button, set through setAttachButtonState.
     */
    private enum AttachButtonState {
        Normal,
        Close
    }

    /**
     * Pages through the (url, message) pairs built by the image click listener, one preview
     * fragment per page.
     */
    private static final class ChatImagesPagerAdapter extends FragmentStatePagerAdapter {

        private ArrayList<Pair<String, com.misario.core.model.Message>> mItems = new ArrayList<>();

        public ChatImagesPagerAdapter(final FragmentManager fm, final ArrayList<Pair<String, com.misario.core.model.Message>> items) {
            super(fm);
            // Copies the pairs into its own list, so later changes to the caller's list do not
            // change the pages.
            mItems.addAll(items);
        }

        @Override
        public Fragment getItem(final int position) {
            ImagePreviewFragment fragment = null;
            final Pair<String, com.misario.core.model.Message> pair = mItems.get(position);
            final com.misario.core.model.Message message = pair.second;
            // Image messages get a simple preview and GIF messages a GIF preview; each is given
            // the url, creation date and whether the message was received.
            if (message.isImageMessage()) {
                fragment = new SimpleImagePreviewFragment();
            } else if (message.isGifMessage()) {
                fragment = new GifImagePreviewFragment();
            }
            ImagePreviewFragment.bindArgs(fragment, pair.first, message.getDateCreated(), message.isReceivedMessage());
            return fragment;
        }

        @Override
        public int getCount() {
            return mItems.size();
        }
    }

}
