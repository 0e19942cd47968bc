package com.misario.view;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * A LinearLayout built from code that takes its divider, showDividers and padding from the style
 * the given theme attribute points to.
 */
public class IcsLinearLayout extends LinearLayout {

    public IcsLinearLayout(Context context, int themeAttr) {
        super(context, null, themeAttr);
    }
}
