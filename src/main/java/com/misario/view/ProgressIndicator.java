/*
 * A custom View that draws progress either as a ring with a percentage label (type 1) or as a
 * horizontal bar (any other type). setProgress stores the target in progress and starts a
 * time-based runnable that moves currentProgress toward it over 300 ms, reposting itself each
 * frame and invalidating. onDraw uses currentProgress for the geometry but progress for the label.
 * The three-argument constructor reads XML attributes and passes the colours, sizes and stroke
 * width to the paints through applyColor; the one-argument constructor keeps the field defaults
 * and never calls applyColor. Handler messages with code MSG_SET_PROGRESS are routed into
 * setProgress.
 */
package com.misario.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.misario.R;

public class ProgressIndicator extends View {

    public static final String TAG = "ProgressIndicator";

    private static final int MSG_DELAY = 300;
    /**
     * Message code the handler turns into a setProgress call; drop removes any that are still
     * pending.
     */
    private static final int MSG_SET_PROGRESS = 0;

    /**
     * 1 draws the ring; every other value draws the bar.
     */
    private int type = 1;
    private float textSize = 0;
    private float secondaryTextSize = 0;
    private float strokeWidth = 10;

    /**
     * Target value set by setProgress and shown in the label; currentProgress is the animated
     * value that sizes the arc or bar.
     */
    private int progress = 0;
    private int currentProgress = 0;

    private int primaryColor = Color.WHITE;
    private int secondaryColor = Color.parseColor("#40ffffff");

    private int textColor = Color.parseColor("#40ffffff");

    private int secondaryTextColor = Color.BLACK;

    /**
     * rTPaint/rWPaint fill the bar background and bar progress, cTPaint/cAPaint stroke the ring
     * track and arc, cWPaint draws the percentage and stPaint the secondary text.
     */
    private Paint rTPaint = new Paint();
    private Paint rWPaint = new Paint();
    private Paint cTPaint = new Paint();
    private Paint cAPaint = new Paint();
    private Paint cWPaint = new Paint();
    private Paint stPaint = new Paint();

    private String secondaryText = null;

    /**
     * Gives the bar corners a radius of half the height and puts round caps on the ring arc.
     */
    private boolean useRound = false;
    private boolean useRoundMinimum = true;

    /**
     * The one running animation; setProgress cancels it before starting a new one.
     */
    private ProgressAnimationRunnable mProgressAnimation;
    private boolean canAnimate = true;

    private boolean canDrawText = true;

    public ProgressIndicator(Context context) {
        super(context);
    }

