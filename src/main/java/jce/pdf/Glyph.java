/*
 * An immutable record of one extracted character: its page, text, position, advance width, size,
 * font name and emission number. Derived edges and tests on the character and on the font name are
 * built on these fields. GlyphExtractor creates the records and the parsers read them. All font
 * tests match substrings of the name, so the results depend only on how the font is named.
 */
package jce.pdf;

import jce.dict.Cedict;

/**
 * A drawn text glyph with its position and typography, the unit the
 * parsers build their verses from. Coordinates are in PDF points.
 */
public final class Glyph {

  public final int page;
  public final String ch;
  /** Left edge and baseline of the glyph, in points */
  public final float x, y;
  /** Advance width in points */
  public final float w;
  /** Font size in points */
  public final float size;
  /** Font name, subset prefix stripped */
  public final String font;
  /** Emission order within the extraction */
  public final int seq;

  public Glyph(int page, String ch, float x, float y, float w, float size, String font, int seq) {
    this.page = page;
    this.ch = ch;
    this.x = x;
    this.y = y;
    this.w = w;
    this.size = size;
    this.font = font;
    this.seq = seq;
  }

  /** Approximate extent above the baseline */
  public float top() {
    // Example: at size 10 with baseline 100, top gives 91.2 and bottom 101.2; smaller y is higher
    // on the page.
    return y - size * .88f;
  }

  /** Extent below the baseline, descender area */
  public float bottom() {
    return y + size * .12f;
  }

  public float right() {
    return x + w;
  }

  public float cx() {
    return x + w / 2f;
  }

  public char c() {
    // An empty ch reads as a space, so callers never index an empty string.
    return ch.isEmpty() ? ' ' : ch.charAt(0);
  }

  /** True for Han characters. */
  public boolean isHan() {
    return Cedict.isHan(c());
  }

  /** True for a Latin letter or an apostrophe-like character inside a word. */
  public boolean isLatin() {
    char k = c();
    // Letters from U+2E80 upward are excluded.
    return k == '\u02bc' || k == '\u2019' || k == '\'' || (Character.isLetter(k) && k < 0x2E80)
        // combining accents count as part of the word
        || Character.getType(k) == Character.NON_SPACING_MARK;
  }

  /** Bold, heavy or black weight. */
  public boolean bold() {
    String f = font.toLowerCase();
    return f.contains("bold") || f.contains("heavy") || f.contains("black");
  }

  public boolean medium() {
    return font.toLowerCase().contains("medium");
  }

  /** Serif family (serif, Song, Ming). */
  public boolean serif() {
    String f = font.toLowerCase();
    return f.contains("serif") || f.contains("song") || f.contains("ming");
  }

  /** Kai (regular script) family. */
  public boolean kai() {
    return font.toLowerCase().contains("kai");
  }

  public boolean bibleNum() {
    return font.toLowerCase().contains("biblenum");
  }

  /** A footnote mark, emitted as "*" in the footnote font. */
  public boolean footnoteMark() {
    return ch.equals("*") && GlyphExtractor.isFootnoteFont(font);
  }

  /** Style key: family/weight/size. */
  public String style() {
    String family = kai() ? "kai" : serif() ? "serif" : "sans";
    String wt = bold() ? "bold" : medium() ? "medium" : "regular";
    // Example: a 10.04 pt bold serif font gives "serif/bold/10.0"; kai takes precedence over
    // serif, and bold over medium.
    return family + "/" + wt + "/" + Math.round(size * 10) / 10f;
  }

  @Override
  public String toString() {
    return ch + "@" + page + "(" + x + "," + y + " " + size + " " + font + ")";
  }
}
