/*
 * A frame layout that clips its children to a rounded rectangle, using the cornerRadius value from
 * the RoundedView attributes. initialize reads the radius once at construction. onSizeChanged
 * rebuilds the clip path for each new size, and dispatchDraw applies it. A radius of 0, the
 * default when no attributes are given, turns clipping off and skips the path. Only children are
 * clipped, because the view's own background is drawn before dispatchDraw.
 */
package maestro123.easyapp.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import maestro123.easyapp.R;

public class RoundFrameLayout extends FrameLayout {

    public static final String TAG = "RoundFrameLayout";

    public RoundFrameLayout(Context context) {
        super(context);
        initialize(null);
    }

    public RoundFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(attrs);
    }

    public RoundFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(attrs);
    }

    private RectF mRect;
    private Path mPath;
    private int mRound = 0;

    void initialize(AttributeSet a) {
        if (a != null) {
            TypedArray ta = getContext().obtainStyledAttributes(a, R.styleable.RoundedView);
            // The attribute value is converted to whole pixels, and the current value 0 is the
            // fallback when the attribute is absent.
            mRound = ta.getDimensionPixelSize(R.styleable.RoundedView_cornerRadius, mRound);
            ta.recycle();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (mRound > 0) {
            // This relies on onSizeChanged having built mPath, which happens when mRound > 0
            // before any sized draw.
            canvas.clipPath(mPath);
        }
        super.dispatchDraw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldWidth, int oldHeight) {
        if (mRound > 0) {
            if (mRect == null)
                mRect = new RectF();
            // The view-local bounds are used. For example, 200x100 with radius 16 gives a 200x100
            // outline with 16px corners.
            mRect.set(0f, 0f, w, h);
            if (mPath == null)
                mPath = new Path();
            // The reset drops the outline for the old size; without it the path would gain another
            // contour on every resize.
            mPath.reset();
            mPath.addRoundRect(mRect, mRound, mRound, Path.Direction.CW);
        }
        super.onSizeChanged(w, h, oldWidth, oldHeight);
    }
}
