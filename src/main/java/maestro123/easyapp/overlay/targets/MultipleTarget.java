/*
 * Composite target that holds child targets in insertion order. Style, animation progress and
 * scale are pushed to every child. An optional primary child alone decides bounds and hit testing.
 * Outline and erase paths join the children's own paths, each built from that child's bounds
 * rather than the rect passed in. Children that are not ObjectTargets count for bounds and hits
 * but add no path.
 */
package maestro123.easyapp.overlay.targets;

import android.content.Context;
import android.graphics.Path;
import android.graphics.Rect;

import java.util.ArrayList;

public class MultipleTarget extends ObjectTarget {

    private ArrayList<OverlayTarget> mTargets = new ArrayList<>();
    private OverlayTarget mPrimaryTarget;

    @Override
    public Rect getBounds() {
        if (mPrimaryTarget != null) {
            return mPrimaryTarget.getBounds();
        }
        return getBounds(true);
    }

    /**
     * Rect.union skips empty rects and copies into an empty receiver, so the first non-empty child
     * bounds seed the result. With a null primary, passing false still includes every child.
     */
    public Rect getBounds(boolean includePrimary) {
        Rect bounds = new Rect();
        for (OverlayTarget target : mTargets) {
            if (includePrimary || !target.equals(mPrimaryTarget)) {
                bounds.union(target.getBounds());
            }
        }
        return bounds;
    }

    /**
     * Overwrites every child's style with the composite's, including children that had their own.
     */
    @Override
    public void applyStyle(Context context) {
        super.applyStyle(context);
        for (OverlayTarget target : mTargets) {
            target.withStyle(context, getStyleResource());
        }
    }

    /**
     * With a primary set, the other children never take hits.
     */
    @Override
    public boolean hit(int x, int y) {
        if (mPrimaryTarget != null) {
            return mPrimaryTarget.hit(x, y);
        }
        for (OverlayTarget target : mTargets) {
            if (target.hit(x, y)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setAnimationPercents(float percents) {
        super.setAnimationPercents(percents);
        for (OverlayTarget target : mTargets) {
            target.setAnimationPercents(percents);
        }
    }

    @Override
    public void setScale(float scale) {
        super.setScale(scale);
        for (OverlayTarget target : mTargets) {
            target.setScale(scale);
        }
    }

    /**
     * Each child computes its own shift, and the largest is returned: child shifts 0 and 40 give
     * 40. No children gives 0. The composite's own shift is not changed.
     */
    @Override
    public int adjustTopShift(int shift) {
        int max = 0;
        for (OverlayTarget target : mTargets) {
            max = Math.max(max, target.adjustTopShift(shift));
        }
        return max;
    }

    /**
     * A child keeps a style it already has. Otherwise it inherits the composite's style, if one is
     * set.
     */
    public MultipleTarget addTarget(Context context, OverlayTarget target) {
        if (!target.haveStyleResource() && haveStyleResource()) {
            target.withStyle(context, getStyleResource());
        }
        mTargets.add(target);
        return this;
    }

    public ArrayList<OverlayTarget> getTargets() {
        return mTargets;
    }

    public MultipleTarget setPrimaryTarget(OverlayTarget target) {
        mPrimaryTarget = target;
        return this;
    }

    @Override
    public Path getPath(Rect bounds) {
        Path path = new Path();
        for (OverlayTarget target : mTargets) {
            Rect r = target.getBounds();
            if (target instanceof ObjectTarget) {
                path.addPath(((ObjectTarget) target).getPath(r));
            }
        }
        return path;
    }

    @Override
    public Path getErasePath(Rect bounds) {
        Path path = new Path();
        for (OverlayTarget target : mTargets) {
            Rect r = target.getBounds();
            if (target instanceof ObjectTarget) {
                path.addPath(((ObjectTarget) target).getErasePath(r));
            }
        }
        return path;
    }

}
