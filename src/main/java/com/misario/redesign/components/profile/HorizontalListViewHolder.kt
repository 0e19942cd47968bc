/*
 * Serves as the base for profile rows that hold a title above a horizontally scrolling list. Its
 * init sets up a horizontal linear layout and item spacing. Each subclass supplies the item
 * adapter and must attach it to the list itself. bind then pushes the entry's list into that
 * adapter.
 */
package com.misario.redesign.components.profile

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.misario.R

import maestro123.easyapp.recycle.SpaceItemDecoration
import maestro123.pxcomponent.EasyAdapter
import maestro123.pxcomponent.IBindableView

abstract class HorizontalListViewHolder<DataType> constructor(adapter: EasyAdapter<*, *>, container: ViewGroup) :
        BaseProfileEntryViewHolder(adapter, container, R.layout.profile_horizontal_list_layout),
        IBindableView<ProfileEntry<List<DataType>>> {

    protected val txtTitle: TextView = itemView.findViewById(R.id.txt_title)
    protected val recyclerView: RecyclerView = itemView.findViewById(R.id.list)

    init {
        recyclerView.layoutManager = LinearLayoutManager(adapter.context, LinearLayoutManager.HORIZONTAL, false)
        recyclerView.addItemDecoration(SpaceItemDecoration(adapter.context).setStyle(adapter.context, 1, R.style.SocialListSpaceStyle))
    }

    /**
     * If the parent's init read this, it would still be null, which is why only bind uses it here.
     */
    abstract val recycleAdapter: EasyAdapter<DataType, *>

    override fun bind(data: ProfileEntry<List<DataType>>) {
        recycleAdapter.setItems(data.data, null)
        // An empty list hides only the list, and the title stays visible.
        if (recycleAdapter.itemCount == 0) {
            recyclerView.visibility = View.GONE
        } else {
            recyclerView.visibility = View.VISIBLE
        }
    }

}
