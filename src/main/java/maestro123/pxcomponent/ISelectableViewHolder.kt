/*
 * Told on every bind whether EasyAdapter's isSelected reports the row as selected.
 */
package maestro123.pxcomponent

interface ISelectableViewHolder {
    fun setSelected(selected: Boolean)
}
