/*
 * Builds a BibleIndex of verse texts keyed "book:chapter:verse" from a PDF, reading glyphs twenty
 * pages at a time. Each page's book number comes from the Han glyphs with y below 38 matched
 * against the book-name pattern, and the body text size is estimated once from the middle of the
 * document. Body glyphs are sorted by size, font and weight into chapter numbers, verse numbers
 * and verse text, and text collects in one buffer that flush writes out whenever the reference
 * changes. Book, chapter, verse and pending state outlive each batch, so a verse that crosses a
 * batch boundary stays joined.
 */
package jce.pdf;

import com.tom_roush.pdfbox.pdmodel.PDDocument;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jce.dict.BibleBooks;
import jce.model.BibleIndex;

public final class BibleParser {

    /**
     * Matched against each page's joined header glyphs; the first match names that page's book.
     */
    private static final Pattern BOOK = Pattern.compile(BibleBooks.alternation());

    private BibleParser() {}

    /**
     * onProgress may be null; when present it receives the last page number of each batch.
     */
    public static BibleIndex parse(File file, IntConsumer onProgress) throws IOException {
        BibleIndex index = new BibleIndex();
        index.source = file.getName();
        index.sourceSize = file.length();
        index.sourceModified = file.lastModified();

        try (PDDocument pdf = PDDocument.load(file)) {
            int pageCount = pdf.getNumberOfPages();
            StringBuilder buf = new StringBuilder();
            // pendingCh and pendingVs remember the chapter and verse that were interrupted when
            // verses were moved back to the previous chapter.
            int book = 0, chapter = 0, verse = 0, pendingCh = 0, pendingVs = 0;
            float bodySize = 0;

            // For 45 pages the batches are 1–20, 21–40 and 41–45.
            for (int p = 1; p <= pageCount; p += 20) {
                int to = Math.min(pageCount, p + 19);
                List<Glyph> glyphs = GlyphExtractor.extract(pdf, p, to);
                // Computed only on the first batch, from its own middle-page sample rather than
                // the current batch.
                if (bodySize == 0) bodySize = bodyGuess(pdf, pageCount);
                Map<Integer, Integer> pageBook = pageBooks(glyphs);

                for (int i = 0; i < glyphs.size(); i++) {
                    Glyph g = glyphs.get(i);
                    // Header glyphs are used only by pageBooks and never become text.
                    if (g.y < 38f) continue;
                    if (g.bibleNum() && g.size < bodySize * 1.8f) continue;

                    Integer b = pageBook.get(g.page);
                    // Pages with no recognised book heading contribute nothing.
                    if (b == null) continue;
                    if (b != book) {
                        flush(index, book, chapter, verse, buf);
                        // pendingCh is cleared so a pending move cannot cross into the new book.
                        book = b; chapter = 0; verse = 0; pendingCh = 0;
                    }

                    // Consecutive large digits form one chapter number, e.g. "1" then "2" gives
                    // 12; verse becomes 1 so text before the first verse marker counts as verse 1.
                    if (Character.isDigit(g.c()) && g.size >= bodySize * 1.8f) {
                        StringBuilder num = new StringBuilder(g.ch);
                        while (i + 1 < glyphs.size() && Character.isDigit(glyphs.get(i + 1).c())
                                && glyphs.get(i + 1).size >= bodySize * 1.8f) {
                            num.append(glyphs.get(++i).ch);
                        }
                        flush(index, book, chapter, verse, buf);
                        chapter = Integer.parseInt(num.toString());
                        verse = 1;
                        pendingCh = 0;
                        continue;
                    }

                    // A verse-number candidate is accepted only when its digit run is followed by
                    // a text glyph; otherwise the digit falls through and, not being serif, is
                    // dropped.
                    if (Character.isDigit(g.c()) && !g.serif() && g.bold()
                        && g.size >= bodySize * 0.75f && g.size <= bodySize * 1.05f) {
                        StringBuilder num = new StringBuilder(g.ch);
                        int j = i + 1;
                        // The run stops at a page change or at a size differing by 0.3 or more.
                        while (j < glyphs.size() && Character.isDigit(glyphs.get(j).c())
                                && !glyphs.get(j).serif() && glyphs.get(j).bold()
                                && Math.abs(glyphs.get(j).size - g.size) < 0.3f
                                && glyphs.get(j).page == g.page) {
                            num.append(glyphs.get(j++).ch);
                        }
                        if (j < glyphs.size() && isText(glyphs.get(j), bodySize)) {
                            flush(index, book, chapter, verse, buf);
                            // A verse number before any chapter number implies chapter 1.
                            if (chapter == 0) chapter = 1;
                            int v = Integer.parseInt(num.toString());
                            // Example: chapter 3 is at verse 1 and chapter 2 ended at 20; verse 21
                            // goes to chapter 2, with pendingCh 3 and pendingVs 1, and a later
                            // verse 2 returns to chapter 3.
                            int ch = chapter;
                            // A verse continuing the previous chapter's numbering belongs to that chapter
                            // until the numbering of the remembered chapter resumes.
                            if (pendingCh == 0 && chapter > 1 && v != verse + 1 && v == index.lastVerse(book, chapter - 1) + 1) {
                                pendingCh = chapter;
                                pendingVs = verse;
                                ch = chapter - 1;
                            } else if (pendingCh != 0 && v == pendingVs + 1 && v != verse + 1) {
                                ch = pendingCh;
                                pendingCh = 0;
                            }
                            verse = v;
                            chapter = ch;
                            // Set to j - 1 so the loop increment resumes on the first text glyph
                            // after the number.
                            i = j - 1;
                            continue;
                        }
                    }

                    if (isText(g, bodySize) && chapter > 0) {
                        buf.append(g.ch);
                    } else if (isText(g, bodySize) && chapter == 0 && BibleBooks.singleChapter(book)) {
                        buf.append(g.ch);
                        chapter = 1;
                        verse = 1;
                    }
                }

                if (onProgress != null) onProgress.accept(to);
            }
            // Writes out the text of the last verse, which no later marker flushes.
            flush(index, book, chapter, verse, buf);
            return index;
        }
    }

