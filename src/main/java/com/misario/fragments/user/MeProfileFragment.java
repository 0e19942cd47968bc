/*
 * Shows the signed-in user's own profile on the shared user-profile screen, reading every field
 * from a MeProfile that starts as Amr's current user and is replaced whenever a fresh profile
 * arrives. The capability overrides turn off distance, reporting and voting, and turn on editing.
 * Every shoutout decision goes through Amr.ifCurrentShoutoutActive, which calls active with the
 * current MeShoutout or calls inactive. The shoutout's state (suspended, expired or live) picks
 * the panel's labels and colours and the mode ShoutoutPostFragment opens in. A reset from a
 * NewOutOfDialog opens a LimitsResetDialog tagged RESET_CONFIRM_DIALOG_TAG, and its confirmation
 * opens the post screen.
 */
package com.misario.fragments.user;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.misario.R;
import com.misario.core.Amr;
import com.misario.core.Analytics;
import com.misario.core.model.MeProfile;
import com.misario.core.model.MeShoutout;
import com.misario.core.model.Photo;
import com.misario.core.model.Shoutout;
import com.misario.core.model.SocialFriend;
import com.misario.core.model.SocialGroup;
import com.misario.fragments.ShoutoutPostFragment;
import com.misario.fragments.dialogs.LimitsResetDialog;
import com.misario.fragments.dialogs.NewOutOfDialog;
import com.misario.fragments.dialogs.OutOfSimple;
import com.misario.fragments.dialogs.ShoutLearnMoreDialog;
import com.misario.utils.PrettyFormat;
import com.misario.utils.Utils;

import java.util.AbstractList;
import java.util.ArrayList;

import maestro123.easyapp.network.ApiError;

