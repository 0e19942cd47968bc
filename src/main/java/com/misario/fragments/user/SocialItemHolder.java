/*
 * Base row holder for the friends and groups lists; ButterKnife fills the public title and image
 * fields that subclasses write to.
 */
package com.misario.fragments.user;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.misario.R;

import maestro123.easyapp.recycle.BaseViewHolder;

public class SocialItemHolder<DataType> extends BaseViewHolder<DataType> {

    @BindView(R.id.name)
    public TextView Title;
    @BindView(R.id.profile_horizontal_list_item_iv)
    public ImageView Image;

    public SocialItemHolder(View itemView) {
        super(itemView);
        // Binding runs in the constructor, so Title and Image are set before any onDataAttach.
        ButterKnife.bind(this, itemView);
    }

}
