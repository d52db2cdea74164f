/*
 * Subclasses PDFBox's PDFTextStripper to collect the characters it reports as Glyphs instead of
 * building text. extract sets up a fresh instance for a page range and runs getText. startPage
 * records the page number every Glyph gets and clears the span stack. processTextPosition emits a
 * position at once or parks it in the innermost marked-content span, and endMarkedContentSequence
 * releases the parked positions. All output passes through add, which numbers glyphs in emission
 * order and drops near-duplicates; an instance serves one extraction only.
 */
package jce.pdf;

import com.tom_roush.pdfbox.contentstream.operator.markedcontent.BeginMarkedContentSequence;
import com.tom_roush.pdfbox.contentstream.operator.markedcontent.BeginMarkedContentSequenceWithProperties;
import com.tom_roush.pdfbox.contentstream.operator.markedcontent.EndMarkedContentSequence;
import com.tom_roush.pdfbox.cos.COSDictionary;
import com.tom_roush.pdfbox.cos.COSName;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.text.PDFTextStripper;
import com.tom_roush.pdfbox.text.TextPosition;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.IntConsumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Collects every drawn character of a page range with its position and
 * font, in content-stream order; bringing them into reading order is the
 * parsers' job.
 */
public final class GlyphExtractor extends PDFTextStripper {

  static {
    // only severe PDFBox and FontBox messages are logged
    Logger.getLogger("org.apache.pdfbox").setLevel(Level.SEVERE);
    Logger.getLogger("org.apache.fontbox").setLevel(Level.SEVERE);
  }

  private final List<Glyph> out = new ArrayList<>();
  private int page, seq;
  private IntConsumer pageStarted;

  private GlyphExtractor() throws IOException {
    // Content-stream order is kept, so seq follows drawing order.
    setSortByPosition(false);   // ordering is a parser decision
    // marked-content operators, so that /ActualText spans can be tracked
    addOperator(new BeginMarkedContentSequence());
    addOperator(new BeginMarkedContentSequenceWithProperties());
    addOperator(new EndMarkedContentSequence());
  }

  public static List<Glyph> extract(PDDocument doc, int p1, int p2) throws IOException {
    return extract(doc, p1, p2, null);
  }

  /** The callback, if given, receives each page number as the page starts. */
  public static List<Glyph> extract(PDDocument doc, int p1, int p2, IntConsumer begin) throws IOException {
    // A new instance per call, so glyphs and seq (starting at 0) never carry over between calls.
    GlyphExtractor g = new GlyphExtractor();
    g.pageStarted = begin;
    g.setStartPage(p1);
    g.setEndPage(p2);
    // getText drives the page callbacks; the string it returns is discarded, because the glyphs
    // collect in out.
    g.getText(doc);
    return g.out;
  }

  @Override
  protected void startPage(PDPage pdPage) throws IOException {
    page = getCurrentPageNo();
    if (pageStarted != null) pageStarted.accept(page);
    // Spans still open from the previous page are discarded together with the positions they hold.
    spans.clear();
    super.startPage(pdPage);
  }

  // ---- Marked content ------------------------------------------------
  // Glyphs inside a marked-content span are held back until the span ends.
  // Where the outermost span carries /ActualText, that text is emitted over
  // the positions of the held glyphs instead of their own Unicode.

  private static final class Span {
    String actual;
    final List<TextPosition> pos = new ArrayList<>();
  }
  private final Deque<Span> spans = new ArrayDeque<>();

  @Override
  public void beginMarkedContentSequence(COSName tag, COSDictionary props) {
    Span s = new Span();
    // Only an /ActualText entry is used; the tag itself is ignored.
    if (props != null) {
      String a = props.getString(COSName.getPDFName("ActualText"));
      if (a != null) s.actual = a;
    }
    spans.push(s);
  }

  @Override
  public void endMarkedContentSequence() {
    // An end with no matching begin is ignored.
    if (spans.isEmpty()) return;
    // Example: an outer span with ActualText "x" around an inner span without it: the inner
    // positions pass to the outer span, and when it ends all of them are laid out as "x".
    Span s = spans.pop();
    if (s.actual == null) {
      // span without ActualText: hand its glyphs to the enclosing span,
      // or emit them at the top level
      if (!spans.isEmpty()) spans.peek().pos.addAll(s.pos);
      else for (TextPosition tp : s.pos) emit(tp, tp.getUnicode());
    } else if (actualOwner() == null) {
      // outermost ActualText span wins; nested ones are dropped
      emitActual(s.actual, s.pos);
    }
  }

  private Span actualOwner() {
    // ArrayDeque iterates from the top of the stack, so the innermost span is checked first; any
    // enclosing span with ActualText counts.
    for (Span s : spans) if (s.actual != null) return s;
    return null;
  }

  @Override
  protected void processTextPosition(TextPosition text) {
    // A position inside spans goes to the innermost one only.
    if (!spans.isEmpty()) { spans.peek().pos.add(text); return; }
    emit(text, text.getUnicode());
  }

  // Footnote marks are set in the WtOiFo font and are emitted as "*".
  static boolean isFootnoteFont(String f) {
    return f.contains("WtOiFo");
  }

  private static boolean isFootnoteMark(TextPosition t) {
    return isFootnoteFont(fontName(t));
  }

