/*
 * Drives a flag or report action on a user or a shoutout. submit shows a yes/no dialog, and a yes
 * starts a loader that carries the chosen type. onCreateLoader then shows a progress dialog and
 * asks the subclass for the request loader, and onLoadFinished routes the result to success or
 * error handling before it dismisses the progress dialog and destroys the loader. The fragment's
 * arguments, written by bindArgs, supply the attribute, user name and flag type, and create picks
 * the subclass for that type. A fragment that implements FlagEventDelegate supplies the flag text
 * and receives the outcome.
 */
package com.misario.utils;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.misario.R;
import com.misario.core.Amr;
import com.misario.core.AmrApi;
import com.misario.core.ShoutoutProvider;

import maestro123.easyapp.ProgressDialogFragment;
import maestro123.easyapp.network.ApiError;

public abstract class FlagHelper implements LoaderManager.LoaderCallbacks<Object> {

    public static final String TAG = "FlagHelper";

    private static final String ARG_USER_NAME = "userName";
    private static final String ARG_ATTR = "attribute";
    private static final String ARG_TYPE = "type";
    private static final String PARAM_SELECTED_TYPE = "selectedType";

    private Context mContext;
    private FragmentManager mFragmentManager;
    private LoaderManager mLoaderManager;
    private String mAttribute;
    private String mUserName;
    private FlagType mFlagType;
    /**
     * Stays null when the fragment does not implement FlagEventDelegate; every use checks for
     * that.
     */
    private FlagEventDelegate mDelegate;

    /**
     * Reads the values that bindArgs stored, so the fragment's arguments must have been set
     * through bindArgs first. Loaders are scoped to the fragment, and the progress dialog lives in
     * its child fragment manager.
     */
    public FlagHelper(Fragment fragment) {
        Bundle args = fragment.getArguments();
        mContext = fragment.getContext();
        mAttribute = args.getString(ARG_ATTR);
        mUserName = args.getString(ARG_USER_NAME);
        mFlagType = (FlagType) args.getSerializable(ARG_TYPE);
        mLoaderManager = fragment.getLoaderManager();
        mFragmentManager = fragment.getChildFragmentManager();

        if (fragment instanceof FlagEventDelegate) {
            mDelegate = (FlagEventDelegate) fragment;
        }
    }

    /**
     * Call this from the host fragment's onActivityCreated. If a request is already running under
     * this id, for instance after the fragment was recreated, initLoader reattaches this helper as
     * its callbacks without sending a new request. With no running loader, nothing happens.
     */
    public void onActivityCreated(Bundle state) {
        if (mLoaderManager.getLoader(getLoaderId()) != null) {
            mLoaderManager.initLoader(getLoaderId(), null, this);
        }
    }

