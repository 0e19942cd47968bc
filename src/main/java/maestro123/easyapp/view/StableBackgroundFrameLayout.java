package maestro123.easyapp.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * FrameLayout that keeps the background drawable itself and paints it in onDraw: colors and
 * drawables without an intrinsic size fill the view, other drawables are scaled to cover it.
 */
@SuppressWarnings("deprecation")
public class StableBackgroundFrameLayout extends FrameLayout {

    public StableBackgroundFrameLayout(Context context) {
        super(context);
    }

    public StableBackgroundFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StableBackgroundFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private Drawable backgroundDrawable;

    {
        // ViewGroup's constructor sets will-not-draw after an xml background reached the setter
        // below.
        setWillNotDraw(backgroundDrawable == null);
    }

    @Override
    public void setBackgroundDrawable(Drawable background) {
        // Not passed to super, so only onDraw ever paints this drawable.
        this.backgroundDrawable = background;
        setWillNotDraw(background == null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (backgroundDrawable != null) {
            if (backgroundDrawable instanceof ColorDrawable || backgroundDrawable.getIntrinsicWidth() <= 0
                    || backgroundDrawable.getIntrinsicHeight() <= 0) {
                // Stretched to the measured size rather than scaled by intrinsic size.
                backgroundDrawable.setBounds(0, 0, getMeasuredWidth(), getMeasuredHeight());
                backgroundDrawable.draw(canvas);
            } else {
                // scale to cover the whole view, keeping the aspect ratio, and center
                float scaleX = (float) getMeasuredWidth() / (float) backgroundDrawable.getIntrinsicWidth();
                float scaleY = (float) getMeasuredHeight() / (float) backgroundDrawable.getIntrinsicHeight();
                // The larger scale covers both axes and crops the excess evenly: a 540x540
                // drawable in a 1080x1920 view scales by about 3.56 to 1920x1920, so x = -420, y =
                // 0.
                float scale = (scaleX < scaleY ? scaleY : scaleX);
                int width = (int) Math.ceil((float) backgroundDrawable.getIntrinsicWidth() * scale);
                int height = (int) Math.ceil((float) backgroundDrawable.getIntrinsicHeight() * scale);
                int x = (getMeasuredWidth() - width) / 2;
                int y = (getMeasuredHeight() - height) / 2;
                backgroundDrawable.setBounds(x, y, x + width, y + height);
                backgroundDrawable.draw(canvas);
            }
        } else {
            // Only with no stored drawable does default drawing run.
            super.onDraw(canvas);
        }
    }
}
