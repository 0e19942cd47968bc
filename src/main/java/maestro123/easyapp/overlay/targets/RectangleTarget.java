/*
 * Gives an overlay target a rounded-rectangle shape: getPath outlines the bounds, and getErasePath
 * outlines the same shape shrunk inside the stroke, both using ObjectTarget's corner radius.
 */
package maestro123.easyapp.overlay.targets;

import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

public class RectangleTarget extends ObjectTarget {

    @Override
    public Path getPath(Rect bounds) {
        Path path = new Path();
        // The radius is used for both x and y, so the corners are circular arcs.
        path.addRoundRect(new RectF(bounds), getRadius(), getRadius(), Path.Direction.CW);
        return path;
    }

    @Override
    public Path getErasePath(Rect bounds) {
        Path erasePath = new Path();
        // The erase rectangle lies inside the outline by half the stroke width.
        RectF rect = new RectF(bounds);
        rect.inset(getStrokeWith() / 2, getStrokeWith() / 2);
        erasePath.addRoundRect(rect, getRadius(), getRadius(), Path.Direction.CW);
        return erasePath;
    }
}