public class MeProfileFragment extends UserProfileFragment implements Amr.OnProfileShoutoutUpdateListener,
        Amr.OnShoutoutSubmitListener, NewOutOfDialog.OnResetButtonClickListener, LimitsResetDialog.OnResetConfirmListener {

    public static final String TAG = "MeProfileFragment";

    /**
     * Passed to LimitsResetDialog.display and compared in onResetConfirm, so only a confirmation
     * coming from this dialog opens the post screen; confirmations carrying any other tag are
     * ignored.
     */
    public static final String RESET_CONFIRM_DIALOG_TAG = "meProfileResetShoutoutConfirmDialog";

    /**
     * Source of every profile getter below: set in onCreate, then swapped on each onProfileUpdate.
     * It may be null; canInitialize reports that and getShoutout guards against it, but the other
     * getters dereference it without a check.
     */
    private MeProfile mProfile;

    /**
     * Own profile: no distance (getDistance gives -1), no report or vote, editing allowed, photo 0
     * active, and never a super like.
     */
    @Override
    public boolean canDisplayDistance() {
        return false;
    }

    @Override
    public boolean canEdit() {
        return true;
    }

    @Override
    public boolean canReport() {
        return false;
    }

    @Override
    public boolean canVote() {
        return false;
    }

    @Override
    public int getDistance() {
        return -1;
    }

    @Override
    public int getActivePhoto() {
        return 0;
    }

    @Override
    public boolean isSuperLike() {
        return false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cached current user lets the screen draw at once; requestProfile asks for a fresh
        // copy, and onProfileUpdate stores it when it is delivered.
        mProfile = Amr.get().getCurrentUser();
        Amr.get().requestProfile();
        Analytics.Screen("My Profile", savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The close button acts only while a shoutout is active, closing it by its hash;
        // validateShoutoutState makes the button visible only for an expired shoutout.
        btnShoutoutClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Amr.get().ifCurrentShoutoutActive(new Amr.IfCurrentShoutoutActive() {
                    @Override
                    public void active(MeShoutout shoutout) {
                        Amr.get().closeShoutout(shoutout.getHash());
                    }

                    @Override
                    public void inactive() {

                    }
                });
            }
        });
    }

    @Override
    public CharSequence getUserName() {
        return mProfile.getName();
    }

    @Override
    public CharSequence getAbout() {
        return mProfile.getAbout();
    }

    @Override
    public ArrayList<SocialGroup> getGroups() {
        return mProfile.getGroups();
    }

    @Override
    public ArrayList<SocialFriend> getFriends() {
        return mProfile.getFriends();
    }

    @Override
    public AbstractList<Photo> getPhotos() {
        return mProfile.getPhotos();
    }

    @Override
    public int getPhotosCount() {
        // A null photo list counts as zero photos.
        return mProfile.getPhotos() != null ? mProfile.getPhotos().size() : 0;
    }

    @Override
    public CharSequence getGender() {
        return mProfile.getGender();
    }

    @Override
    public String getUserHash() {
        // No hash is supplied for the own profile, so callers get null.
        return null;
    }

    @Override
    public int getUserAge() {
        return mProfile.getAge();
    }

    @Override
    public boolean isVerified() {
        return mProfile.isVerified();
    }

    @Override
    public boolean canInitialize() {
        return mProfile != null;
    }

    @Override
    public String resolvePhoto() {
        return Utils.resolvePhoto(mProfile);
    }

    @Override
    public Shoutout getShoutout() {
        return mProfile != null ? mProfile.getShoutout() : null;
    }

    /**
     * Routes a tap by shoutout state: suspended opens the learn-more dialog, expired opens RePost,
     * live opens Edit. With no active shoutout, Post opens only if there are enough points for
     * Amr.PointsAction.Shoutout; otherwise OutOfSimple is shown.
     */
    @Override
    public void onShoutoutClick(final View v) {
        Amr.get().ifCurrentShoutoutActive(new Amr.IfCurrentShoutoutActive() {
            @Override
            public void active(MeShoutout shoutout) {
                if (shoutout.isSuspended()) {
                    // Dialogs go to the child fragment manager, but the post screen is shown
                    // through getFragmentManager, anchored on the tapped view.
                    ShoutLearnMoreDialog.show(getChildFragmentManager());
                } else if (shoutout.isExpired()) {
                    ShoutoutPostFragment.show(getFragmentManager(), v, ShoutoutPostFragment.Mode.RePost, false, false);
                } else {
                    ShoutoutPostFragment.show(getFragmentManager(), v, ShoutoutPostFragment.Mode.Edit, false, false);
                }
            }

            @Override
            public void inactive() {
                if (!Amr.get().isEnoughPoints(Amr.PointsAction.Shoutout)) {
                    OutOfSimple.show(getChildFragmentManager(), Amr.PointsAction.Shoutout);
                } else {
                    ShoutoutPostFragment.show(getFragmentManager(), v, ShoutoutPostFragment.Mode.Post, false, false);
                }
            }
        });
    }

    @Override
    public void validateShoutout() {
        // Only asks Amr for the shoutout; the result comes back through onProfileShoutoutUpdate.
        Amr.get().requestProfileShoutout();
    }

    @Override
    public void validateShoutoutState(Shoutout shout) {
        Amr.get().ifCurrentShoutoutActive(new Amr.IfCurrentShoutoutActive() {
            @Override
            public void active(final MeShoutout shoutout) {
                // The views shared by all three active states are set first, and the branch below
                // then sets the label, the close button and the expiry text.
                txtShoutoutContent.setText(shoutout.getText());
                mShoutoutParent.setVisibility(View.VISIBLE);
                imgAddShoutout.setVisibility(View.GONE);
                txtExpireTime.setVisibility(View.VISIBLE);
                txtShoutoutDescription.setVisibility(View.GONE);
                txtShoutoutContent.setVisibility(View.VISIBLE);
                imgShoutoutQuoteLeft.setVisibility(View.VISIBLE);
                imgShoutoutQuoteRight.setVisibility(View.VISIBLE);
                mShoutoutDivider.setVisibility(View.VISIBLE);
                btnShoutoutAction.setVisibility(View.VISIBLE);
                // Suspended and expired both use the warning colour. A live shoutout shows its
                // remaining time and turns to the warning colour only when
                // PrettyFormat.isCriticalExpire is true for its creation date and lifetime.
                if (shoutout.isSuspended()) {
                    btnShoutoutAction.setText(R.string.learn_more);
                    btnShoutoutClose.setVisibility(View.GONE);
                    txtExpireTime.setText(R.string.inappropriate_content);
                    txtExpireTime.setTextColor(SHOUTOUT_WARNING_EXPIRE_COLOR);
                } else if (shoutout.isExpired()) {
                    btnShoutoutAction.setText(R.string.repost);
                    btnShoutoutClose.setVisibility(View.VISIBLE);
                    txtExpireTime.setText(R.string.expired);
                    txtExpireTime.setTextColor(SHOUTOUT_WARNING_EXPIRE_COLOR);
                } else {
                    btnShoutoutClose.setVisibility(View.GONE);
                    btnShoutoutAction.setText(R.string.edit_plain_text);
                    txtExpireTime.setText(PrettyFormat.profileShoutoutExpireTime(shoutout.getDateCreated(), shoutout.getLifeTime()));
                    txtExpireTime.setTextColor(PrettyFormat.isCriticalExpire(shoutout.getDateCreated(), shoutout.getLifeTime()) ? SHOUTOUT_WARNING_EXPIRE_COLOR : SHOUTOUT_NORMAL_EXPIRE_COLOR);
                }
                // The timer runs in every active state, but validateShoutoutTime refreshes the
                // text only for a live shoutout.
                startShoutoutTimer();
            }

            @Override
            public void inactive() {
                // With no shoutout, the panel stays visible with the add icon and description, and
                // the timer stops so ticks no longer touch hidden views.
                btnShoutoutClose.setVisibility(View.GONE);
                mShoutoutParent.setVisibility(View.VISIBLE);
                btnShoutoutAction.setVisibility(View.GONE);
                imgAddShoutout.setVisibility(View.VISIBLE);
                txtExpireTime.setVisibility(View.GONE);
                txtShoutoutContent.setVisibility(View.GONE);
                imgShoutoutQuoteLeft.setVisibility(View.GONE);
                imgShoutoutQuoteRight.setVisibility(View.GONE);
                mShoutoutDivider.setVisibility(View.VISIBLE);
                txtShoutoutDescription.setVisibility(View.VISIBLE);
                stopShoutoutTimer();
            }
        });
    }

    /**
     * Timer tick: it rewrites the remaining time only for a live shoutout, leaving the
     * "inappropriate content" and "expired" texts in place. If the shoutout is gone, the tick
     * stops the timer.
     */
    @Override
    public void validateShoutoutTime(Shoutout shout) {
        Amr.get().ifCurrentShoutoutActive(new Amr.IfCurrentShoutoutActive() {
            @Override
            public void active(final MeShoutout shoutout) {
                if (!shoutout.isSuspended() && !shoutout.isExpired()) {
                    txtExpireTime.setText(PrettyFormat.profileShoutoutExpireTime(shoutout.getDateCreated(), shoutout.getLifeTime()));
                    txtExpireTime.setTextColor(PrettyFormat.isCriticalExpire(shoutout.getDateCreated(), shoutout.getLifeTime()) ? SHOUTOUT_WARNING_EXPIRE_COLOR : SHOUTOUT_NORMAL_EXPIRE_COLOR);
                }
            }

            @Override
            public void inactive() {
                stopShoutoutTimer();
            }
        });
    }

    @Override
    public void onProfileUpdate(MeProfile profile) {
        super.onProfileUpdate(profile);
        // The profile is stored before the view check, so a fragment without a view still draws
        // the new data when it initializes later.
        mProfile = profile;
        // Callbacks can arrive before the view exists or after it is destroyed; initialize touches
        // views, so it runs only while getView is non-null.
        if (getView() != null) {
            initialize();
        }
    }

    @Override
    public void onProfileShoutoutUpdate(Shoutout shout) {
        if (getView() != null) {
            validateShoutoutState(shout);
            // The state is redrawn first, and then the expiry timer is updated with false.
            updateShoutoutExpireTimer(false);
        }
    }

    @Override
    public void onProfileShoutoutDelete() {
        // Submit and delete both redraw from Amr's current shoutout state, not from the value
        // passed in.
        validateShoutoutState(getShoutout());
    }

    @Override
    public void onProfileShoutoutDeleteError(ApiError error) {

    }

    @Override
    public void onProfileShoutoutSubmit() {
        validateShoutoutState(getShoutout());
    }

    @Override
    public void onProfileShoutoutSubmitError(ApiError error) {

    }

    @Override
    public void onResetButtonClick(Amr.PointsAction action) {
        // Only the shoutout action leads to the reset confirmation; other actions are ignored.
        if (action == Amr.PointsAction.Shoutout) {
            LimitsResetDialog.display(getChildFragmentManager(), RESET_CONFIRM_DIALOG_TAG, LimitsResetDialog.ResetTextHolder.OutOfShoutout);
        }
    }

    @Override
    public void onResetConfirm(String tag) {
        if (RESET_CONFIRM_DIALOG_TAG.equals(tag)) {
            Amr.get().ifCurrentShoutoutActive(new Amr.IfCurrentShoutoutActive() {
                @Override
                public void active(MeShoutout shoutout) {
                    // Unlike onShoutoutClick, the third flag is true here. The anchor is the
                    // shoutout panel, since there is no tapped view.
                    ShoutoutPostFragment.show(getFragmentManager(), getShoutoutParent(), ShoutoutPostFragment.Mode.RePost, true, false);
                }

                @Override
                public void inactive() {
                    ShoutoutPostFragment.show(getFragmentManager(), getShoutoutParent(), ShoutoutPostFragment.Mode.Post, true, false);
                }
            });
        }
    }
}
