/*
 * Lets the signed-in user edit their profile photos and about text. onStart and profile updates
 * load the current profile into a PhotoAdapter, which always gives a PhotoPickerView six slots and
 * fills empty ones with a shared stub. Reorders, deletions and about edits are written to the
 * local profile first and then sent to the server, and the local change is rolled back when the
 * request fails. Adding or replacing a photo goes through a source menu, a permission check, an
 * external picker or camera, and ImageProcessActivity, with mReplaceHash carrying the photo being
 * replaced across those steps.
 */
package com.misario.fragments.user;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.misario.Log;
import com.misario.R;
import com.misario.activity.CameraActivity2;
import com.misario.activity.ImageProcessActivity;
import com.misario.activity.PhotoSelectActivity;
import com.misario.activity.ProfileEditActivity;
import com.misario.core.Amr;
import com.misario.core.AmrApi;
import com.misario.core.ErrorKeys;
import com.misario.core.model.MeProfile;
import com.misario.core.model.Photo;
import com.misario.fragments.BaseFragment;
import com.misario.fragments.MenuDialogFragment;
import com.misario.fragments.image.FBPhotoLoader;
import com.misario.fragments.image.VKPhotoLoader;
import com.misario.utils.ReqCode;
import com.misario.utils.TintImageView;
import com.misario.utils.TouchScaleListener;
import com.misario.utils.Utils;
import com.misario.view.AnimHelper;
import com.misario.view.PhotoPickerView;
import com.misario.view.inner.InnerBuilder;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import maestro.fastline.data.json.JsonBuilder;

import maestro123.easyapp.network.ApiError;
import maestro123.easyapp.network.ApiRequest;
import maestro123.easyapp.submit.SubmitHelper;

/**
 * Serves as both listeners for the source MenuDialogFragment opened by showMenu: onMenuInflate
 * adjusts its items and onMenuItemClick starts the chosen source.
 */
