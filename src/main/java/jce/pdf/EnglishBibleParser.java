/*
 * Turns the glyphs of a Bible PDF into verse texts keyed "book:chapter:verse" in a BibleIndex.
 * parse pulls glyphs from GlyphExtractor in twenty-page batches. order sorts each page and tags
 * every glyph with a book number taken from headBooks. The main loop then walks the tagged glyphs,
 * switching book, chapter and verse as numerals appear, while append builds the current verse in
 * one shared StringBuilder. flush stores that buffer under the current key and must run before b,
 * c or vv change, or the text would land under the next key.
 */
package jce.pdf;

import com.tom_roush.pdfbox.pdmodel.PDDocument;

import java.io.File;
import java.io.IOException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.IntConsumer;

import jce.dict.BibleBooks;
import jce.model.BibleIndex;

/**
 * Reads an English Bible PDF into a verse index. The glyphs are classified
 * by font and size: large FixedNum numerals start a chapter, body-size
 * FixedNum numerals directly followed by body text start a verse, and
 * WtClearText glyphs of body size are the verse text. Book changes are
 * taken from the running heads set in KnollTextBold at the top of a page.
 * A verse may run on across page breaks.
 */
public final class EnglishBibleParser {

  private EnglishBibleParser() {
  }

  /**
   * Book names in upper case with everything but letters and digits
   * removed, each paired with its book number. Longest first, so a
   * longer name is tried before a shorter one it starts with.
   */
  private static final List<String[]> NAMES = new ArrayList<>();
  static {
    // Book b gets number b + 1, so the first name in BibleBooks.EN is book 1; spaces and
    // punctuation vanish, so a name like "1 Kings" is matched as "1KINGS".
    for (int b = 0; b < BibleBooks.EN.length; b++)
      NAMES.add(new String[] {BibleBooks.EN[b].toUpperCase().replaceAll("[^A-Z0-9]", ""), String.valueOf(b + 1)});
    NAMES.sort(Comparator.comparingInt((String[] n) -> n[0].length()).reversed());
  }

  /** Glyphs above this y belong to the running head. */
  private static final float HEAD_Y = 35f;


  public static BibleIndex parse(File pdf) throws IOException {
    // Same as parse(pdf, null), so no progress is reported.
    return parse(pdf, null);
  }

