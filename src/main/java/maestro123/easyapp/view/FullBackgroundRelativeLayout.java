/*
 * Adds nothing to RelativeLayout: each constructor only passes its arguments up, so subclasses get
 * a plain RelativeLayout that can also be inflated with or without a style attribute.
 */
package maestro123.easyapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout that subclasses such as the keyboard-aware layouts build on.
 */
public class FullBackgroundRelativeLayout extends RelativeLayout {

    public FullBackgroundRelativeLayout(Context context) {
        super(context);
    }

    public FullBackgroundRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FullBackgroundRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
