package me.itangqi.waveloadingview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for WaveLoadingView, a library that can't be had here: it fills itself from the bottom
 * up to the progress value (0–100), without the wave.
 */
public class WaveLoadingView extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mProgress;

    public WaveLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.rgb(233, 30, 99));
    }

    public void setProgressValue(int progress) {
        mProgress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float top = getHeight() * (100 - mProgress) / 100f;
        canvas.drawRect(0, top, getWidth(), getHeight(), mPaint);
    }
}
