/*
 * Adds spacing around RecyclerView grid items so that every column ends up the same width. Each
 * item's left and right offsets are a share of the spacing based on its column, with optional
 * outer edges.
 */
package com.misario.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.misario.R;

public class GridSpaceDecoration extends RecyclerView.ItemDecoration {

    private int spanCount, spacing, topSpacing;
    private boolean includeEdge;

    public GridSpaceDecoration(int spanCount, int spacing, int topSpacing, boolean includeEdge) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.topSpacing = topSpacing;
        this.includeEdge = includeEdge;
    }

    /**
     * Reads two dimension attributes from the style, each defaulting to 0. includeEdge stays
     * false, so this form uses the inner-gaps layout.
     */
    public GridSpaceDecoration(Context context, int attrId, int spanCount) {
        TypedArray array = context.obtainStyledAttributes(attrId, R.styleable.SpaceDecoration);
        this.spanCount = spanCount;
        this.spacing = array.getDimensionPixelSize(5, 0);
        this.topSpacing = array.getDimensionPixelSize(7, 0);
        array.recycle();
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        final int position = parent.getChildAdapterPosition(view);
        final int column = position % spanCount;

        if (includeEdge) {
            // With 3 columns and spacing 30, the columns get left/right offsets of 30/10, 20/20
            // and 10/30. Each inner gap is then 10+20=30, and every column loses 40.
            outRect.left = spacing - column * spacing / spanCount;

            outRect.right = (column + 1) * spacing / spanCount;
            if (position < spanCount) {
                outRect.top = spacing;
            }
            outRect.bottom = spacing;
        } else {
            // The same example without edges gives 0/20, 10/10 and 20/0. The outer edges stay
            // flush, inner gaps still sum to 30, and every column loses 20.
            outRect.left = column * spacing / spanCount;
            outRect.right = spacing - (column + 1) * spacing / spanCount;
            // Only this mode uses topSpacing, applying it to the first row.
            if (position >= spanCount) {
                outRect.top = spacing;
            } else {
                outRect.top = topSpacing; //item top
            }
        }
    }
}
