/*
 * Locates image draws on each page and crops each kept region, as a JPEG, from a raster made by
 * the installed PageRenderer. It runs the content stream with only the matrix-tracking operators
 * and intercepts Do. find creates a fresh engine for each page and collects raw image boxes in
 * user space. It optionally sets overlays apart, joins nearby boxes, clips them to the CropBox,
 * and applies the size floor or the Wanted oracle. Kept boxes are then converted to top-down
 * points and to pixel offsets at 150 dpi. The renderer is static state shared by all calls.
 */
package jce.pdf;

import com.tom_roush.pdfbox.contentstream.PDFStreamEngine;
import com.tom_roush.pdfbox.contentstream.operator.DrawObject;
import com.tom_roush.pdfbox.contentstream.operator.Operator;
import com.tom_roush.pdfbox.contentstream.operator.state.Concatenate;
import com.tom_roush.pdfbox.contentstream.operator.state.Restore;
import com.tom_roush.pdfbox.contentstream.operator.state.Save;
import com.tom_roush.pdfbox.contentstream.operator.state.SetMatrix;
import com.tom_roush.pdfbox.cos.COSBase;
import com.tom_roush.pdfbox.cos.COSName;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;
import com.tom_roush.pdfbox.util.Matrix;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Find the pictures on each page and crop them out of a rendered page.
 * Detection measures where every image draw lands; small ones are kept only
 * when a {@link Wanted} oracle confirms them.
 */
public final class PictureFinder extends PDFStreamEngine {

    /**
     * Pixels per point are DPI/72, so a 40 pt side becomes round(83.33) = 83 px.
     */
    private static final float DPI = 150f;             // crop resolution

    // Keep only image rects big enough to be real art, clipped to the CropBox.
    private static final float MIN_SIDE = 40f;         // a real picture: both sides >= 40 pt
    /**
     * A clipped rect with a side between 15 and 40 pt survives only if the oracle agrees; a rect
     * with a side below 15 is always dropped.
     */
    private static final float MIN_SMALL = 15f;        // the floor when a Wanted oracle confirms a smaller rect

    /** A detected/cropped picture kept from one page. */
    public static final class Picture {
        public int page;            // 1-based page number
        /**
         * Measured from the CropBox's upper-left corner, so y grows downward and a picture at the
         * top of the page has top near 0.
         */
        public float top, left, bottom, right; // PDF points, top-down, on the cropped (visible) page
        public byte[] jpeg;         // JPEG bytes of the crop
    }

    /**
     * Per-page content oracle: should this small rect be kept? The rect is in
     * points from the CROPPED page's top-left (top-down).
     */
    public interface Wanted {
        /**
         * Called only for clipped rects whose sides are both at least 15 pt and at least one is
         * under 40 pt; returning false drops the rect.
         */
        boolean keep(int pageOneBased, float left, float top, float right, float bottom);
    }

    // The page rasteriser used for cropping. Null → no pictures are found.
    private static volatile PageRenderer renderer;
    /**
     * Install a whole-page rasteriser (default: none). PictureFinder finds the
     * picture rects and crops each kept one from the rendered page. Null
     * disables picture finding.
     */
    public static void use(PageRenderer r) { renderer = r; }

    // Bounds of every image drawn on the page, in PDF user space.
    private final List<Box> rects = new ArrayList<>();

    /**
     * Only these operators are registered, so text and paths do nothing here. DrawObject still
     * runs Do for form XObjects, so images nested inside forms are seen under the form's matrix.
     */
    private PictureFinder() {
        // Track the CTM as the page draws, and note every image drawn with it.
        addOperator(new Concatenate());
        addOperator(new DrawObject());
        addOperator(new Save());
        addOperator(new Restore());
        addOperator(new SetMatrix());
    }

    /**
     * For an image XObject the CTM maps the unit square onto the image's placement. The draw is
     * not forwarded to super, so the image is never decoded. Every other operator, including Do on
     * a form, goes to the registered processors.
     */
    @Override // intercept Do (image draw)
    protected void processOperator(Operator operator, List<COSBase> operands) throws IOException {
        if ("Do".equals(operator.getName()) && !operands.isEmpty() && operands.get(0) instanceof COSName) {
            var xobj = getResources().getXObject((COSName) operands.get(0));
            if (xobj instanceof PDImageXObject) {
                Matrix ctm = getGraphicsState().getCurrentTransformationMatrix();
                float x0 = ctm.getTranslateX(), y0 = ctm.getTranslateY();
                // The box spans the mapped (0,0)–(1,1) diagonal. Example: CTM [200 0 0 100 50 300]
                // maps (1,1) to (250,400), giving x 50, y 300, 200 by 100.
                float x1 = x0 + ctm.getScaleX() + ctm.getShearX();   // x after mapping the right edge
                float y1 = y0 + ctm.getShearY() + ctm.getScaleY();   // y after mapping the top edge
                // min and abs normalise mirrored placements, so a negative y scale still yields a
                // positive height.
                rects.add(new Box(Math.min(x0,x1), Math.min(y0,y1),
                                  Math.abs(x1-x0), Math.abs(y1-y0)));
                return;
            }
        }
        super.processOperator(operator, operands);
    }

