/*
 * Lays an article out once in an offscreen WordView and serves it to the Android print framework
 * as PDF pages. The constructor builds the blocks with notes and measures the view's height at the
 * fixed width. onLayout stores the print attributes and cuts that height into page spans. onWrite
 * draws each requested span on its own PDF page with a footer, so it relies on onLayout having set
 * both pages and attributes.
 */
package com.lanvilor.chinesejournal;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.pdf.PrintedPdfDocument;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import jce.model.Doc;

/** Prints an article to PDF.
 *
 * The article is laid out by a {@link WordView} 720 units wide, then scaled to the
 * printable width. Pages end at the view's last page break that fits, where there
 * is one. Each note follows the paragraph it belongs to; notes whose paragraph
 * isn't found come after the article.
 */
final class ArticlePrinter extends PrintDocumentAdapter {

    // Layout width of the view, in view units.
    private static final int WIDTH = 720;
    // Room left at the foot of each page for the page-number line.
    private static final int FOOTER = 26;

    /**
     * Splits a note line into tokens: each Han character on its own, a run of other non-space
     * characters with the spaces after it, or a run of spaces; "see 中文" gives "see ", "中", "文".
     */
    private static final java.util.regex.Pattern PIECE =
            java.util.regex.Pattern.compile("\\p{IsHan}|[^\\p{IsHan}\\s]+\\s*|\\s+");

    private final Context context;
    private final Doc doc;
    private final WordView view;
    private final int height;
    private List<int[]> pages;       // [top, bottom) of each page, in view units
    private PrintAttributes attributes;

    ArticlePrinter(Context context, Doc doc) {
        this.context = context;
        this.doc = doc;
        this.view = new WordView(context, 1f);
        this.view.setBackgroundColor(Color.WHITE);
        this.view.setBaseSize(20);
        this.view.setContent(doc, withNotes(doc), null);
        // Measured once here; paginate and the clipping in onWrite both work in these view units,
        // and nothing here sets the content again.
        this.height = view.layoutFor(WIDTH);
    }

