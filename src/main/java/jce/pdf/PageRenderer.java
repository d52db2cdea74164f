/*
 * Declares the rasteriser contract that PictureFinder crops from: render turns one page into a
 * Page of pixels, and Page.jpeg encodes a sub-rectangle of it. Only the three-argument render has
 * to be implemented. The image-hint form and the images-only form both fall back to it, so a
 * minimal implementation ignores both the hint and the allowed regions.
 */
package jce.pdf;

import com.tom_roush.pdfbox.pdmodel.PDDocument;

import java.io.IOException;
import java.util.List;

/**
 * Rasterises whole pages so PictureFinder can crop pictures from real pixels.
 * Install one with PictureFinder.use(renderer); without one PictureFinder
 * finds no pictures.
 */
public interface PageRenderer {

    /** A rasterised page: we crop from its pixels. */
    interface Page {
        int width();   // pixel width
        int height();  // pixel height
        // Encode the pixel region with top-left corner (x,y) and size w x h
        // as a JPEG.
        byte[] jpeg(int x, int y, int w, int h) throws IOException;
    }

    // Rasterise page pageIndex (0-based) at `dpi`.
    Page render(PDDocument doc, int pageIndex, float dpi) throws IOException;

    /** {@link #render} with an image hint; defaults to the 3-arg form. */
    default Page render(PDDocument doc, int pageIndex, float dpi, boolean preferImages)
            throws IOException {
        return render(doc, pageIndex, dpi);
    }

    /** Render only the images inside {@code allowed} (x0,y0,x1,y1 in PDF user space); defaults to a full render with the image hint. */
    default Page renderImagesOnly(PDDocument doc, int pageIndex, float dpi, List<float[]> allowed)
            throws IOException {
        // With this default the allowed list is ignored, so crops meant to come from an
        // images-only render are taken from a full render with the hint set.
        return render(doc, pageIndex, dpi, true);
    }
}
