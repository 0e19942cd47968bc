package com.misario.view;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * One circle of HeartDrawable. It flies from its start point (x, y) to its place in the heart
 * (x1, y1); in beat mode it then pulses between that place and its place in the smaller heart
 * (x2, y2).
 */
public class Particle {

    /**
     * Share of the flight covered per frame, so particles arrive after 40 frames.
     */
    private static final float GATHER_STEP = 1f / 40f;
    /**
     * Phase advance per frame, so one beat lasts about 32 frames.
     */
    private static final float BEAT_STEP = 0.2f;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int mRadius;
    private final int mStartX, mStartY;
    private final int mX1, mY1, mX2, mY2;

    private float mX, mY;
    private float mGather;
    private float mBeatPhase;
    /**
     * 0 at the heart place (x1, y1), 1 at the smaller heart place (x2, y2).
     */
    private float mBeat;

    public Particle(int r, int x, int y, int color, int x1, int y1, int x2, int y2) {
        mRadius = r;
        mStartX = x;
        mStartY = y;
        mX1 = x1;
        mY1 = y1;
        mX2 = x2;
        mY2 = y2;
        mX = x;
        mY = y;
        mPaint.setColor(color);
    }

    public void draw(Canvas canvas) {
        canvas.drawCircle(mX, mY, mRadius, mPaint);
    }

    /**
     * Flies in and then rests at (x1, y1); a beat still running fades out.
     */
    public void update() {
        gather();
        mBeat *= 0.8f;
        applyPosition();
    }

    /**
     * Flies in and then beats. All particles of a heart are made together, so they beat in step.
     */
    public void updateBeat() {
        if (gather()) {
            mBeatPhase += BEAT_STEP;
            // Starts at 0, so the beat follows the flight without a jump.
            mBeat = (1f - (float) Math.cos(mBeatPhase)) / 2f;
        }
        applyPosition();
    }

    /**
     * Returns true once the particle has arrived.
     */
    private boolean gather() {
        final boolean arrived = mGather >= 1f;
        mGather = Math.min(1f, mGather + GATHER_STEP);
        return arrived;
    }

    private void applyPosition() {
        // The flight decelerates towards the heart place.
        final float t = 1f - (1f - mGather) * (1f - mGather);
        mX = mStartX + (mX1 - mStartX) * t + (mX2 - mX1) * mBeat;
        mY = mStartY + (mY1 - mStartY) * t + (mY2 - mY1) * mBeat;
    }
}
