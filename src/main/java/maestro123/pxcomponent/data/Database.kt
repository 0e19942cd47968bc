/*
 * Persistence hooks for a DataList: loading its children, saving it and saving its children.
 */
package maestro123.pxcomponent.data

interface Database<DataListType : DataList<*, *>> {
    fun loadChildren(dataList: DataListType)
    fun save(dataList: DataListType)
    fun saveChildren(dataList: DataListType)
}
