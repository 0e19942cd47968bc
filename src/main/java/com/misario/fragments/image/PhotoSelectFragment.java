/*
 * Shows a grid of albums and, after an album is tapped, the photos inside it, then hands a tapped
 * photo to the host activity or parent fragment. The PhotoLoader subclass is named by a class name
 * in the arguments and runs off the main thread through PhotoAsyncLoader, which is started or
 * restarted under one fixed loader id. mCurrentAlbum holds the navigation state: null or empty
 * means the album list, otherwise the id of the album being shown, and it survives recreation
 * through the saved state. Each reload first fades the visible cells out, and onLoadFinished fades
 * the new cells in.
 */
package com.misario.fragments.image;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.GridLayoutManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.misario.R;
import com.misario.fb.FBManager;
import com.misario.fragments.BaseFragment;
import com.misario.utils.GridSpaceDecoration;
import com.misario.view.AnimHelper;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;

import maestro123.easyapp.recycle.BaseRecyclerAdapter;
import maestro123.easyapp.recycle.ModernRecyclerView;

/**
 * Serves as the callbacks for its own PhotoAsyncLoader and as the click listener for both album
 * and photo cells.
 */
public class PhotoSelectFragment extends BaseFragment
        implements LoaderManager.LoaderCallbacks<ArrayList<ImageObject>>, BaseRecyclerAdapter.OnItemClickListener<ImageObject> {

    public static final String TAG = "PhotoSelectFragment";
    /**
     * Argument key for the fully qualified name of a PhotoLoader subclass, which onCreate
     * instantiates through its no-argument constructor.
     */
    public static final String ARG_LOADER_CLASS = "loaderClass";
    private static final String SAVED_ALBUM = "savedAlbum";
    private static final String SAVED_ALBUM_TITLE = "savedAlbumTitle";

    @BindView(R.id.toolbar)
    Toolbar mToolbar;

    @BindView(R.id.list)
    ModernRecyclerView mList;

    @BindView(R.id.empty)
    View mEmptyView;

    @BindView(R.id.progress_parent)
    View mProgress;

    private PhotoLoader mLoader;

    private PhotoSelectAdapter mAdapter;

    /**
     * Together with isCheckingPermissions, decides when the empty view may appear: only when no
     * load and no permission check is in progress.
     */
    private boolean isLoading = false;

    /**
     * Starts true so the empty view stays hidden until onViewCreated has decided whether photos
     * can be loaded.
     */
    private boolean isCheckingPermissions = true;

    /**
     * Id of the album being browsed; null or empty means the album list, and it also picks the
     * toolbar title and the adapter item type.
     */
    private String mCurrentAlbum;

    private String mCurrentAlbumTitle;

    /**
     * Receives the Facebook login result that onActivityResult forwards; the login callback
     * registered on it is removed in onDestroyView.
     */
    private CallbackManager facebookCallbackManager = CallbackManager.Factory.create();

    public static PhotoSelectFragment create(String loaderClass) {
        PhotoSelectFragment fragment = new PhotoSelectFragment();
        Bundle args = new Bundle(1);
        args.putString(ARG_LOADER_CLASS, loaderClass);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Uses all of the intent's extras as arguments, so the intent must carry ARG_LOADER_CLASS for
     * onCreate to build a loader.
     */
    public static PhotoSelectFragment create(Intent intent) {
        PhotoSelectFragment fragment = new PhotoSelectFragment();
        fragment.setArguments(intent.getExtras());
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Reflection needs the named class to have an accessible no-argument constructor, as
            // VKPhotoLoader does.
            mLoader = (PhotoLoader) Class.forName(getArguments().getString(ARG_LOADER_CLASS)).newInstance();
        } catch (java.lang.InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        // Restores the open album so a recreated fragment reloads the same level instead of the
        // album list.
        if (savedInstanceState != null) {
            mCurrentAlbum = savedInstanceState.getString(SAVED_ALBUM);
            mCurrentAlbumTitle = savedInstanceState.getString(SAVED_ALBUM_TITLE);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        int spanCount = getSpanCount();

        View view = inflater.inflate(R.layout.photo_select_fragment, null);
        ButterKnife.bind(this, view);

        updateToolbar();

        // The list checks this predicate before showing the empty view, so it stays hidden while
        // either flag is true.
        mList.setEmptyView(mEmptyView, () -> !isLoading && !isCheckingPermissions);
        mList.setLayoutManager(new GridLayoutManager(getContext(), spanCount));
        mList.addItemDecoration(new GridSpaceDecoration(getContext(), R.style.PhotoSelectorSpaceDecorationStyle, spanCount));
        // The same span count drives the layout manager, the spacing decoration and the adapter so
        // that all three agree.
        mList.setAdapter(mAdapter = new PhotoSelectAdapter(getContext(), spanCount));

        mAdapter.setOnItemClickListener(this);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // VK's albums load at once.
        if (mLoader instanceof VKPhotoLoader) {
            isCheckingPermissions = false;
            load();
            return;
        }
        // Facebook's albums load only once user_photos is granted. Otherwise the login callback is
        // registered before the permission request, and any denial, cancel or error closes the
        // host activity.
        FBManager.INSTANCE.getGrantedPermissions((permissions) -> {
            // The permission check is finished, so the empty view may now show once no load is
            // running.
            isCheckingPermissions = false;
            if (permissions.contains("user_photos")) {
                load();
            } else {
                LoginManager.getInstance().registerCallback(facebookCallbackManager,
                        new FacebookCallback<LoginResult>() {
                            @Override
                            public void onSuccess(LoginResult loginResult) {
                                // Loads only when the login denied nothing; any denied permission
                                // closes the activity.
                                if (loginResult.getRecentlyDeniedPermissions().size() == 0) {
                                    load();
                                } else {
                                    requireActivity().finish();
                                }
                            }

                            @Override
                            public void onCancel() {
                                requireActivity().finish();
                            }

                            @Override
                            public void onError(FacebookException exception) {
                                requireActivity().finish();
                            }
                        });
                FBManager.INSTANCE.requestPhotoPermission(this);
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Removes the login callback registered in onViewCreated, tying its lifetime to the
        // view's.
        LoginManager.getInstance().unregisterCallback(facebookCallbackManager);
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes results on to the Facebook callback manager, which is how the login callback from
        // onViewCreated learns the permission outcome.
        facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reloads for the current mCurrentAlbum: with cells on screen it fades them out and the end of
     * the last fade starts the load; with an empty list it loads at once.
     */
    final void load() {
        if (mList.getChildCount() > 0) {
            animateOut();
        } else {
            forceLoad();
        }
    }

    private void forceLoad() {
        // initLoader would reuse an existing loader and its old data, so a loader that already
        // exists is restarted to query the new album.
        if (getLoaderManager().getLoader(PhotoAsyncLoader.ID) != null) {
            getLoaderManager().restartLoader(PhotoAsyncLoader.ID, null, this);
        } else {
            getLoaderManager().initLoader(PhotoAsyncLoader.ID, null, this);
        }
    }

    private void animateIn() {
        int childCount = mList.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = mList.getChildAt(i);
            if (child != null) {
                // Hidden at once so the new cells do not flash at full opacity during the 100 ms
                // delay.
                child.setAlpha(0f);
                child.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        child.setAlpha(0f);
                        // setListener(null) drops the end listener that animateOut may have left
                        // on this view's animator, which would otherwise call forceLoad again when
                        // this fade-in ends.
                        child.animate()
                                .alpha(1f)
                                .setListener(null)
                                .start();
                    }
                }, 100);
            }
        }
    }

    private void animateOut() {
        int childCount = mList.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = mList.getChildAt(i);
            if (child != null) {
                // Staggers the fade-outs by 50 ms per position; with 12 visible cells the last one
                // starts 550 ms after the first.
                ViewPropertyAnimator animator = child.animate()
                        .alpha(0f)
                        .setStartDelay(i * 50);
                // Only the last cell starts its fade latest, so its end listener runs forceLoad
                // once, after the other fades have ended.
                if (i == childCount - 1) {
                    animator.setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            forceLoad();
                            child.clearAnimation();
                        }
                    });
                }
                animator.start();
            }
        }
    }

    @Override
    public Loader<ArrayList<ImageObject>> onCreateLoader(int id, Bundle args) {
        // Runs for both initLoader and restartLoader, so every new load hides the empty view,
        // retitles the toolbar for the current level and shows the progress view.
        mEmptyView.setVisibility(View.GONE);
        updateToolbar();
        AnimHelper.doAlpha(mProgress, true);
        isLoading = true;
        // The album id is fixed when the loader is created, so a changed mCurrentAlbum only takes
        // effect after a restart.
        return new PhotoAsyncLoader(getContext(), mLoader, mCurrentAlbum);
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<ImageObject>> loader, ArrayList<ImageObject> data) {
        isLoading = false;
        AnimHelper.doAlpha(mProgress, false);
        // A non-null album id means the results are that album's photos; null means they are album
        // entries.
        mAdapter.update(data, mCurrentAlbum != null ? PhotoSelectAdapter.TYPE_PHOTO : PhotoSelectAdapter.TYPE_ALBUM);
        animateIn();
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<ImageObject>> loader) {

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(SAVED_ALBUM, mCurrentAlbum);
        outState.putString(SAVED_ALBUM_TITLE, mCurrentAlbumTitle);
    }

    @Override
    public void onItemClick(View view, ImageObject data, int position) {
        // An album tap drills in by storing its id and title and reloading; a photo tap goes to
        // the activity first, else to the parent fragment, and is dropped if neither implements
        // OnPhotoSelectListener.
        if (data.isAlbum()) {
            mCurrentAlbum = data.getId();
            mCurrentAlbumTitle = data.getTitle();
            load();
        } else {
            if (getActivity() instanceof OnPhotoSelectListener) {
                ((OnPhotoSelectListener) getActivity()).onPhotoSelect(data);
            } else if (getParentFragment() instanceof OnPhotoSelectListener) {
                ((OnPhotoSelectListener) getParentFragment()).onPhotoSelect(data);
            }
        }
    }

    /**
     * While an album is open it switches back to the album list and returns false, so the caller
     * should stay; at the top level it returns true.
     */
    public boolean canGoBack() {
        if (!TextUtils.isEmpty(mCurrentAlbum)) {
            mCurrentAlbum = null;
            load();
            return false;
        }
        return true;
    }

    @Override
    public boolean onNavigationClick() {
        // Inside an album the up arrow returns to the album list; at the top level it hands over
        // to the activity's back handling, and both branches report the click as handled.
        if (!TextUtils.isEmpty(mCurrentAlbum)) {
            mCurrentAlbum = null;
            load();
            return true;
        } else {
            getActivity().onBackPressed();
            return true;
        }
    }

    /**
     * Column count read from resources, so it can differ by configuration; subclasses may override
     * it.
     */
    protected int getSpanCount() {
        return getResources().getInteger(R.integer.photo_grid_count);
    }

    private void updateToolbar() {
        // Called from onCreateView and on each loader creation, so the title follows the level
        // being shown.
        if (TextUtils.isEmpty(mCurrentAlbum)) {
            mToolbar.setTitle(R.string.albums_plain_text);
        } else {
            mToolbar.setTitle(mCurrentAlbumTitle);
        }
    }

    @Override
    public boolean isUpNavigated() {
        return true;
    }

    public static final class PhotoAsyncLoader extends AsyncTaskLoader<ArrayList<ImageObject>> {

        /**
         * Derived from the hash of the class's simple name; forceLoad uses the same id to find,
         * start or restart this loader.
         */
        public static final int ID = PhotoAsyncLoader.class.getSimpleName().hashCode();

        private PhotoLoader mLoader;
        private String mAlbumKey;

        public PhotoAsyncLoader(Context context, PhotoLoader loader, String album) {
            super(context);
            mLoader = loader;
            mAlbumKey = album;
        }

        @Override
        protected void onStartLoading() {
            super.onStartLoading();
            // AsyncTaskLoader does not load on its own when started, so forceLoad makes each start
            // run loadInBackground.
            forceLoad();
        }

        @Override
        public ArrayList<ImageObject> loadInBackground() {
            // Runs on a worker thread, so PhotoLoader.load may block, as VKPhotoLoader does while
            // it waits for its request.
            return mLoader.load(getContext(), mAlbumKey);
        }
    }

    public interface OnPhotoSelectListener {
        void onPhotoSelect(ImageObject imageObject);
    }
}
