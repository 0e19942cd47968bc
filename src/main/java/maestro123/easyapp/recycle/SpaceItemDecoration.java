/*
 * Computes per-item spacing for linear and grid lists from a style. Leading and trailing rows get
 * start and end space, and inner columns get half gaps so neighbours add up to the full space.
 * Outer columns get edge spaces, and each row gets a full gap after it unless it is the last. Row
 * and column tests use modulo arithmetic on the span count unless a ColumnLookup replaces them.
 * Dividers are still drawn by the parent's onDraw when the style enables them.
 */
package maestro123.easyapp.recycle;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.StyleRes;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import maestro123.easyapp.R;

public class SpaceItemDecoration extends DividerItemDecoration {

    /**
     * When set, replaces the modulo-based row and column tests. Each method receives the adapter,
     * the adapter position and the configured span count.
     */
    public interface ColumnLookup<Adapter extends RecyclerView.Adapter> {

        boolean isFirstInRow(Adapter adapter, int position, int span);

        boolean isLastInRow(Adapter adapter, int position, int span);

        boolean isFirstRow(Adapter adapter, int position, int span);

        boolean isLastRow(Adapter adapter, int position, int span);

        boolean isHorizontalSpaceAllow(Adapter adapter, int position, int span);

    }

    public static SpaceItemDecoration create(Context context, @StyleRes int resId) {
        // Uses span count 1, which with includeEdge selects the single-column branch of
        // getItemOffsets.
        return create(context, 1, resId);
    }

    public static SpaceItemDecoration create(Context context, int spanCount, @StyleRes int resId) {
        SpaceItemDecoration itemDecoration = new SpaceItemDecoration(context);
        itemDecoration.setStyle(context, spanCount, resId);
        return itemDecoration;
    }

    private int mSpanCount, mSpaceStart, mSpaceEnd, mSpaceSize;
    private int mStartEdgeSpace, mEndSpaceEdge, mTypeChangeSpace;
    private boolean isHorizontal, isIncludeEdge, isDrawDividers;
    private ColumnLookup mColumnLookup;

    public SpaceItemDecoration(Context context) {
        super(context);
    }

    public SpaceItemDecoration(Context context, int spaceAttr) {
        super(context, spaceAttr);
    }

    /**
     * Start, end and gap space default to 0 when the style lacks them. The three edge spaces keep
     * their current values, and includeEdge and drawDividers default to true.
     */
    public SpaceItemDecoration setStyle(Context context, int spanCount, @StyleRes int resId) {
        mSpanCount = spanCount;

        TypedArray a = context.obtainStyledAttributes(resId, R.styleable.SpaceDecoration);
        mSpaceStart = a.getDimensionPixelSize(R.styleable.SpaceDecoration_startSpace, 0);
        mSpaceEnd = a.getDimensionPixelSize(R.styleable.SpaceDecoration_endSpace, 0);
        mSpaceSize = a.getDimensionPixelSize(R.styleable.SpaceDecoration_space, 0);
        mStartEdgeSpace = a.getDimensionPixelSize(R.styleable.SpaceDecoration_startEdgeSpace, mStartEdgeSpace);
        mEndSpaceEdge = a.getDimensionPixelSize(R.styleable.SpaceDecoration_endEdgeSpace, mEndSpaceEdge);
        mTypeChangeSpace = a.getDimensionPixelSize(R.styleable.SpaceDecoration_typeChangeSpace, mTypeChangeSpace);
        isIncludeEdge = a.getBoolean(R.styleable.SpaceDecoration_includeEdge, true);
        isDrawDividers = a.getBoolean(R.styleable.SpaceDecoration_drawDividers, true);

        a.recycle();

        return this;
    }

