/*
 * Shows an image preview in a ZoomImageView, loading the URL asynchronously through the MIM loader
 * named "mim_network". The shared listener clears the progress state on success; on failure it
 * sets the error state first, then clears progress.
 */
package com.misario.fragments;

import com.misario.view.ZoomImageView;
import com.dream.android.mim.IMImageView;
import com.dream.android.mim.ImageLoadObject;
import com.dream.android.mim.MIM;

public class SimpleImagePreviewFragment extends ImagePreviewFragment {

    public static final String TAG = SimpleImagePreviewFragment.class.getSimpleName();

    /**
     * A single listener instance serves every load this fragment starts.
     */
    private final ImageLoadObject.SimpleListener mLoadListener = new ImageLoadObject.SimpleListener() {

        @Override
        public void onSuccess(ImageLoadObject object) {
            setProgress(false);
        }

        @Override
        public void onFail() {
            setError(true);
            setProgress(false);
        }
    };

    @Override
    public void loadImage(IMImageView imageView, String url) {
        MIM.by("mim_network").to(imageView, url)
                .listener(mLoadListener)
                .async();
    }

    @Override
    public IMImageView createImageView() {
        return new ZoomImageView(getContext());
    }
}
