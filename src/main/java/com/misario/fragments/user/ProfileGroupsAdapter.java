/*
 * Adapts SocialGroup items to the profile's horizontal list using the same row layout as the
 * friends list. GroupItemHolder fills each row in onDataAttach, which bind forwards to: it shows
 * the group photo through Picasso when there is one, with a shared interests icon as fallback, and
 * sets the group name.
 */
package com.misario.fragments.user;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.misario.AmorettoApplication;
import com.misario.R;
import com.misario.core.model.SocialGroup;
import com.misario.utils.Utils;

import java.util.List;

import maestro123.easyapp.recycle.BaseRecyclerAdapter;
import maestro123.pxcomponent.IBindableView;

public class ProfileGroupsAdapter extends BaseRecyclerAdapter<SocialGroup, ProfileGroupsAdapter.GroupItemHolder> {

    public ProfileGroupsAdapter(Context context, List<SocialGroup> items) {
        super(context);
        update(items);
    }

    @Override
    protected GroupItemHolder createItemHolder(ViewGroup parent, int viewType) {
        return new GroupItemHolder(inflate(parent, R.layout.profile_horizontal_list_item_layout));
    }

    @Override
    protected void bindItemHolder(GroupItemHolder holder, SocialGroup item, int position, int type) {

    }

    public static class GroupItemHolder extends SocialItemHolder<SocialGroup> implements IBindableView<SocialGroup> {

        /**
         * Created on first use and then reused for every group this holder shows.
         */
        private Drawable mDrawable;

        public GroupItemHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void onDataAttach(SocialGroup item) {
            super.onDataAttach(item);
            if (mDrawable == null) {
                mDrawable = Utils.getVectorDrawable(itemView.getContext(), R.drawable.ic_interests_profile_56);
            }
            // With an empty photo, the pending Picasso request is cancelled so an earlier group's
            // photo cannot land on this recycled row.
            if (!TextUtils.isEmpty(item.getPhoto())) {
                AmorettoApplication.picasso.load(item.getPhoto()).placeholder(mDrawable).error(mDrawable).into(Image);
            } else {
                AmorettoApplication.picasso.cancelRequest(Image);
                Image.setImageDrawable(mDrawable);
            }
            Title.setText(item.getName());
        }

        @Override
        public void bind(SocialGroup data) {
            onDataAttach(data);
        }

    }

}
