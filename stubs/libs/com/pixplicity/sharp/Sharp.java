/*
 * Parses the resource once into a viewBox and a list of float rows that every drawable from
 * getDrawable shares, mapping each row from viewBox units into its current bounds on every draw.
 */
package com.pixplicity.sharp;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Xml;
import android.view.View;
import android.widget.ImageView;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Pixplicity's Sharp SVG library, which no registry serves: it reads an SVG raw
 * resource's viewBox and its circle, ellipse and rect shapes (fill colour, opacity) and shows them,
 * scaled to the view, as a drawable of the view (its image for an ImageView, else its background).
 */
public class Sharp {

    private final List<float[]> shapes = new ArrayList<>(); // kind (0 circle/ellipse, 1 rect), x, y, w, h, colour
    private final RectF viewBox = new RectF();

    public static Sharp loadResource(Resources resources, int resId) {
        Sharp sharp = new Sharp();
        try (InputStream in = resources.openRawResource(resId)) {
            XmlPullParser p = Xml.newPullParser();
            p.setInput(in, null);
            for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
                if (e == XmlPullParser.START_TAG) sharp.read(p);
            }
        } catch (Exception e) {
            throw new RuntimeException("Sharp: can't read SVG resource " + resId, e);
        }
        return sharp;
    }

    private void read(XmlPullParser p) {
        String name = p.getName();
        if (name.equals("svg")) {
            String vb = p.getAttributeValue(null, "viewBox");
            if (vb != null) {
                String[] v = vb.trim().split("[\\s,]+");
                viewBox.set(f(v[0]), f(v[1]), f(v[0]) + f(v[2]), f(v[1]) + f(v[3]));
            } else {
                viewBox.set(0, 0, f(p.getAttributeValue(null, "width")), f(p.getAttributeValue(null, "height")));
            }
            return;
        }
        // Unlike SVG as Sharp renders it, a fill set on an enclosing g or in a style attribute is
        // not picked up here, transform, fill-opacity and stroke are ignored, and a shape whose
        // fill is none is dropped rather than stroked.
        String fill = p.getAttributeValue(null, "fill");
        if ("none".equals(fill)) return;
        int color = fill == null ? Color.BLACK : Color.parseColor(fill);
        String opacity = p.getAttributeValue(null, "opacity");
        if (opacity != null) color = (color & 0xffffff) | (Math.round(f(opacity) * 255) << 24);
        if (name.equals("circle") || name.equals("ellipse")) {
            float cx = f(p.getAttributeValue(null, "cx")), cy = f(p.getAttributeValue(null, "cy"));
            String r = p.getAttributeValue(null, "r");
            float rx = f(r != null ? r : p.getAttributeValue(null, "rx"));
            float ry = f(r != null ? r : p.getAttributeValue(null, "ry"));
            shapes.add(new float[]{0, cx - rx, cy - ry, 2 * rx, 2 * ry, color});
        } else if (name.equals("rect")) {
            shapes.add(new float[]{1, f(p.getAttributeValue(null, "x")), f(p.getAttributeValue(null, "y")),
                    f(p.getAttributeValue(null, "width")), f(p.getAttributeValue(null, "height")), color});
        }
    }

    private static float f(String s) {
        return s == null ? 0 : Float.parseFloat(s.replaceAll("[a-z%]+$", ""));
    }

    public Drawable getDrawable() {
        return new Drawable() {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            private final RectF rect = new RectF();

            @Override
            public void draw(Canvas canvas) {
                float sx = getBounds().width() / viewBox.width(), sy = getBounds().height() / viewBox.height();
                for (float[] s : shapes) {
                    paint.setColor((int) s[5]);
                    rect.set(s[1] - viewBox.left, s[2] - viewBox.top, s[1] - viewBox.left + s[3], s[2] - viewBox.top + s[4]);
                    rect.set(getBounds().left + rect.left * sx, getBounds().top + rect.top * sy,
                            getBounds().left + rect.right * sx, getBounds().top + rect.bottom * sy);
                    if (s[0] == 0) canvas.drawOval(rect, paint);
                    else canvas.drawRect(rect, paint);
                }
            }

            @Override
            public int getIntrinsicWidth() {
                return Math.round(viewBox.width());
            }

            @Override
            public int getIntrinsicHeight() {
                return Math.round(viewBox.height());
            }

            @Override
            public void setAlpha(int alpha) {
                paint.setAlpha(alpha);
            }

            @Override
            public void setColorFilter(ColorFilter colorFilter) {
                paint.setColorFilter(colorFilter);
            }

            @Override
            public int getOpacity() {
                return PixelFormat.TRANSLUCENT;
            }
        };
    }

    public void into(View view) {
        if (view instanceof ImageView) ((ImageView) view).setImageDrawable(getDrawable());
        else view.setBackground(getDrawable());
    }
}
