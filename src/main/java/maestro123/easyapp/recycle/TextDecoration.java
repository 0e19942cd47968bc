/*
 * Extends a spacing item decoration for a RecyclerView so that items whose adapter reports a
 * header get a text header in the gap above them. getItemOffsets reserves the header's height in
 * each such item's top offset, and onDrawOver later paints the header into that reserved band,
 * measured up from the child's top edge. Headers appear only when the adapter implements
 * DecorationHeaderAdapter; any other adapter gets only the parent class's behaviour.
 */
package maestro123.easyapp.recycle;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class TextDecoration extends SpaceItemDecoration {

    private DecorationTextHeader mHeader;

    private int mHeaderStartOffset = 0;
    private DecorationTextHeader.DecorationHeaderDrawCallback mCallback;

    public TextDecoration(Context context, int headerBottomTextSizeHorizontal) {
        super(context);
        mHeader = new DecorationTextHeader(context, headerBottomTextSizeHorizontal);
    }

    public TextDecoration(Context context, int spacesInPixels, int headerBottomTextSize) {
        super(context, spacesInPixels);
        mHeader = new DecorationTextHeader(context, headerBottomTextSize);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        int position = parent.getChildAdapterPosition(view);
        if (shouldDrawHeader(parent.getAdapter(), position)) {
            outRect.top += mHeader.getHeight();
            // Position 0 also gets mHeaderStartOffset: a 48px header with an offset of 16 reserves
            // 64px above the first item.
            if (position == 0) {
                outRect.top += mHeaderStartOffset;
            }
        }
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);
        RecyclerView.Adapter adapter = parent.getAdapter();
        if (adapter == null) {
            return;
        }
        // The header band ends half a space above the child. With a space size of 10, spaceSize is
        // 5, so the header's bottom sits 5px above the child's top. A negative space size counts
        // as 0.
        final int spaceSize = getSpaceSize() >= 0 ? getSpaceSize() >> 1 : 0;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child == null) {
                continue;
            }
            RecyclerView.ViewHolder vh = parent.getChildViewHolder(child);
            int adapterPosition = vh.getAdapterPosition();
            // Children without a current adapter position get neither a header nor the subclass
            // hook.
            if (adapterPosition == -1) {
                continue;
            }
            if (shouldDrawHeader(adapter, adapterPosition)) {
                Rect headerBounds = new Rect(
                        parent.getPaddingLeft(),
                        ((int) (child.getY() - mHeader.getHeight())) - spaceSize,
                        parent.getWidth() - parent.getPaddingRight(),
                        (int) (child.getY() - spaceSize));
                // The cast holds because shouldDrawHeader is true only for a
                // DecorationHeaderAdapter.
                mHeader.draw(c, headerBounds, ((DecorationHeaderAdapter) adapter).getHeaderText(adapterPosition), adapterPosition, mCallback);
            }
            // Subclass hook, called for every child with a valid position whether or not it has a
            // header. It is empty by default.
            onDrawOver(c, adapter, vh, child);
        }
    }

    @Override
    protected boolean canDraw(View child, RecyclerView parent) {
        int position = parent.getChildAdapterPosition(child);
        // The parent's check is narrowed to children whose following item has a header.
        return super.canDraw(child, parent) && isNextHaveHeader(parent.getAdapter(), position);
    }

    public void onDrawOver(Canvas c, RecyclerView.Adapter adapter, RecyclerView.ViewHolder holder, View child) {

    }

    public TextDecoration setHeaderStartOffset(int headerStartOffset) {
        mHeaderStartOffset = headerStartOffset;
        return this;
    }

    public TextDecoration setHeaderCallback(DecorationTextHeader.DecorationHeaderDrawCallback callback) {
        mCallback = callback;
        return this;
    }

    protected boolean shouldDrawHeader(RecyclerView.Adapter adapter, int position) {
        boolean should = false;
        if (adapter instanceof DecorationHeaderAdapter) {
            DecorationHeaderAdapter headerAdapter = (DecorationHeaderAdapter) adapter;
            should = headerAdapter.haveHeader(position);
        }
        return should;
    }

    protected boolean isNextHaveHeader(RecyclerView.Adapter adapter, int position) {
        // A position of -1, or the last item, never has a following header.
        return position != -1 && position + 1 < adapter.getItemCount() && shouldDrawHeader(adapter, position + 1);
    }

    public interface DecorationHeaderAdapter {

        boolean haveHeader(int position);

        CharSequence getHeaderText(int position);

    }

}
