package maestro123.pxclean.base;

import android.os.Bundle;

/**
 * Holds a screen's state and logic; its view is bound while the view exists and null otherwise.
 */
public abstract class Presenter<V> {

    private V view;

    public V getView() {
        return view;
    }

    void bind(V view, Bundle savedInstanceState) {
        this.view = view;
        onBind(view, savedInstanceState);
    }

    void unbind() {
        view = null;
    }

    public abstract void onBind(V view, Bundle savedInstanceState);

    public abstract void onSaveInstanceState(Bundle outState);

    public abstract void onRestoreInstanceState(Bundle savedInstanceState);

    public void onStart() {
    }

    public void onCleared() {
    }
}
