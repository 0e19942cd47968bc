/*
 * Shows a photo on a GL texture view and lets the user pick a colour filter and adjust contrast
 * and brightness, then passes the rendered image to the hosting activity. The bitmap comes
 * straight from an activity that implements ImageResolver, or else is loaded by Picasso from
 * temp.jpeg in the app's files directory; either way init then wires the renderer and builds a
 * three-page vertical pager. The filter list and the two slider pages write the shared fields
 * mCurrentEffect, mCurrentContrast and mCurrentBrightness, and each renderer initialization
 * rebuilds the effects from those fields. Done asks the renderer to save, and the
 * onScreenShotTacked callback hands the resulting bitmap to an OnEffectsProcessDone activity.
 */
package com.misario.fragments.effects;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.effect.Effect;
import android.media.effect.EffectFactory;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.misario.AmorettoApplication;
import com.misario.Log;
import com.misario.R;
import com.misario.core.Analytics;
import com.misario.fragments.BaseFragment;
import com.misario.fragments.effects.gl.EffectRenderer;
import com.misario.fragments.effects.gl.GLTextureView;
import com.misario.fragments.effects.gl.PixelBufferTransformation;
import com.misario.fragments.effects.variant.EffectsUtils;
import com.misario.utils.TintImageButton;
import com.misario.utils.TouchScaleListener;
import com.misario.utils.Utils;
import com.misario.redesign.utils.VerticalViewPager;
import com.misario.view.IconPagerAdapter;
import com.misario.view.IconPagerIndicator;
import com.misario.view.RangeBar;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import java.io.File;

public class ImageEffectsFragment extends BaseFragment {

    public static final String TAG = ImageEffectsFragment.class.getSimpleName();

    /**
     * Bundle key that carries the selected filter id across recreation; contrast and brightness
     * are not written to the bundle, so a new instance starts them at 1 again.
     */
    private static final String STATE_CURRENT_EFFECT = "current_effect";

    /**
     * One listener instance is shared by the back and done buttons.
     */
    private final TouchScaleListener mScaleListener = new TouchScaleListener();

    /**
     * Kept in a field so onDestroyView can cancel the pending Picasso load for exactly this
     * target.
     */
    private Target mTarget;

    private EffectRenderer mRenderer;

    /**
     * Null until one of the two sources delivers it; recycled in onDestroyView.
     */
    private Bitmap mBitmap;

    private VerticalViewPager mPager;

    private IconPagerIndicator mIndicator;

    private GLTextureView mEffectView;

    private int mCurrentEffect = R.id.none;
    /**
     * Contrast and brightness factors, where 1 is the neutral value of Android's contrast and
     * brightness effects; the sliders map 0..200 onto 0.0..2.0, so 1 sits at position 100.
     */
    private float mCurrentContrast = 1;
    private float mCurrentBrightness = 1;

    /**
     * mEffect is the selected filter and is replaced on every selection; the contrast and
     * brightness effects are created once per renderer and only have their parameters changed.
     */
    private Effect mEffect, mContrastEffect, mBrightnessEffect;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.Screen("Photo Filters", savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.image_effects_fragment_view, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // On KitKat and later the root gets top padding equal to the status bar height, so the
        // controls start below the status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            View parent = view.findViewById(R.id.parent);
            parent.setPadding(0, Utils.getStatusBarHeight(getContext()), 0, 0);
        }

        TintImageButton back = (TintImageButton) view.findViewById(R.id.btn_back);
        TintImageButton done = (TintImageButton) view.findViewById(R.id.btn_done);