    public ProgressIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray styledAttributes = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.ProgressIndicator, 0, 0
        );
        try {
            type = styledAttributes.getInt(R.styleable.ProgressIndicator_type, type);
            // Both text sizes default to 20 pixels when their attribute is missing.
            textSize = styledAttributes.getDimension(R.styleable.ProgressIndicator_text_size, 20);
            textColor = styledAttributes.getColor(R.styleable.ProgressIndicator_text_color, textColor);
            primaryColor = styledAttributes.getColor(R.styleable.ProgressIndicator_primary_color, primaryColor);
            secondaryColor = styledAttributes.getColor(R.styleable.ProgressIndicator_secondary_color, secondaryColor);
            strokeWidth = styledAttributes.getDimension(R.styleable.ProgressIndicator_stroke_width, strokeWidth);
            secondaryText = styledAttributes.getString(R.styleable.ProgressIndicator_secondary_text);
            secondaryTextColor = styledAttributes.getColor(R.styleable.ProgressIndicator_secondary_text_color, secondaryTextColor);
            secondaryTextSize = styledAttributes.getDimension(R.styleable.ProgressIndicator_secondary_text_size, 20);
            useRound = styledAttributes.getBoolean(R.styleable.ProgressIndicator_use_round, false);
            useRoundMinimum = styledAttributes.getBoolean(R.styleable.ProgressIndicator_use_round_minimum, useRoundMinimum);
            canDrawText = styledAttributes.getBoolean(R.styleable.ProgressIndicator_canDrawText, canDrawText);

        } finally {
            // Recycled in finally so the TypedArray is returned even if reading an attribute
            // throws.
            styledAttributes.recycle();
        }
        applyColor();
        // In the layout editor only progress is set, so the label reads 50% while currentProgress
        // stays 0 and no arc or bar fill is drawn.
        if (this.isInEditMode()) {
            this.progress = 50;
        }
    }

    public ProgressIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Copies the colour, size and stroke fields into the paints and has to run again after any of
     * those fields change. The stroke width set here is later read back in onDraw as the ring
     * thickness.
     */
    final void applyColor() {
        rTPaint.setColor(secondaryColor);
        rWPaint.setColor(primaryColor);

        cTPaint.setColor(secondaryColor);
        cTPaint.setAntiAlias(true);
        cTPaint.setStyle(Paint.Style.STROKE);
        cTPaint.setStrokeWidth(strokeWidth);

        cAPaint.setAntiAlias(true);
        cAPaint.setStyle(Paint.Style.STROKE);
        cAPaint.setStrokeWidth(strokeWidth);
        cAPaint.setStrokeCap(Paint.Cap.BUTT);
        cAPaint.setColor(primaryColor);

        cWPaint.setColor(textColor);
        cWPaint.setAntiAlias(true);
        cWPaint.setTextAlign(Paint.Align.CENTER);
        cWPaint.setTextSize(textSize);

        stPaint.setColor(secondaryTextColor);
        stPaint.setTextSize(secondaryTextSize);
        stPaint.setAntiAlias(true);
        stPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * The percentage text takes the primary colour and the secondary text takes the secondary
     * colour.
     */
    public void setBothColors(int primary, int secondary) {
        this.setColors(primary, secondary, primary, secondary);
    }

    public void setColors(int primaryColor, int secondaryColor, int textColor, int secondaryTextColor) {
        this.primaryColor = primaryColor;
        this.secondaryColor = secondaryColor;
        this.textColor = textColor;
        this.secondaryTextColor = secondaryTextColor;
        applyColor();
    }

    public void setTypeface(Typeface tf) {
        if (cWPaint != null) {
            cWPaint.setTypeface(tf);
        }
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final int width = getWidth();
        final int height = getHeight();

        // Bar mode: a full-width rounded background, then a fill whose width scales with
        // currentProgress.
        if (type != 1) {
            int round = (useRound ? height / 2 : 0);
            RectF oval = new RectF(0, 0, width, height);
            canvas.drawRoundRect(oval, round, round, rTPaint);

            // Integer math, e.g. width 200 and currentProgress 30 give 60 pixels.
            int progressWidth = width * currentProgress / 100;
            // With useRoundMinimum, a fill narrower than the height is widened to the height, e.g.
            // 10 px in a 20 px bar becomes 20 px, so the rounded ends still form a full circle.
            RectF progressOval = new RectF(0, 0,
                    (progressWidth < height && useRoundMinimum ? height : progressWidth),
                    height);
            canvas.drawRoundRect(progressOval, round, round, rWPaint);
        } else {
            // The radius is reduced by half the stroke so the stroke stays inside the view, e.g.
            // width 100 and stroke 10 give radius 45. Only the width is used, so the ring assumes
            // the square size from onMeasure.
            final float diameter = cTPaint.getStrokeWidth();

            canvas.drawCircle((float) (width / 2),
                    (float) (height / 2),
                    (float) Math.round((width / 2) - (diameter / 2)),
                    cTPaint);


            // The integer product is divided before the float conversion, e.g. 360 * 33 / 100
            // gives 118 degrees.
            float angle = 360 * currentProgress / 100;
            // Reset on every draw because the round-cap step below leaves this paint in FILL
            // style.
            cAPaint.setStyle(Paint.Style.STROKE);
            RectF rectF = new RectF(
                    (diameter / 2),
                    (diameter / 2),
                    width - (diameter / 2),
                    height - (diameter / 2)
            );
            // Starts at the top (-90 degrees) and sweeps clockwise.
            canvas.drawArc(rectF, -90, angle, false, cAPaint);

            // Round caps are filled circles of stroke diameter centred on the arc's end point and
            // its start point.
            if (useRound) {
                Point p = getPointOnArc(
                        width / 2,
                        height / 2,
                        Math.round((width / 2) - (diameter / 2)),
                        -90 + angle
                );
                cAPaint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(p.x, p.y, diameter / 2, cAPaint);

                p = getPointOnArc(
                        width / 2,
                        height / 2,
                        Math.round((width / 2) - (diameter / 2)),
                        -90
                );
                cAPaint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(p.x, p.y, diameter / 2, cAPaint);
            }

            // draw the text:
            if (canDrawText) {
                // Uses the target value, so the label jumps at once while the arc is still
                // animating.
                String txt = String.valueOf(progress) + "%";

                final int xPos = (canvas.getWidth() / 2);
                // Centres the text vertically: ascent is negative, so with ascent -15 and descent
                // 5 the baseline lands 5 pixels below the centre.
                int yPos = (int) ((canvas.getHeight() / 2) - ((cWPaint.descent() + cWPaint.ascent()) / 2));
                canvas.drawText(txt, xPos, yPos, cWPaint);

                if (secondaryText != null) {
                    final int stXPos = (canvas.getWidth() / 2);
                    // The offset is a quarter of the half-height, e.g. (5 + -15) / 2 / 4 = -1.25,
                    // which puts the secondary baseline about one pixel below the percentage
                    // baseline.
                    int stYPos = (int) (yPos - (((cWPaint.descent() + cWPaint.ascent()) / 2) / 4));
                    canvas.drawText(secondaryText, stXPos, stYPos, stPaint);
                }
            }
        }
    }

    /**
     * Converts degrees to radians and takes the point at radius from the centre. Screen y grows
     * downward, so angles run clockwise and -90 is the top: centre (50,50) and radius 45 give
     * (50,5).
     */
    private Point getPointOnArc(int centerX, int centerY, int radius, float angle) {
        Point result = new Point();

        double anglePi = (double) angle * (Math.PI / 180.0f);

        int x = (int)Math.round(centerX + radius * Math.cos(anglePi));
        int y = (int)Math.round(centerY + radius * Math.sin(anglePi));

        result.x = x;
        result.y = y;

        return result;
    }

    /**
     * The desired height is the resolved width, so the view comes out square unless the height
     * spec forces otherwise. getSize strips the state bits that resolveSizeAndState packs into w.
     */
    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int minW = getPaddingLeft() + getPaddingRight() + getSuggestedMinimumWidth();
        int w = resolveSizeAndState(minW, widthMeasureSpec, 1);
        int h = resolveSizeAndState(MeasureSpec.getSize(w), heightMeasureSpec, 0);
        setMeasuredDimension(w, h);
    }

    /**
     * Resets to an empty state: drops queued handler messages, zeroes both values and stops the
     * running animation.
     */
    public void drop() {
        mHandler.removeMessages(MSG_SET_PROGRESS);
        progress = 0;
        currentProgress = 0;
        if (mProgressAnimation != null) {
            mProgressAnimation.cancel();
        }
        invalidate();
    }

    /**
     * Calls setProgress at once; nothing here adds a delay.
     */
    public void setProgressDelayed(int progress) {
        setProgress(progress);
    }

    /**
     * Values are not clamped: the bar width and arc sweep scale linearly, so 150 gives a bar 1.5
     * times the view width.
     */
    public void setProgress(int progress) {
        this.progress = progress;
        if (canAnimate) {
            if (mProgressAnimation != null) {
                mProgressAnimation.cancel();
            }
            // Starts from the displayed value, so an interrupted animation continues from where it
            // visibly stopped.
            mProgressAnimation = new ProgressAnimationRunnable(this.currentProgress, this.progress);
            compatPostOnAnimation(mProgressAnimation);
        } else {
            this.currentProgress = this.progress;
            invalidate();
        }
    }

    public void setCanAnimate(boolean state) {
        this.canAnimate = state;
    }

    public void setSecondaryText(String text) {
        this.secondaryText = text;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * On API 16 and later the runnable runs on the next display frame; earlier versions wait 16
     * ms, about one frame at 60 fps.
     */
    private void compatPostOnAnimation(Runnable runnable) {
        if (Build.VERSION.SDK_INT >= 16) {
            postOnAnimation(runnable);
        } else {
            postDelayed(runnable, 16);
        }
    }

    /**
     * Progress is computed from elapsed time, not frame count, so dropped frames do not lengthen
     * the animation.
     */
    private class ProgressAnimationRunnable implements Runnable {
        private boolean isCanceled;
        private long startTime;
        private int startProgress;
        private int endProgress;
        private static final float ANIMATE_TIME = 300.0f;
        /**
         * A factor of 1.5 starts fast and slows down: the eased value is 1 - (1 - t)^3.
         */
        private DecelerateInterpolator interpolator = new DecelerateInterpolator(1.5f);

        ProgressAnimationRunnable(int startProgress, int endProgress) {
            // Time is measured from construction, not from the first run.
            startTime = System.currentTimeMillis();
            this.startProgress = startProgress;
            this.endProgress = endProgress;
        }

        @Override public void run() {
            if (isCanceled) {
                return;
            }
            float normalizedTime = interpolate();
            // E.g. from 20 to 80 at half time: the eased value is 1 - 0.5^3 = 0.875, and 20 +
            // round(60 * 0.875) = 73.
            currentProgress = startProgress + Math.round((endProgress - startProgress) * normalizedTime);
            // A canceled run returns above without writing currentProgress or rescheduling.
            if (normalizedTime >= 1.0f || isCanceled) {
                invalidate();
            } else {
                invalidate();
                // Reschedules itself and stays registered as the current animation until it
                // reaches the end.
                compatPostOnAnimation(mProgressAnimation = this);
            }
        }

        private float interpolate() {
            // Clamped to 1 so the final run lands exactly on endProgress and stops.
            float normalizedTime =
                    Math.min(1.0f, (float) (System.currentTimeMillis() - startTime) / ANIMATE_TIME);
            return interpolator.getInterpolation(normalizedTime);
        }

        /**
         * Only sets the flag; the next scheduled run sees it and returns without drawing.
         */
        public void cancel() {
            isCanceled = true;
        }
    }

    /**
     * Bound to the looper of the thread that constructs the view, normally the UI thread.
     */
    @SuppressLint("HandlerLeak")
    private final Handler mHandler = new Handler() {
        @Override public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_SET_PROGRESS:
                    // msg.obj must be a boxed Integer; another type throws ClassCastException and
                    // null throws NullPointerException.
                    setProgress((int) msg.obj);
                    break;
            }
        }
    };
}
