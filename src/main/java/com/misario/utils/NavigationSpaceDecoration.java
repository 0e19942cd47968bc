/*
 * Adds vertical space around header rows in a RecyclerView, with the sizes read from the
 * NavigationDecoration attributes of a given style.
 */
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
        // Missing attributes give 0.
        mHeaderSpaceBefore = array.getDimensionPixelSize(R.styleable.NavigationDecoration_headerSpaceBefore, 0);
        mHeaderSpaceAfter = array.getDimensionPixelSize(R.styleable.NavigationDecoration_headerSpaceAfter, 0);
        array.recycle();
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        int position = parent.getChildAdapterPosition(view);
        // View type -2 marks a header row, and every other type keeps the offsets set by super;
        // the extra space is added to the existing top and bottom values.
        int itemType = parent.getAdapter().getItemViewType(position);
        if (itemType == -2) { //header
            outRect.top += mHeaderSpaceBefore;
            outRect.bottom += mHeaderSpaceAfter;
        }
    }

}
