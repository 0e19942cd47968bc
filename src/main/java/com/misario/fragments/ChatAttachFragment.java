/*
 * Shows a two-page attachment picker for chat: page 0 starts a camera capture or gallery pick, and
 * page 1 is a staggered grid of stickers taken from the shared StickersProvider. Images from
 * either source go through SubmitHelper, whose success callback passes the SubmitData to the
 * parent fragment when that parent implements OnAttachEventListener; sticker taps reach the same
 * parent. Listeners on SubmitHelper and StickersProvider are registered in onAttach and removed in
 * onDetach, and sticker callbacks are posted to the view before they touch the grid. The camera's
 * output file lives in a field and is saved across recreation so the capture result can still be
 * found.
 */
package com.misario.fragments;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.misario.Log;
import com.misario.R;
import com.misario.core.AmrApi;
import com.misario.core.ErrorKeys;
import com.misario.core.StickersProvider;
import com.misario.core.model.Sticker;
import com.misario.utils.ReqCode;
import com.misario.utils.TouchScaleListener;
import com.misario.utils.Utils;
import com.misario.view.AnimHelper;
import com.misario.view.StaggeredGridView;
import com.misario.view.inner.InnerBuilder;
import com.dream.android.mim.ImageLoadObject;
import com.dream.android.mim.MIM;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import maestro123.easyapp.network.ApiError;
import maestro123.easyapp.recycle.BaseViewHolder;
import maestro123.easyapp.submit.SubmitData;
import maestro123.easyapp.submit.SubmitHelper;

