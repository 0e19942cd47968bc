/*
 * Listener for a list request's start, its items, or its error; more marks paging.
 */
package maestro.fastline.data.data;

public interface IListRequestCallback<DataType, ErrorType> {
    void onRequestStart(boolean more);
    void onRequestFinished(ObservableCollection<DataType> items, boolean more);
    void onRequestFailed(ErrorType error, boolean more);
}
