/*
 * Test helper: writes PDFs for the parsers as a test needs them. Text is drawn with Tf 1 and the
 * point size in the text matrix, in the order it is given, at y measured down from the page top;
 * fonts are Debian's, renamed where the parsers look at names; pictures are plain grey squares.
 */
package com.lanvilor.chinesejournal;

import com.tom_roush.fontbox.ttf.TrueTypeCollection;
import com.tom_roush.pdfbox.cos.COSName;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.font.PDCIDFont;
import com.tom_roush.pdfbox.pdmodel.font.PDType0Font;
import com.tom_roush.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;
import com.tom_roush.pdfbox.pdmodel.interactive.action.PDActionURI;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import com.tom_roush.pdfbox.util.Matrix;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

final class TestPdf {
    static final String UMING = "/usr/share/fonts/truetype/arphic/uming.ttc#UMingCN";
    static final String DEJAVU = "/usr/share/fonts/truetype/dejavu/";

    private final PDDocument doc = new PDDocument();
    private final PDRectangle size;
    private PDPage page;
    private PDPageContentStream out;

    TestPdf(float width, float height) { size = new PDRectangle(width, height); }

    /** A font from a .ttf file, or the face of a .ttc file whose name is given after a '#';
     *  named as given when name isn't null. */
    PDType0Font font(String file, String name) throws IOException {
        String[] at = file.split("#");
        PDType0Font f = at.length > 1
                ? PDType0Font.load(doc, new TrueTypeCollection(new File(at[0])).getFontByName(at[1]), true)
                : PDType0Font.load(doc, new File(file));
        if (name != null) {
            f.getCOSObject().setName(COSName.BASE_FONT, name);
            PDCIDFont cid = f.getDescendantFont();
            cid.getCOSObject().setName(COSName.BASE_FONT, name);
            cid.getFontDescriptor().setFontName(name);
        }
        return f;
    }

    TestPdf page() throws IOException {
        if (out != null) out.close();
        page = new PDPage(size);
        doc.addPage(page);
        out = new PDPageContentStream(doc, page);
        return this;
    }

    TestPdf text(PDType0Font f, float pt, float x, float y, String s) throws IOException {
        out.beginText();
        out.setFont(f, 1);
        out.setTextMatrix(new Matrix(pt, 0, 0, pt, x, size.getHeight() - y));
        out.showText(s);
        out.endText();
        return this;
    }

    /** A grey w x h picture with its top left corner at x, y. */
    TestPdf picture(float x, float y, float w, float h) throws IOException {
        int px = 16;
        byte[] grey = new byte[px * px * 3];
        for (int i = 0; i < grey.length; i++) grey[i] = (byte) (i % 3 == 2 ? 0xB0 : 0x80);
        PDImageXObject image = new PDImageXObject(doc, new ByteArrayInputStream(grey), null,
                px, px, 8, PDDeviceRGB.INSTANCE);
        out.drawImage(image, x, size.getHeight() - y - h, w, h);
        return this;
    }

    /** A frame x0, y0 (top) to x1, y1 (bottom), filled white and outlined in black at once. */
    TestPdf frame(float x0, float y0, float x1, float y1) throws IOException {
        out.saveGraphicsState();
        out.setNonStrokingColor(1f);
        out.setStrokingColor(0f);
        out.addRect(x0, size.getHeight() - y1, x1 - x0, y1 - y0);
        out.fillAndStroke();
        out.restoreGraphicsState();
        return this;
    }

    /** A link to uri over the rectangle x0, y0 (top) to x1, y1 (bottom). */
    TestPdf link(float x0, float y0, float x1, float y1, String uri) throws IOException {
        PDAnnotationLink link = new PDAnnotationLink();
        link.setRectangle(new PDRectangle(x0, size.getHeight() - y1, x1 - x0, y1 - y0));
        PDActionURI action = new PDActionURI();
        action.setURI(uri);
        link.setAction(action);
        page.getAnnotations().add(link);
        return this;
    }

    File save(File f) throws IOException {
        if (out != null) out.close();
        out = null;
        doc.save(f);
        doc.close();
        return f;
    }
}
