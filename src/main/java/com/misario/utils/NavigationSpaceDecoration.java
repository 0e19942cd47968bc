package com.misario.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.misario.R;

public class NavigationSpaceDecoration extends RecyclerView.ItemDecoration {

    private int mHeaderSpaceBefore;
    private int mHeaderSpaceAfter;

    public NavigationSpaceDecoration(Context context, int attrStyle) {
        TypedArray array = context.obtainStyledAttributes(attrStyle, R.styleable.NavigationDecoration);
        // Index 1 is the space before a header and index 0 the space after. Missing attributes
        // give 0.
        mHeaderSpaceBefore = array.getDimensionPixelSize(1, 0);
        mHeaderSpaceAfter = array.getDimensionPixelSize(0, 0);
        array.recycle();
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        int position = parent.getChildAdapterPosition(view);
        int itemType = parent.getAdapter().getItemViewType(position);
        // View type -2 marks header rows. Other rows keep the default offsets.
        if (itemType == -2) { //header
            outRect.top += mHeaderSpaceBefore;
            outRect.bottom += mHeaderSpaceAfter;
        }
    }

}
