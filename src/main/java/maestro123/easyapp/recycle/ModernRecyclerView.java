/*
 * A RecyclerView that keeps its adapter, decorations and an optional empty view in step. Setting
 * an adapter detaches the old one and moves a single data observer to the new one. It then passes
 * the new adapter the current size and an attach callback, notifies listening decorations, and
 * refreshes the empty view. Later whole-data changes repeat the last two steps through the
 * observer. Adapters and decorations opt in by implementing the nested interfaces.
 */
package maestro123.easyapp.recycle;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class ModernRecyclerView extends RecyclerView {

    public static final String TAG = "ModernRecyclerView";

    public interface ISizeReceiveAdapter {

        void onSizeChange(int w, int h);

    }

    public interface IStateAdapter {

        void onAttach();

        void onDetach();

    }

    public interface EmptyStateVerifier {

        boolean canShowEmptyView();

    }

    public interface OnAdapterChangeListener {

        void onAdapterChanged(Adapter adapter);

    }

    private View mEmptyView;
    private EmptyStateVerifier mEmptyStateVerifier;
    private ChangeObserver mObserver;
    private MotionEvent mLastMotion;
    private boolean isTrackingTouch = false;

    /**
     * Mirrors the decorations added through this view, so hasDecoration and ensureAdapterChange
     * can scan them.
     */
    private ArrayList<ItemDecoration> mDecorations = new ArrayList<>();
    private Adapter mAdapter;

    public ModernRecyclerView(Context context) {
        super(context);
    }

    public ModernRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ModernRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The adapter gets onDetach when the view leaves the window, pairing with the onAttach
        // sent in setAdapter.
        ensureDetach(mAdapter);
        if (mLastMotion != null) {
            mLastMotion.recycle();
        }
    }

    @Override
    public void setAdapter(Adapter adapter) {
        super.setAdapter(adapter);
        // The previous adapter, still held in mAdapter, is detached and unregistered before the
        // field is replaced.
        ensureDetach(mAdapter);
        if (mAdapter != null && mObserver != null) {
            mAdapter.unregisterAdapterDataObserver(mObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            // One observer is created lazily and reused across adapters.
            if (mObserver == null) {
                mObserver = new ChangeObserver();
            }
            mAdapter.registerAdapterDataObserver(mObserver);
            // An already measured view would not get onSizeChanged again for the same size, so the
            // new adapter receives the current size now.
            if (mAdapter instanceof ISizeReceiveAdapter && getMeasuredWidth() > 0 && getMeasuredHeight() > 0) {
                ((ISizeReceiveAdapter) mAdapter).onSizeChange(getMeasuredWidth(), getMeasuredHeight());
            }
        }
        ensureAttach(adapter);
        ensureAdapterChange();
        ensureEmptyView();
    }

    @Override
    public void addItemDecoration(ItemDecoration decor, int index) {
        super.addItemDecoration(decor, index);
        // A decoration added twice is listed twice; each removeItemDecoration call drops one
        // entry.
        mDecorations.add(decor);
    }

    @Override
    public void removeItemDecoration(ItemDecoration decor) {
        super.removeItemDecoration(decor);
        mDecorations.remove(decor);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Zero sizes are not forwarded to the adapter.
        if (mAdapter instanceof ISizeReceiveAdapter && w > 0 && h > 0) {
            ((ISizeReceiveAdapter) mAdapter).onSizeChange(w, h);
        }
    }

    public void setTrackingTouch(boolean trackingTouch) {
        isTrackingTouch = trackingTouch;
        if (!isTrackingTouch) {
            if (mLastMotion != null) {
                mLastMotion.recycle();
            }
        }
    }

    /**
     * Subclasses match too: hasDecoration(DividerItemDecoration.class) is true when a
     * SpaceItemDecoration has been added.
     */
    public boolean hasDecoration(Class _class) {
        for (ItemDecoration itemDecoration : mDecorations) {
            if (_class.isInstance(itemDecoration)) {
                return true;
            }
        }
        return false;
    }

    public void setEmptyView(View emptyView) {
        setEmptyView(emptyView, null);
    }

    public void setEmptyView(View emptyView, EmptyStateVerifier verifier) {
        mEmptyView = emptyView;
        mEmptyStateVerifier = verifier;
        // getImportantForAccessibility needs API 16. An AUTO empty view is raised to YES so
        // accessibility services report it.
        if (Build.VERSION.SDK_INT > 15) {
            if (mEmptyView != null && mEmptyView.getImportantForAccessibility() == View.IMPORTANT_FOR_ACCESSIBILITY_AUTO) {
                mEmptyView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            }
        }
        ensureEmptyView();
    }

    public MotionEvent getLastMotion() {
        return mLastMotion;
    }

    /**
     * Shows the empty view only when there is no adapter or it has no items, and the verifier, if
     * set, agrees; otherwise it sets GONE. It is public so callers can refresh after changes the
     * observer does not report.
     */
    public void ensureEmptyView() {
        if (mEmptyView != null) {
            boolean visibility = mAdapter == null || mAdapter.getItemCount() == 0;
            mEmptyView.setVisibility(visibility && (mEmptyStateVerifier == null || mEmptyStateVerifier.canShowEmptyView()) ? View.VISIBLE : View.GONE);
        }
    }

    private void ensureAttach(Adapter adapter) {
        if (adapter instanceof IStateAdapter) {
            ((IStateAdapter) adapter).onAttach();
        }
    }

    private void ensureDetach(Adapter adapter) {
        if (adapter instanceof IStateAdapter) {
            ((IStateAdapter) adapter).onDetach();
        }
    }

    private void ensureAdapterChange() {
        if (mAdapter != null) {
            for (ItemDecoration itemDecoration : mDecorations) {
                if (itemDecoration instanceof OnAdapterChangeListener) {
                    ((OnAdapterChangeListener) itemDecoration).onAdapterChanged(mAdapter);
                }
            }
        }
    }

    /**
     * Only onChanged is overridden, so item range notifications leave the empty view and
     * decorations untouched, because the base observer methods do nothing.
     */
    private class ChangeObserver extends AdapterDataObserver {

        @Override
        public void onChanged() {
            super.onChanged();
            ensureEmptyView();
            ensureAdapterChange();
        }

    }

}