  /**
   * Parses the whole document; the progress callback, if given, receives
   * the percentage of pages read after each batch.
   */
  public static BibleIndex parse(File pdf, IntConsumer progress) throws IOException {
    // The file name, size and modification time are recorded alongside the verses.
    BibleIndex idx = new BibleIndex();
    idx.source = pdf.getName();
    idx.sourceSize = pdf.length();
    idx.sourceModified = pdf.lastModified();
    // The document is closed whether parsing ends or fails; an IOException from loading or
    // extraction reaches the caller.
    try (PDDocument doc = PDDocument.load(pdf)) {
      int pages = doc.getNumberOfPages();
      StringBuilder run = new StringBuilder();
      // b, c and vv name the verse whose text is in run; 0 means not yet known, and flush stores
      // nothing while any of them is 0.
      int b = 0, c = 0, vv = 0;
      float body = 0;
      // vChapter: the chapter to return to while verses are read into the
      // previous chapter; vSaved: the verse number current at that moment
      int vBook = 0, vChapter = 0, vSaved = 0;
      // prev is the last body glyph appended and drives spacing; pendingUt is the last UtSerif
      // glyph seen since then.
      Glyph prev = null, pendingUt = null;
      // extract twenty pages at a time
      for (int p0 = 1; p0 <= pages; p0 += 20) {
        // Example: 45 pages give the batches 1–20, 21–40 and 41–45.
        int p1 = Math.min(pages, p0 + 19);
        // the body size, gauged once from a few pages in the middle of
        // the book
        if (body == 0) body = bodySize(GlyphExtractor.extract(doc, pages / 2, Math.min(pages, pages / 2 + 4)));
        // group the glyphs by page and bring each page into reading order
        List<Glyph> all = new ArrayList<>();
        // all and bookOf are parallel lists: bookOf.get(i) is the book of all.get(i).
        List<Integer> bookOf = new ArrayList<>();
        // The TreeMap hands the pages over in ascending page order, whatever order the glyphs came
        // in.
        Map<Integer, List<Glyph>> pgs = new TreeMap<>();
        for (Glyph g : GlyphExtractor.extract(doc, p0, p1))
          pgs.computeIfAbsent(g.page, k -> new ArrayList<>()).add(g);
        // vBook carries the book a page ends in to the next page, across batch boundaries too.
        for (List<Glyph> pg : pgs.values()) vBook = order(pg, vBook, all, bookOf);
        for (int i = 0; i < all.size(); i++) {
          Glyph g = all.get(i);
          int pb = bookOf.get(i);
          if (pb != b) {         // a new book
            flush(idx, b, c, vv, run);
            // Resetting c to 0 sends text that comes before the new book's first chapter numeral
            // to chapter 1 through the fallbacks below.
            b = pb; prev = null; c = 0; vv = 0; vChapter = 0;
          }
          boolean mark = g.font.contains("FixedNum") && Character.isDigit(g.c());
          // a chapter numeral: FixedNum digits at least 1.8 times the
          // body size
          if (mark && g.size >= 1.8f * body) {
            StringBuilder dig = new StringBuilder(g.ch);
            int j = i + 1;
            while (j < all.size() && Character.isDigit(all.get(j).c())
                && all.get(j).size >= 1.8f * body) dig.append(all.get(j++).ch);
            // Consecutive large digits form one number, so glyphs "1", "2", "0" give chapter 120;
            // i stops on the last digit so that the loop's i++ moves past it.
            i = j - 1;
            flush(idx, b, c, vv, run);
            // Verse 1 is current from the chapter numeral on, so text before the first verse
            // numeral belongs to verse 1.
            c = Integer.parseInt(dig.toString()); vv = 1; prev = null; vChapter = 0;
            continue;
          }
          // a verse numeral: FixedNum digits in body size on one page,
          // directly followed by body text
          if (mark && Math.abs(g.size - body) <= .1f * body) {
            StringBuilder dig = new StringBuilder(g.ch);
            int j = i + 1;
            while (j < all.size() && all.get(j).font.contains("FixedNum")
                && Character.isDigit(all.get(j).c()) && all.get(j).page == g.page) dig.append(all.get(j++).ch);
            // A numeral not followed by body text falls through to the checks below.
            if (j < all.size() && isText(all.get(j), body)) {
              flush(idx, b, c, vv, run);
              if (c == 0) c = 1;
              int v = Integer.parseInt(dig.toString());
              // A verse that continues the previous chapter instead of the
              // current one is read into that chapter; once the verse after
              // the saved one comes, the current chapter is resumed.
              if (vChapter == 0 && c > 1 && v != vv + 1 && v == idx.lastVerse(b, c - 1) + 1) {
                // Example: chapter 5 has just begun (c = 5, vv = 1) when verse 23 appears and
                // chapter 4's last stored verse is 22. Verse 23 goes into chapter 4 and vSaved = 1
                // is kept; verse 24 stays there too. Then verse 2 arrives, which is vSaved + 1 and
                // not 25, so chapter 5 resumes.
                vChapter = c; vSaved = vv; c = c - 1;
              } else if (vChapter != 0 && v == vSaved + 1 && v != vv + 1) {
                c = vChapter; vChapter = 0;
              }
              // prev = null, so the verse's first glyph is appended without a gap test against the
              // numeral.
              vv = v; prev = null;
              // i stops on the last digit; the text glyph at j is handled by the next iteration.
              i = j - 1;
              continue;
            }
          }
          if (isText(g, body)) {
            // Body text before any numeral of the book goes to chapter 1, verse 1.
            if (c == 0) { c = 1; vv = 1; }
            Glyph fp = pendingUt;
            pendingUt = null;
            // The held UtSerif glyph joins the gap test only if it is on this glyph's page and
            // line and not left of prev; otherwise it is discarded.
            if (fp != null && (prev == null || fp.page != g.page
                || !(Math.abs(fp.y - g.y) < g.size) || !(fp.x >= prev.x))) fp = null;
            append(run, prev, fp, g);
            prev = g;
          } else if (g.font.contains("UtSerif")) {
            pendingUt = g;   // kept for the gap check of the next text glyph
          }
        }
        // Example: with 45 pages the batches report 44, 88 and 100, by integer division.
        if (progress != null) progress.accept(p1 * 100 / pages);
      }
      // The document's last verse is stored only by this call.
      flush(idx, b, c, vv, run);
    }
    return idx;
  }

