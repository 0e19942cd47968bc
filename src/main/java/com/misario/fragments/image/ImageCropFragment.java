/*
 * Shows an image in a crop view and lets the user adjust it before handing the cropped result to
 * the host. The image path comes from the fragment arguments; EIL loads a scaled source and
 * reports back through onSetupFinish, which fills the crop view or closes the host on failure. A
 * three-page vertical pager offers a list of filter previews, a contrast bar and a brightness bar.
 * The bars write mCurrentContrast and mCurrentBrightness, and applyMatrix turns them into a colour
 * filter on the crop view, while a chosen filter reloads the image through EIL. On done,
 * getCroppedImage draws the crop with that colour filter and passes it to an OnPhotoCropListener
 * found on the activity or the parent fragment.
 */
package com.misario.fragments.image;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.misario.Log;
import com.misario.R;
import com.misario.activity.ImageProcessActivity;
import com.misario.core.Amr;
import com.misario.core.Analytics;
import com.misario.fragments.BaseFragment;
import com.misario.fragments.image.gpufilters.TFilter;
import com.misario.utils.TintImageButton;
import com.misario.utils.TouchScaleListener;
import com.misario.utils.Utils;
import com.misario.redesign.utils.VerticalViewPager;
import com.misario.view.RangeBar;
import com.misario.view.inner.InnerBuilder;
import com.naver.android.helloyako.imagecrop.view.ImageCropView;
import com.squareup.picasso.Transformation;

import java.util.Random;

import maestro123.easyapp.recycle.BaseRecyclerAdapter;
import maestro123.easyapp.recycle.BaseViewHolder;

public class ImageCropFragment extends BaseFragment implements EIL.SetupEventListener {

    public static final String TAG = ImageCropFragment.class.getSimpleName();
    /**
     * Argument and intent extra key for the source image path; both create methods use it.
     */
    public static final String ARG_IMAGE_PATH = "imagePath";

    /**
     * Bounds of the contrast bar; applyMatrix maps them to a channel scale from 0.25 to 1.75.
     */
    private static final int CONTRAST_MAX = 75;
    private static final int CONTRAST_MIN = -75;
    private static final int CONTRAST_OFFSET = Math.abs(CONTRAST_MIN) + Math.abs(CONTRAST_MAX);
    /**
     * Bounds of the brightness bar; the value is added straight to each colour channel on the 0 to
     * 255 scale, so 75 lifts every channel by 75.
     */
    private static final int BRIGHTNESS_MAX = 75;
    private static final int BRIGHTNESS_MIN = -75;
    private static final int BRIGHTNESS_OFFSET = Math.abs(BRIGHTNESS_MIN) + Math.abs(BRIGHTNESS_MAX);
    /**
     * Alpha of the pager icon for the page shown and for the other two, set by verifyPagerIcon.
     */
    private static final float ICON_ACTIVE_ALPHA = 1f;
    private static final float ICON_INACTIVE_ALPHA = .5f;

    /**
     * ImageCropFragment_ViewBinding sets these fields from the inflated layout, and its unbind
     * sets them back to null.
     */
    @BindView(R.id.bar_parent)
    View mBarParent;
    @BindView(R.id.crop_view)
    ImageCropView mCropView;
    @BindView(R.id.btn_done)
    TintImageButton btnDone;
    @BindView(R.id.btn_back)
    TintImageButton btnBack;
    @BindView(R.id.pager)
    VerticalViewPager mPager;
    @BindView(R.id.icon_filters)
    ImageView iconFilters;
    @BindView(R.id.icon_contrast)
    ImageView iconContrast;
    @BindView(R.id.icon_brightness)
    ImageView iconBrightness;

    /**
     * One touch listener shared by the back and done buttons, attached in onCreateView.
     */
    private final TouchScaleListener mTouchScaleListener = new TouchScaleListener();
    /**
     * Filter chosen in the preview list, null until one is tapped; applyFilter reloads the image
     * with it, and preview holders compare against it to decide which item is expanded.
     */
    private Transformation mCurrentTransformation;
    private String mImagePath;

    /**
     * Slider values within the bounds above; both start at zero, which makes applyMatrix leave
     * colours unchanged, and newly built pager pages read them to place their bars.
     */
    private float mCurrentContrast = 0;
    private float mCurrentBrightness = 0;

