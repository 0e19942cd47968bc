/*
 * Base for shaped highlight targets whose subclasses supply an outline path and an erase path.
 * Bounds come from a ViewTarget (looked up again on each query), a View or a fixed rect, in that
 * order of priority. draw() erases the scaled erase path and strokes the outline, revealing both
 * over time through a dash phase. adjustTopShift() can push a target above a limit downward. Draw
 * then paints the view itself at the shifted spot, with a dashed line back towards it.
 */
package maestro123.easyapp.overlay.targets;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.ComposePathEffect;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PathMeasure;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import maestro123.easyapp.overlay.TipsOverlay;
import maestro123.easyapp.overlay.TipsUtils;

public abstract class ObjectTarget extends OverlayTarget {

    public static final String TAG = "ObjectTarget";

    private View mView;
    private ViewTarget vTarget;
    private Rect mObjectBounds;
    /**
     * Corner rounding applied to the paths; 0 or below turns it off.
     */
    private float mRadius = 5;
    private int mTopShift = 0;
    /**
     * Created only in adjustTopShift together with a positive shift, so it exists whenever draw
     * uses it.
     */
    private Paint mDashLine;

    /**
     * initialize() runs from this constructor before subclass field initializers, so overrides
     * must not rely on subclass fields.
     */
    public ObjectTarget() {
        initialize();
    }

    /**
     * Each call sets only the source matching the object's type, and other types are ignored. A
     * RectF is truncated per edge, for example 10.7 becomes 10.
     */
    public ObjectTarget onObject(Object object) {
        if (object instanceof View){
            mView = (View) object;
        } else if (object instanceof ViewTarget) {
            vTarget = (ViewTarget) object;
        } else if (object instanceof Rect) {
            mObjectBounds = (Rect) object;
        } else if (object instanceof RectF){
            RectF rect = (RectF) object;
            mObjectBounds = new Rect((int) rect.left, (int) rect.top, (int) rect.right, (int) rect.bottom);
        }
        return this;
    }

    @Override
    public boolean hit(int x, int y) {
        return getBounds().contains(x, y);
    }

    /**
     * Empty bounds draw nothing. The erase path is scaled by getScale() about its own centre.
     */
    @Override
    public void draw(TipsOverlay overlay, Canvas canvas) {
        final Rect bounds = getBounds();
        if (bounds.isEmpty()) {
            return;
        }
        fixBounds(overlay, bounds);
        canvas.save();
        final Path path = getPath(bounds);
        final Path erasePath = getErasePath(bounds);
        Matrix matrix = new Matrix();
        RectF rectF = new RectF();
        erasePath.computeBounds(rectF, true);
        matrix.setScale(getScale(), getScale(), rectF.centerX(), rectF.centerY());
        erasePath.transform(matrix);
        PathEffect effect = getPathEffect(erasePath, getComposeEffect());
        boolean visible = true;
        // For a shifted view, the view is drawn at the shifted bounds instead of erasing a hole.
        // The dash line runs from a quarter-height above the original bottom up to the shifted
        // top. For example, bounds 100..140 with a shift of 80 give a line from y 50 to 100.
        if (mTopShift > 0 && mView != null) {
            canvas.save();
            canvas.translate(bounds.left, bounds.top);
            mView.draw(canvas);
            canvas.restore();
            visible = false;
            mDashLine.setColor(getPaint().getColor());
            mDashLine.setStrokeWidth(getPaint().getStrokeWidth());
            canvas.drawLine(bounds.centerX(), bounds.bottom - mTopShift - (bounds.height() / 4), bounds.centerX(), bounds.top, mDashLine);
        }
        if (visible) {
            getErasePaint().setPathEffect(effect);
            canvas.drawPath(erasePath, getErasePaint());
        }
        // Clean-only targets stop after the erase and get no clear paint and no outline.
        if (!isCleanOnly()) {
            getClearPaint().setPathEffect(effect);
            canvas.drawPath(erasePath, getClearPaint());
            getPaint().setPathEffect(getPathEffect(path, getComposeEffect()));
            canvas.drawPath(path, getPaint());
        }
        canvas.restore();
    }