        back.setOnTouchListener(mScaleListener);
        done.setOnTouchListener(mScaleListener);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        // Without a bitmap init has not run and the renderer has no image, so the tap does
        // nothing.
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBitmap != null) {
                    mRenderer.save(mEffectView);
                }
            }
        });

        mEffectView = (GLTextureView) view.findViewById(R.id.textureView);
        // Requests an OpenGL ES 2.0 context for the renderer; redraws then happen only when
        // applyChanges requests one.
        mEffectView.setEGLContextClientVersion(2);
        mRenderer = new EffectRenderer(mBitmap);
        mEffectView.setRenderer(mRenderer);
        // render only on request
        mEffectView.setRenderMode(GLTextureView.RENDERMODE_WHEN_DIRTY);

        mIndicator = (IconPagerIndicator) view.findViewById(R.id.pager_indicator);
        mPager = (VerticalViewPager) view.findViewById(R.id.pager);

        // The bitmap is either handed over synchronously by the activity or loaded asynchronously;
        // only the second path needs the Picasso target.
        if (getActivity() instanceof ImageResolver) {
            mBitmap = ((ImageResolver) getActivity()).getAffectBitmap();
        } else {
            File imageFile = new File(getContext().getFilesDir(), "temp.jpeg");
            // Drops Picasso's memory-cached copy of temp.jpeg so a rewritten file is decoded fresh
            // instead of showing the previous photo.
            AmorettoApplication.picasso.invalidate(imageFile);

            mTarget = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    mBitmap = bitmap;

                    // The asynchronous path starts init here, once the image has arrived.
                    init();
                }

                @Override
                public void onBitmapFailed(Exception e, Drawable drawable) {
                    mBitmap = null;

                    // A failed load leaves the screen instead of showing an empty editor.
                    getActivity().onBackPressed();
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }
            };

            AmorettoApplication.picasso
                    .load(imageFile)
                    .into(mTarget);
        }

        // Only the activity-supplied bitmap can be present at this point; for the Picasso path
        // init runs from onBitmapLoaded instead.
        if (mBitmap != null) {
            init();
        }

        // The id is restored here; the filter is applied once the renderer initializes. List rows
        // compare against it when they check their selection.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_CURRENT_EFFECT)) {
            setCurrentEffect(savedInstanceState.getInt(STATE_CURRENT_EFFECT));
        } else {
            setCurrentEffect(R.id.none);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Cancelling stops a late onBitmapLoaded from calling init against views that no longer
        // exist.
        if (mTarget != null) AmorettoApplication.picasso.cancelRequest(mTarget);

        // Effects belong to this view's renderer context; the next renderer creates its own.
        mEffect = null;
        mContrastEffect = null;
        mBrightnessEffect = null;

        // This also recycles a bitmap supplied through ImageResolver, so the activity must not
        // draw it after this view is destroyed.
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(STATE_CURRENT_EFFECT, mCurrentEffect);
    }

    /**
     * Requires a non-null mBitmap. The draw listener is set before setBitmap so it is already in
     * place when the renderer initializes with this bitmap, which is when the stable effects and
     * the current filter get applied.
     */
    private void init() {
        mRenderer.setOnRenderDrawListener(new EffectRenderer.OnRenderDrawListener() {
            @Override
            public void onInitialize() {
                // Runs on every renderer initialization. prepareStable creates the effects when
                // missing and reapplies the current values; the current filter is applied again.
                prepareStable();
                applyEffect(mCurrentEffect);
            }

            @Override
            public void onDraw() {

            }

            @Override
            public void onScreenShotTacked(Bitmap screenShot) {
                // If the activity does not implement OnEffectsProcessDone the screenshot is
                // dropped.
                if (getActivity() instanceof OnEffectsProcessDone) {
                    ((OnEffectsProcessDone) getActivity()).onEffectsProcessDone(screenShot);
                }
            }
        });

        mRenderer.setBitmap(mBitmap, mEffectView);

        mPager.setAdapter(new EffectsPagerAdapter(getContext()));
        // A limit of 2 keeps all three pages alive at once, so the filter list and both sliders
        // keep their state while the user pages between them.
        mPager.setOffscreenPageLimit(2);
        mIndicator.setViewPager(mPager);

        // Fades pages by distance from centre: alpha is 1 minus the absolute position, so position
        // -0.25 gives 0.75 and 0.5 gives 0.5; pages beyond -1 are hidden, and pages beyond 1 keep
        // whatever alpha they had.
        mPager.setPageTransformer(true, new ViewPager.PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                if (position < -1) {    // [-Infinity,-1)
                    // This page is way off-screen to the left.
                    page.setAlpha(0);
                } else if (position <= 1) { // [-1,1]
                    if (position <= 0) {    // [-1,0]
                        page.setAlpha((float) 1 - (-position));
                    } else {
                        page.setAlpha(1 - position);
                    }
                }
            }
        });
    }

    /**
     * Records the id, lets EffectsUtils build the filter effect from the previous one and the new
     * id, then replaces the renderer's dynamic effects with it. If no effect comes back, only the
     * stable contrast and brightness effects remain. applyChanges triggers the redraw.
     */
    private void applyEffect(final int itemId) {
        setCurrentEffect(itemId);

        mEffect = EffectsUtils.initEffect(mEffect, mRenderer, mCurrentEffect);
        mRenderer.clearDynamicEffects();

        if (mEffect != null) {
            mRenderer.addDynamicEffect(mEffect);
        }

        mRenderer.applyChanges(mEffectView);
    }

    private void setCurrentEffect(int currentEffect) {
        mCurrentEffect = currentEffect;
    }

    /**
     * Effects are created lazily through the renderer's own EffectFactory; onDestroyView nulls
     * them, so a new view gets effects from its new renderer. The current slider values are
     * written in every time, so adjustments made before initialization are not lost.
     */
    private void prepareStable() {
        if (mContrastEffect == null) {
            mContrastEffect = mRenderer.getEffectFactory().createEffect(EffectFactory.EFFECT_CONTRAST);
        }
        mContrastEffect.setParameter("contrast", mCurrentContrast);
        mRenderer.addStableEffect(mContrastEffect);

        if (mBrightnessEffect == null) {
            mBrightnessEffect = mRenderer.getEffectFactory().createEffect(EffectFactory.EFFECT_BRIGHTNESS);
        }
        mBrightnessEffect.setParameter("brightness", mCurrentBrightness);
        mRenderer.addStableEffect(mBrightnessEffect);
    }

    @Override
    public boolean isUpNavigated() {
        // Always reports up navigation for this screen.
        return true;
    }

    /**
     * An activity implementing this supplies the bitmap synchronously; the fragment then recycles
     * it when its view is destroyed.
     */
    public interface ImageResolver {
        Bitmap getAffectBitmap();
    }

    /**
     * Receives the bitmap the renderer reports through onScreenShotTacked.
     */
    public interface OnEffectsProcessDone {
        void onEffectsProcessDone(Bitmap bitmap);
    }

    /**
     * Not static, because its pages read and write the fragment's effect fields and call
     * applyEffect.
     */
    public class EffectsPagerAdapter extends PagerAdapter implements IconPagerAdapter {

        private Context mContext;
        private LayoutInflater mInflater;

        public EffectsPagerAdapter(Context context) {
            mContext = context;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key object is its root view, as returned by instantiateItem.
            return view == object;
        }

        @SuppressLint("InflateParams")
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Position 0 is the filter list, 1 the contrast slider and 2 the brightness slider;
            // getCount keeps positions within 0..2.
            View view = null;
            switch (position) {
                case 0: {
                    view = mInflater.inflate(R.layout.effect_items_parent_view, null);
                    final RecyclerView mList = (RecyclerView) view.findViewById(R.id.list);
                    mList.setHasFixedSize(true);
                    mList.setHasFixedSize(true);

                    mList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));

                    EffectAdapter adapter = new EffectAdapter(getContext()
                            , new EffectAdapter.OnItemClickListener() {
                        @Override
                        public void onItemClick(int effectId) {
                            // After applying, only rows currently attached to the list refresh
                            // their selected state; rows bound later get it from onBind through
                            // verifySelection.
                            applyEffect(effectId);
                            int count = mList.getChildCount();
                            for (int i = 0; i < count; i++) {
                                View view = mList.getChildAt(i);
                                if (view != null) {
                                    RecyclerView.ViewHolder holder = mList.getChildViewHolder(view);
                                    if (holder instanceof EffectAdapter.EffectViewHolder) {
                                        ((EffectAdapter.EffectViewHolder) holder).verifySelection();
                                    }
                                }
                            }
                        }

                        @Override
                        public RecyclerView getRecyclerView() {
                            return mList;
                        }

                        @Override
                        public int getCurrentEffect() {
                            return mCurrentEffect;
                        }
                    }, EffectsUtils.collectEffectIds());
                    mList.setAdapter(adapter);
                }
                break;

                case 1: {
                    view = mInflater.inflate(R.layout.effect_range_parent, null);

                    RangeBar rangeBar = (RangeBar) view.findViewById(R.id.range_bar);
                    // The slider spans 0..200 and starts at 100 times the current factor, so a
                    // contrast of 1 places it at 100.
                    rangeBar.setProgress(0, 200);
                    rangeBar.setLeftRange((int) (100 * mCurrentContrast));
                    rangeBar.setOnRangeChangeListener(new RangeBar.OnRangeChangeListener() {
                        @Override
                        public void onRangeChangeStart(RangeBar rangeBar, boolean fromUser) {

                        }

                        @Override
                        public void onRangeChange(RangeBar rangeBar, int left, int right, boolean fromUser) {
                            // The right value divided by 100 is the new factor, so 150 gives 1.5.
                            // The value is stored even before the effect exists, and prepareStable
                            // applies it when the renderer initializes.
                            mCurrentContrast = ((float) right / 100);

                            Log.e(TAG, "mContrastEffect: " + mContrastEffect + ", mCurrent: " + mCurrentContrast);

                            if (mContrastEffect != null) {
                                mContrastEffect.setParameter("contrast", mCurrentContrast);

                                // Redraws only when the effect already exists, that is, after the
                                // renderer has initialized.
                                mRenderer.applyChanges(mEffectView);
                            }
                        }

                        @Override
                        public void onRangeChangeFinish(RangeBar rangeBar, int left, int right, boolean fromUser) {

                        }
                    });
                }
                break;

                case 2: {
                    view = mInflater.inflate(R.layout.effect_range_parent, null);

                    RangeBar rangeBar = (RangeBar) view.findViewById(R.id.range_bar);
                    rangeBar.setProgress(0, 200);
                    // Same mapping as the contrast page: brightness 1 starts the slider at 100.
                    rangeBar.setLeftRange((int) (100 * mCurrentBrightness));
                    rangeBar.setOnRangeChangeListener(new RangeBar.OnRangeChangeListener() {
                        @Override
                        public void onRangeChangeStart(RangeBar rangeBar, boolean fromUser) {

                        }

                        @Override
                        public void onRangeChange(RangeBar rangeBar, int left, int right, boolean fromUser) {
                            // Right value 50 gives brightness 0.5; it is applied at once if the
                            // effect exists, otherwise on the next initialization.
                            mCurrentBrightness = ((float) right / 100);

                            Log.e(TAG, "mBrightnessEffect: " + mBrightnessEffect + ", mCurrent: " + mCurrentBrightness);

                            if (mBrightnessEffect != null) {
                                mBrightnessEffect.setParameter("brightness", mCurrentBrightness);

                                mRenderer.applyChanges(mEffectView);
                            }
                        }

                        @Override
                        public void onRangeChangeFinish(RangeBar rangeBar, int left, int right, boolean fromUser) {

                        }
                    });
                }
                break;
            }

            // The page must be attached to the pager here; the returned view is also the key that
            // destroyItem later removes.
            container.addView(view);

            return view;
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            collection.removeView((View) view);
        }

        @Override
        public int getCount() {
            // Fixed at three pages: filters, contrast and brightness.
            return 3;
        }

        @Override
        public int getIconResId(int index) {
            // Maps each page index to its indicator icon; other indices return 0.
            switch (index) {
                case 0:
                    return R.drawable.ic_filters;
                case 1:
                    return R.drawable.ic_contrast;
                case 2:
                    return R.drawable.ic_brightness;
                case 3:
                    return R.drawable.ic_filters;
                default: {
                    return 0;
                }
            }
        }
    }

    /**
     * Lists the filter ids as thumbnails. Each row previews its filter on temp.jpeg, and clicks go
     * back to the fragment through OnItemClickListener.
     */
    public static class EffectAdapter extends RecyclerView.Adapter<EffectAdapter.EffectViewHolder> {

        /**
         * Inflated from the media effects menu only to look up row titles by effect id.
         */
        private MenuBuilder menu;

        private int[] mIds = new int[]{};

        private int mImageSize;

        private Context mContext;

        private OnItemClickListener mListener;

        private LayoutInflater mInflater;

        private File mFile;

        @SuppressLint("RestrictedApi")
        public EffectAdapter(Context context, OnItemClickListener listener, int[] ids) {
            mContext = context;
            mListener = listener;
            mInflater = LayoutInflater.from(context);
            mIds = ids;
            // Square thumbnail edge of 96dp, converted to pixels.
            mImageSize = Utils.dp(context, 96.0F);
            // The same temp.jpeg the fragment loads, so thumbnails always come from that file,
            // even when the editor's bitmap came from ImageResolver.
            mFile = new File(mContext.getFilesDir(), "temp.jpeg");
            menu = new MenuBuilder(mContext);
            new MenuInflater(mContext).inflate(R.menu.media_effects, menu);
        }

        @Override
        public EffectViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            EffectViewHolder holder = new EffectViewHolder(mInflater.inflate(R.layout.effect_item_view, parent, false));

            // The clicked view is mapped back to its holder through the listener's RecyclerView.
            // Clicks while the position is NO_POSITION, for example during a pending layout
            // change, are ignored.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        if (mListener.getRecyclerView() != null) {
                            EffectAdapter.EffectViewHolder holder = (EffectAdapter.EffectViewHolder) mListener.getRecyclerView().getChildViewHolder(v);
                            if (holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                                mListener.onItemClick(mIds[holder.getAdapterPosition()]);
                            }
                        }
                    }
                }
            });

            return holder;
        }

        @Override
        public void onBindViewHolder(EffectViewHolder holder, int position) {
            holder.onBind(mIds[position]);
        }

        @Override
        public int getItemCount() {
            return mIds.length;
        }

        public class EffectViewHolder extends RecyclerView.ViewHolder {

            private ImageView mImage;
            private TextView mTitle;

            /**
             * Effect id of the bound row, compared against the fragment's current effect to set
             * the selected state.
             */
            private int mCurrentId;

            public EffectViewHolder(View itemView) {
                super(itemView);
                mImage = (ImageView) itemView.findViewById(R.id.image);
                mTitle = (TextView) itemView.findViewById(R.id.title);
            }

            @SuppressLint("RestrictedApi")
            public void onBind(int id) {
                mCurrentId = id;

                verifySelection();

                if (mFile != null) {
                    // The none id shows the plain resized image; every other id is passed to
                    // PixelBufferTransformation for its preview.
                    RequestCreator requestCreator = Picasso.get()
                            .load(mFile)
                            .resize(mImageSize, mImageSize);

                    if (id != R.id.none) {
                        requestCreator.transform(new PixelBufferTransformation(id));
                    }

                    requestCreator.into(mImage);
                }

                // Titles come from the menu item with the same id. If there is no such item the
                // exception is swallowed and the row keeps its previous text.
                try {
                    mTitle.setText(menu.findItem(id).getTitle());
                } catch (Exception ignored) {
                }
            }

            private void verifySelection() {
                // A row is selected only when a listener exists and its id equals the fragment's
                // current effect.
                itemView.setSelected((mListener != null) && (mListener.getCurrentEffect() == mCurrentId));
            }
        }

        /**
         * getRecyclerView lets the adapter resolve a clicked view to its holder, and
         * getCurrentEffect drives each row's selected state.
         */
        public interface OnItemClickListener {
            void onItemClick(int effectId);

            RecyclerView getRecyclerView();

            int getCurrentEffect();
        }
    }
}
