/*
 * Contract for a view showing list items and a display state.
 */
package maestro123.pxcomponent.views

import androidx.recyclerview.widget.DiffUtil
import maestro123.pxclean.base.Error

interface ListContentView<T> {

    /**
     * diffResult is nullable, so passing a diff is optional.
     */
    fun setListData(items: List<T>, diffResult: DiffUtil.DiffResult?)

    fun setState(state: ViewState, error: Error?, diffRequest: Boolean)

}
