/*
 * Declares display, a single callback that receives the view to act on.
 */
package com.dream.android.mim;

import android.view.View;

public interface MIMAbstractDisplayer {

    public void display(View v);

}
