package com.github.captain_miao.optroundcardview;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import androidx.cardview.widget.CardView;

/**
 * Stand-in for OptRoundCardView, a library that can't be had here: a CardView whose showCorner
 * squares the corners it is told not to show (its background then rounds only the others).
 */
public class OptRoundCardView extends CardView {

    public OptRoundCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void showCorner(boolean leftTop, boolean rightTop, boolean leftBottom, boolean rightBottom) {
        float r = getRadius(), lt = leftTop ? r : 0, rt = rightTop ? r : 0, lb = leftBottom ? r : 0, rb = rightBottom ? r : 0;
        GradientDrawable background = new GradientDrawable();
        background.setColor(getCardBackgroundColor());
        background.setCornerRadii(new float[]{lt, lt, rt, rt, rb, rb, lb, lb});
        setBackground(background);
    }
}
