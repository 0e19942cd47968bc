/*
 * Detects the soft keyboard by comparing the height offered to each measure pass with the height
 * measured in the previous pass, and reports shows and hides to a listener. The largest height
 * ever offered is treated as the keyboard-free size.
 */
package com.misario.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import maestro123.easyapp.view.FullBackgroundRelativeLayout;

public class KeyboardRelativeLayout extends FullBackgroundRelativeLayout {

    public static final String TAG = "KeyboardRelativeLayout";

    private int mInitializeSize;
    private int mKeyboardSize;
    private boolean isKeyboardVisible;
    private OnSoftKeyboardListener onSoftKeyboardListener;

    public KeyboardRelativeLayout(final Context context) {
        super(context);
    }

    public KeyboardRelativeLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public KeyboardRelativeLayout(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if(onSoftKeyboardListener != null) {
            int oldHeight = View.MeasureSpec.getSize(heightMeasureSpec);
            // Read before super.onMeasure overwrites it, so this is the previous pass's height.
            int newHeight = getMeasuredHeight();

            if (oldHeight > mInitializeSize) {
                mInitializeSize = oldHeight;
            }

            if (newHeight > oldHeight) {
                // Shrinking from 1800 to 1100 px records a 700 px keyboard.
                mKeyboardSize = newHeight - oldHeight;
                isKeyboardVisible = true;
                onSoftKeyboardListener.onKeyboardShown();
            } else if (oldHeight == mInitializeSize) {
                isKeyboardVisible = false;
                onSoftKeyboardListener.onKeyboardHidden();
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public final void setOnSoftKeyboardListener(OnSoftKeyboardListener listener) {
        onSoftKeyboardListener = listener;
    }

    public boolean isKeyboardVisible() {
        return isKeyboardVisible;
    }

    public int getKeyboardSize() {
        return mKeyboardSize;
    }

    public interface OnSoftKeyboardListener {
        void onKeyboardShown();

        void onKeyboardHidden();
    }
}
