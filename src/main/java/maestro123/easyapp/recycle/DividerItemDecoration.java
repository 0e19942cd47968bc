/*
 * Draws a drawable divider under each RecyclerView item and reserves matching space below it, with
 * optional margins. getItemOffsets and onDraw apply the same skip rules, so subclasses control
 * both spacing and drawing through the canDraw and drawLast hooks.
 */
package maestro123.easyapp.recycle;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    public static final String TAG = "DividerItemDecoration";
    /**
     * Theme attribute whose drawable the one-argument constructor uses.
     */
    private final static int[] ATTRS = new int[]{android.R.attr.listDivider};
    private Drawable mDivider;
    /**
     * Left and right inset the divider horizontally; top adds space above it and bottom is
     * subtracted from its height.
     */
    private Rect mMargins = new Rect();

    public DividerItemDecoration(Context context) {
        final TypedArray styledAttributes = context.obtainStyledAttributes(ATTRS);
        mDivider = styledAttributes.getDrawable(0);
        styledAttributes.recycle();
    }

    public DividerItemDecoration(Context context, int drawableId) {
        mDivider = ContextCompat.getDrawable(context, drawableId);
    }

    public DividerItemDecoration setMargin(int left, int top, int right, int bottom) {
        mMargins.set(left, top, right, bottom);
        return this;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The adapter's last item gets no space unless drawLast returns true; an adapter must be
        // set when this runs.
        if (parent.getChildAdapterPosition(view) == parent.getAdapter().getItemCount() - 1 && !drawLast()) {
            outRect.setEmpty();
            return;
        }
        if (canDraw(view, parent)) {
            // The bottom offset is top margin plus divider height minus bottom margin, e.g. 4 + 2
            // - 1 = 5 px, which is exactly the span onDraw fills.
            outRect.set(0, 0, 0, mMargins.top + mDivider.getIntrinsicHeight() - mMargins.bottom);
        } else {
            outRect.setEmpty();
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        final int left = parent.getPaddingLeft() + mMargins.left;
        final int right = parent.getWidth() - parent.getPaddingRight() - mMargins.right;

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            if (parent.getChildAdapterPosition(child) == parent.getAdapter().getItemCount() - 1 && !drawLast()) {
                continue;
            }
            if (canDraw(child, parent)) {
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                // Starts below the child's own bottom layout margin, inside the space reserved by
                // getItemOffsets.
                final int top = child.getBottom() + params.bottomMargin + mMargins.top;
                final int bottom = top + mDivider.getIntrinsicHeight() - mMargins.bottom;
                mDivider.setBounds(left, top, right, bottom);
                mDivider.draw(c);
            }
        }
    }

    /**
     * Subclass hook; returning false removes both the divider and its space for that child.
     */
    protected boolean canDraw(View child, RecyclerView parent) {
        return true;
    }

    protected boolean drawLast() {
        return false;
    }

}
