/*
 * Draws a header label inside a given rectangle. It paints a rounded background sized to the text
 * plus padding and centred in the rectangle, then draws the text over it. An optional callback can
 * supply a per-position text color and an icon. The constructor reads style attributes once to fix
 * size, colors, font, height, radius, alignment, caps and padding. Each draw call reuses the
 * single shared Paint, switching its color from background to text.
 */
package maestro123.easyapp.recycle;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import maestro123.easyapp.R;

public class DecorationTextHeader {

    public static final String TAG = "DecorationTextHeader";
    private static final int ALIGNMENT_CENTER = 0;
    private static final int ALIGNMENT_LEFT = 1;
    private static final int ALIGNMENT_RIGHT = 2;
    /**
     * Hooks used by the five-argument draw. The returned color goes on the paint for the text, and
     * also tints the icon when filterIcons is true. A non-null icon is drawn near the left edge.
     */
    public interface DecorationHeaderDrawCallback {

        boolean filterIcons();

        int getHeaderColor(int position);

        Drawable getHeaderIcon(int position);

    }

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    //start draw settings
    private int mTextColor = Color.WHITE;
    private int mBackgroundColor = Color.TRANSPARENT;
    /**
     * Stays -1 unless the style sets headerHeight, so getHeight returns -1 when the style omits
     * it.
     */
    private int mHeight = -1;
    private boolean isDebug = false;
    private boolean isAllCaps = false;
    /**
     * True when the style has no backgroundRadius; draw then uses half the background height as
     * the radius, which gives fully rounded ends.
     */
    private boolean isHaveRelativeRadius = true;
    private float mRadius;
    private int mAlignment;

    private int mPaddingLeft, mPaddingTop, mPaddingRight, mPaddingBottom;
    //end