    /**
     * Find every picture on pages [first..last] (1-based) and return a
     * cropped JPEG per picture.
     */
    public static List<Picture> find(PDDocument pdf, int first, int last) throws IOException {
        return find(pdf, first, last, false);
    }

    /**
     * {@link #find}; with {@code keepEverything} overlay images (ones drawn
     * over earlier images) are kept apart from the joining, and pictures
     * beneath them are cropped from an images-only render.
     */
    public static List<Picture> find(PDDocument pdf, int first, int last, boolean keepEverything)
            throws IOException {
        return find(pdf, first, last, keepEverything, null);
    }

    /**
     * {@link #find} with a content oracle that decides on rects below the
     * size floor. A null oracle drops them.
     */
    public static List<Picture> find(PDDocument pdf, int first, int last, boolean keepEverything,
                                     Wanted wanted) throws IOException {
        List<Picture> out = new ArrayList<>();
        // Read once into a local, so a concurrent use() cannot swap the renderer partway through
        // the call.
        var renderer = PictureFinder.renderer;
        if (renderer == null) return out;           // only the rasterising cropper finds pictures
        for (int p = first; p <= last; p++) {
            // A new engine per page gives each page its own rects list and graphics state.
            PictureFinder engine = new PictureFinder();
            // p is 1-based while getPage is 0-based.
            engine.processPage(pdf.getPage(p - 1));
            if (engine.rects.isEmpty()) continue;
            PDRectangle box = pdf.getPage(p - 1).getCropBox();
            Box page = new Box(box.getLowerLeftX(), box.getLowerLeftY(),
                               box.getWidth(), box.getHeight());
            // Overlays come off the raw rects, before joining.
            List<Box> overlays = keepEverything ? overlays(engine.rects) : new ArrayList<>();
            List<Box> filtered = new ArrayList<>(engine.rects);
            // Box does not override equals, so this test and the later contains calls all compare
            // by identity.
            filtered.removeIf(r -> overlays.stream().anyMatch(o -> o == r)); // by identity
            // Merged candidates are new Box objects. Overlays never take part in joining.
            List<Box> candidates = join(filtered); // merge touching rects into one piece

            List<Box> underOverlay = new ArrayList<>(); // crops taken from the images-only render
            List<Box> kept = new ArrayList<>();
            List<Box> all = new ArrayList<>(candidates);
            all.addAll(overlays);
            for (Box r : all) {
                // A rect lying fully off the page gets a negative width or height here, which the
                // size floor below rejects.
                Box c = r.intersection(page); // crop lies on the real page
                if (c.w < MIN_SIDE || c.h < MIN_SIDE) { // below the floor, the oracle must confirm it
                    // The oracle receives the same top-down, CropBox-relative points that a
                    // Picture stores.
                    if (wanted == null || c.w < MIN_SMALL || c.h < MIN_SMALL
                            || !wanted.keep(p, (float) (c.minX() - box.getLowerLeftX()),
                                     (float) (box.getUpperRightY() - c.maxY()),
                                     (float) (c.maxX() - box.getLowerLeftX()),
                                     (float) (box.getUpperRightY() - c.minY()))) continue;
                }
                kept.add(c);
                // Overlap is tested on the unclipped r and only for joined candidates. Boxes that
                // merely share an edge do not count, because the comparisons are strict.
                if (candidates.contains(r) && overlays.stream().anyMatch(o -> r.grownIntersects(0, o)))
                    underOverlay.add(c);
            }
            if (kept.isEmpty()) continue;
            // At most one full render per page, and only when something was kept. keepEverything
            // is passed on as the image hint.
            PageRenderer.Page full = renderer.render(pdf, p - 1, DPI, keepEverything);
            PageRenderer.Page imagesOnly = null;
            if (!underOverlay.isEmpty()) {
                List<float[]> allowed = new ArrayList<>();
                // The overlay bounds are passed in user space and are not clipped to the CropBox.
                for (Box o : overlays)
                    allowed.add(new float[]{(float) o.minX(), (float) o.minY(), (float) o.maxX(), (float) o.maxY()});
                imagesOnly = renderer.renderImagesOnly(pdf, p - 1, DPI, allowed);
            }
            for (Box c : kept) {
                // imagesOnly is never null when chosen here, because a non-empty underOverlay
                // always triggers that render.
                PageRenderer.Page r = underOverlay.contains(c) ? imagesOnly : full;
                // Example: CropBox lower-left at (0,0) with upper-right y 792, and c spanning x
                // 72–272, y 500–600, gives x0 = round(72 × 2.0833) = 150 and y0 = round(192 ×
                // 2.0833) = 400.
                int x0 = Math.max(0, Math.round((float) (c.minX() - box.getLowerLeftX()) * (DPI / 72f))),
                    y0 = Math.max(0, Math.round((float) (box.getUpperRightY() - c.maxY()) * (DPI / 72f)));
                // The width and height are clamped to the raster left beyond x0 and y0. In the
                // example, 200 pt gives 417 px.
                int w = Math.min(r.width() - x0, Math.round(c.w * (DPI / 72f))),
                    h = Math.min(r.height() - y0, Math.round(c.h * (DPI / 72f)));
                if (w <= 0 || h <= 0) continue;                // off the raster
                Picture pic = new Picture();
                pic.page = p;
                pic.top = (float) (box.getUpperRightY() - c.maxY()); // PDF y is bottom-up; flip to top-down
                pic.bottom = (float) (box.getUpperRightY() - c.minY());
                pic.left = (float) (c.minX() - box.getLowerLeftX());
                pic.right = (float) (c.maxX() - box.getLowerLeftX());
                pic.jpeg = r.jpeg(x0, y0, w, h);
                out.add(pic);
            }
        }
        return out;
    }

