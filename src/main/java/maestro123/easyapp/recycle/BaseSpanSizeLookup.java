/*
 * Makes rows whose view type equals TYPE_HEADER or TYPE_FOOTER span the full grid width, while
 * every other row takes one span. The layout manager and adapter are read afresh on each call.
 */
package maestro123.easyapp.recycle;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class BaseSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {

    public RecyclerView mList;

    public BaseSpanSizeLookup(RecyclerView list) {
        mList = list;
    }

    @Override
    public int getSpanSize(int position) {
        RecyclerView.LayoutManager manager = mList.getLayoutManager();
        if (manager instanceof GridLayoutManager) {
            int type = mList.getAdapter().getItemViewType(position);
            return type == BaseRecyclerAdapter.TYPE_HEADER || type == BaseRecyclerAdapter.TYPE_FOOTER ? ((GridLayoutManager) manager).getSpanCount() : 1;
        }
        return 1;
    }
}
