/*
 * Adapts a list of SocialFriend items to the profile's horizontal list. Each row is inflated from
 * the shared horizontal item layout into a FriendItemHolder. The holder fills the row in
 * onDataAttach, which bind forwards to: it shows a gender icon, loads the friend's small photo
 * over it with Picasso, and sets the first name.
 */
package com.misario.fragments.user;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.misario.AmorettoApplication;
import com.misario.R;
import com.misario.core.model.SocialFriend;
import com.misario.utils.Utils;

import java.util.List;

import maestro123.easyapp.recycle.BaseRecyclerAdapter;
import maestro123.pxcomponent.IBindableView;

public class ProfileFriendsAdapter extends BaseRecyclerAdapter<SocialFriend, ProfileFriendsAdapter.FriendItemHolder> {

    public ProfileFriendsAdapter(Context context) {
        super(context);
    }

    public ProfileFriendsAdapter(Context context, List<SocialFriend> items) {
        super(context);
        // The list is passed to update right after construction, so the adapter starts filled.
        update(items);
    }

    @Override
    protected FriendItemHolder createItemHolder(ViewGroup parent, int viewType) {
        return new FriendItemHolder(inflate(parent, R.layout.profile_horizontal_list_item_layout));
    }

    @Override
    protected void bindItemHolder(FriendItemHolder holder, SocialFriend item, int position, int type) {

    }

    public static class FriendItemHolder extends SocialItemHolder<SocialFriend> implements IBindableView<SocialFriend> {

        /**
         * Both icons are created lazily per holder, so a recycled holder builds each icon at most
         * once.
         */
        private Drawable mMaleDrawable;
        private Drawable mFemaleDrawable;

        public FriendItemHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void onDataAttach(SocialFriend item) {
            super.onDataAttach(item);

            Drawable drawable;
            // Only "M" selects the male icon; any other gender value gets the female icon.
            if (item.getGender().equals("M")) {
                if (mMaleDrawable == null) {
                    mMaleDrawable = Utils.getVectorDrawable(itemView.getContext(), R.drawable.ic_male_56);
                }
                drawable = mMaleDrawable;

            } else {
                if (mFemaleDrawable == null) {
                    mFemaleDrawable = Utils.getVectorDrawable(itemView.getContext(), R.drawable.ic_female_56);
                }
                drawable = mFemaleDrawable;
            }

            if (!TextUtils.isEmpty(item.getPhotoS())) {
                // The gender icon serves as both placeholder and error image, so a failed load
                // still shows it.
                AmorettoApplication.picasso.load(item.getPhotoS()).placeholder(drawable).error(drawable).into(Image);
            } else {
                // A recycled holder may still have a load running for an earlier friend;
                // cancelling it keeps that photo from replacing the icon.
                AmorettoApplication.picasso.cancelRequest(Image);
                Image.setImageDrawable(drawable);
            }

            Title.setText(item.getFname());
        }

        @Override
        public void bind(SocialFriend data) {
            onDataAttach(data);
        }

    }

}
