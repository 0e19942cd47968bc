/*
 * Fans a drawable's callbacks out to a list of views: addView and removeView keep the list, and
 * each callback method walks it, passing the call to live views. The list is copy-on-write, so an
 * entry can be removed in the middle of a loop: the loop walks a snapshot and is not disturbed.
 * isEmpty lets an owner tell when no live view remains.
 */
package giphy;

import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The callback of a gif drawable shown by several views at once: invalidation and scheduling go
 * to every view. The views are held weakly, and collected ones are dropped as they are met.
 */
public class GifMultiCallback implements Drawable.Callback {

    /**
     * Every add or remove copies the array, which lets iteration and removal mix without a
     * ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<WeakReference<View>> mViews = new CopyOnWriteArrayList<>();

    public GifMultiCallback() {
    }

    /**
     * A view already held is not added twice.
     */
    public void addView(View view) {
        // Cleared references met on the way are pruned, and the view is matched by identity, not
        // equals.
        for (WeakReference<View> reference : mViews) {
            View item = reference.get();
            if (item == null) {
                mViews.remove(reference);
            } else if (item == view) {
                return;
            }
        }
        mViews.add(new WeakReference<>(view));
    }

    public void removeView(View view) {
        for (WeakReference<View> reference : mViews) {
            View item = reference.get();
            // Drops every entry for this view as well as any collected ones; a view that is not
            // held changes nothing.
            if (item == null || item == view) {
                mViews.remove(reference);
            }
        }
    }

    /**
     * True when no live view is held.
     */
    public boolean isEmpty() {
        for (WeakReference<View> reference : mViews) {
            if (reference.get() == null) {
                mViews.remove(reference);
            }
        }
        return mViews.isEmpty();
    }

    @Override
    public void invalidateDrawable(@NonNull Drawable who) {
        // Each live view gets the same drawable, so every view showing it is redrawn.
        for (WeakReference<View> reference : mViews) {
            View view = reference.get();
            if (view == null) {
                mViews.remove(reference);
            } else {
                view.invalidateDrawable(who);
            }
        }
    }

    @Override
    public void scheduleDrawable(@NonNull Drawable who, @NonNull Runnable what, long when) {
        for (WeakReference<View> reference : mViews) {
            View view = reference.get();
            if (view == null) {
                mViews.remove(reference);
            } else {
                view.scheduleDrawable(who, what, when);
            }
        }
    }

    @Override
    public void unscheduleDrawable(@NonNull Drawable who, @NonNull Runnable what) {
        for (WeakReference<View> reference : mViews) {
            View view = reference.get();
            if (view == null) {
                mViews.remove(reference);
            } else {
                view.unscheduleDrawable(who, what);
            }
        }
    }
}
