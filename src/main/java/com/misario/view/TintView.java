package com.misario.view;

import android.content.res.ColorStateList;

/**
 * A view that tints its own image with a colour state list, including images set later.
 */
public interface TintView {

    void setTintList(ColorStateList tint);
}