    /** Each note placed beneath the paragraph it explains; paragraphs without notes unchanged. */
    static List<Doc.Block> withNotes(Doc doc) {
        // Insertion order follows doc.notes, which fixes the order of unmatched notes at the end;
        // whitespace-only notes are dropped and get no heading.
        Map<String, String> notes = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : doc.notes.entrySet()) {
            if (!e.getValue().trim().isEmpty()) notes.put(e.getKey(), e.getValue());
        }
        List<Doc.Block> out = new ArrayList<>();
        for (Doc.Block b : doc.blocks) {
            out.add(b);
            // remove() hands each note out at most once, so a later paragraph with the same number
            // gets none, and whatever remains after the loop matched no paragraph.
            if ("p".equals(b.t) && notes.containsKey(b.n)) addNote(out, b.n, notes.remove(b.n));
        }
        for (Map.Entry<String, String> e : notes.entrySet()) addNote(out, e.getKey(), e.getValue());
        return out;
    }

    /**
     * Adds a heading block, then one "note" block per non-blank line, each tokenized with PIECE so
     * Han characters reach the view one by one.
     */
    private static void addNote(List<Doc.Block> out, String paragraphNumber, String text) {
        Doc.Block head = new Doc.Block("noteh");
        head.toks.add(new Doc.Tok("Note — paragraph " + paragraphNumber, "", false));
        out.add(head);
        List<Doc.Block> body = new ArrayList<>();
        for (String line : text.split("\\r?\\n")) {
            if (line.trim().isEmpty()) continue;
            Doc.Block block = new Doc.Block("note");
            java.util.regex.Matcher m = PIECE.matcher(line.trim());
            while (m.find()) block.toks.add(new Doc.Tok(m.group(), "", false));
            body.add(block);
        }
        if (body.isEmpty()) return;
        body.get(body.size() - 1).n = "last";          // marks the note's last block
        out.addAll(body);
    }

    // ---- PrintDocumentAdapter lifecycle ----

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                         CancellationSignal cancel, LayoutResultCallback callback, Bundle extras) {
        if (cancel.isCanceled()) {
            callback.onLayoutCancelled();
            return;
        }
        attributes = newAttributes;
        // attributes must be stored first, since paginate reads them through area().
        pages = paginate();
        // The second argument tells the framework the content changed whenever the attributes
        // differ from the last layout's.
        callback.onLayoutFinished(
                new PrintDocumentInfo.Builder(safe(doc.title) + ".pdf")
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                        .setPageCount(pages.size()).build(),
                !newAttributes.equals(oldAttributes));
    }

    @Override
    public void onWrite(PageRange[] ranges, ParcelFileDescriptor destination,
                        CancellationSignal cancel, WriteResultCallback callback) {
        PrintedPdfDocument pdf = new PrintedPdfDocument(context, attributes);
        try {
            // a holds left margin, top margin, printable width and height in points, then the
            // points-per-view-unit scale.
            final float[] a = area();
            Paint footer = new Paint(Paint.ANTI_ALIAS_FLAG);
            footer.setTextSize(11f);
            footer.setColor(WordView.MUTED);
            // In view units because the canvas is scaled when drawn: letter paper gives 720 / 0.75
            // - 6 = 954, inside the FOOTER room paginate leaves.
            int footerY = (int) (a[3] / a[4]) - 6;
            List<PageRange> done = new ArrayList<>();
            for (int page = 0; page < pages.size(); page++) {
                if (!wanted(ranges, page)) continue;
                if (cancel.isCanceled()) {
                    callback.onWriteCancelled();
                    return;
                }
                PdfDocument.Page out = pdf.startPage(page);
                android.graphics.Canvas canvas = out.getCanvas();
                int[] span = pages.get(page);
                // The outer save keeps the margin offset and scale for the footer; the inner one
                // clips to this span's height and shifts the view up by its top, so only this
                // page's slice is drawn.
                canvas.save();
                canvas.translate(a[0], a[1]);
                canvas.scale(a[4], a[4]);
                canvas.save();
                canvas.clipRect(0, 0, WIDTH, span[1] - span[0]);
                canvas.translate(0, -span[0]);
                view.draw(canvas);
                canvas.restore();
                String footerText = doc.title + "     " + (page + 1) + " / " + pages.size();
                canvas.drawText(footerText, WIDTH - 18 - footer.measureText(footerText), footerY, footer);
                canvas.restore();
                pdf.finishPage(out);
                done.add(new PageRange(page, page));
            }
            try (java.io.FileOutputStream output =
                         new java.io.FileOutputStream(destination.getFileDescriptor())) {
                pdf.writeTo(output);
            }
            // With nothing written it reports all pages rather than an empty array.
            callback.onWriteFinished(done.isEmpty() ? new PageRange[] {PageRange.ALL_PAGES}
                                                    : done.toArray(new PageRange[0]));
        } catch (Exception e) {
            callback.onWriteFailed(e.toString());
        } finally {
            // Runs on every path, including the early return on cancel.
            pdf.close();
        }
    }

    /**
     * Ranges are zero-based and inclusive at both ends, matching onWrite's loop index; ALL_PAGES
     * matches every page.
     */
    private static boolean wanted(PageRange[] ranges, int page) {
        for (PageRange r : ranges) {
            if (r.equals(PageRange.ALL_PAGES)) return true;
            if (page >= r.getStart() && page <= r.getEnd()) return true;
        }
        return false;
    }

    /** Printable area in points and the view's scale: the text fills the page width. */
    private float[] area() {
        PrintAttributes.MediaSize media = attributes.getMediaSize();
        PrintAttributes.Margins margins = attributes.getMinMargins();
        // Mils are thousandths of an inch, so ×72/1000 gives points; US letter, 8500 × 11000 mils,
        // becomes 612 × 792.
        float pageW = media.getWidthMils() * 72f / 1000f;
        float pageH = media.getHeightMils() * 72f / 1000f;
        // Margins are at least 36 points; only left and top are read, and each is used on both
        // sides.
        float mx = Math.max(36f, margins == null ? 0f : margins.getLeftMils() * 72f / 1000f);
        float my = Math.max(36f, margins == null ? 0f : margins.getTopMils() * 72f / 1000f);
        // Letter with 36-point margins leaves 540 × 720 points, and scale 540 / 720 = 0.75.
        float areaW = pageW - 2 * mx, areaH = pageH - 2 * my, scale = areaW / WIDTH;
        return new float[] {mx, my, areaW, areaH, scale};
    }

    /** Splits the view into pages, each ending at the last page break that fits where there is one. */
    private List<int[]> paginate() {
        float[] a = area();
        // Page height in view units less the footer room: on letter 720 / 0.75 - 26 = 934.
        int pageH = (int) (a[3] / a[4]) - FOOTER;
        TreeSet<Integer> breaks = view.pageBreaks();
        List<int[]> out = new ArrayList<>();
        for (int top = 0; top < height; ) {
            int bottom;
            if (top + pageH >= height) {
                bottom = height;
            } else {
                Integer cut = breaks.floor(top + pageH);   // last break at or before the limit
                // Requiring cut > top stops a break at the page top from making an empty page and
                // looping forever; with no usable break the page is cut at the limit. With 934 and
                // breaks {500, 900, 1200}, pages run [0, 900) then [900, 1200).
                bottom = (cut != null && cut > top) ? cut : top + pageH;
            }
            out.add(new int[] {top, bottom});
            top = bottom;
        }
        return out;
    }

    /**
     * Characters not allowed in file names and control characters become underscores; null or
     * blank gives "article".
     */
    private static String safe(String name) {
        String s = name == null ? "" : name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        return s.isEmpty() ? "article" : s;
    }
}
