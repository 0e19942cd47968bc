/*
 * Creates the presenter by reflection in onCreate and passes the fragment's lifecycle on to it:
 * bind once the view exists, onStart, saving and restoring state, unbind before the view goes, and
 * onCleared on destroy. The fragment casts itself to V, so a subclass must implement V.
 */
package maestro123.pxclean.base;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * A fragment that is the view of a presenter of the class it names; the presenter lives from
 * onCreate until the fragment is destroyed for good.
 */
public abstract class BasePresenterFragment<V, P extends Presenter<V>> extends Fragment {

    private P presenter;

    protected abstract Class<P> getPresenterClass();

    public P getPresenter() {
        return presenter;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // newInstance needs an accessible no-argument constructor; any reflective failure is
            // rethrown as IllegalStateException, which fails onCreate.
            presenter = getPresenterClass().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        if (savedInstanceState != null) {
            // State is restored before the view exists, so the presenter has it ready when bind is
            // called.
            presenter.onRestoreInstanceState(savedInstanceState);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        presenter.bind((V) this, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        presenter.onStart();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        presenter.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        // unbind runs before super, so the presenter lets go of the view while it still exists.
        presenter.unbind();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        presenter.onCleared();
    }
}
