/*
 * Forwards to Scroller.getCurrVelocity, which needs API 14, so callers must check the platform
 * version first.
 */
package com.misario.utils;

import android.annotation.TargetApi;
import android.os.Build;
import android.widget.Scroller;

class ScrollerCompatIcs {

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public static float getCurrVelocity(final Scroller scroller) {
		return scroller.getCurrVelocity();
	}
}