    // Join rects lying within 6 pt of each other into one piece, until no two do.
    private static List<Box> join(List<Box> in) {
        // The scan restarts after every merge, because a union may now reach boxes it skipped
        // earlier; it stops after a full pass with no merge. Growing by 6 with strict comparisons
        // means a gap under 6 pt joins, while a gap of exactly 6 pt does not.
        List<Box> list = new ArrayList<>(in);
        boolean merged = true;
        while (merged) {
            merged = false;
            for (int i = 0; i < list.size() && !merged; i++)
                for (int j = i + 1; j < list.size() && !merged; j++) {
                    Box a = list.get(i), b = list.get(j);
                    // small gap so parts just short of touching still join
                    if (a.grownIntersects(6, b)) {
                        // j is always greater than i, so removing j leaves the union at index i in
                        // place.
                        list.set(i, a.union(b));
                        list.remove(j);
                        merged = true;
                    }
                }
        }
        return list;
    }

    /**
     * The overlays among the rects: a rect at least 80% covered by rects drawn
     * before it, whose covering rects together span more than four times its
     * area.
     */
    static List<Box> overlays(List<Box> rs) {
        // Example: a 100×100 image drawn inside an earlier 300×300 one has covered area 10000,
        // which is 100% of its own area, and a cover area of 90000, above 40000, so it is an
        // overlay. Intersections are summed per covering rect, so overlap between those covers
        // counts more than once.
        List<Box> out = new ArrayList<>();
        for (int i = 0; i < rs.size(); i++) {
            Box r = rs.get(i);
            double own = (double) r.w * r.h, eatenArea = 0;
            Box eaten = null;
            for (int j = 0; j < i; j++) {
                Box o = rs.get(j);
                if (!o.grownIntersects(0, r)) continue;
                Box is = o.intersection(r);
                eatenArea += (double) is.w * is.h;
                eaten = eaten == null ? o : eaten.union(o);
            }
            // own > 0 excludes zero-area draws, which the coverage ratio cannot judge.
            if (eaten != null && own > 0
                    && eatenArea >= 0.80 * own
                    && (double) eaten.w * eaten.h > own * 4.0)
                out.add(r);
        }
        return out;
    }

    /**
     * Axis-aligned rectangle in user space, stored as a float origin and size; the math is done in
     * double and narrowed when a Box is constructed.
     */
    static final class Box {
        final float x, y, w, h;
        Box(double x, double y, double w, double h) {
            this.x = (float) x; this.y = (float) y; this.w = (float) w; this.h = (float) h;
        }
        double minX() { return x; } double minY() { return y; } double maxX() { return (double) x + w; } double maxY() { return (double) y + h; }
        /**
         * When the boxes do not overlap, the result has a negative width or height; callers reject
         * it through grownIntersects or the size floor.
         */
        Box intersection(Box o) {
            double nx = Math.max(minX(), o.minX()), ny = Math.max(minY(), o.minY()),
                   mx = Math.min(maxX(), o.maxX()), my = Math.min(maxY(), o.maxY());
            return new Box(nx, ny, mx - nx, my - ny);
        }
        Box union(Box o) {
            double nx = Math.min(minX(), o.minX()), ny = Math.min(minY(), o.minY()),
                   mx = Math.max(maxX(), o.maxX()), my = Math.max(maxY(), o.maxY());
            return new Box(nx, ny, mx - nx, my - ny);
        }
        // Whether this box grown by d on every side overlaps o; empty boxes never do.
        boolean grownIntersects(double d, Box o) {
            // With d = 0 the strict comparisons mean that boxes sharing only an edge do not
            // overlap.
            double nx = x - d, ny = y - d, gw = w + 2 * d, gh = h + 2 * d;
            return gw > 0 && gh > 0 && o.w > 0 && o.h > 0
                    && (double) o.x + o.w > nx && (double) o.y + o.h > ny && o.x < nx + gw && o.y < ny + gh;
        }
    }
}