  /** Body text: WtClearText within 12% of the body size. */
  private static boolean isText(Glyph g, float body) {
    // Example: with a body size of 10 pt, sizes from 8.8 to 11.2 count.
    return g.font.startsWith("WtClearText") && Math.abs(g.size - body) <= body * .12f && !g.ch.isEmpty();
  }

  /**
   * With prev null, as at the start of a verse, g is appended with no separator.
   */
  private static void append(StringBuilder run, Glyph prev, Glyph fp, Glyph g) {
    if (g.ch.isBlank()) {
      if (run.length() > 0 && run.charAt(run.length() - 1) != ' ') run.append(' ');
      return;
    }
    if (prev != null && run.length() > 0 && run.charAt(run.length() - 1) != ' ') {
      // Same line means the same page, baselines less than half the size apart, and g further
      // right.
      if (g.page == prev.page && Math.abs(g.y - prev.y) < g.size * .5f && g.x > prev.x) {
        // same line: a gap wider than 12% of the size is a word break
        float edge = prev.right();
        // Example: size 10, prev ends at 100, g starts at 101.5: the gap of 1.5 exceeds 1.2, so a
        // space goes in; a UtSerif glyph ending at 101 would cut the gap to 0.5 and join them.
        if (fp != null) edge = Math.max(edge, fp.right());
        if (g.x - edge > g.size * .12f) run.append(' ');
      } else if (run.charAt(run.length() - 1) == '-' && run.length() > 1
          && Character.isLetter(run.charAt(run.length() - 2)) && Character.isLowerCase(g.c())) {
        // hyphenation at the line end: join the two halves of the word
        run.setLength(run.length() - 1);
        // Before an upper-case letter, a line-end hyphen is kept and the branch below adds a space
        // after it.
        run.append(g.ch);
        return;
      } else if (run.charAt(run.length() - 1) != '—' && g.c() != '—') {
        // a line break becomes a space, except next to an em dash
        run.append(' ');
      }
    }
    run.append(g.ch);
  }

  /**
   * NFKC folds compatibility characters such as ligatures into plain letters; middle dots are then
   * removed and whitespace runs collapsed. Text for a key that already exists is appended with a
   * space, so a verse split by a book or chapter switch comes back together. The buffer is cleared
   * even when nothing is stored.
   */
  private static void flush(BibleIndex idx, int b, int c, int vv, StringBuilder run) {
    String txt = Normalizer.normalize(run.toString(), Normalizer.Form.NFKC);
    txt = txt.replace("\u00b7", "").replaceAll("\\s+", " ").trim();
    if (b > 0 && c > 0 && vv > 0 && !txt.isEmpty()) {
      String key = b + ":" + c + ":" + vv;
      String old = idx.verses.get(key);
      idx.verses.put(key, old == null ? txt : old + " " + txt);
    }
    run.setLength(0);
  }

