/*
 * Shows one image full-screen under a "received" or "sent" label with a timestamp, and leaves
 * creating the image view and loading the image to subclasses. Callers store the image string, a
 * time in seconds and a received flag with bindArgs. onViewCreated reads them back, puts the
 * subclass's view behind the layout's own children, formats the label and calls loadImage. A tap
 * on the error view turns progress on, hides the error and calls loadImage again with the same
 * image string.
 */
package com.misario.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.misario.R;
import com.misario.utils.Utils;
import com.misario.view.AnimHelper;
import com.dream.android.mim.IMImageView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class ImagePreviewFragment extends Fragment {
    public static final String TAG = "ImagePreviewFragment";
    public static final String ARG_IMAGE = "image";
    public static final String ARG_DATE = "date";
    public static final String ARG_IS_RECEIVED = "isReceived";
    private IMImageView imageView;
    private TextView txtDate;
    private ProgressBar mProgress;
    private View mErrorParent;

    /**
     * Replaces any arguments the host already had with a new bundle holding the three values, and
     * also returns that bundle; the host can be any Fragment.
     */
    public static Bundle bindArgs(Fragment host, String image, long date, boolean isR) {
        Bundle b = new Bundle(3);
        b.putLong(ARG_DATE, date);
        b.putString(ARG_IMAGE, image);
        b.putBoolean(ARG_IS_RECEIVED, isR);
        host.setArguments(b);

        return b;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_image_preview, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        imageView = createImageView();
        // Index 0 makes the image view the first child, so the date, progress and error views from
        // the layout draw above it; the cast assumes the layout root is a RelativeLayout.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        ((RelativeLayout) view).addView((View) imageView, 0, params);
        txtDate = (TextView) view.findViewById(R.id.txt_date);
        mProgress = (ProgressBar) view.findViewById(R.id.progress);
        mErrorParent = view.findViewById(R.id.error_parent);

        {
            // Only the top padding grows, by the value from Utils.getAdjustStatusBarHeight; the
            // other three sides keep their layout values.
            txtDate.setPadding(
                    txtDate.getPaddingLeft(),
                    txtDate.getPaddingTop() + Utils.getAdjustStatusBarHeight(getContext()),
                    txtDate.getPaddingRight(),
                    txtDate.getPaddingBottom()
            );
        }
        // getArguments() is used without a null check, so bindArgs (or setArguments with the same
        // keys) must have run before the view is created.
        long date = getArguments().getLong(ARG_DATE);
        boolean isReceived = getArguments().getBoolean(ARG_IS_RECEIVED);
        SimpleDateFormat df = new SimpleDateFormat("dd MMM yyyy, HH:mm", Locale.getDefault());
        // The stored time is in seconds and Date takes milliseconds, so 90 becomes 90000 ms; the
        // pattern gives day, short month name, year and 24-hour time in the device locale.
        txtDate.setText(getString(isReceived ? R.string.received : R.string.sent) + " " + df.format(new Date(date * 1000)));

        loadImage(imageView, getArguments().getString(ARG_IMAGE));

        mErrorParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setProgress(true);
                setError(false);
                loadImage(imageView, getArguments().getString(ARG_IMAGE));
            }
        });
    }

    protected void setProgress(boolean progress) {
        AnimHelper.doAlpha(mProgress, progress);
    }

    protected void setError(boolean error) {
        AnimHelper.doAlpha(mErrorParent, error);
    }

    /**
     * Called on each view creation; the result must also be a View, because it is cast and added
     * to the RelativeLayout root.
     */
    public abstract IMImageView createImageView();

    /**
     * Gets the view from createImageView and the ARG_IMAGE string, both on first display and on
     * each error-view tap.
     */
    public abstract void loadImage(IMImageView player, String url);
}
