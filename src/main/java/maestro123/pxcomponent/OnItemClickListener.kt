/*
 * Interface form of EasyAdapter's click callback, taking adapter, holder, item and position.
 */
package maestro123.pxcomponent

import androidx.recyclerview.widget.RecyclerView

interface OnItemClickListener<DataType, HolderType : RecyclerView.ViewHolder> {
    fun onItemClicked(adapter: EasyAdapter<DataType, HolderType>, holder: HolderType, item: DataType, position: Int)
}