  /**
   * The reading order of a page. A Display heading of at least 14 pt
   * below the running head marks the start of a new book; glyphs above it
   * belong to the book before, glyphs below it to the new book, and the
   * part above is read first. Without such a heading the whole page
   * belongs to one book. Glyphs in the running head are dropped.
   * Returns the book the page ends in, carried on to the next page.
   */
  private static int order(List<Glyph> pg, int bookIn, List<Glyph> out, List<Integer> bookOf) {
    List<Integer> heads = headBooks(pg);
    // brk becomes the smallest y, the highest point, of any Display glyph of 14 pt or more below
    // the running head; it stays at Float.MAX_VALUE when there is none.
    float brk = Float.MAX_VALUE;
    for (Glyph g : pg)
      if (g.font.contains("Display") && g.size >= 14 && g.y > HEAD_Y) brk = Math.min(brk, g.y);
    int aboveBook, belowBook;
    if (brk == Float.MAX_VALUE) {
      // no book start on this page: the first running head, or the
      // book carried in
      belowBook = heads.isEmpty() ? bookIn : heads.get(0);
      aboveBook = belowBook;
    } else {
      // above the break: the first of two or more heads, else the book
      // carried in; below: the last head, else the book after the one
      // carried in
      aboveBook = heads.size() >= 2 ? heads.get(0) : bookIn;
      // Example: book 7 carried in and no heads: above the break is book 7, below it book 8; with
      // 0 carried in, both sides are 0.
      belowBook = heads.isEmpty() ? (bookIn > 0 ? bookIn + 1 : 0) : heads.get(heads.size() - 1);
    }
    // A book number past 66 becomes 0, and glyphs of book 0 are never output.
    if (belowBook > 66) belowBook = 0;
    for (int pass = 0; pass < 2; pass++)    // above the break first, then below
      for (Glyph g : pg) {
        if (g.y < HEAD_Y) continue;         // running head, no verse text
        // Without a break no glyph lies below brk, so every glyph goes out in pass 0.
        if ((g.y > brk) != (pass == 1)) continue;
        int pb = g.y > brk ? belowBook : aboveBook;
        if (pb > 0) { out.add(g); bookOf.add(pb); }
      }
    // The book below the break is carried on, so a new book stays in force on later pages without
    // heads.
    return belowBook;
  }

  /** The books named in the page's running heads set in KnollTextBold, in order of appearance. */
  private static List<Integer> headBooks(List<Glyph> pg) {
    // group the head glyphs into runs; a wide gap or a step back to the
    // left starts a new run
    List<StringBuilder> runs = new ArrayList<>();
    Glyph prev = null;
    for (Glyph g : pg) {
      if (g.y >= HEAD_Y || g.ch.isBlank() || !g.font.contains("KnollTextBold")
          || g.font.contains("FixedNum")) continue;
      // Example: at 8 pt, a gap of more than 20 pt starts a new run, as does any glyph left of the
      // previous one.
      if (prev == null || g.x - prev.right() > g.size * 2.5f || g.x < prev.x) runs.add(new StringBuilder());
      runs.get(runs.size() - 1).append(g.ch);
      prev = g;
    }
    List<Integer> out = new ArrayList<>();
    for (StringBuilder run : runs) {
      // a range of two books ("A 1–B 2") is split at the dash; a book name
      // counts only when followed by a digit or "CONTENTS"
      for (String tok : run.toString().toUpperCase().replaceAll("[^A-Z0-9:\u2013-]", "").split("[\u2013-](?=[0-9]?[A-Z])")) {
        // Only letters, digits, colons and dashes are kept, and a dash splits only where an
        // optional digit and a letter follow, so "3:1–4" stays whole while "...50–2KINGS..."
        // splits before "2KINGS".
        for (String[] n : NAMES) {
          String rest = tok.startsWith(n[0]) ? tok.substring(n[0].length()) : null;
          if (rest != null && !rest.isEmpty() && (Character.isDigit(rest.charAt(0)) || rest.startsWith("CONTENTS"))) {
            // The first matching name ends the search for a token, and each book is listed once,
            // in order of first appearance.
            int id = Integer.parseInt(n[1]); if (!out.contains(id)) out.add(id); break;
          }
        }
      }
    }
    return out;
  }

  /** The most frequent WtClearText size, rounded to 0.1 pt; 7 pt if there is none. */
  private static float bodySize(List<Glyph> pg) {
    Map<Float,Integer> tally = new HashMap<>();
    // Example: sizes 9.96 and 10.04 both round to 10.0 and are tallied together.
    for (Glyph g : pg) if (g.font.startsWith("WtClearText")) tally.merge(Math.round(g.size * 10) / 10f, 1, Integer::sum);
    return tally.entrySet().stream().max(Map.Entry.comparingByValue()).map(Map.Entry::getKey).orElse(7f);
  }
}
