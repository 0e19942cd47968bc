/*
 * Draws the highlight as circles centred on the bounds. The outline radius equals the larger side,
 * not half of it, so the circle reaches past the rectangle. The erase radius is smaller by half
 * the stroke: a 100x60 box with a stroke of 8 gives radii 100 and 96.
 */
package maestro123.easyapp.overlay.targets;

import android.graphics.Path;
import android.graphics.Rect;

public class CircleTarget extends ObjectTarget {

    @Override
    public Path getPath(Rect bounds) {
        Path path = new Path();
        path.addCircle(bounds.centerX(), bounds.centerY(), Math.max(bounds.width(), bounds.height()), Path.Direction.CW);
        return path;
    }

    @Override
    public Path getErasePath(Rect bounds) {
        Path erasePath = new Path();
        erasePath.addCircle(bounds.centerX(), bounds.centerY(),
                Math.max(bounds.width() - (getStrokeWith() / 2), bounds.height() - (getStrokeWith() / 2)),
                Path.Direction.CW);
        return erasePath;
    }
}