public class ChatAttachFragment extends Fragment implements StickersProvider.OnStickersRequestListener,
        SubmitHelper.OnSubmitResultListener {

    public static final String TAG = "ChatAttachFragment";
    /**
     * Bundle key for the path of mTempPictureFile, written in onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String SAVED_TEMP_PICTURE_FILE = "tempPictureFile";
    /**
     * Request code for the CAMERA permission request, matched in onRequestPermissionsResult.
     */
    private static final int REQ_CAMERA_PERMISSION = 0;

    /**
     * Ordinals double as pager page indexes: Image is page 0 and Sticker is page 1, which setState
     * relies on.
     */
    public enum State {
        Image, Sticker
    }

    private ViewPager mPager;
    private AttachFragmentAdapter mAdapter;
    /**
     * Output file given to the camera app. It is set by createImageFile, read on the TAKE_PHOTO
     * result and persisted under SAVED_TEMP_PICTURE_FILE.
     */
    private File mTempPictureFile;
    /**
     * Last state applied by setState. It starts as null, so the first setState call always moves
     * the pager.
     */
    private State mState;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the file the camera was told to write to, so the ReqCode.TAKE_PHOTO result can
        // still find it after recreation.
        if (savedInstanceState != null && savedInstanceState.containsKey(SAVED_TEMP_PICTURE_FILE)) {
            mTempPictureFile = new File(savedInstanceState.getString(SAVED_TEMP_PICTURE_FILE));
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chat_attach, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mPager = view.findViewById(R.id.pager);
        // mAdapter stays null until this point, which is why beforeAppear and the sticker
        // callbacks check it before use.
        mPager.setAdapter(mAdapter = new AttachFragmentAdapter(getContext()));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only saved once a capture has been prepared; onCreate checks for the key before
        // restoring it.
        if (mTempPictureFile != null) {
            outState.putString(SAVED_TEMP_PICTURE_FILE, mTempPictureFile.getPath());
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Paired with the unregister calls in onDetach; both singletons report back through this
        // fragment's listener methods.
        SubmitHelper.get().registerListener(this);
        StickersProvider.get().registerListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        SubmitHelper.get().unregisterListener(this);
        StickersProvider.get().unregisterListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // ReqCode.PICK_IMAGE matches the gallery pick started from page 0; ReqCode.TAKE_PHOTO
        // matches the camera capture started in takePicture.
        if (requestCode == ReqCode.PICK_IMAGE) {
            SubmitHelper.handleResult(data);
        } else if (requestCode == ReqCode.TAKE_PHOTO) {
            // The file written through EXTRA_OUTPUT is preferred, and a missing or zero-length
            // file counts as no capture. In that case it falls back to any Uri the camera app put
            // in the result intent; with neither, nothing is submitted.
            if (mTempPictureFile != null && mTempPictureFile.exists() && mTempPictureFile.length() > 0) {
                // The authority must match the one used in takePicture and the app's declared
                // FileProvider, or getUriForFile throws.
                SubmitHelper.get().submit(FileProvider.getUriForFile(getContext(), "com.misario.fileprovider", mTempPictureFile));
            } else if (data != null && data.getData() != null) {
                SubmitHelper.get().submit(data.getData());
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_CAMERA_PERMISSION) {
            // An empty grantResults array, as on an interrupted request, is treated like a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                takePicture();
            } else if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {
                new InnerBuilder(getActivity())
                        .title(R.string.camera_access_denied_title)
                        .message(R.string.camera_access_denied_message)
                        .immediately()
                        .confirmText(R.string.settings_plain_text)
                        .onConfirmClick(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Utils.openSystemSettings(getContext(), ReqCode.SETTINGS_PERMISSION);
                            }
                        })
                        .dismissText(R.string.cancel_plain_text)
                        .show();
            }
        }
    }

    /**
     * Called by the host before the panel shows. It rebuilds the sticker grid through the adapter
     * and does nothing before onViewCreated has created that adapter.
     */
    public void beforeAppear() {
        if (mAdapter != null) {
            mAdapter.beforeAppear();
        }
    }

    public void afterDisappear() {

    }

    /**
     * Must be called after onViewCreated, because mPager is assigned there.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mPager.setOnPageChangeListener(listener);
    }

    /**
     * Jumps without animation to the page whose index equals the state's ordinal. Repeating the
     * current state does nothing, and like setOnPageChangeListener this needs onViewCreated to
     * have run.
     */
    public void setState(State state) {
        if (mState != state) {
            mState = state;
            mPager.setCurrentItem(mState.ordinal(), false);
        }
    }

    @Override
    public void onStickersRequested() {
        if (getView() != null) {
            getView().post(new Runnable() {
                @Override
                public void run() {
                    if (mAdapter != null) {
                        mAdapter.updateStickers(true);
                    }
                }
            });
        }
    }

    @Override
    public void onStickersRequestFail(ApiError apiError) {
        if (getView() != null) {
            getView().post(new Runnable() {
                @Override
                public void run() {
                    if (mAdapter != null) {
                        mAdapter.updateStickers(true);
                    }
                }
            });
        }
    }

    @Override
    public void onSubmitSuccess(SubmitData data) {
        if (getParentFragment() instanceof OnAttachEventListener) {
            ((OnAttachEventListener) getParentFragment()).onImageSelected(data);
        }
    }

    @Override
    public void onSubmitError(Uri inputUri) {
        // The failing Uri is not reported; every submit failure shows the generic Unknown error.
        ErrorKeys.showError(getContext(), ApiError.Unknown);
    }

    /**
     * Checks run in this order: a camera app must resolve and the temp file must be created,
     * otherwise an info dialog is shown; then CAMERA permission is checked and requested if
     * missing. On grant, onRequestPermissionsResult calls back in here, so a new temp file is
     * created on each pass, including the one that only asks for permission.
     */
    private void takePicture() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(getContext().getPackageManager()) != null && createImageFile()) {
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED) {
                Uri uri = FileProvider.getUriForFile(getContext(), "com.misario.fileprovider", mTempPictureFile);
                // Write and read access to the content Uri goes to every activity that can handle
                // the capture intent, since which one the user picks is not known in advance.
                List<ResolveInfo> list = getContext().getPackageManager().queryIntentActivities(intent,
                        PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : list) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    getContext().grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                            Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                startActivityForResult(intent, ReqCode.TAKE_PHOTO);
            } else {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, REQ_CAMERA_PERMISSION);
            }
        } else {
            InnerBuilder.SimpleInfo(getContext(), InnerBuilder.NO_ID, R.string.cant_take_photo_title,
                    R.string.cant_take_photo_message, R.drawable.ic_sadness_error);
        }
    }

    /**
     * Creates an empty file named with the prefix JPEG_, a yyyyMMdd_HHmmss timestamp, an
     * underscore, a random part chosen by File.createTempFile, and the suffix .jpg. On IOException
     * it returns false and leaves mTempPictureFile as it was, so takePicture shows the
     * cannot-take-photo dialog.
     */
    private boolean createImageFile() {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        // Uses the app-specific external pictures directory, which the FileProvider Uri must be
        // able to cover.
        File storageDir = getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        try {
            mTempPictureFile = File.createTempFile(imageFileName, ".jpg", storageDir);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Callbacks a parent fragment implements to receive attachments. They are found with
     * instanceof, so a parent without this interface receives nothing.
     */
    public interface OnAttachEventListener {
        void onImageSelected(SubmitData data);

        void onStickerSelected(Sticker sticker);
    }

    /**
     * Builds both pages directly as views rather than as fragments, with position 0 for photo and
     * gallery and position 1 for stickers, matching the State ordinals. The sticker page's views
     * are kept in fields so provider updates can reach them.
     */
    public class AttachFragmentAdapter extends PagerAdapter {

        private Context mContext;
        private LayoutInflater mInflater;

        private StaggeredGridView mStickersGrid;
        private ProgressBar mProgress;
        private View mErrorView;
        private StickersAdapter mAdapter;

        public AttachFragmentAdapter(Context context) {
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            View view = null;
            Log.e(TAG, "instantiateItem: " + position);
            switch (position) {
                case 0: {
                    view = mInflater.inflate(R.layout.fragment_chat_attach_pick_photo_view, container, false);
                    view.findViewById(R.id.attach_photo_parent).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            takePicture();
                        }
                    });
                    view.findViewById(R.id.attach_gallery_parent).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The gallery result comes back in onActivityResult under
                            // ReqCode.PICK_IMAGE.
                            startActivityForResult(SubmitHelper.PickIntent("image/*"), ReqCode.PICK_IMAGE);
                        }
                    });
                }
                break;
                case 1: {
                    view = mInflater.inflate(R.layout.fragment_chat_attach_sticker, container, false);
                    mStickersGrid = view.findViewById(R.id.list);
                    mProgress = view.findViewById(R.id.progress);
                    mErrorView = view.findViewById(R.id.error_view);
                    mErrorView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The retry forces a new provider fetch, then refreshes visibility
                            // with showErrors false so the error view hides while the fetch runs.
                            StickersProvider.get().forceRequestStickers();
                            validateStickersState(false);
                        }
                    });
                    // This is the adapter's own beforeAppear, now able to fill the grid. Earlier
                    // calls returned early because mStickersGrid was still null.
                    beforeAppear();
                }
                break;
            }
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        /**
         * Rebuilds the sticker grid from scratch each time: it recomputes the column count,
         * installs a fresh StickersAdapter, fills it from the provider's current list and forces a
         * fetch only when that list is empty.
         */
        public void beforeAppear() {
            if (mStickersGrid == null) {
                return;
            }
            // Phones always get 5 columns. Tablets get enough 80-unit columns, scaled by sticker
            // density, to fill the width minus 32dp, but never fewer than 5. For example, a 1600px
            // width with 32dp as 64px and sticker density 2 gives (1600-64)/160 = 9.6, rounded up
            // to 10 columns.
            final int columnCount = getResources().getBoolean(R.bool.isTablet)
                    ? Math.max(5, (int) Math.ceil((getResources().getDisplayMetrics().widthPixels
                    - Utils.dp(getContext(), 32)) / (AmrApi.getStickerDensity(getContext()) * 80.0F)))
                    : 5;
            mStickersGrid.setColumnCount(columnCount);
            mStickersGrid.setAdapter(mAdapter = new StickersAdapter(getContext()));
            updateStickers(false);
            // Reopening the panel with a non-empty cached list makes no request from here.
            if (mAdapter.getCount() == 0) {
                StickersProvider.get().forceRequestStickers();
            }
        }

        private void updateStickers(boolean showErrors) {
            if (mAdapter != null) {
                mAdapter.update(StickersProvider.get().getStickers());
                validateStickersState(showErrors);
            }
        }

        /**
         * The progress bar shows while the list is empty and the provider reports not requested.
         * The error view shows only for an empty list after a request, and only when showErrors is
         * true. For example, the first beforeAppear with an empty cache shows progress; a later
         * failure callback with the list still empty shows the error view instead.
         */
        private void validateStickersState(boolean showErrors) {
            boolean isRequested = StickersProvider.get().isRequested();
            AnimHelper.doAlpha(mProgress, !isRequested && mAdapter.getCount() == 0);
            AnimHelper.doAlpha(mErrorView, mAdapter.getCount() == 0 && showErrors && isRequested);
        }
    }

    /**
     * Plain list adapter for the StaggeredGridView; each cell's span is set from the sticker's
     * size in onDataAttach.
     */
    public class StickersAdapter extends BaseAdapter {

        private Context mContext;
        private List<Sticker> mStickers = new ArrayList<>();

        public StickersAdapter(Context context) {
            mContext = context;
        }

        /**
         * Copies the provider's items into its own list, so later changes to the provider list do
         * not reach the grid until the next update.
         */
        public void update(List<Sticker> stickers) {
            mStickers.clear();
            mStickers.addAll(stickers);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mStickers != null ? mStickers.size() : 0;
        }

        @Override
        public Sticker getItem(int position) {
            return mStickers.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            StickerHolder holder;
            // A fresh view gets a StickerHolder stored as its tag; a recycled view reuses the
            // holder already there.
            if (convertView == null) {
                convertView = View.inflate(mContext, R.layout.sticker_item_view, null);
                convertView.setTag(holder = new StickerHolder(convertView));
            } else {
                holder = (StickerHolder) convertView.getTag();
            }
            holder.forceSetData(getItem(position));
            return convertView;
        }

        /**
         * Binds one sticker cell: it loads the image with the cell's own progress and error views,
         * scales on touch, reports taps to the parent fragment and retries the load when the error
         * view is tapped.
         */
        public class StickerHolder extends BaseViewHolder<Sticker> {

            private final TouchScaleListener mTouchListener = new TouchScaleListener(0.8f);
            /**
             * Shared by every load in this holder. The mProgress and mErrorView used here are the
             * holder's own fields, which shadow the pager adapter's views of the same names.
             */
            private final ImageLoadObject.SimpleListener mListener = new ImageLoadObject.SimpleListener() {
                @Override
                public void onSuccess(ImageLoadObject iLoadObject) {
                    AnimHelper.doAlpha(mProgress, false);
                    AnimHelper.doAlpha(mErrorView, false);
                }

                @Override
                public void onFail() {
                    AnimHelper.doAlpha(mProgress, false);
                    AnimHelper.doAlpha(mErrorView, true);
                }
            };
            private ImageView mImage;
            private ProgressBar mProgress;
            private View mErrorView;

            public StickerHolder(View itemView) {
                super(itemView);
                mErrorView = itemView.findViewById(R.id.error_view);
                mImage = itemView.findViewById(R.id.image);
                mProgress = itemView.findViewById(R.id.progress_bar);
                mErrorView.setBackground(Utils.getVectorDrawable(itemView.getContext(), R.drawable.bg_sticker_error));
                itemView.setOnTouchListener(mTouchListener);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getAttachedData is the sticker most recently bound to this holder.
                        if (getParentFragment() instanceof OnAttachEventListener) {
                            ((OnAttachEventListener) getParentFragment()).onStickerSelected(getAttachedData());
                        }
                    }
                });
                mErrorView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getAttachedData() != null) {
                            load(getAttachedData(), false);
                        }
                    }
                });
            }

            @Override
            public void onDataAttach(Sticker sticker) {
                super.onDataAttach(sticker);
                // The inflate call passes no parent, so a new view has no LayoutParams until this
                // block creates them.
                StaggeredGridView.LayoutParams layoutParams = (StaggeredGridView.LayoutParams) itemView.getLayoutParams();
                if (layoutParams == null) {
                    layoutParams = new StaggeredGridView.LayoutParams(StaggeredGridView.LayoutParams.WRAP_CONTENT);
                    itemView.setLayoutParams(layoutParams);
                }
                // One grid cell per 80 units of sticker size; for example, a 160×240 sticker spans
                // 2 cells across and 3 down.
                layoutParams.horizontalSpan = (int) Math.ceil((sticker.getWidth() / 80));
                layoutParams.verticalSpan = (int) Math.ceil((sticker.getHeight() / 80));
                load(sticker, true);
            }

            /**
             * Requests the image at the sticker size times the sticker density, so 160×120 at
             * density 1.5 loads as 240×180. A setup load resets progress and error instantly,
             * because a recycled cell may still show the previous sticker's state; a retry
             * animates them instead.
             */
            private void load(Sticker sticker, boolean fromSetup) {
                float scaleFactor = AmrApi.getStickerDensity(ChatAttachFragment.this.getContext());
                int desiredWidth = (int) (sticker.getWidth() * scaleFactor);
                int desiredHeight = (int) (sticker.getHeight() * scaleFactor);
                if (fromSetup) {
                    mProgress.setVisibility(View.VISIBLE);
                    mProgress.setAlpha(1);
                    mErrorView.setVisibility(View.GONE);
                    mErrorView.setAlpha(1);
                } else {
                    AnimHelper.doAlpha(mProgress, true);
                    AnimHelper.doAlpha(mErrorView, false);
                }
                // Loads through the "mim_stickers" MIM instance, using a URL built from the
                // sticker hash and preferred format; mListener switches the cell's views when the
                // load ends.
                MIM.by("mim_stickers").to(mImage, AmrApi.GetStickerUrl(itemView.getContext(), sticker.getHash(),
                        Sticker.getPreferredFormat(sticker.getFormat()))).listener(mListener)
                        .size(desiredWidth, desiredHeight).async();
            }

        }
    }
}