    /**
     * Load callbacks passed with the full image in applyFilter.
     */
    private final EIL.LoadListener loadListener = new EIL.LoadListener() {

        @Override
        public void onLoadStart() {

        }

        @Override
        public void onLoadFinished(EIL.EilHolder result) {

        }

    };
    /**
     * Keeps the icon alphas in step whether the page changes by a swipe or by an icon tap.
     */
    private final ViewPager.OnPageChangeListener mPagerChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            verifyPagerIcon();
        }
    };

    /**
     * Stores the path in the arguments; onCreate reads it back from there, so the fragment needs
     * these arguments.
     */
    public static ImageCropFragment create(String imagePath) {
        ImageCropFragment fragment = new ImageCropFragment();
        Bundle args = new Bundle(1);
        args.putString(ARG_IMAGE_PATH, imagePath);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Takes the path from the intent extra under the same key; a missing extra gives a null path.
     */
    public static ImageCropFragment create(Intent intent) {
        return create(intent.getStringExtra(ARG_IMAGE_PATH));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.Screen("Move and Scale", savedInstanceState);

        mImagePath = getArguments().getString(ARG_IMAGE_PATH);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.crop_fragment_view, container, false);
        ButterKnife.bind(this, view);

        // Shows the host's progress indicator, which onSetupFinish hides once the source has
        // loaded.
        if (getActivity() instanceof ImageProcessActivity) {
            ((ImageProcessActivity) getActivity()).setProgressVisibility(true);
        }

        // There are three pages in all, so a limit of 3 keeps every page alive, and its bar or
        // list is not rebuilt on swipes.
        mPager.setOffscreenPageLimit(3);
        mPager.setAdapter(new EffectsPagerAdapter(getContext()));
        mPager.setOnPageChangeListener(mPagerChangeListener);

        // Starts loading the source at 96dp with this fragment as the setup listener; the outcome
        // arrives in onSetupFinish.
        EIL.get().setSource(getContext(), mImagePath, this, Utils.dp(getContext(), 96));

        btnBack.setOnTouchListener(mTouchScaleListener);
        btnDone.setOnTouchListener(mTouchScaleListener);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Sets the first icon alphas and applies the neutral matrix (scale 1, offset 0) before any
        // slider moves.
        verifyPagerIcon();
        applyMatrix();
    }

    @Override
    public void onSetupFinish(final Exception e) {
        // The outcome is handled in a runnable posted through Amr, not directly inside the
        // callback.
        Amr.get().post(new Runnable() {
            @Override
            public void run() {
                if (e == null) {
                    if (getActivity() instanceof ImageProcessActivity) {
                        ((ImageProcessActivity) getActivity()).setProgressVisibility(false);
                    }

                    // Shows the scaled source that EIL prepared during setup.
                    mCropView.setImageBitmap(EIL.get().getScaledSource());

                } else {
                    // On failure, the error and the close happen only when the host is an
                    // ImageProcessActivity; with any other host nothing changes.
                    if (getActivity() instanceof ImageProcessActivity) {
                        InnerBuilder.OopsError(getContext());
                        ((ImageProcessActivity) getActivity()).finishWithTransitions();
                    }
                }
            }
        });
    }

    @OnClick({R.id.btn_done, R.id.btn_back, R.id.icon_contrast, R.id.icon_filters, R.id.icon_brightness})
    public void onClick(View view) {
        // The host is looked up on every click, activity first and then parent fragment; with
        // neither, even the pager icons do nothing.
        OnPhotoCropListener listener = null;
        if (getActivity() instanceof OnPhotoCropListener) {
            listener = (OnPhotoCropListener) getActivity();
        } else if (getParentFragment() instanceof OnPhotoCropListener) {
            listener = (OnPhotoCropListener) getParentFragment();
        }

        if (listener == null) {
            return;
        }

        switch (view.getId()) {
            case R.id.btn_back: {
                listener.onPhotoCropCancel();
                break;
            }
            case R.id.btn_done: {
                listener.onPhotoCrop(getCroppedImage());
                break;
            }
            case R.id.icon_contrast: {
                // Page indices match the adapter: 0 is filters, 1 is contrast, 2 is brightness.
                mPager.setCurrentItem(1);
                break;
            }
            case R.id.icon_filters: {
                mPager.setCurrentItem(0);
                break;
            }
            case R.id.icon_brightness: {
                mPager.setCurrentItem(2);
                break;
            }
        }
    }

    private void applyMatrix() {
        Log.e(TAG, "applyMatrix: " + mCurrentBrightness + " / " + mCurrentContrast);

        // Maps the slider to a channel scale: contrast 0 gives 1, 50 gives 1.5 and -75 gives 0.25.
        float contrastAdjust = (mCurrentContrast) / 100f + 1;

        // Scales the RGB channels by the contrast and shifts them by the brightness
        ColorMatrix colorMatrix = new ColorMatrix(new float[]{
                contrastAdjust, 0, 0, 0, mCurrentBrightness,
                0, contrastAdjust, 0, 0, mCurrentBrightness,
                0, 0, contrastAdjust, 0, mCurrentBrightness,
                0, 0, 0, 1, 0
        });

        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(colorMatrix);
        // The filter is set on the view for display; getCroppedImage draws it into the output
        // bitmap separately.
        mCropView.setColorFilter(filter);
        mCropView.invalidate();
    }

    /**
     * The crop as it shows, with the view's contrast and brightness filter drawn into it.
     */
    private Bitmap getCroppedImage() {
        Bitmap cropped = mCropView.getCroppedImage();
        // A new ARGB_8888 bitmap of the crop's size receives the filtered drawing.
        Bitmap result = Bitmap.createBitmap(cropped.getWidth(), cropped.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        // Drawing through a Paint that carries the view's filter puts the current contrast and
        // brightness into the returned pixels.
        paint.setColorFilter(mCropView.getColorFilter());
        new Canvas(result).drawBitmap(cropped, 0, 0, paint);
        return result;
    }

    private void applyFilter() {
        // Reloads the image into the crop view with the selected filter.
        EIL.get().load(mImagePath, mCropView, mCurrentTransformation, loadListener, false);
    }

    private void verifyPagerIcon() {
        // Full alpha for the icon of the shown page, half alpha for the other two.
        int index = mPager.getCurrentItem();
        iconFilters.setAlpha(index == 0 ? ICON_ACTIVE_ALPHA : ICON_INACTIVE_ALPHA);
        iconContrast.setAlpha(index == 1 ? ICON_ACTIVE_ALPHA : ICON_INACTIVE_ALPHA);
        iconBrightness.setAlpha(index == 2 ? ICON_ACTIVE_ALPHA : ICON_INACTIVE_ALPHA);
    }

    /**
     * Builds the three pager pages on demand; each page reads the fragment's current values, so a
     * rebuilt page shows the last choice.
     */
    public class EffectsPagerAdapter extends PagerAdapter {

        private Context mContext;
        private LayoutInflater mInflater;

        public EffectsPagerAdapter(Context context) {
            mContext = context;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View retView = null;
            switch (position) {
                case 0: {
                    // Inflated without a parent because instantiateItem adds the view to the
                    // container itself further down.
                    retView = mInflater.inflate(R.layout.effect_items_parent_view, null);
                    RecyclerView list = (RecyclerView) retView.findViewById(R.id.list);
                    list.setHasFixedSize(true);
                    list.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
                    // Passing the current filter makes the list start with that filter as its
                    // previous selection.
                    EffectPreviewAdapter adapter = new EffectPreviewAdapter(getContext(), mImagePath, mCurrentTransformation);
                    adapter.update(TFilter.collectEffects(mContext));
                    adapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener<Transformation>() {
                        @Override
                        public void onItemClick(View view, Transformation transformation, int position) {
                            // Stores the choice before reloading so that applyFilter and the
                            // preview holders both see it.
                            mCurrentTransformation = transformation;
                            applyFilter();
                        }
                    });
                    list.setAdapter(adapter);
                    break;
                }
                case 1: {
                    retView = mInflater.inflate(R.layout.effect_range_parent, null);
                    RangeBar rangeBar = (RangeBar) retView.findViewById(R.id.range_bar);
                    // The bar spans -75 to 75 and starts at the stored contrast; each change
                    // stores the right value and redraws the colour filter at once.
                    rangeBar.setProgress(CONTRAST_MIN, CONTRAST_MAX);
                    rangeBar.setLeftRange((int) mCurrentContrast);
                    rangeBar.setOnRangeChangeListener(new RangeBar.SimpleOnRangeChangeListener() {
                        @Override
                        public void onRangeChange(RangeBar rangeBar, int rangeLeft, int rangeRight, boolean fromUser) {
                            mCurrentContrast = rangeRight;
                            applyMatrix();
                        }
                    });
                    break;
                }
                case 2: {
                    retView = mInflater.inflate(R.layout.effect_range_parent, null);
                    RangeBar rangeBar = (RangeBar) retView.findViewById(R.id.range_bar);
                    // Works like the contrast page, but the value becomes the brightness offset.
                    rangeBar.setProgress(BRIGHTNESS_MIN, BRIGHTNESS_MAX);
                    rangeBar.setLeftRange((int) mCurrentBrightness);
                    rangeBar.setOnRangeChangeListener(new RangeBar.SimpleOnRangeChangeListener() {
                        @Override
                        public void onRangeChange(RangeBar rangeBar, int rangeLeft, int rangeRight, boolean fromUser) {
                            mCurrentBrightness = rangeRight;
                            applyMatrix();
                        }
                    });
                    break;
                }
            }
            // The page view itself is the key object, which is why isViewFromObject compares by
            // identity.
            container.addView(retView);
            return retView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view added in instantiateItem; the page is rebuilt from the fields if it
            // comes back.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            // Must stay in step with the cases above and with the icon indices in onClick and
            // verifyPagerIcon.
            return 3;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Horizontal list of filter previews; the current item's title strip grows to the full image
     * height and the others shrink back to a title bar.
     */
    private class EffectPreviewAdapter extends BaseRecyclerAdapter<Transformation, EffectPreviewAdapter.Holder> {

        /**
         * Expanded height of a title strip, equal to the preview image size.
         */
        private int mImageSize;
        /**
         * Collapsed height of a title strip.
         */
        private int mTitleHeight;
        private String mSource;
        private final Random rnd = new Random();
        /**
         * Holder whose title is expanded, and the filter it was showing when it expanded.
         */
        private Holder mPreviousHolder;
        private Transformation mPreviousTransformation;

        public EffectPreviewAdapter(Context context, String source, Transformation previousTransformation) {
            super(context);
            mSource = source;
            mImageSize = Utils.dp(context, 97);
            mTitleHeight = Utils.sp(context, 18);
            mPreviousTransformation = previousTransformation;
        }

        @Override
        protected Holder createItemHolder(ViewGroup parent, int viewType) {
            return new Holder(inflate(parent, R.layout.effect_item_view));
        }

        @Override
        protected void bindItemHolder(Holder holder, Transformation effect, int position, int viewType) {

        }

        /**
         * Holders are recycled, so the previous holder is collapsed only if it still shows the
         * filter it was expanded for; then the tapped holder expands with an animation.
         */
        @Override
        protected void invokeItemClick(View view, Holder holder) {
            super.invokeItemClick(view, holder);
            if (mPreviousHolder != null && mPreviousTransformation == mPreviousHolder.getAttachedData()) {
                mPreviousHolder.setCurrent(false, false);
            }
            mPreviousHolder = holder;
            mPreviousTransformation = holder.getAttachedData();
            holder.setCurrent(true, false);
        }

        public class Holder extends BaseViewHolder<TFilter> implements EIL.LoadListener {

            TextView txtTitle;
            ImageView imageView;
            ProgressBar progressBar;
            private ValueAnimator mCurrentAnimator;

            public Holder(View itemView) {
                super(itemView);
                txtTitle = (TextView) itemView.findViewById(R.id.title);
                imageView = (ImageView) itemView.findViewById(R.id.image);
                progressBar = (ProgressBar) itemView.findViewById(R.id.progress_bar);
            }

            @Override
            public void onDataAttach(TFilter data) {
                super.onDataAttach(data);
                // Loads a preview of the source with this filter; the holder's load callbacks show
                // and hide its progress bar.
                EIL.get().load(mSource, imageView, data, this, true);
                txtTitle.setText(data.getName());
                txtTitle.setBackgroundColor(data.getColor());
            }

            @Override
            public void onEmptyDataAttach() {
                super.onEmptyDataAttach();
                // The entry with no data loads the source without a filter and is labelled with
                // the none string.
                EIL.get().load(mSource, imageView, null, this, true);
                txtTitle.setText(R.string.none);
                txtTitle.setBackgroundColor(Color.parseColor("#636363"));
            }

            @Override
            public void applyData(TFilter data) {
                super.applyData(data);
                // On binding, the height is set without animation, so binding never starts an
                // animator.
                setCurrent(mCurrentTransformation == data, true);
            }

            void setCurrent(boolean isCurrent, boolean immediate) {
                // Cancels any running height animation first so that two animators never write the
                // same height.
                if (mCurrentAnimator != null) {
                    mCurrentAnimator.cancel();
                    mCurrentAnimator = null;
                }
                if (!immediate) {
                    // Animates from the current height to the target over 200 ms, for example from
                    // 18sp up to 97dp when the item becomes current.
                    mCurrentAnimator = ValueAnimator.ofInt(txtTitle.getHeight(), isCurrent ? mImageSize : mTitleHeight);
                    mCurrentAnimator.setDuration(200L);
                    mCurrentAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator valueAnimator) {
                            txtTitle.getLayoutParams().height = (Integer) (valueAnimator.getAnimatedValue());
                            txtTitle.requestLayout();
                        }
                    });
                    mCurrentAnimator.start();
                } else {
                    txtTitle.getLayoutParams().height = isCurrent ? mImageSize : mTitleHeight;
                    txtTitle.requestLayout();
                }
                // Tracks the expanded holder; a holder clears the reference only if it is the one
                // held.
                if (isCurrent) {
                    mPreviousHolder = this;
                } else if (this == mPreviousHolder) {
                    mPreviousHolder = null;
                }
            }

            @Override
            public void onLoadStart() {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadFinished(EIL.EilHolder result) {
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Implemented by the host activity or parent fragment; onClick checks the activity first.
     */
    public interface OnPhotoCropListener {
        /**
         * Receives the crop with contrast and brightness already drawn in.
         */
        void onPhotoCrop(Bitmap bitmap);

        void onPhotoCropCancel();
    }
}
