/*
 * Gives the app's fragments a common base. Once the view is created, it positions and configures
 * an optional toolbar from overridable hooks. While started, the fragment stays registered with
 * Amr for profile updates and with NetworkTracker for connectivity changes, and between attach and
 * detach it receives back presses from a hosting BaseActivity. Subclasses override the no-op hooks
 * instead of wiring listeners themselves, and thin helpers wrap the fragment's LoaderManager.
 */
package com.misario.fragments;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.misario.R;
import com.misario.activity.BaseActivity;
import com.misario.core.Amr;
import com.misario.core.model.MeProfile;
import com.misario.utils.ModernToolbar;
import com.misario.utils.NetworkTracker;
import com.misario.utils.Utils;

import maestro123.easyapp.network.ApiError;

public abstract class BaseFragment extends DialogFragment implements BaseActivity.OnBackPressListener,
        Amr.OnProfileUpdateListener,
        NetworkTracker.OnConnectionChangeListener,
        Toolbar.OnMenuItemClickListener {

    private ModernToolbar mToolbar;

    /**
     * True only between onStart and onStop; read through isActive().
     */
    private boolean isActive;

    /**
     * Shared by the toolbar navigation button and popBack. A subclass consumes the click by
     * returning true from onNavigationClick. Otherwise the activity's back action runs only when
     * isUpNavigated is true, so with the default menu icon an unconsumed click does nothing.
     */
    private final View.OnClickListener mNavigationClickListener = v -> {
        if (!onNavigationClick() && isUpNavigated()) {
            getActivity().onBackPressed();
        }
    };

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View statusBarStub = view.findViewById(R.id.status_bar_stub);
        if (statusBarStub != null) {
            // The stub is optional in layouts; when present, it takes the height returned by
            // Utils.getAdjustStatusBarHeight.
            statusBarStub.getLayoutParams().height = Utils.getAdjustStatusBarHeight(getContext());
        }
        mToolbar = view.findViewById(R.id.toolbar);
        if (mToolbar != null) {
            if (statusBarStub != null) {
                // The toolbar's top margin is set to the stub's height so the toolbar sits just
                // below the status bar area.
                final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mToolbar.getLayoutParams();
                params.topMargin = statusBarStub.getLayoutParams().height;
            }

            // The icon follows the same isUpNavigated value as the click listener: a back arrow
            // when it is true, otherwise a menu icon, tinted with getToolbarIconColor.
            Drawable navigationIcon = Utils.getVectorDrawable(getContext(), isUpNavigated() ? R.drawable.ic_back_2 : R.drawable.ic_menu);
            navigationIcon.setColorFilter(getToolbarIconColor(), PorterDuff.Mode.SRC_IN);
            mToolbar.setNavigationIcon(navigationIcon);

            // Logo and title are exclusive; updateTitle keeps this by skipping the title while the
            // logo is shown.
            if (isDisplayLogo()) {
                mToolbar.setUseLogo();
            } else {
                mToolbar.setTitle(getToolbarTitle());
            }
            mToolbar.setNavigationOnClickListener(mNavigationClickListener);
            // -1 is the no-menu default, and any other value, including 0, is inflated. The
            // subclass then receives the menu in onToolbarMenuInflated before item clicks are
            // routed to onMenuItemClick.
            if (getToolbarMenuResource() > -1) {
                mToolbar.inflateMenu(getToolbarMenuResource());
                onToolbarMenuInflated(mToolbar.getMenu());
                mToolbar.setOnMenuItemClickListener(this);
            }
        }
    }

    public ModernToolbar getToolbar() {
        return mToolbar;
    }

    public int getToolbarIconColor() {
        return ContextCompat.getColor(getContext(), R.color.toolbar_icons_color);
    }

    public boolean onNavigationClick() {
        return false;
    }

    public void onToolbarMenuInflated(Menu menu) {
    }

    public int getToolbarMenuResource() {
        return -1;
    }

    public String getToolbarTitle() {
        return null;
    }

    public boolean isDisplayLogo() {
        return false;
    }

    public boolean isUpNavigated() {
        return false;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        return false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a BaseActivity host delivers back presses, and the listener is removed in onDetach
        // so a detached fragment is not called.
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).addOnBackPressListener(this);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).removeOnBackPressListener(this);
        }
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is paired with onStop, so profile and connection callbacks arrive only
        // while the fragment is started.
        isActive = true;
        Amr.get().attach(this);
        NetworkTracker.getInstance().attachOnConnectionChangeListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        isActive = false;
        Amr.get().detach(this);
        NetworkTracker.getInstance().detachOnConnectionChangeListener(this);
    }

    @Override
    public void onProfileUpdate(MeProfile page) {

    }

    @Override
    public void onProfileUpdateError(ApiError error) {

    }

    @Override
    public void onConnectionChange(boolean networkAvailable) {

    }

    /**
     * Runs the same logic as a toolbar navigation tap; the listener never reads its View argument,
     * so null is passed.
     */
    public void popBack() {
        mNavigationClickListener.onClick(null);
    }

    public void updateTitle() {
        if (mToolbar != null && !isDisplayLogo()) {
            mToolbar.setTitle(getToolbarTitle());
        }
    }

    public boolean isActive() {
        return isActive;
    }

    public void toggleLoader(int id, LoaderManager.LoaderCallbacks mCallbacks) {
        toggleLoader(id, null, mCallbacks);
    }

    @SuppressWarnings("unchecked")
    public void toggleLoader(int id, Bundle args, LoaderManager.LoaderCallbacks mCallbacks) {
        final Loader loader = getLoaderManager().getLoader(id);
        if (loader != null) {
            getLoaderManager().restartLoader(id, args, mCallbacks);
        } else {
            getLoaderManager().initLoader(id, args, mCallbacks);
        }
    }

    @SuppressWarnings("unchecked")
    public void initLoaderIfExists(LoaderManager.LoaderCallbacks callbacks, int... ids) {
        for (int id :
                ids) {
            final Loader loader = getLoaderManager().getLoader(id);
            if (loader != null) {
                getLoaderManager().initLoader(id, null, callbacks);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public void initLoader(int id, LoaderManager.LoaderCallbacks callbacks) {
        initLoader(id, null, callbacks);
    }

    public void initLoader(int id, Bundle args, LoaderManager.LoaderCallbacks callbacks) {
        getLoaderManager().initLoader(id, args, callbacks);
    }

    @SuppressWarnings("unchecked")
    public void restartLoader(int id, LoaderManager.LoaderCallbacks callbacks) {
        restartLoader(id, null, callbacks);
    }

    @SuppressWarnings("unchecked")
    public void restartLoader(int id, Bundle args, LoaderManager.LoaderCallbacks callbacks) {
        getLoaderManager().restartLoader(id, args, callbacks);
    }

    @SuppressWarnings("unchecked")
    public void destroyLoaders(int... idsRes) {
        for (int id : idsRes) {
            getLoaderManager().destroyLoader(id);
        }
    }
}
