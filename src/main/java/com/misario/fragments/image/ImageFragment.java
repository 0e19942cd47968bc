/*
 * Shows one remote image in a fragment, with a progress bar while it loads and a tappable error
 * view that retries. The factory methods only fill the argument Bundle. onCreateView binds the
 * views, wires the clicks and calls fetchImage, which reads those arguments to pick a state: load
 * a URL through the shared Picasso instance, show a fallback resource, stay in loading for a stub,
 * or show the error view when there are no arguments. Picasso reports back through onSuccess and
 * onError, which settle the progress and error views. Image taps go to a parent fragment or
 * activity that implements OnImageClickListener.
 */
package com.misario.fragments.image;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.misario.AmorettoApplication;
import com.misario.R;
import com.misario.view.AnimHelper;
import com.squareup.picasso.Callback;

/**
 * Solid class for loading image
 */
public class ImageFragment extends Fragment implements Callback, View.OnClickListener {

    public static final String TAG = "ImageFragment";

    public static final String ARG_SOURCE = "source";
    public static final String ARG_STUB = "stub";
    public static final String ARG_SOURCE_ERROR = "source_error";

    @BindView(R.id.fragment_image)
    ImageView mImage;

    @BindView(R.id.load_error_view)
    View mErrorView;

    @BindView(R.id.progress_bar)
    ProgressBar mProgress;

    public static ImageFragment create(String source) {
        final ImageFragment fragment = new ImageFragment();
        final Bundle arguments = new Bundle(1);
        arguments.putString(ARG_SOURCE, source);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Adds the fallback resource to the Bundle that create(source) has just set, so getArguments
     * is not null here.
     */
    public static ImageFragment create(String source, int errorSrc) {
        final ImageFragment fragment = create(source);
        fragment.getArguments().putInt(ARG_SOURCE_ERROR, errorSrc);
        return fragment;
    }

    /**
     * No source key is stored, so fetchImage finds an empty source and shows errorSrc directly.
     */
    public static ImageFragment create(int errorSrc) {
        final ImageFragment fragment = new ImageFragment();
        final Bundle arguments = new Bundle(1);
        arguments.putInt(ARG_SOURCE_ERROR, errorSrc);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * A stub never loads anything, and fetchImage only fades in the progress bar for it.
     */
    public static ImageFragment createStub() {
        final ImageFragment fragment = new ImageFragment();
        final Bundle arguments = new Bundle(1);
        arguments.putBoolean(ARG_STUB, true);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View result = inflater.inflate(R.layout.image_fragment_view, container, false);

        // The views must be bound before the listeners and fetchImage touch them.
        ButterKnife.bind(this, result);
        mImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The parent fragment is asked before the activity, and if neither implements the
                // listener the tap is ignored.
                if (getParentFragment() instanceof ImageFragment.OnImageClickListener) {
                    ((ImageFragment.OnImageClickListener) getParentFragment()).onImageClick(v);
                } else if (getActivity() instanceof OnImageClickListener) {
                    ((OnImageClickListener) getActivity()).onImageClick(v);
                }
            }
        });
        mErrorView.setOnClickListener(this);
        fetchImage();

        return result;
    }

    @Override
    public void onClick(View v) {
        // Only the error view uses this listener, so a tap on it retries the load.
        if (v.getId() == R.id.load_error_view) {
            fetchImage();
        }
    }

    @Override
    public void onSuccess() {
        setViewVisibility(mProgress, false);
        setViewVisibility(mErrorView, false);
    }

    @Override
    public void onError(Exception e) {
        setViewVisibility(mProgress, false);
        setViewVisibility(mErrorView, true);
    }

    /**
     * The state comes from the arguments: no arguments shows the error view, the stub flag shows
     * only progress, an empty source shows the fallback resource, and anything else starts a
     * network load.
     */
    public void fetchImage() {
        if (getArguments() != null) {
            if (!getArguments().getBoolean(ARG_STUB)) {
                final String src = getArguments().getString(ARG_SOURCE);
                // This is -1 when no fallback resource was stored.
                final int errorRes = getArguments().getInt(ARG_SOURCE_ERROR, -1);
                if (TextUtils.isEmpty(src)) {
                    // Cancelling first stops an earlier load from overwriting the fallback image
                    // later.
                    AmorettoApplication.picasso.cancelRequest(mImage);
                    mImage.setImageResource(errorRes);
                } else {
                    fetchImage(src, errorRes);
                }
            } else {
                setViewVisibility(mProgress, true);
            }
        } else {
            setViewVisibility(mErrorView, true);
            setViewVisibility(mProgress, false);
        }
    }

    /**
     * Hides the error view and shows progress before loading. Picasso shows errorRes on failure
     * and calls back onSuccess or onError on this fragment.
     */
    public void fetchImage(String src, int errorRes) {
        setViewVisibility(mErrorView, false);
        setViewVisibility(mProgress, true);
        AmorettoApplication.picasso.load(src).error(errorRes).into(mImage, this);
    }

    /**
     * Fades the view's alpha to 1 or 0 and hands the view and its target state to an AnimHelper
     * listener.
     */
    private void setViewVisibility(View view, boolean isShow) {
        view.animate().alpha(isShow ? 1f : 0f).setListener(new AnimHelper(view, isShow)).start();
    }

    public interface OnImageClickListener {

        void onImageClick(View view);
    }
}
