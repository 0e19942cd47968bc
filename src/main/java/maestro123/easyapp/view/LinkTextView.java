/*
 * A text view that records where the last touch happened. When a click is performed, it maps that
 * point to a character offset and runs the first ClickableSpan that covers it, instead of the
 * normal click handling. onTouchEvent stores the coordinates before the base class handles the
 * event, and the base class then calls performClick after a tap. Each stored position is cleared
 * after one check. A click with no new touch therefore goes to the normal performClick.
 */
package maestro123.easyapp.view;

import android.content.Context;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.WindowManager;

import androidx.appcompat.widget.AppCompatTextView;

public class LinkTextView extends AppCompatTextView {

    public static final String TAG = "LinkTextView";

    public LinkTextView(Context context) {
        super(context);
        init();
    }

    public LinkTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LinkTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    void init() {
        windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        // Being clickable makes the base touch handling turn a tap into performClick, which is
        // where span hits are checked.
        setClickable(true);
    }

    private WindowManager windowManager;

    // Integer.MAX_VALUE marks "no touch position recorded"
    private float xLast = Integer.MAX_VALUE;
    private float yLast = Integer.MAX_VALUE;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Each event is recorded, moves included, so performClick sees the last point before it,
        // normally the release point.
        xLast = event.getX();
        yLast = event.getY();
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        // A span hit consumes the click, so a regular click listener runs only when no span
        // matched.
        return checkSpanClick() || super.performClick();
    }

    private boolean checkSpanClick() {
        Log.e(TAG, "checkSpanClick");
        if (xLast != Integer.MAX_VALUE && yLast != Integer.MAX_VALUE && getText() instanceof Spanned) {
            final Spanned text = (Spanned) getText();
            ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
            int x = (int) xLast;
            int y = (int) yLast;

            // The position is reset before the search so that each recorded touch serves at most
            // one click.
            yLast = Integer.MAX_VALUE;
            xLast = Integer.MAX_VALUE;

            int off = getOffsetForPosition(x, y);
            for (ClickableSpan span : spans) {
                int start = text.getSpanStart(span);
                int end = text.getSpanEnd(span);
                // Both ends are inclusive: for a span covering 3..7, offset 7 still matches. The
                // first matching span in getSpans order wins.
                if (off >= start && off <= end) {
                    Log.e(TAG, "call span click");
                    span.onClick(this);
                    return true;
                }
            }
        }

        return false;
    }
}
