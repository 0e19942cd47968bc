/*
 * Receives the row's item each time EasyAdapter binds this holder.
 */
package maestro123.pxcomponent

interface IBindableView<DataType> {
    fun bind(data: DataType)
}
