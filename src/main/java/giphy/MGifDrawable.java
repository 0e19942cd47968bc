/*
 * Gif drawable that can be shown in several views at once. Each view registers through
 * addReferenceCallback, and redraw requests go to all of them through a shared GifMultiCallback,
 * which is installed as the drawable's callback. While any view is registered, stop, pause and
 * hide requests leave the animation playing. The constructors only pass their source to
 * GifDrawable.
 */
package giphy;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import pl.droidsonroids.gif.GifDrawable;

public class MGifDrawable extends GifDrawable {

    /**
     * Shared callback that collects the registered views; the drawable's own callback points here
     * after the first registration.
     */
    private GifMultiCallback mCallbacks = new GifMultiCallback();

    public MGifDrawable(@Nullable ContentResolver resolver, @NonNull Uri uri) throws IOException {
        super(resolver, uri);
    }

    public MGifDrawable(@NonNull AssetFileDescriptor fd) throws IOException {
        super(fd);
    }

    public MGifDrawable(@NonNull AssetManager assets, @NonNull String assetName) throws IOException {
        super(assets, assetName);
    }

    public MGifDrawable(@NonNull Resources res, @DrawableRes @RawRes int id) throws Resources.NotFoundException, IOException {
        super(res, id);
    }

    public MGifDrawable(@NonNull File file) throws IOException {
        super(file);
    }

    public MGifDrawable(@NonNull FileDescriptor fd) throws IOException {
        super(fd);
    }

    public MGifDrawable(@NonNull InputStream stream) throws IOException {
        super(stream);
    }

    public MGifDrawable(@NonNull String filePath) throws IOException {
        super(filePath);
    }

    public MGifDrawable(@NonNull ByteBuffer buffer) throws IOException {
        super(buffer);
    }

    public MGifDrawable(@NonNull byte[] bytes) throws IOException {
        super(bytes);
    }

    // mCallbacks may still be null while the super constructor runs
    @Override
    public void invalidateSelf() {
        // Before the field is set, the platform's own invalidation path is used; afterwards every
        // referencing view is asked to redraw.
        if (mCallbacks == null) {
            super.invalidateSelf();
        } else {
            mCallbacks.invalidateDrawable(this);
        }
    }

    /**
     * Installs the shared callback only if another one is set, so repeated registrations don't
     * replace it again.
     */
    public void addReferenceCallback(View view) {
        mCallbacks.addView(view);
        if (getCallback() != mCallbacks) {
            setCallback(mCallbacks);
        }
    }

    // Keeps playing while any view still references this drawable
    @Override
    public void stop() {
        if (mCallbacks == null || mCallbacks.isEmpty()) {
            super.stop();
        }
    }

    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        // The restart flag is ignored. It returns true only when it called start or stop. Because
        // stop is overridden, hiding while views are still registered can return true and yet
        // leave the animation running.
        if (visible && (!isRunning() || !isPlaying())) {
            start();
            return true;
        } else if (!visible && (isRunning() || isPlaying())) {
            stop();
            return true;
        }
        return false;
    }

    @Override
    public boolean canPause() {
        // Pausing is allowed only once no view references the drawable.
        return mCallbacks == null || mCallbacks.isEmpty();
    }

    public void removeReferenceCallback(View view) {
        mCallbacks.removeView(view);
    }

    /**
     * Lets an owner decide whether the drawable is still shown somewhere before releasing it.
     */
    public boolean haveReferences() {
        return !mCallbacks.isEmpty();
    }
}