  /** Lays the ActualText string over the glyph positions of the span. */
  private void emitActual(String a, List<TextPosition> pos) {
    // footnote marks are kept out of the ActualText layout and emitted
    // as "*" on their own
    List<TextPosition> chars = new ArrayList<>(), marks = new ArrayList<>();
    // Example: ActualText "ab" over glyphs a, b and a footnote-font mark: a and b map one to one,
    // and the mark becomes a separate "*".
    for (TextPosition p : pos) (isFootnoteMark(p) ? marks : chars).add(p);
    emitActualText(a, chars);
    for (TextPosition p : marks) emitOne(p, "*", 0, 1);
  }

  private void emitActualText(String a, List<TextPosition> pos) {
    StringBuilder sb = new StringBuilder();
    for (int i=0;i<a.length();i++) {
      char c = a.charAt(i);
      // drop zero-width characters, soft hyphens and all kinds of spaces
      if (skip(c)) continue;
      sb.append(c);
    }
    String flat = sb.toString();
    // Nothing is emitted if no characters survive the filter or the span held only footnote marks.
    if (flat.length() == 0 || pos.isEmpty()) return;
    // as many characters as glyphs: map them one to one
    if (pos.size() == flat.length())
      for (int i=0;i<pos.size();i++) emitOne(pos.get(i), String.valueOf(flat.charAt(i)), 0, 1);
    else {
      // otherwise spread the characters evenly over the span when it sits
      // on one line, else put each on the glyph of the same index (or the
      // last one)
      TextPosition f = pos.get(0), l = pos.get(pos.size() - 1);
      float x0 = f.getXDirAdj();
      float x1 = l.getXDirAdj() + l.getWidthDirAdj();
      if (Math.abs(f.getYDirAdj() - l.getYDirAdj()) < f.getFontSizeInPt() * .3f && x1 > x0) {
        // Example: a span from x 100 to 130 with three characters over five glyphs gives each
        // character a width of 10, at x 100, 110 and 120, all with the first glyph's baseline,
        // size and font.
        float adv = (x1 - x0) / flat.length();
        for (int i = 0; i < flat.length(); i++) add(String.valueOf(flat.charAt(i)),
            x0 + i * adv, f.getYDirAdj(), adv, size(f), fontName(f));
      } else
        for (int i=0;i<flat.length();i++) emitOne(pos.get(Math.min(i,pos.size()-1)), String.valueOf(flat.charAt(i)), 0, 1);
    }
  }

  private void emit(TextPosition text, String uni) {
    // Footnote-font positions become "*" whatever Unicode they carry, even none.
    if (isFootnoteMark(text)) { emitOne(text, "*", 0, 1); return; }
    if (uni==null || uni.isEmpty()) return;
    // a position may carry several characters (ligatures); its width is
    // shared among the visible ones
    int vis = 0;
    for (int i=0;i<uni.length();i++) if (!skip(uni.charAt(i))) vis++;
    int n = 0;
    // Example: a position 12 wide carrying "fi" gives "f" at x and "i" at x + 6, each 6 wide.
    for (int i=0;i<uni.length();i++) if (!skip(uni.charAt(i))) emitOne(text, String.valueOf(uni.charAt(i)), n++, vis);
  }

  private static boolean skip(char c) {
    return c=='\u200b'||c=='\u200c'||c=='\ufeff'||c=='\u00ad'||Character.isWhitespace(c)||c=='\u00A0'||c=='\u3000';
  }

  private void emitOne(TextPosition text, String s, int i, int n) {
    // Math.max keeps the divisor at 1 or more.
    float w = text.getWidthDirAdj()/Math.max(1,n);
    add(s, text.getXDirAdj()+i*w, text.getYDirAdj(), w, size(text), fontName(text));
  }

  private static float size(TextPosition text) {
    // getTextMatrix() is the text rendering matrix, which already includes the Tf size, so its
    // scale alone is the size: "12 Tf" with an identity text matrix and "1 Tf" with 12 in the
    // matrix both read as 12. If that is 0.5 or less, the size in points is tried next, then the
    // glyph height divided by 0.7.
    float s = text.getTextMatrix().getScalingFactorY();
    if (s<=.5f) s = text.getFontSizeInPt();
    if (s<=.5f) s = text.getHeightDir()/.7f;
    return s;
  }

  private static String fontName(TextPosition text) {
    String f = text.getFont()!=null && text.getFont().getName()!=null ? text.getFont().getName() : "";
    int p = f.indexOf('+');
    // A prefix such as "ABCDEF+" is cut only when the plus sign lies within the first eight
    // characters; a missing font or name gives an empty string.
    if (p>=0 && p<8) f = f.substring(p+1);
    return f;
  }

  private void add(String ch, float x, float y, float w, float size, String font) {
    // seq advances before the duplicate test, so a dropped glyph leaves a gap in the numbering.
    Glyph g = new Glyph(page, ch, x, y, w, size, font, seq++);
    // a glyph drawn again at nearly the same spot among the last few is
    // kept only once
    for (int i=out.size()-1;i>=0&&i>=out.size()-4;i--) {
      Glyph h = out.get(i);
      // Only the last four glyphs are compared; at size 10, the same character on the same page
      // within 1.5 pt in both x and y is dropped.
      if (h.page==g.page&&h.ch.equals(g.ch)&&Math.abs(h.x-g.x)<g.size*.15f&&Math.abs(h.y-g.y)<g.size*.15f) return;
    }
    out.add(g);
  }
}
