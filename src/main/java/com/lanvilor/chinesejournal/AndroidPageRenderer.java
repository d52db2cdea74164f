/*
 * The page renderer JournalApp installs for PictureFinder: pdfbox-android's PDFRenderer draws a
 * page into a Bitmap, and jpeg crops a region of it and compresses that to JPEG.
 */
package com.lanvilor.chinesejournal;

import android.graphics.Bitmap;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.rendering.PDFRenderer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import jce.pdf.PageRenderer;

/** Renders PDF pages to Bitmaps. */
final class AndroidPageRenderer implements PageRenderer {

    @Override
    public Page render(PDDocument doc, int pageIndex, float dpi) throws IOException {
        Bitmap bitmap = new PDFRenderer(doc).renderImageWithDPI(pageIndex, dpi);
        return new Page() {
            @Override public int width() { return bitmap.getWidth(); }
            @Override public int height() { return bitmap.getHeight(); }
            @Override public byte[] jpeg(int x, int y, int w, int h) {
                Bitmap part = Bitmap.createBitmap(bitmap, x, y, w, h);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                part.compress(Bitmap.CompressFormat.JPEG, 90, out);
                return out.toByteArray();
            }
        };
    }
}