    /**
     * With body size 10, text must be serif, sized 8.8 to 11.2, and not Latin.
     */
    private static boolean isText(Glyph g, float size) {
        return g.serif() && Math.abs(g.size - size) <= size * 0.12f && !g.isLatin();
    }

    /**
     * Text for an existing reference is appended, so a verse resumed after an interruption is
     * joined; the buffer is always cleared, discarding text that has no complete reference.
     */
    private static void flush(BibleIndex index, int book, int chapter, int verse, StringBuilder buf) {
        if (book > 0 && chapter > 0 && verse > 0 && buf.length() > 0) {
            String ref = book + ":" + chapter + ":" + verse;
            String existing = index.verses.get(ref);
            index.verses.put(ref, existing == null ? buf.toString() : existing + buf);
        }
        buf.setLength(0);
    }

    /**
     * Header glyphs are joined per page in extraction order before matching.
     */
    private static Map<Integer, Integer> pageBooks(List<Glyph> glyphs) {
        Map<Integer, StringBuilder> head = new HashMap<>();
        for (Glyph g : glyphs) {
            if (g.y < 38f && g.isHan()) {
                head.computeIfAbsent(g.page, k -> new StringBuilder()).append(g.ch);
            }
        }
        Map<Integer, Integer> out = new HashMap<>();
        for (Map.Entry<Integer, StringBuilder> e : head.entrySet()) {
            Matcher m = BOOK.matcher(e.getValue());
            if (m.find()) out.put(e.getKey(), BibleBooks.number(m.group()));
        }
        return out;
    }

    /**
     * Samples up to five pages from the middle and returns the most frequent Han serif size
     * rounded to 0.1, or 8 when none is found; a one-page file samples page 1.
     */
    private static float bodyGuess(PDDocument pdf, int pageCount) throws IOException {
        int mid = Math.max(1, pageCount / 2);
        List<Glyph> glyphs = GlyphExtractor.extract(pdf, mid, Math.min(pageCount, mid + 4));
        Map<Float, Integer> freq = new HashMap<>();
        for (Glyph g : glyphs) {
            if (g.isHan() && g.serif()) freq.merge(Math.round(g.size * 10f) / 10f, 1, Integer::sum);
        }
        return freq.entrySet().stream().max(Map.Entry.comparingByValue()).map(Map.Entry::getKey).orElse(8f);
    }
}
