/*
 * Maps one flat RecyclerView position space onto three sections: header slots, the backing item
 * list, then footer slots. Header and footer slots come from attached views plus an extra count.
 * They are shown only when the list has items or the section is marked always visible. Positions
 * are turned into list indices, view types and ids, and holders are created and bound per section.
 * Clicks find their holder through each view's tag. Subclasses create and bind the item holders.
 * add and remove do not notify the RecyclerView, so callers must do so themselves.
 */
package maestro123.easyapp.recycle;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseRecyclerAdapter<DataType, VH extends BaseViewHolder>
        extends RecyclerView.Adapter<VH>
        implements ModernRecyclerView.IStateAdapter, View.OnClickListener, View.OnLongClickListener {

    public static final String TAG = "BaseRecyclerAdapter";

    public static final int TYPE_HEADER = -2;
    public static final int TYPE_FOOTER = -3;

    private Context mContext;
    private LayoutInflater mInflater;

    private ArrayList<DataType> mItems = new ArrayList<>();
    private ArrayList<View> mHeaderViews = new ArrayList<>();
    private ArrayList<View> mFooterViews = new ArrayList<>();

    private boolean isAttached = false;
    private boolean haveHeader = false,
            haveFooter = false;
    private boolean isHeaderAlwaysVisible = false,
            isFooterAlwaysVisible = false;

    private boolean isItemClickable = true,
            isItemLongClickable = true;

    /**
     * Extra slots added on top of the attached views; getHeaderCount and getFooterCount return the
     * sum of both.
     */
    private int mHeaderCount, mFooterCount;

    private OnItemClickListener mItemClickListener;
    private OnItemLongClickListener mItemLongClickListener;
    private OnAdditionalClickListener mHeaderClickListener,
            mFooterClickListener;

    public BaseRecyclerAdapter(Context context) {
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Stable ids let RecyclerView match holders across changes, which relies on getItemId
        // giving each position a distinct value.
        setHasStableIds(true);
    }

    @Override
    public int getItemCount() {
        int originCount = getOriginCount();
        int count = originCount;
        // Example: one header view, no footer and zero items gives a count of 0, or 1 if the
        // header is always visible. With 5 items the count is 6.
        if (haveHeader && (originCount > 0 || isHeaderAlwaysVisible)) count += getHeaderCount();
        if (haveFooter && (originCount > 0 || isFooterAlwaysVisible)) count += getFooterCount();
        return count;
    }

    @Override
    public long getItemId(int position) {
        // Header and footer positions are shifted by Long.MIN_VALUE, which turns them into large
        // negative ids. This keeps them apart from item ids, which by default equal the adapter
        // position.
        return isHeaderPosition(position) || isFooterPosition(position) ? position + Long.MIN_VALUE : getOriginItemId(position);
    }

    @Override
    public int getItemViewType(int position) {
        if (isHeaderPosition(position)) {
            return getHeaderTypeId(position);
        } else if (isFooterPosition(position)) {
            return getFooterTypeId(position);
        }
        // Item types are looked up by list index, not by adapter position.
        return getOriginItemViewType(getItemPosition(position));
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseViewHolder holder;
        if (isHeaderType(viewType)) {
            holder = createHeader(parent, viewType);
            // Header and footer clicks recover the holder from the view tag set in
            // BaseViewHolder's constructor.
            holder.ItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    invokeHeaderClick(v, (VH) v.getTag());
                }
            });
        } else if (isFooterType(viewType)) {
            holder = createFooter(parent, viewType);
            holder.ItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    invokeFooterClick(v, (VH) v.getTag());
                }
            });
        } else {
            holder = createItemHolder(parent, viewType);
        }
        holder.onCreate();
        return (VH) holder;
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        int type = getItemViewType(position);

        holder.setId(getItemId(position));
        // For header rows this index is negative: with 2 headers, adapter position 0 stores -2.
        holder.setItemPosition(getItemPosition(position));

        if (isHeaderType(type)) {
            bindHeader(holder, position, position);
        } else if (isFooterType(type)) {
            // The footer index counts from the first footer: with 2 visible headers and 5 items,
            // adapter position 7 binds footer 0.
            bindFooter(holder, position, position - getVisibleHeaderCount() - getOriginCount());
        } else {
            DataType data = getItem(position);
            holder.forceSetData(data);
            // This per-item check decides whether listeners are attached at all. The adapter-wide
            // flags are checked again only when a click fires.
            if (isItemClickable(data, position)) {
                holder.itemView.setEnabled(true);
                holder.itemView.setOnClickListener(this);
                holder.itemView.setOnLongClickListener(this);
            } else {
                holder.itemView.setEnabled(false);
                holder.itemView.setOnClickListener(null);
                holder.itemView.setOnLongClickListener(null);
            }
            bindItemHolder(holder, getItem(position), position, holder.getItemPosition());
        }
    }

    @Override
    public void onClick(View v) {
        invokeItemClick(v, (VH) v.getTag());
    }

    @Override
    public boolean onLongClick(View v) {
        return invokeItemLongClick(v, (VH) v.getTag());
    }

    protected abstract VH createItemHolder(ViewGroup parent, int typeId);

    protected abstract void bindItemHolder(VH holder, DataType data, int adapterPosition, int position);

    protected BaseViewHolder createHeader(ViewGroup parent, int typeId) {
        return BasePlaceViewHolder.create(getContext());
    }

    /**
     * Only BasePlaceViewHolder rows receive a view, taken from mHeaderViews at the adapter
     * position.
     */
    protected void bindHeader(BaseViewHolder holder, int adapterPosition, int position) {
        if (holder instanceof BasePlaceViewHolder) {
            ((BasePlaceViewHolder) holder).bindView(mHeaderViews.get(position));
        }
    }

    protected BaseViewHolder createFooter(ViewGroup parent, int typeId) {
        return BasePlaceViewHolder.create(getContext());
    }

    protected void bindFooter(BaseViewHolder holder, int adapterPosition, int position) {
        if (holder instanceof BasePlaceViewHolder) {
            ((BasePlaceViewHolder) holder).bindView(mFooterViews.get(position));
        }
    }

    @Override
    public void onAttach() {
        isAttached = true;
    }

    @Override
    public void onDetach() {
        isAttached = false;
    }

    public boolean isAttached() {
        return isAttached;
    }

    public DataType getItem(int adapterPosition) {
        return getItems().get(getItemPosition(adapterPosition));
    }

    public DataType getItemAtPosition(int position) {
        return getItems().get(position);
    }

    /**
     * Indexes the backing list directly with the given value, exactly as getItemAtPosition does.
     */
    public DataType getItemById(int id) {
        return getItems().get(id);
    }

    public int getItemPosition(int adapterPosition) {
        // Subtracts the full header count, whether or not the headers are currently visible.
        return adapterPosition - getHeaderCount();
    }

    public Context getContext() {
        return mContext;
    }

    public LayoutInflater getInflater() {
        return mInflater;
    }

    /**
     * Copies the given items into the adapter's own list, and a null list just clears it. onUpdate
     * runs before the notify call, so subclasses can rebuild derived state first.
     */
    public void update(List<DataType> items) {
        mItems.clear();
        if (items != null) mItems.addAll(items);
        onUpdate();
        notifyDataSetChanged();
    }

    /**
     * Same as update but without notifying, so the caller must call a notify method before the
     * list is laid out again.
     */
    public void updateNotForce(List<DataType> items) {
        mItems.clear();
        if (items != null) mItems.addAll(items);
        onUpdate();
    }

    public void add(DataType item) {
        getItems().add(item);
    }

    public boolean remove(DataType item) {
        if (getItems().remove(item)) {
            onItemRemoved(item);
            return true;
        }
        return false;
    }

    /**
     * ArrayList.remove throws for an index outside the list. False comes back only when the stored
     * element was null.
     */
    public boolean remove(int position) {
        DataType item = getItems().remove(position);
        if (item != null) {
            onItemRemoved(item);
        }
        return item != null;
    }

    public void clear() {
        getItems().clear();
        onClear();
        notifyDataSetChanged();
    }

    public ArrayList<DataType> getItems() {
        return mItems;
    }

    public int getOriginCount() {
        return getItems() != null ? getItems().size() : 0;
    }

    public View inflate(ViewGroup parent, int layoutId) {
        return mInflater.inflate(layoutId, parent, false);
    }

    public void onClear() {

    }

    public void onUpdate() {

    }

    public void onItemRemoved(DataType item) {

    }

    public void addHeader(View view) {
        mHeaderViews.add(view);
        ensureHaveHeader();
    }

    public void addHeader(View view, int index) {
        mHeaderViews.add(index, view);
        ensureHaveHeader();
    }

    public void removeHeader(View view) {
        mHeaderViews.remove(view);
        ensureHaveHeader();
    }

    public void addFooter(View view) {
        mFooterViews.add(view);
        ensureHaveFooter();
    }

    public void removeFooter(View view) {
        mFooterViews.remove(view);
        ensureHaveFooter();
    }

    public void setHaveHeader(boolean header) {
        setHeaderCount(header ? 1 : 0);
    }

    public void setHaveFooter(boolean footer) {
        setFooterCount(footer ? 1 : 0);
    }

    public void setHeaderCount(int headerCount) {
        mHeaderCount = headerCount;
        ensureHaveHeader();
    }

    public void setFooterCount(int footerCount) {
        mFooterCount = footerCount;
        ensureHaveFooter();
    }

    /**
     * True when either source supplies a slot. Every method that changes either source calls this
     * to keep it in step.
     */
    private void ensureHaveHeader() {
        haveHeader = mHeaderCount > 0 || mHeaderViews.size() > 0;
    }

    private void ensureHaveFooter() {
        haveFooter = mFooterCount > 0 || mFooterViews.size() > 0;
    }

    public void setHeaderAlwaysVisible(boolean visible) {
        isHeaderAlwaysVisible = visible;
    }

    public void setFooterAlwaysVisible(boolean visible) {
        isFooterAlwaysVisible = visible;
    }

    public int getHeaderCount() {
        return mHeaderCount + mHeaderViews.size();
    }

    public int getFooterCount() {
        return mFooterCount + mFooterViews.size();
    }

    public void setOnItemClickListener(OnItemClickListener clickListener) {
        mItemClickListener = clickListener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener longClickListener) {
        mItemLongClickListener = longClickListener;
    }

    public void setOnHeaderClickListener(OnAdditionalClickListener listener) {
        mHeaderClickListener = listener;
    }

    public void setOnFooterClickListener(OnAdditionalClickListener listener) {
        mFooterClickListener = listener;
    }

    public void setItemClickable(boolean clickable) {
        isItemClickable = clickable;
    }

    public void setItemLongClickable(boolean clickable) {
        isItemLongClickable = clickable;
    }

    public boolean isItemClickable(DataType object, int position) {
        return true;
    }

    protected boolean isHeaderType(int type) {
        return type == TYPE_HEADER;
    }

    protected boolean isFooterType(int type) {
        return type == TYPE_FOOTER;
    }

    protected int getHeaderTypeId(int position) {
        return TYPE_HEADER;
    }

    protected int getFooterTypeId(int position) {
        return TYPE_FOOTER;
    }

    /**
     * Headers take no positions while the list is empty unless marked always visible, matching
     * getItemCount.
     */
    private int getVisibleHeaderCount() {
        return getOriginCount() > 0 || isHeaderAlwaysVisible ? getHeaderCount() : 0;
    }

    private boolean isHeaderPosition(int position) {
        return haveHeader && position < getVisibleHeaderCount();
    }

    private boolean isFooterPosition(int position) {
        // Footers start right after the visible headers and all items.
        return haveFooter && position >= (getOriginCount() + getVisibleHeaderCount());
    }

    public long getOriginItemId(int adapterPosition) {
        return adapterPosition;
    }

    public int getOriginItemViewType(int position) {
        return 0;
    }

    protected void invokeItemClick(View item, VH holder) {
        // isItemClickable gates delivery at click time, separately from the per-item check made
        // during binding.
        if (isItemClickable && mItemClickListener != null)
            mItemClickListener.onItemClick(item, holder.getAttachedData(), holder.getAdapterPosition());
    }

    protected boolean invokeItemLongClick(View item, VH holder) {
        return isItemLongClickable &&
                mItemLongClickListener != null &&
                mItemLongClickListener.onItemLongClick(item, holder.getAttachedData(), holder.getAdapterPosition());
    }

    protected void invokeHeaderClick(View view, VH holder) {
        if (mHeaderClickListener != null) mHeaderClickListener.onClick(view, holder.getAdapterPosition());
    }

    protected void invokeFooterClick(View view, VH holder) {
        // Reports the footer index, not the adapter position, computed the same way as in
        // onBindViewHolder.
        if (mFooterClickListener != null)
            mFooterClickListener.onClick(view, holder.getAdapterPosition() - getOriginCount() - getVisibleHeaderCount());
    }

    public interface OnAdditionalClickListener {

        void onClick(View view, int position);

    }

    //Item click listener, return item data object, item position and view click
    public interface OnItemClickListener<DataType> {
        void onItemClick(View view, DataType data, int position);
    }

    public interface OnItemLongClickListener<DataType> {

        boolean onItemLongClick(View view, DataType data, int position);

    }
}
