/*
 * Holds the settings and paints for one highlighted target of a TipsOverlay, and leaves bounds,
 * hit testing and drawing to subclasses. Text, follow-up text, positions, id and animation time
 * are set through setters that return the same object, so calls can be chained. Text is turned
 * into a string only when a Context is passed to the getters. Three paints are built and coloured
 * either from defaults or from a style resource, and subclasses read them through the paint
 * getters when they draw.
 */
package maestro123.easyapp.overlay.targets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import maestro123.easyapp.R;
import maestro123.easyapp.overlay.TipsOverlay;

public abstract class OverlayTarget {

    /**
     * Sentinel shared by the text resource ids, the style resource, the id and the animation time,
     * meaning no value was given.
     */
    public static final int NOT_SET = -1;

    /**
     * The erase paint clears whatever it covers, the stroke paint draws outlines, and the clear
     * paint fills with the clean colour. All three are replaced by new objects whenever applyStyle
     * runs.
     */
    private Paint mErasePaint, mPaint, mClearPaint;

    private CharSequence mText, mNextText;
    private TipsOverlay.TextPosition mTextPosition = TipsOverlay.TextPosition.CENTER;
    private TipsOverlay.ImagePosition mImagePosition = TipsOverlay.ImagePosition.UNDER;
    private int mTextResource = NOT_SET;
    private int mNextTextResource = NOT_SET;

    /**
     * Stays NOT_SET until animate is called: animate() stores 600, and animate(long) stores the
     * given value unchanged.
     */
    private long mAnimationTime = NOT_SET;

    /**
     * Both start at 1.0 and change through plain setters, which return nothing and so cannot be
     * chained like the configuration setters.
     */
    private float mScale = 1.0f;
    private float mAnimationPercents = 1.0f;

    private boolean isCleanOnly = false;

    private int mStyleResource = NOT_SET;
    /**
     * Defaults used when no style is applied. applyStyle overwrites them with styled values, which
     * then also serve as fallbacks for any later style.
     */
    private int mClearColor = Color.TRANSPARENT;
    private int mStrokeColor = 0xFF0000FF;
    private int mStrokeWith = 10;
    private int mId = NOT_SET;

    /**
     * Paints must exist before fillDefaultPaints writes colours and width into them.
     */
    public OverlayTarget() {

        initPaints();
        fillDefaultPaints();

    }

    /**
     * Paints are created inside applyStyle, so a null context or a NOT_SET style still leaves
     * working default paints.
     */
    public OverlayTarget(Context context, int styleResource) {

        withStyle(context, styleResource);

    }

    public OverlayTarget setText(CharSequence text) {

        mText = text;
        return this;

    }

    public OverlayTarget setText(int textResource) {

        mTextResource = textResource;
        return this;

    }

    public OverlayTarget setNextText(CharSequence text) {

        mNextText = text;
        return this;

    }

    public OverlayTarget setNextText(int textResource) {

        mNextTextResource = textResource;
        return this;

    }

    public OverlayTarget animate() {

        mAnimationTime = 600;
        return this;

    }

    public OverlayTarget animate(long time) {

        mAnimationTime = time;
        return this;

    }

    public long getAnimationTime() {

        return mAnimationTime;

    }

    public OverlayTarget setTextPosition(TipsOverlay.TextPosition position) {

        mTextPosition = position;
        return this;

    }

    public TipsOverlay.TextPosition getTextPosition() {

        return mTextPosition;

    }

    public OverlayTarget setImagePosition(TipsOverlay.ImagePosition position) {

        mImagePosition = position;
        return this;

    }

    public TipsOverlay.ImagePosition getImagePosition() {

        return mImagePosition;

    }

    public OverlayTarget setId(int id) {

        mId = id;
        return this;

    }

    public int getId() {

        return mId;

    }

    public CharSequence getText(Context context) {

        // A resource id wins over plain text when both are set. The context must be non-null
        // whenever a resource id was given.
        return mTextResource != NOT_SET ? context.getString(mTextResource) : mText;

    }

    public CharSequence getNextText(Context context) {

        return mNextTextResource != NOT_SET ? context.getString(mNextTextResource) : mNextText;

    }

    public OverlayTarget setCleanOnly(boolean cleanOnly) {

        isCleanOnly = cleanOnly;
        return this;

    }

    public boolean isCleanOnly() {

        return isCleanOnly;

    }

    public void setScale(float scale) {

        mScale = scale;

    }

    public void setAnimationPercents(float percents) {

        mAnimationPercents = percents;

    }

    public float getScale() {

        return mScale;

    }

    public float getAnimationPercents() {

        return mAnimationPercents;

    }

    /**
     * The style is stored first because applyStyle reads mStyleResource. Paints fetched before
     * this call are replaced, so earlier references point to the old objects.
     */
    public OverlayTarget withStyle(Context context, int styleResource) {

        mStyleResource = styleResource;
        applyStyle(context);
        return this;

    }

    public int getStyleResource() {

        return mStyleResource;

    }

    public boolean haveStyleResource() {

        return mStyleResource != NOT_SET;

    }

    public Paint getErasePaint() {

        return mErasePaint;

    }

    public Paint getClearPaint() {

        return mClearPaint;

    }

    public Paint getPaint() {

        return mPaint;

    }

    private void initPaints() {

        mErasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mClearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // CLEAR mode makes anything drawn with this paint reset the destination pixels to
        // transparent.
        mErasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        mPaint.setStyle(Paint.Style.STROKE);

    }

    private void fillDefaultPaints() {

        mClearPaint.setColor(mClearColor);
        mPaint.setColor(mStrokeColor);
        mPaint.setStrokeWidth(mStrokeWith);

    }

    protected void applyStyle(Context context) {

        initPaints();

        if (context == null || mStyleResource == NOT_SET) {
            fillDefaultPaints();
            return;
        }

        // Each attribute falls back to the current field value, and the nested assignment also
        // stores the styled value in that field. For example, with no stroke width attribute the
        // width stays 10 pixels. getDimensionPixelSize returns whole pixels, and the TypedArray
        // has to be recycled once read.
        TypedArray array = context.obtainStyledAttributes(mStyleResource, R.styleable.TipsTargetStyle);
        mClearPaint.setColor(mClearColor = array.getColor(R.styleable.TipsTargetStyle_tv_cleanColor, mClearColor));
        mPaint.setColor(mStrokeColor = array.getColor(R.styleable.TipsTargetStyle_tv_strokeColor, mStrokeColor));
        mPaint.setStrokeWidth(mStrokeWith = array.getDimensionPixelSize(R.styleable.TipsTargetStyle_tv_strokeWidth, mStrokeWith));
        array.recycle();

    }

    protected int getStrokeWith() {

        return mStrokeWith;

    }

    public abstract Rect getBounds();

    public abstract boolean hit(int x, int y);

    public abstract int adjustTopShift(int topShift);

    public abstract void draw(TipsOverlay overlay, Canvas canvas);

}
