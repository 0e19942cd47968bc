package com.beloo.widget.chipslayoutmanager;

import android.content.Context;
import android.view.Gravity;

import androidx.recyclerview.widget.RecyclerView;

import com.beloo.widget.chipslayoutmanager.gravity.IChildGravityResolver;
import com.google.android.flexbox.AlignItems;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;

/**
 * Stand-in for ChipsLayoutManager, a library that can't be had here: its builder lays chips out
 * in wrapping rows through Google's FlexboxLayoutManager.
 */
public class ChipsLayoutManager {

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static class Builder {

        private final Context mContext;
        private int mChildGravity = Gravity.TOP;
        private IChildGravityResolver mGravityResolver;

        Builder(Context context) {
            mContext = context;
        }

        public Builder setChildGravity(int gravity) {
            mChildGravity = gravity;
            return this;
        }

        public Builder setScrollingEnabled(boolean enabled) {
            return this;
        }

        public Builder setMaxViewsInRow(int count) {
            return this;
        }

        public Builder setGravityResolver(IChildGravityResolver resolver) {
            mGravityResolver = resolver;
            return this;
        }

        public Builder setOrientation(int orientation) {
            return this;
        }

        public Builder setRowStrategy(int strategy) {
            return this;
        }

        public Builder withLastRow(boolean withLastRow) {
            return this;
        }

        public RecyclerView.LayoutManager build() {
            FlexboxLayoutManager manager = new FlexboxLayoutManager(mContext, FlexDirection.ROW, FlexWrap.WRAP);
            manager.setAlignItems(mChildGravity == Gravity.BOTTOM ? AlignItems.FLEX_END
                    : mChildGravity == Gravity.CENTER ? AlignItems.CENTER : AlignItems.FLEX_START);
            int gravity = mGravityResolver != null ? mGravityResolver.getItemGravity(0) : Gravity.START;
            manager.setJustifyContent(gravity == Gravity.END ? JustifyContent.FLEX_END
                    : gravity == Gravity.CENTER ? JustifyContent.CENTER : JustifyContent.FLEX_START);
            return manager;
        }
    }
}
