package com.github.captain_miao.optroundcardview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.cardview.widget.CardView;

/**
 * Stand-in for OptRoundCardView, a library that can't be had here: a plain CardView.
 */
public class OptRoundCardView extends CardView {

    public OptRoundCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
