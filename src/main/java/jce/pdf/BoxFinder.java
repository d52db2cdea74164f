/*
 * Finds the drawn shapes on a page as boxes in cropbox coordinates with y growing downward. The
 * graphics-engine callbacks feed path points into one running bounding box; when a path is
 * painted, done turns it into a Box unless it is white, mostly curved, smaller than 80 by 30, over
 * 60% of the page, or a near duplicate, while endPath simply discards it. find then repeatedly
 * merges boxes that overlap or lie within 3 units of each other until no pair changes.
 */
package jce.pdf;

import com.tom_roush.pdfbox.contentstream.PDFGraphicsStreamEngine;
import com.tom_roush.pdfbox.cos.COSName;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.graphics.color.PDColor;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Collects the bounds of non-white drawn shapes on a page, merging boxes that touch. */
final class BoxFinder extends PDFGraphicsStreamEngine {

    /**
     * Coordinates are y-down, so top is less than bottom; holds allows 3 units of slack on every
     * edge.
     */
    static final class Box {
        final float left, top, right, bottom;
        Box(float l, float t, float r, float b) { left = l; top = t; right = r; bottom = b; }
        boolean holds(float x0, float y0, float x1, float y1) {
            return x0 >= left - 3 && x1 <= right + 3 && y0 >= top - 3 && y1 <= bottom + 3;
        }
        float area() { return (right - left) * (bottom - top); }
    }

    private final List<Box> out = new ArrayList<>();
    private final PDRectangle cb;
    /**
     * Bounds and counters of the path being built, reset after every painted or ended path.
     */
    private double minX, maxX, minY, maxY;
    private boolean any;
    private int lines, curves;

    private BoxFinder(PDPage page) {
        super(page);
        cb = page.getCropBox();
    }

    static List<Box> find(PDPage page) throws IOException {
        BoxFinder bf = new BoxFinder(page);
        bf.processPage(page);
        List<Box> merged = new ArrayList<>(bf.out);
        // The scan restarts after each merge because removal shifts indexes; e.g. (0,0,100,40) and
        // (102,0,200,40) are 2 apart and merge into (0,0,200,40).
        for (boolean ch = true; ch; ) {
            ch = false;
            outer:
            for (int i = 0; i < merged.size(); i++) {
                for (int j = i + 1; j < merged.size(); j++) {
                    Box a = merged.get(i), b = merged.get(j);
                    if (a.left - 3 <= b.right && b.left <= a.right + 3
                        && a.top - 3 <= b.bottom && b.top <= a.bottom + 3) {
                        merged.set(i, new Box(Math.min(a.left, b.left), Math.min(a.top, b.top),
                                              Math.max(a.right, b.right), Math.max(a.bottom, b.bottom)));
                        merged.remove(j);
                        ch = true;
                        break outer;
                    }
                }
            }
        }
        return merged;
    }

    private void add(double x, double y) {
        if (!any) { minX = maxX = x; minY = maxY = y; any = true; return; }
        minX = Math.min(minX, x); maxX = Math.max(maxX, x);
        minY = Math.min(minY, y); maxY = Math.max(maxY, y);
    }

    private void done(PDColor color) {
        // Paths that contain curves but fewer than four line segments, such as circles, are
        // rejected; an appended rectangle counts four lines.
        boolean shape = any && !(curves > 0 && lines < 4);
        any = false; lines = curves = 0;
        if (!shape || white(color)) return;
        // pdf coords: y up; cropbox-relative
        float left = (float) (minX - cb.getLowerLeftX());
        // The vertical flip makes top come from maxY: with an upper cropbox y of 842 and maxY of
        // 800, top is 42.
        float top = (float) (cb.getUpperRightY() - maxY);
        float right = (float) (maxX - cb.getLowerLeftX());
        float bottom = (float) (cb.getUpperRightY() - minY);
        float w = right - left, h = bottom - top;
        if (w < 80 || h < 30) return;
        // Shapes covering more than 60% of the cropbox area, such as page backgrounds, are
        // ignored.
        if (w * h > cb.getWidth() * 0.6f * cb.getHeight()) return;
        // A box whose four edges are all within 3 units of an existing one is dropped, e.g. the
        // same rectangle filled and stroked in separate paths.
        for (Box b : out) {
            if (Math.abs(b.left - left) < 3 && Math.abs(b.top - top) < 3
                && Math.abs(b.right - right) < 3 && Math.abs(b.bottom - bottom) < 3) return;
        }
        out.add(new Box(left, top, right, bottom));
    }

    /**
     * Null and pattern colours count as white; four components are treated as CMYK and white when
     * their sum is under 0.02, and any other colour is white only if every component is at least
     * 0.98.
     */
    private static boolean white(PDColor c) {
        if (c == null || c.isPattern()) return true;
        float[] v = c.getComponents();
        if (v.length == 0) return true;
        if (v.length == 4) return v[0] + v[1] + v[2] + v[3] < 0.02f;   // CMYK
        for (float f : v) if (f < 0.98f) return false;
        return true;
    }

    @Override public void appendRectangle(android.graphics.PointF a, android.graphics.PointF b,
                                          android.graphics.PointF c, android.graphics.PointF d) {
        add(a.x, a.y); add(b.x, b.y); add(c.x, c.y); add(d.x, d.y); lines += 4;
    }

    @Override public void moveTo(float x, float y) { add(x, y); }
    @Override public void lineTo(float x, float y) { add(x, y); lines++; }
    @Override public void curveTo(float x1, float y1, float x2, float y2, float x3, float y3) {
        // Only the end point is added, so the curve's bulge past its end points is not in the
        // bounds.
        add(x3, y3); curves++;
    }
    @Override public android.graphics.PointF getCurrentPoint() {
        return any ? new android.graphics.PointF((float) maxX, (float) maxY)
                   : new android.graphics.PointF();
    }
    /**
     * A path ended without painting, as after a clip, leaves no box.
     */
    @Override public void endPath() { any = false; lines = curves = 0; }
    @Override public void closePath() {}
    @Override public void strokePath() { done(getGraphicsState().getStrokingColor()); }
    @Override public void fillPath(android.graphics.Path.FillType winding) {
        done(getGraphicsState().getNonStrokingColor());
    }
    @Override public void fillAndStrokePath(android.graphics.Path.FillType winding) {
        // A white fill with a dark outline still shows as a box.
        PDColor fill = getGraphicsState().getNonStrokingColor();
        done(white(fill) ? getGraphicsState().getStrokingColor() : fill);
    }
    @Override public void clip(android.graphics.Path.FillType winding) {}
    @Override public void shadingFill(COSName name) {}
    @Override public void drawImage(PDImage pdImage) {}
}