    /**
     * Asks for confirmation, with the message formatted using the user name. Only the positive
     * button starts the request, passing type in the loader args for onCreateLoader to read.
     */
    public void submit(final int type) {
        new MaterialDialog.Builder(mContext)
                .title(getConfirmTitle())
                .content(mContext.getString(getConfirmMessage(), getUserName()))
                .positiveText(R.string.yes_plain_text)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        Bundle args = new Bundle(1);
                        args.putInt(PARAM_SELECTED_TYPE, type);
                        mLoaderManager.initLoader(getLoaderId(), args, FlagHelper.this);
                    }
                })
                .negativeText(R.string.no_plain_text)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    @NonNull
    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        // Runs only when initLoader finds no loader for the id, so the progress dialog appears
        // once per request. The flag text is null when there is no delegate.
        ProgressDialogFragment.show(mFragmentManager, R.string.please_wait_plain_text, getProgressTag());
        return createLoader(mContext, mAttribute, mDelegate != null ? mDelegate.getFlagText() : null, args.getInt(PARAM_SELECTED_TYPE));
    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {
        // Loader results are untyped: an ApiError instance means failure, and anything else,
        // including null, counts as success.
        if (data instanceof ApiError) {
            onFlagError((ApiError) data);
        } else {
            onFlagSuccess();
        }

        ProgressDialogFragment.dismiss(mFragmentManager, getProgressTag());
        // The loader must be destroyed here because initLoader reuses an existing loader with the
        // same id. Without this, the next submit would get the old loader instead of a new
        // request.
        mLoaderManager.destroyLoader(getLoaderId());
    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {

    }

    protected void onFlagSuccess() {
        if (mDelegate != null) {
            mDelegate.onFlagSuccess(mAttribute);
        }
    }

    protected void onFlagError(ApiError error) {
        if (mDelegate != null) {
            mDelegate.onFlagError(mAttribute, error);
        }
    }

    public FlagType getFlagType() {
        return mFlagType;
    }

    public String getAttribute() {
        return mAttribute;
    }

    public String getUserName() {
        return mUserName;
    }

    /**
     * Maps the flag type to a title string resource, giving -1 for any type without a case;
     * getConfirmButtonText follows the same pattern.
     */
    public int getTitle() {
        switch (mFlagType) {
            case User:
                return R.string.report_user;
            case Shoutout:
                return R.string.flag_shoutout;
            default:
                return -1;
        }
    }

    public int getConfirmButtonText() {
        switch (mFlagType) {
            case User:
                return R.string.report_plain_text;
            case Shoutout:
                return R.string.flag_plain_text;
            default:
                return -1;
        }
    }

    public abstract Loader<Object> createLoader(Context context, String attribute, String flagText, int type);

    /**
     * This id is used for every initLoader, getLoader and destroyLoader call here, and both
     * subclasses from create keep 0.
     */
    public int getLoaderId() {
        return 0;
    }

    public abstract String getProgressTag();

    public abstract int getConfirmTitle();

    public abstract int getConfirmMessage();

    /**
     * Stores the three values under the keys that the constructor and create read, replaces any
     * arguments the fragment already had, and returns the same bundle.
     */
    public static Bundle bindArgs(Fragment fragment, FlagType flagType, String attribute, String userName) {
        Bundle args = new Bundle(3);
        args.putString(ARG_ATTR, attribute);
        args.putString(ARG_USER_NAME, userName);
        args.putSerializable(ARG_TYPE, flagType);
        fragment.setArguments(args);

        return args;
    }

    public static FlagHelper create(Fragment fragment) {
        // Reads the type before constructing so the matching anonymous subclass can be returned; a
        // type without a case gives null.
        final FlagType flagType = (FlagType) fragment.getArguments().getSerializable(ARG_TYPE);
        switch (flagType) {
            case User:
                return new FlagHelper(fragment) {
                    @Override
                    public Loader<Object> createLoader(Context context, String attribute, String flagText, int type) {
                        // Tags the request with the attribute and builds its loader with the user
                        // flag listener from Amr.get().
                        return AmrApi.FlagUser(attribute, flagText, type).setTag(attribute).loader(context, Amr.get().UserFlagRequestListener);
                    }

                    @Override
                    protected void onFlagError(ApiError error) {
                        // These two reasons count as done: the user is removed locally and success
                        // is reported instead of an error.
                        if (error.isReason("err_user_not_found") || error.isReason("err_access")) {
                            Amr.get().deleteUser(getAttribute());
                            onFlagSuccess();
                        } else {
                            super.onFlagError(error);
                        }
                    }

                    @Override
                    public String getProgressTag() {
                        return "UserFlagProgress";
                    }

                    @Override
                    public int getConfirmTitle() {
                        return R.string.block_user_confirm_title;
                    }

                    @Override
                    public int getConfirmMessage() {
                        return R.string.block_user_confirm_message;
                    }
                };
            case Shoutout:
                return new FlagHelper(fragment) {
                    @Override
                    public Loader<Object> createLoader(Context context, String attribute, String flagText, int type) {
                        return AmrApi.ShoutoutFlag(attribute, flagText, type).setTag(attribute).loader(context, Amr.get().ShoutoutFlagRequestListener);
                    }

                    @Override
                    protected void onFlagError(ApiError error) {
                        // A shoutout that is already flagged or missing is removed locally and
                        // reported as success; other errors go to the delegate.
                        if (error.isReason("err_already_flagged") || error.isReason("err_shoutout_not_found")) {
                            ShoutoutProvider.get().deleteShoutout(getAttribute());
                            onFlagSuccess();
                        } else {
                            super.onFlagError(error);
                        }
                    }

                    @Override
                    public String getProgressTag() {
                        return "ShoutoutFlagProgress";
                    }

                    @Override
                    public int getConfirmTitle() {
                        return R.string.block_shoutout_confirm_title;
                    }

                    @Override
                    public int getConfirmMessage() {
                        return R.string.block_shoutout_confirm_message;
                    }
                };
            default:
                return null;
        }
    }

    /**
     * Implemented by the host fragment to supply the free-text reason and to receive results keyed
     * by the flagged attribute.
     */
    public interface FlagEventDelegate {

        String getFlagText();

        void onFlagSuccess(String attribute);

        void onFlagError(String attribute, ApiError error);

    }

    public enum FlagType {

        User, Shoutout

    }

}
