/*
 * Listener for a list load: a start notice, then the items and a cache flag.
 */
package maestro.fastline.data.data;

public interface IListLoadCallback<E> {
    void onResult(ObservableCollection<E> items, boolean isCache);
    void onStart();
}