    /**
     * Returns a fresh rect each time, moved down by the current top shift.
     */
    @Override
    public Rect getBounds() {
        Rect bounds = getOriginBounds();
        bounds.offset(0, mTopShift);
        return bounds;
    }

    private Rect getOriginBounds() {
        // The view is fetched again on each call, so a replaced view is picked up. A null result
        // falls back to the fixed rect or an empty one.
        if (vTarget != null) {
            mView = vTarget.getView();
        }
        if (mView != null) {
            return TipsUtils.getViewBounds(mView, true);
        }
        if (mObjectBounds != null) {
            return new Rect(mObjectBounds);
        }
        return new Rect();
    }

    /**
     * Moves the target so its top lands on the limit: a top of 20 with a limit of 100 gives a
     * shift of 80. A top at or below the limit keeps the previous shift.
     */
    @Override
    public int adjustTopShift(int shift) {
        Rect objBounds = getOriginBounds();
        if (objBounds.top < shift) {
            mTopShift = shift - objBounds.top;
            mDashLine = new Paint(Paint.ANTI_ALIAS_FLAG);
            mDashLine.setStyle(Paint.Style.STROKE);
            mDashLine.setPathEffect(new DashPathEffect(new float[]{14, 20}, 0));
        }
        return mTopShift;
    }

    public ObjectTarget setRadius(float radius) {
        mRadius = radius;
        return this;
    }

    /**
     * The extra effect is applied to the path first, then the animated dash.
     */
    protected PathEffect getPathEffect(Path path, PathEffect composeEffect) {
        if (composeEffect != null) {
            return new ComposePathEffect(getPathEffect(path), composeEffect);
        } else {
            return getPathEffect(path);
        }
    }

    /**
     * The dash on and off lengths both equal the path length. The phase is length × (1 −
     * progress), so 0 shows nothing and 1 shows the full path. For example, a length of 200 at
     * 0.25 gives a phase of 150 and draws 50 units. The corner rounding is applied before the
     * dash.
     */
    protected PathEffect getPathEffect(Path path) {
        PathMeasure measure = new PathMeasure(path, false);
        final float length = measure.getLength();
        PathEffect effect = new DashPathEffect(new float[]{length, length}, length - (getAnimationPercents() * length));
        if (mRadius > 0) {
            return new ComposePathEffect(effect, new CornerPathEffect(mRadius));
        }
        return effect;
    }

    protected float getRadius() {
        return mRadius;
    }

    /**
     * Hook for an extra path effect; the default is none.
     */
    protected PathEffect getComposeEffect() {
        return null;
    }

    /**
     * Pulls edges inward by half the stroke so the stroke is not clipped by the overlay. Left and
     * top move only when exactly 0. With a stroke of 8 and a width of 1080, a right edge of 1078
     * becomes 1076. Compound assignment truncates, so a stroke of 3 moves the left edge from 0 to
     * 1.
     */
    private void fixBounds(TipsOverlay view, Rect bounds) {
        float strokeWidth = getPaint().getStrokeWidth();
        if (strokeWidth > 0) {
            final float offset = strokeWidth / 2;
            if (bounds.left == 0) {
                bounds.left += offset;
            }
            int right = view.getBoundedWidth();
            if (bounds.right + offset >= right) {
                bounds.right -= offset - (right - bounds.right);
            }
            if (bounds.top == 0) {
                bounds.top += offset;
            }
            int bottom = view.getBoundedHeight();
            if (bounds.bottom + offset > bottom) {
                bounds.bottom -= offset - (bottom - bounds.bottom);
            }

        }
    }

    protected void initialize() {
    }

    public abstract Path getPath(Rect rect);

    public abstract Path getErasePath(Rect rect);

    public interface ViewTarget {

        View getView();

    }

    /**
     * Looks the view up by id in the activity on each getView call, so the result can be null.
     */
    public final static class ActionBarTarget implements ViewTarget {

        int id;
        Activity activity;

        public ActionBarTarget(Activity activity, int id) {
            this.activity = activity;
            this.id = id;
        }

        @Override
        public View getView() {
            return activity.findViewById(id);
        }
    }

}
