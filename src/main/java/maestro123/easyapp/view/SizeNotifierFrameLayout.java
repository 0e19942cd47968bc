/*
 * Recomputes the keyboard height after every layout pass and keeps it for getKeyboardHeight; the
 * delegate, when set, is called with that height and with whether the frame is wider than it is
 * tall.
 */
package maestro123.easyapp.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Tells its delegate the soft keyboard's height, the part of the window that the visible frame
 * leaves out below, on each layout.
 */
public class SizeNotifierFrameLayout extends FrameLayout {

    private final Rect mRect = new Rect();
    private int mKeyboardHeight;
    private SizeNotifierFrameLayoutDelegate mDelegate;

    public interface SizeNotifierFrameLayoutDelegate {
        boolean onSizeChanged(int keyboardHeight, boolean isWidthGreater);
    }

    public SizeNotifierFrameLayout(Context context) {
        super(context);
    }

    public SizeNotifierFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDelegate(SizeNotifierFrameLayoutDelegate delegate) {
        mDelegate = delegate;
    }

    public int getKeyboardHeight() {
        return mKeyboardHeight;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        getWindowVisibleDisplayFrame(mRect);
        // The root view spans the window while the visible frame stops above the keyboard, so the
        // gap is the keyboard: a root of 2000 and a frame bottom of 1200 give 800, and max keeps
        // the result from going negative.
        mKeyboardHeight = Math.max(0, getRootView().getHeight() - mRect.bottom);
        if (mDelegate != null) {
            mDelegate.onSizeChanged(mKeyboardHeight, getWidth() > getHeight());
        }
    }
}