    public void setColumnLookup(ColumnLookup columnLookup) {
        mColumnLookup = columnLookup;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // GridLayoutManager extends LinearLayoutManager, so the first test covers grids too, and
        // any other layout manager counts as vertical. The result is stored in a field and
        // recomputed for every item.
        isHorizontal = parent.getLayoutManager() instanceof LinearLayoutManager ?
                ((LinearLayoutManager) parent.getLayoutManager()).getOrientation() == LinearLayoutManager.HORIZONTAL :
                parent.getLayoutManager() instanceof GridLayoutManager &&
                        ((GridLayoutManager) parent.getLayoutManager()).getOrientation() == LinearLayoutManager.HORIZONTAL;

        RecyclerView.Adapter adapter = parent.getAdapter();
        int position = parent.getChildAdapterPosition(view);
        // Without a lookup, the first row is every position below the span count, e.g. 0 to 2 for
        // span 3.
        final boolean isFirstRow = mColumnLookup != null ? mColumnLookup.isFirstRow(adapter, position, mSpanCount) : position < mSpanCount;
        // By default the positions in the final, possibly partial, row count as the last row, e.g.
        // 10 items and span 3 give position 9.
        final boolean isLastRow = mColumnLookup != null ? mColumnLookup.isLastRow(adapter, position, mSpanCount) : mSpanCount > 0 && position >= (adapter.getItemCount() - 1) / mSpanCount * mSpanCount;
        boolean isFirstInRow, isLastInRow, isHorizontalSpaceAllow;
        // Start and end space go on the side facing the list's start or end along the scroll axis.
        if (isFirstRow) {
            if (isHorizontal) {
                outRect.left = mSpaceStart;
            } else {
                outRect.top = mSpaceStart;
            }
        }
        if (isLastRow) {
            if (isHorizontal) {
                outRect.right = mSpaceEnd;
            } else {
                outRect.bottom = mSpaceEnd;
            }
        }
        if (mSpaceSize > 0) {
            // For one column with edges included, the cross-axis sides get the edge spaces. Each
            // item except those in the last row gets the full gap after it along the scroll axis.
            if (mSpanCount == 1 && isIncludeEdge) {
                if (isHorizontal) {
                    outRect.top = mStartEdgeSpace;
                    outRect.bottom = mEndSpaceEdge;
                    if (!isLastRow) {
                        outRect.right = mSpaceSize;
                    }
                } else {
                    outRect.left = mStartEdgeSpace;
                    outRect.right = mEndSpaceEdge;
                    if (!isLastRow) {
                        outRect.bottom = mSpaceSize;
                    }
                }
            } else {
                int spaceSize = mSpaceSize;
                if (mColumnLookup != null) {
                    isFirstInRow = mColumnLookup.isFirstInRow(adapter, position, mSpanCount);
                    isLastInRow = mColumnLookup.isLastInRow(adapter, position, mSpanCount);
                    isHorizontalSpaceAllow = mColumnLookup.isHorizontalSpaceAllow(adapter, position, mSpanCount);
                } else {
                    // mSpanCount must be non-zero here. With span 1 both tests are true, so a
                    // single column without includeEdge gets both edge spaces.
                    isFirstInRow = position % mSpanCount == 0;
                    isLastInRow = position % mSpanCount == mSpanCount - 1;
                    isHorizontalSpaceAllow = true;
                }
                // Inner sides get half the gap. With space 16 and span 3, position 4 gets 8 px on
                // each side, and positions 3 and 5 take the edge spaces on their outer sides. An
                // odd space loses a pixel, e.g. 15 gives 7 + 7.
                if (isFirstInRow) {
                    outRect.left = mStartEdgeSpace;
                } else {
                    outRect.left = mSpaceSize >> 1;
                }
                if (isLastInRow) {
                    outRect.right = mEndSpaceEdge;
                } else {
                    outRect.right = mSpaceSize >> 1;
                }
                // In this branch the row gap always goes on the bottom, even in horizontal mode,
                // and a lookup can withhold it per item.
                if (isHorizontalSpaceAllow && !isLastRow) {
                    outRect.bottom = mSpaceSize;
                }
            }
        }
    }

    public SpaceItemDecoration setSpaceStar(int spaceStar) {
        mSpaceStart = spaceStar;
        return this;
    }

    public SpaceItemDecoration setSpaceEnd(int spaceEnd) {
        this.mSpaceEnd = spaceEnd;
        return this;
    }

    public int getSpaceStart() {
        return mSpaceStart;
    }

    public int getSpaceEnd() {
        return mSpaceEnd;
    }

    public int getSpaceSize() {
        return mSpaceSize;
    }

    /**
     * The style's drawDividers flag alone decides for every child; the inherited drawLast still
     * skips the last item.
     */
    @Override
    protected boolean canDraw(View child, RecyclerView parent) {
        return isDrawDividers;
    }

}