    public DecorationTextHeader(Context context, int decoationTextStyle) {
        // A style id of -1 falls back to the default decoration style. Attributes guarded by
        // hasValue below keep their field defaults when absent.
        TypedArray typedArray = context.obtainStyledAttributes(decoationTextStyle == -1 ? R.style.DefaultTextDecorationStyle : decoationTextStyle, R.styleable.TextHeaderDrawer);
        if (typedArray.hasValue(R.styleable.TextHeaderDrawer_textSize))
            mPaint.setTextSize(typedArray.getDimensionPixelSize(R.styleable.TextHeaderDrawer_textSize, 12));
        if (typedArray.hasValue(R.styleable.TextHeaderDrawer_textColor))
            mTextColor = typedArray.getColor(R.styleable.TextHeaderDrawer_textColor, Color.WHITE);
        if (typedArray.hasValue(R.styleable.TextHeaderDrawer_backgroundColor))
            mBackgroundColor = typedArray.getColor(R.styleable.TextHeaderDrawer_backgroundColor, Color.TRANSPARENT);
        // The font attribute is treated as an asset path. If loading fails, the stack trace is
        // printed and the paint keeps its current typeface.
        if (typedArray.hasValue(R.styleable.TextHeaderDrawer_th_font)) {
            try {
                Typeface font = Typeface.createFromAsset(context.getAssets(), typedArray.getString(R.styleable.TextHeaderDrawer_th_font));
                mPaint.setTypeface(font);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        mHeight = typedArray.getDimensionPixelSize(R.styleable.TextHeaderDrawer_headerHeight, mHeight);
        mRadius = typedArray.getDimensionPixelSize(R.styleable.TextHeaderDrawer_backgroundRadius, 0);
        isHaveRelativeRadius = !typedArray.hasValue(R.styleable.TextHeaderDrawer_backgroundRadius);
        mAlignment = typedArray.getInt(R.styleable.TextHeaderDrawer_alignment, mAlignment);
        isAllCaps = typedArray.getBoolean(R.styleable.TextHeaderDrawer_textAllCaps, isAllCaps);
        mPaddingLeft = typedArray.getDimensionPixelSize(R.styleable.TextHeaderDrawer_paddingLeft, 0);
        mPaddingTop = typedArray.getDimensionPixelSize(R.styleable.TextHeaderDrawer_paddingTop, 0);
        mPaddingRight = typedArray.getDimensionPixelSize(R.styleable.TextHeaderDrawer_paddingRight, 0);
        mPaddingBottom = typedArray.getDimensionPixelSize(R.styleable.TextHeaderDrawer_paddingBottom, 0);

        // With left alignment, the x passed to drawText is the text's left edge, which both
        // placement branches in draw assume.
        mPaint.setTextAlign(Paint.Align.LEFT);

        typedArray.recycle();
    }

    public void draw(Canvas canvas, Rect bounds, CharSequence text, int position) {
        draw(canvas, bounds, text, position, null);
    }

    public void draw(Canvas canvas, Rect bounds, CharSequence text, int position, DecorationHeaderDrawCallback callback) {
        String _text = String.valueOf(text);
        if (isAllCaps) {
            _text = _text.toUpperCase();
        }

        final Rect mTextRect = new Rect();
        mPaint.getTextBounds(_text, 0, _text.length(), mTextRect);

        final int measureWidth = bounds.width();
        final int measureHeight = bounds.height();

        // Example: bounds 400x60, a 100x20 text and 10 px padding on every side give a 120x40
        // drawRect moved to (140, 10). x is measured from 0; y is relative to bounds.top, which
        // the translate below adds.
        RectF drawRect = new RectF(0, 0, mTextRect.width() + mPaddingLeft + mPaddingRight, mTextRect.height() + mPaddingTop + mPaddingBottom);
        drawRect.offsetTo((measureWidth >> 1) - (drawRect.width() / 2), (measureHeight >> 1) - (drawRect.height() / 2));

        float radius = isHaveRelativeRadius ? drawRect.height() / 2 : mRadius;

        canvas.save();
        if (isDebug) {
            Paint debugPaint = new Paint();
            debugPaint.setColor(Color.RED);
            canvas.drawRect(bounds, debugPaint);
        }
        canvas.translate(0, bounds.top);
        // The background is painted first; the same paint is then recoloured for the text drawn
        // over it.
        mPaint.setColor(mBackgroundColor);
        canvas.drawRoundRect(drawRect, radius, radius, mPaint);
        if (callback != null) {
            int headerColor = callback.getHeaderColor(position);
            mPaint.setColor(headerColor);
            Drawable icon = callback.getHeaderIcon(position);
            if (icon != null) {
                if (callback.filterIcons()) {
                    icon.setColorFilter(headerColor, PorterDuff.Mode.SRC_IN);
                }
                // The icon is centred on half the left padding and vertically in the bounds
                // height. For example, padding 40, a 24x24 icon and height 60 give bounds (8, 18,
                // 32, 42).
                final int xPos = (mPaddingLeft >> 1) + 0;
                final int mIconTop = (measureHeight >> 1) - (icon.getIntrinsicHeight() >> 1);
                final int mIconBottom = mIconTop + icon.getIntrinsicHeight();
                icon.setBounds(xPos - (icon.getIntrinsicWidth() >> 1), mIconTop, xPos + (icon.getIntrinsicWidth() >> 1), mIconBottom);
                icon.draw(canvas);
            }
        } else {
            mPaint.setColor(mTextColor);
        }
        // Centre alignment sets the text's middle at drawRect's centre and shifts the baseline by
        // half of descent plus the negative ascent, so the glyphs sit vertically centred. Every
        // other alignment value takes the else branch, starting at mPaddingLeft.
        if (mAlignment == ALIGNMENT_CENTER) {
            final int _textX = (int) drawRect.centerX() - (mTextRect.width() >> 1);
            final int _textY = (int) (drawRect.centerY() - ((mPaint.descent() + mPaint.ascent()) / 2));
            canvas.drawText(_text, 0, _text.length(), _textX, _textY, mPaint);
        } else {
            canvas.drawText(_text, 0, _text.length(), mPaddingLeft, (measureHeight >> 1) - (mTextRect.height() >> 1) + mPaddingTop, mPaint);
        }
        // Undoes the translate, so the green debug line uses the caller's coordinates.
        canvas.restore();
        if (isDebug) {
            Paint debugPaint = new Paint();
            debugPaint.setColor(Color.GREEN);
            canvas.drawLine(0, bounds.centerY(), bounds.right, bounds.centerY(), debugPaint);
        }
    }

    public int getHeight() {
        return mHeight;
    }

}