public class ProfileEditFragment extends BaseFragment implements MenuDialogFragment.OnMenuInflateListener,
        MenuDialogFragment.OnMenuItemClickListener {

    public static final String TAG = ProfileEditFragment.class.getSimpleName();
    /**
     * Key under which showMenu also stores the replace hash in the menu dialog's arguments.
     */
    private static final String ARG_REPLACE_HASH = "replaceHash";
    /**
     * Request codes passed to requestPermissions, which onRequestPermissionsResult maps back to
     * takePicture and pickFromGallery.
     */
    private static final int REQ_WRITE_PERMISSION = 3;
    private static final int REQ_READ_PERMISSION = 4;

    @BindView(R.id.photo_picker) PhotoPickerView mPicker;
    @BindView(R.id.edit_text) EditText mEdit;
    @BindView(R.id.edit_char_count) TextView mEditCount;
    @BindView(R.id.space_stub) Space mSpaceStub;

    private PhotoAdapter mAdapter;
    private MeProfile mProfile;
    /**
     * Hash of the photo being replaced, or null when adding one. showMenu sets it, the camera,
     * gallery, social and crop intents receive it, and every onActivityResult clears it at the
     * end.
     */
    private String mReplaceHash;
    /**
     * Cleared around this fragment's own local profile stores, so an onProfileUpdate arriving
     * meanwhile skips loadProfile and does not rebuild the picker.
     */
    private boolean isUpdateAllow = true;
    /**
     * Read by the layout listener registered in onCreate and starts out false.
     */
    private boolean isKeyboardVisible = false;

    public static ProfileEditFragment create(Bundle args) {
        ProfileEditFragment fragment = new ProfileEditFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Watches the activity's content view, whose height changes when the window is resized, so
        // the about text can be saved on such a change.
        final View contentView = getActivity().findViewById(android.R.id.content);
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            // Stays zero until the first layout, so the first pass never triggers a save.
            private int mPreviousHeight;

            @Override
            public void onGlobalLayout() {
                final int height = contentView.getHeight();
                // Fires only when a previous height is known and the view got shorter while
                // isKeyboardVisible is false. For example, going from 1920 to 1100 makes
                // mPreviousHeight > height true, which differs from false, so verifyAbout runs.
                if (mPreviousHeight != 0 && mPreviousHeight > height != isKeyboardVisible && !isKeyboardVisible) {
                    verifyAbout();
                }
                mPreviousHeight = height;
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.profile_edit_fragment_view, container, false);
        ButterKnife.bind(this, rootView);
        // Every edit refreshes the counter; saving the text is left to verifyAbout.
        mEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                verifyCharCount();
            }
        });
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloading on each start picks up profile changes made while the fragment was stopped.
        // The view exists by now, so applyProfile runs.
        loadProfile();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves any unsaved about text when the fragment stops.
        verifyAbout();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e(TAG, "onActivityResult: " + requestCode + "/" + resultCode);
        switch (requestCode) {
            case ReqCode.SELECT_PHOTO: {
                if (resultCode == Activity.RESULT_OK) {
                    // data is read only after RESULT_OK.
                    if (data.hasExtra("imagePath")) {
                        // Only images not already cropped go through ImageProcessActivity. Cropped
                        // results and the ReqCode.PHOTO_CROP result are not handled in this switch.
                        if (!data.getBooleanExtra("crop", false)) {
                            startActivityForResult(ImageProcessActivity.createIntent(getContext(),
                                    data.getStringExtra("imagePath"),
                                    mReplaceHash, true), ReqCode.PHOTO_CROP);
                        }
                    }
                }
                break;
            }
            case ReqCode.TAKE_PHOTO: {
                break;
            }
            case ReqCode.PICK_PHOTO: {
                // SubmitHelper resolves permissions for the picked URI before its string form goes
                // to ImageProcessActivity for cropping.
                if (resultCode == Activity.RESULT_OK && data.getData() != null) {
                    final Uri uri = data.getData();
                    SubmitHelper.get().resolvePermissions(uri);
                    startActivityForResult(ImageProcessActivity.createIntent(getContext(), uri.toString(), mReplaceHash, true), ReqCode.PHOTO_CROP);
                }
                break;
            }
        }
        // Runs for every request code, after the intents above have already received the hash, so
        // a later pick that does not go through showMenu is treated as an add.
        mReplaceHash = null;
    }

    @Override
    public void onProfileUpdate(MeProfile profile) {
        super.onProfileUpdate(profile);
        // Skipped while this fragment is storing its own change, so its silent stores don't reset
        // the adapter or the edit text.
        if (isUpdateAllow) {
            loadProfile();
        }
    }

    @Override
    public String getToolbarTitle() {
        return getString(R.string.edit_profile_plain_text);
    }

    @Override
    public boolean onNavigationClick() {
        // Inside ProfileEditActivity, toolbar navigation acts as back; elsewhere the base class
        // decides.
        if (getActivity() instanceof ProfileEditActivity) {
            getActivity().onBackPressed();
            return true;
        }
        return super.onNavigationClick();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQ_WRITE_PERMISSION: {
                // Retries the action only if the grant arrives while the fragment is still
                // attached.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (getActivity() != null) {
                        takePicture();
                    }
                } else if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    showStorageAccessDenied();
                }
                break;
            }
            case REQ_READ_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (getActivity() != null) {
                        pickFromGallery();
                    }
                } else if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    showStorageAccessDenied();
                }
                break;
            }
        }
    }


    private void takePicture() {
        // Camera capture needs write access to storage. Without it the permission is requested,
        // and onRequestPermissionsResult calls this method again once it is granted.
        final boolean checkPermission = ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED;

        if (!checkPermission) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_WRITE_PERMISSION);
        } else {
            // The camera receives the replace hash so the captured image can take that photo's
            // place.
            startActivityForResult(CameraActivity2.createIntent(getContext(), mReplaceHash, false,
                    true), ReqCode.TAKE_PHOTO);
        }
    }

    private void pickFromGallery() {
        final boolean checkPermission = ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED;

        if (!checkPermission) {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQ_READ_PERMISSION);
        } else {
            // Asks any app that can return an image; the result comes back as PICK_PHOTO.
            startActivityForResult(SubmitHelper.PickIntent("image/*"), ReqCode.PICK_PHOTO);
        }
    }

    private void showStorageAccessDenied() {
        new InnerBuilder(getContext())
                .title(R.string.storage_access_denied_title)
                .message(R.string.storage_access_denied_message)
                .immediately()
                .confirmText(R.string.settings_plain_text)
                .onConfirmClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the system settings so the user can grant storage access by hand.
                        Utils.openSystemSettings(getContext(), ReqCode.SETTINGS_PERMISSION);
                    }
                })
                .dismissText(R.string.cancel_plain_text)
                .show();
    }

    private void loadProfile() {
        // The fragment keeps Amr's current user. Applying it needs the bound views, so before
        // onCreateView only the field is set.
        mProfile = Amr.get().getCurrentUser();
        if (getView() != null) {
            applyProfile();
        }
    }

    private void applyProfile() {
        if (mProfile != null) {
            // Each apply builds a new adapter, which drops its cached drawables and its
            // mLastRequest reference.
            mPicker.setAdapter(mAdapter = new PhotoAdapter(getContext(), mProfile.getPhotos()));
            mEdit.setText(mProfile.getAbout());
        } else {
            // With no profile the picker still shows six add slots, because the adapter pads an
            // empty list with stubs.
            mPicker.setAdapter(mAdapter = new PhotoAdapter(getContext(), new ArrayList<Photo>()));
            mEdit.setText(null);
        }
        verifyCharCount();
    }

    private void verifyCharCount() {
        // Shows the length against a fixed 500, so 42 typed characters display "42/500"; the count
        // is only displayed here.
        mEditCount.setText(String.format("%s/500", mEdit.getText().length()));
    }

    private synchronized void verifyAbout() {
        // Does nothing when there is no profile or the text already matches the stored about.
        // TextUtils.equals compares the Editable with the String by content.
        if (mProfile != null && !TextUtils.equals(mProfile.getAbout(), mEdit.getText())) {
            // Kept so the failure listener can put the previous text back.
            final String oldAbout = mProfile.getAbout();
            final String about = mEdit.getText().toString();

            // The local profile is stored first, with isUpdateAllow cleared, so an onProfileUpdate
            // during the store does not reload the edit text.
            isUpdateAllow = false;
            // silent 'about' update
            MeProfile profile = Amr.get().getCurrentUser();
            profile.setAbout(about);
            Amr.get().storeProfile(profile, true);
            isUpdateAllow = true;

            // Only the about field is sent. Success needs no handling because the local copy
            // already holds the new text.
            AmrApi.MeEdit(JsonBuilder.Create().Value("about", about).build())
                    .asyncSingle(new AboutUpdateRequestListener(oldAbout));
        }
    }

    /**
     * Rollback listener: on failure it writes the about text from before the edit into the current
     * profile and stores it again.
     */
    private final class AboutUpdateRequestListener extends ApiRequest.SimpleRequestEventListener {

        private String mAbout;

        public AboutUpdateRequestListener(String about) {
            mAbout = about;
        }

        @Override
        public void onRequestFail(ApiRequest request, ApiError error) {
            super.onRequestFail(request, error);
            final MeProfile meProfile = Amr.get().getCurrentUser();
            meProfile.setAbout(mAbout);
            Amr.get().storeProfile(meProfile, true);
        }
    }

    /**
     * Feeds PhotoPickerView exactly six slots and performs its drag, delete and replace actions
     * against the current profile and the API.
     */
    public final class PhotoAdapter implements PhotoPickerView.PhotoPickerAdapter {

        /**
         * One shared empty Photo fills every unused slot. Every stub check in this class compares
         * identity against this instance.
         */
        private final Photo STUB = new Photo();

        private Context mContext;
        private LayoutInflater mInflater;
        private ArrayList<Photo> mPhotos;
        private TouchScaleListener mTouchListener;
        private Drawable dDelete;
        private Drawable dAdd;
        private Drawable dChange;
        private ApiRequest mLastRequest;

        public PhotoAdapter(Context context, ArrayList<Photo> photos) {
            mContext = context;
            mInflater = LayoutInflater.from(context);
            if (photos == null) {
                // A null list is treated as empty and ends up as six stubs.
                photos = new ArrayList<>(6);
            }
            // Works on a sorted copy, so trimming, padding and swaps never touch the list passed
            // in.
            mPhotos = new ArrayList<>(photos);
            Collections.sort(mPhotos, new Comparator<Photo>() {

                @Override
                public int compare(Photo left, Photo right) {
                    return Utils.intCompare(left.getOrder(), right.getOrder());
                }
            });
            // Keeps the six lowest-order photos. With eight photos of order 0 to 7, orders 6 and 7
            // are dropped; with two photos, four stubs are appended.
            while (mPhotos.size() > 6) {
                mPhotos.remove(mPhotos.size() - 1);
            }

            while (mPhotos.size() < 6) {
                mPhotos.add(STUB);
            }

            mTouchListener = new TouchScaleListener();
        }

        /**
         * Stub slots cannot be dragged.
         */
        @Override
        public boolean canMove(int position) {
            return mPhotos.get(position) != STUB;
        }

        public ArrayList<Photo> getItems() {
            return mPhotos;
        }

        @Override
        public View createView(int position) {
            // The holder binds itself to the view and stores itself as the tag, which is how
            // loadPhoto and setActionVisibility find it again.
            View view = mInflater.inflate(R.layout.photo_edit_item_view, null);
            new PhotoEditViewHolder(view, getPhoto(position));
            return view;
        }

        @Override
        public int getCount() {
            return mPhotos.size();
        }

        @Override
        public Photo getPhoto(int position) {
            return mPhotos.get(position);
        }

        @Override
        public void loadPhoto(View view, int position, int width, int height) {
            final PhotoEditViewHolder holder = (PhotoEditViewHolder) view.getTag();
            holder.loadPhoto(position, width, height);
        }

        /**
         * Returns the real photos in their current slot order, without stubs; swap uses this list
         * for both the stored profile and the request.
         */
        private ArrayList<Photo> collectPhotos() {
            final ArrayList<Photo> photoList = new ArrayList<>();
            for (Photo photo : mPhotos) {
                if (photo != STUB) {
                    photoList.add(photo);
                }
            }
            return photoList;
        }

        @Override
        public void swap(final int from, final int to) {
            // A move into or out of slot 0 changes the cover. Swapping 0 and 3, for example, makes
            // the former slot-3 photo the new cover.
            boolean updateCover = from == 0 || to == 0;

            // The adapter's list is swapped first so that collectPhotos below sees the new order.
            Collections.swap(mPhotos, from, to);
            /*Silent*/
            isUpdateAllow = false;
            final MeProfile profile = Amr.get().getCurrentUser();
            // Kept for the failure listener, which passes this list through updatePhotoOrder with
            // the same from and to, then restores it.
            final ArrayList<Photo> mOriginPhotos = profile.getPhotos();
            final ArrayList<Photo> photos = collectPhotos();
            Utils.updatePhotoOrder(photos, from, to);
            profile.setPhotos(photos);

            // The profile's large and small photo fields follow the new first photo.
            if (updateCover) {
                Photo cover = photos.get(0);
                profile.setPhotoL(cover.getPhotoL());
                profile.setPhotoS(cover.getPhotoS());
            }

            // Stored inside Amr's silent block, with isUpdateAllow also cleared, so the store does
            // not trigger loadProfile during a drag.
            Amr.get().silent(new Runnable() {
                @Override
                public void run() {
                    Amr.get().storeProfile(profile, true);
                }
            });
            isUpdateAllow = true;
            /*Request*/
            final int size = photos.size();
            // The request body is an items array of hashes in slot order. Swapping the first two
            // of a, b, c sends [b, a, c].
            JsonBuilder builder = JsonBuilder.Create();
            builder.Array("items");
            for (int i = 0; i < size; i++) {
                builder.SimpleValue(photos.get(i).getHash());
            }
            builder.CloseArray();
            // Only the latest reorder stays in flight; a pending request from an earlier drag is
            // cancelled first.
            if (mLastRequest != null) {
                mLastRequest.cancel();
            }
            ApiRequest.SimpleRequestEventListener requestListener = new ApiRequest.SimpleRequestEventListener() {
                @Override
                public void onRequestFail(ApiRequest request, ApiError error) {
                    super.onRequestFail(request, error);

                    final MeProfile meProfile = Amr.get().getCurrentUser();
                    Utils.updatePhotoOrder(mOriginPhotos, from, to);
                    meProfile.setPhotos(mOriginPhotos);

                    Amr.get().silent(new Runnable() {
                        @Override
                        public void run() {
                            Amr.get().storeProfile(meProfile, true);
                        }
                    });

                    // The error is shown only while the fragment is active; the rollback above
                    // happens either way.
                    if (isActive()) {
                        ErrorKeys.showError(Amr.get().getContext(), error);
                    }
                }
            };
            mLastRequest = AmrApi.ReorderPhotos(builder.build());
            mLastRequest.asyncSingle(requestListener);
        }

        @Override
        public void onDragStart(PhotoPickerView picker) {
            // Action buttons shrink to zero scale while a drag runs and grow back to full size
            // when it ends.
            setActionVisibility(picker, false);
        }

        @Override
        public void onDragStop(PhotoPickerView picker) {
            setActionVisibility(picker, true);
        }

        private void setActionVisibility(PhotoPickerView picker, boolean show) {
            final int childCount = picker.getChildCount();
            final float alpha = show ? 1 : 0;
            for (int i = 0; i < childCount; i++) {
                View child = picker.getChildAt(i);
                PhotoEditViewHolder holder = (PhotoEditViewHolder) child.getTag();
                if (holder != null) {
                    // The icon is refreshed using the child index as the new position, so after a
                    // drag slot 0 shows the change icon and later photos show the delete icon.
                    holder.ensureActionDrawable(i);
                    holder.BtnAction.animate().scaleX(alpha).scaleY(alpha).start();
                }
            }
        }

        /**
         * The three action icons are loaded on first use and shared by every holder of this
         * adapter.
         */
        public Drawable getDeleteDrawable() {
            if (dDelete == null) {
                dDelete = Utils.getVectorDrawable(mContext, R.drawable.ic_del_photo);
            }
            return dDelete;
        }

        public Drawable getAddDrawable() {
            if (dAdd == null) {
                dAdd = Utils.getVectorDrawable(mContext, R.drawable.ic_add_photo);
            }
            return dAdd;
        }

        public Drawable getChangeDrawable() {
            if (dChange == null) {
                dChange = Utils.getVectorDrawable(mContext, R.drawable.ic_edit_avatar);
            }
            return dChange;
        }

        public class PhotoEditViewHolder {

            @BindView(R.id.image) ImageView Image;
            @BindView(R.id.btn_action) TintImageView BtnAction;
            @BindView(R.id.progress_parent) View Progress;
            @BindView(R.id.load_error_view) View ErrorView;

            private Photo mPhoto;
            /**
             * loadPhoto fills mPosition, mWidth and mHeight. ensureActionDrawable also updates
             * mPosition, which decides whether a click deletes or replaces the photo.
             */
            private int mPosition;
            private int mWidth;
            private int mHeight;

            public PhotoEditViewHolder(View view, Photo photo) {
                mPhoto = photo;
                ButterKnife.bind(this, view);
                view.setTag(this);

                // set error listener
                ErrorView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Retries only after a load has recorded a positive size.
                        if (mWidth > 0 && mHeight > 0) {
                            loadPhoto(mPosition, mWidth, mHeight);
                        }
                    }
                });

                // set touch listener for view;
                BtnAction.setOnTouchListener(mTouchListener);

                View.OnClickListener clickListener = new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Ignored when the fragment is not active, so no dialog opens on it.
                        if (!isActive()) {
                            return;
                        }
                        if (mPhoto != null && mPhoto != STUB) {
                            // Photos after the cover are deleted after a confirm dialog. The cover
                            // instead opens the source menu with its hash so it can be replaced.
                            if (mPosition > 0) {
                                new MaterialDialog.Builder(getContext())
                                        .title(R.string.delete_photo_dialog_title)
                                        .content(R.string.delete_photo_dialog_content)
                                        .positiveText(R.string.delete_plain_text)
                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                // The photo is removed from the local profile and
                                                // stored before the delete request is sent, so the
                                                // change shows at once.
                                                MeProfile profile = Amr.get().getCurrentUser();
                                                ArrayList<Photo> photos = profile.getPhotos();
                                                for (Photo photo : photos) {
                                                    if (photo.equals(mPhoto)) {
                                                        photos.remove(photo);
                                                        break;
                                                    }
                                                }
                                                ApiRequest.SimpleRequestEventListener requestListener = new ApiRequest.SimpleRequestEventListener() {
                                                    @Override
                                                    public void onRequestFail(ApiRequest request, ApiError error) {
                                                        super.onRequestFail(request, error);
                                                        // A photo the server cannot find counts as deleted,
                                                        // so the local removal stands.
                                                        if (error.isReason("err_photo_not_found")) {
                                                            return;
                                                        }
                                                        MeProfile profile = Amr.get().getCurrentUser();
                                                        ArrayList<Photo> photos = profile.getPhotos();
                                                        boolean isContains = false;
                                                        for (Photo photo : photos) {
                                                            if (photo.equals(mPhoto)) {
                                                                isContains = true;
                                                                break;
                                                            }
                                                        }
                                                        // Any other failure appends the photo to the end of
                                                        // the list, unless it is already present.
                                                        if (!isContains) {
                                                            photos.add(mPhoto);
                                                            Amr.get().storeProfile(profile, true);
                                                        }
                                                    }
                                                };
                                                Amr.get().storeProfile(profile, true);
                                                AmrApi.DeletePhoto(mPhoto.getHash()).asyncSingle(requestListener);
                                            }
                                        })
                                        .negativeText(android.R.string.cancel)
                                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .show();
                            } else {
                                showMenu(photo.getHash());
                            }
                        } else {
                            // A stub slot opens the menu with no replace hash, so the chosen image
                            // is added.
                            showMenu(null);
                        }
                    }
                };
                BtnAction.setOnClickListener(clickListener);

                if (mPhoto == STUB) {
                    // For stubs the whole tile opens the menu, not just the button.
                    view.setOnClickListener(clickListener);
                }
            }

            private void beforeImageLoad() {
                // Fades the progress overlay in and the error overlay out; the error alpha is also
                // set to 0 at once so an old error does not linger during the fade.
                Progress.animate()
                        .alpha(1).setListener(new AnimHelper(Progress, true)).start();
                ErrorView.animate()
                        .alpha(0).setListener(new AnimHelper(ErrorView, false)).start();
                ErrorView.setAlpha(0);
            }

            private void ensureActionDrawable(int position) {
                mPosition = position;
                BtnAction.setImageDrawable(
                        mPhoto == STUB ? getAddDrawable() : position == 0 ? getChangeDrawable() : getDeleteDrawable());
            }

            public void loadPhoto(int position, int width, int height) {
                mPosition = position;
                mWidth = width;
                mHeight = height;
                if (mPhoto != STUB) {
                    beforeImageLoad();
                    String url = Utils.resolvePhoto(mPhoto);
                    if (!TextUtils.isEmpty(url)) {
                        // Picasso scales to the slot size and crops the centre. The callback
                        // always hides the progress overlay and shows the error overlay only on
                        // failure.
                        Picasso.get().load(url).resize(width, height).centerCrop().into(Image, new Callback() {
                            @Override
                            public void onSuccess() {
                                AnimHelper.doAlpha(Progress, false);
                                AnimHelper.doAlpha(ErrorView, false);
                            }

                            @Override
                            public void onError(Exception e) {
                                AnimHelper.doAlpha(Progress, false);
                                AnimHelper.doAlpha(ErrorView, true);
                            }
                        });
                    } else {
                        // Without a URL the slot shows a gender placeholder, using "M" when there
                        // is no profile.
                        Utils.Sex gender = mProfile != null
                                ? Utils.Sex.ofChar(mProfile.getGender())
                                : Utils.Sex.ofChar("M");
                        Drawable drawable = Utils.getVectorDrawable(mContext, gender.getSmallResource());
                        Image.setImageDrawable(drawable);
                    }
                }
                // Runs for stubs too, so every slot gets its add, change or delete icon.
                ensureActionDrawable(position);
            }

            private void showMenu(String replaceHash) {
                // Stored on the fragment as well as in the dialog arguments, because
                // onMenuItemClick and onActivityResult read mReplaceHash.
                mReplaceHash = replaceHash;
                MenuDialogFragment menuFragment = MenuDialogFragment.create(getString(R.string.select_from),
                        R.menu.select_image_source);
                menuFragment.getArguments().putString(ARG_REPLACE_HASH, replaceHash);
                menuFragment.setOnMenuInflateListener(ProfileEditFragment.this);
                menuFragment.setOnItemClickListener(ProfileEditFragment.this);
                // The dialog opens only while the fragment is active, but mReplaceHash is set
                // either way.
                if (isActive()) {
                    Utils.showDialogSafety(menuFragment, getChildFragmentManager(), MenuDialogFragment.TAG);
                }
            }
        }
    }

    @Override
    public void onMenuInflate(MenuDialogFragment fragment, Menu menu) {
        final MenuItem sourceSocial = menu.findItem(R.id.source_social);
        if (sourceSocial != null) {
            // The social item gets VK's title and icon when logged in with "vk", and Facebook's
            // otherwise.
            if (Amr.get().isLoginWith("vk")) {
                sourceSocial.setTitle(getString(R.string.add_from, "Vkontakte"));
                sourceSocial.setIcon(R.drawable.ic_vk_18);
            } else {
                sourceSocial.setTitle(getString(R.string.add_from, "Facebook"));
                sourceSocial.setIcon(R.drawable.ic_fb_18);
            }
        }
        final MenuItem sourceGallery = menu.findItem(R.id.source_gallery);
        if (sourceGallery != null) {
            sourceGallery.setTitle(getString(R.string.gallery));
        }
        // On devices without any camera the selfie option is removed.
        if (!getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            menu.removeItem(R.id.source_selfie);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuDialogFragment fragment, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.source_gallery: {
                pickFromGallery();
                break;
            }
            case R.id.source_social: {
                // The loader class name tells PhotoSelectActivity which social source to list; its
                // result returns as SELECT_PHOTO.
                String loaderName = Amr.get().isLoginWith("vk") ? VKPhotoLoader.class.getCanonicalName()
                        : FBPhotoLoader.class.getCanonicalName();
                startActivityForResult(PhotoSelectActivity.createCropIntent(getContext(), loaderName,
                        mReplaceHash), ReqCode.SELECT_PHOTO);
                // Only this branch reports the click as handled; gallery and selfie start their
                // flow and return false.
                return true;
            }
            case R.id.source_selfie: {
                takePicture();
                break;
            }
        }
        return false;
    }

    @Override
    public boolean isUpNavigated() {
        return true;
    }
}
