/*
 * Base RecyclerView adapter that owns its item list and, on each bind, feeds optional holder
 * interfaces: IBindableView gets the item, ISelectableViewHolder gets isSelected, and the row gets
 * a click listener that reports to onItemClickListener when isClickable allows. It keeps the
 * attached RecyclerView for its context, passes window attach and detach on to IAttachableView
 * holders, and notifies RecyclerView after setItems and the remove methods.
 */
package maestro123.pxcomponent

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.Adapter
import androidx.recyclerview.widget.RecyclerView.ViewHolder

abstract class EasyAdapter<DataType, VH : ViewHolder> : Adapter<VH>() {

    val context: Context? get() = recyclerView?.context

    var comparator: Comparator<DataType>? = null
        set(value) {
            if (field != value) {
                field = value
            }
        }

    internal lateinit var layoutInflater: LayoutInflater

    var onItemClickListener: ((EasyAdapter<DataType, VH>, VH, DataType, Int) -> Unit)? = null

    private var _items: MutableList<DataType> = mutableListOf()
    /**
     * Returns a copy, so callers cannot change the adapter's list except through setItems or the
     * remove methods.
     */
    val items: List<DataType> get() = _items.toList()

    private var recyclerView: RecyclerView? = null

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        // Clears the reference only for the same view, so detaching from an older RecyclerView
        // keeps a newer attachment.
        if (this.recyclerView == recyclerView) {
            this.recyclerView = null
        }
    }

    override fun onViewAttachedToWindow(holder: VH) {
        super.onViewAttachedToWindow(holder)
        if (holder is IAttachableView) {
            holder.onAttach()
        }
    }

    override fun onViewDetachedFromWindow(holder: VH) {
        super.onViewDetachedFromWindow(holder)
        if (holder is IAttachableView) {
            holder.onDetach()
        }
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = getItemAtPosition(position)
        // The cast is unchecked, so a holder implementing IBindableView must accept DataType.
        if (holder is IBindableView<*>) {
            (holder as IBindableView<DataType>).bind(item)
        }
        if (holder is ISelectableViewHolder) {
            holder.setSelected(isSelected(item, position))
        }
        // Set or cleared on every bind, because a recycled holder would otherwise keep the
        // listener from its previous row.
        holder.itemView.setOnClickListener(
            if (isClickable(item, position)) {
                View.OnClickListener {
                    // Reports the item and position current at click time.
                    val currentPosition = holder.adapterPosition
                    // NO_POSITION means the holder is no longer tied to an adapter item, so the
                    // click is dropped.
                    if (currentPosition != RecyclerView.NO_POSITION) {
                        onItemClickListener?.invoke(this, holder, getItemAtPosition(currentPosition), currentPosition)
                    }
                }
            } else null
        )
    }

    override fun getItemCount(): Int {
        return _items.size
    }

    open fun isSelected(item: DataType, position: Int): Boolean {
        return false
    }

    open fun isClickable(item: DataType, position: Int): Boolean {
        return true
    }

    fun getItemAtPosition(position: Int): DataType = _items[position]

    fun setItems(items: List<DataType>, diffResult: DiffUtil.DiffResult?) {
        _items = items.toMutableList()
        // A non-null diffResult must describe the change from the previous list to the new one;
        // with null the whole list is redrawn.
        diffResult?.dispatchUpdatesTo(this) ?: notifyDataSetChanged()
    }

    fun removeItem(item: DataType) {
        val index = _items.indexOf(item)
        if (index > -1) {
            _items.removeAt(index)
            notifyItemRemoved(index)
        }
    }

    fun removeItemAtPosition(position: Int): DataType {
        val item = _items.removeAt(position)
        notifyItemRemoved(position)
        return item
    }

    fun inflate(parent: ViewGroup, layoutRes: Int): View {
        // Created once and reused; falls back to the parent's context while the adapter is not
        // attached.
        if (!this::layoutInflater.isInitialized) {
            layoutInflater = context?.let { LayoutInflater.from(it) } ?: LayoutInflater.from(parent.context)
        }
        // attachToRoot is false because RecyclerView adds the item view to the parent itself.
        return layoutInflater.inflate(layoutRes, parent, false)
    }

}
