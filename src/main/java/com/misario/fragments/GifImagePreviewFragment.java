/*
 * Preview variant for GIFs: it supplies a GifRecyclingImageView and loads through GifLoader
 * instead of the base loading, mapping the loader's start and finish callbacks onto the base
 * progress and error state. A GIF badge is added under the date text.
 */
package com.misario.fragments;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.misario.R;
import com.misario.utils.Utils;
import com.misario.view.GifRecyclingImageView;
import com.dream.android.mim.IMImageView;

import giphy.GifLoader;
import giphy.MGifDrawable;

public class GifImagePreviewFragment extends ImagePreviewFragment implements GifLoader.LoadListener {

    public static final String TAG = "GifImagePreviewFragment";

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The root is cast to RelativeLayout, and the BELOW rule needs txt_date to be a sibling in
        // that layout.
        ImageView gifFlag = new ImageView(getContext());
        gifFlag.setImageResource(R.drawable.ic_giphy_view_photo);
        RelativeLayout.LayoutParams gifParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        gifParams.topMargin = Utils.dp(getContext(), 16);
        gifParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        gifParams.addRule(RelativeLayout.BELOW, R.id.txt_date);
        gifFlag.setLayoutParams(gifParams);
        ((RelativeLayout) view).addView(gifFlag);
    }

    @Override
    public void loadImage(IMImageView imageView, String imagePath) {
        // The cast relies on createImageView supplying a GifRecyclingImageView.
        GifLoader.get().load((GifRecyclingImageView) imageView, imagePath, this, true);
    }

    @Override
    public IMImageView createImageView() {
        return new GifRecyclingImageView(getContext());
    }

    @Override
    public void onLoadStart() {
        setProgress(true);
    }

    @Override
    public void onLoadFinished(MGifDrawable gifDrawable) {
        setProgress(false);
        // A null drawable is the failure signal. Progress is cleared first in either case.
        if (gifDrawable == null) {
            setError(true);
        }
    }
}
