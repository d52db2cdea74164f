/*
 * Turns a journal PDF into a Doc by reading the font, size and position of every glyph. The
 * constructor extracts all glyphs once. articles() finds article page ranges from headline-sized
 * glyphs. parse() filters a page range, strips footers, decides between the pinyin and plain
 * edition, turns glyphs into tokens, tokens into runs of one role, and runs into ordered blocks.
 * It then places pictures, capitalizes, glosses words and links references. sansBody, indentStarts
 * and marks are instance state rewritten by each parse, so one parser should run one parse at a
 * time, and the PDF must stay open until parse returns.
 */
package jce.pdf;

import com.tom_roush.pdfbox.pdmodel.PDDocument;

import java.io.File;
import java.io.IOException;
import java.text.Normalizer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jce.dict.BibleBooks;
import jce.dict.Cedict;
import jce.dict.Pinyin;
import jce.model.Doc;

/**
 * Reads the structure of a journal PDF from its text layer: the fonts, sizes
 * and positions of the glyphs decide titles, headings, paragraphs, questions,
 * captions and footnotes.
 */
public final class JournalParser {

    /**
     * One detected article. page is the page whose headline glyphs were found, and title is those
     * glyphs joined in extraction order. lastPage is left at 0 until articles() fills it in.
     */
    public static final class Article {
        public final int page;
        public final String title;
        /** Last page of the article, set by articles(). */
        public int lastPage;
        Article(int page, String title) { this.page = page; this.title = title; }
        @Override public String toString() { return "p." + page + "  " + title; }
    }

    /**
     * Opening brackets and quotes. In runs() a non-Han token found in this string takes the role
     * of the Han text that follows it, instead of the role of the text before it.
     */
    private static final String OPENING = "（(［[“‘「『《〈【";

    /**
     * Set by parse() before tokens are grouped into runs. role() and runs() read it, so it only
     * holds a meaningful value once parse has reached that step. It is true when plain sans Han
     * glyphs at body size outnumber serif ones.
     */
    private boolean sansBody;

    /**
     * Glyphs of the whole document, extracted once. articles(), startsFeature() and parse() each
     * filter this list by page instead of reading the PDF again.
     */
    private final List<Glyph> all;
    /** MediaBox height per page, read once in the constructor. */
    private final Map<Integer, Float> pageHeight = new HashMap<>();

    /** Body-size tokens that start an indented line. */
    private Set<Token> indentStarts = new HashSet<>();

    /**
     * Kept for later reads: pageWidth() and PictureFinder use it after construction, so the caller
     * must keep it open while parsing (parseFile does this with try-with-resources).
     */
    private final PDDocument pdf;
    /**
     * Dictionary used for segmenting plain Han runs, for readings, and for the gloss table of the
     * Doc.
     */
    private final Cedict dict;

    /**
     * Extracts the glyphs of pages 1 through the last page and records each page height under the
     * same 1-based page number that the glyphs carry.
     */
    public JournalParser(PDDocument pdf, Cedict dict) throws IOException {
        this.pdf = pdf;
        this.dict = dict;
        this.all = GlyphExtractor.extract(pdf, 1, pdf.getNumberOfPages());
        // PDFBox pages are indexed from 0, while glyph pages and the height map are keyed from 1,
        // hence p + 1.
        for (int p = 0; p < pdf.getNumberOfPages(); p++)
            pageHeight.put(p + 1, pdf.getPage(p).getMediaBox().getHeight());
    }


    public int pageCount() { return pdf.getNumberOfPages(); }

    /**
     * Articles of the document: a page with at least two headline glyphs
     * (1.7 times the body size or more) starts one, which runs up to the next
     * article or to the page before the next page that starts a feature.
     */
    public List<Article> articles() {
        // The body size is taken over the whole document, so every page is measured against the
        // same threshold. For a body of 10, headline glyphs must be 17 or larger.
        float body = bodySize(all);
        List<Article> out = new ArrayList<>();
        // A LinkedHashMap keeps pages in the order of their first headline glyph in the list,
        // which fixes the order of the articles.
        Map<Integer, StringBuilder> runs = new LinkedHashMap<>();
        // Only Han glyphs and a few full-width punctuation marks count toward a headline. Latin
        // letters and digits are excluded even when they are large.
        for (Glyph g : all)
            if (g.size >= 1.7f * body && !g.isLatin()
                    && (g.isHan() || "！？，、：".contains(g.ch)))
                runs.computeIfAbsent(g.page, k -> new StringBuilder()).append(g.ch);
        // A page with only one headline glyph does not start an article. Two or more are needed.
        for (var e : runs.entrySet())
            if (e.getValue().length() >= 2)
                out.add(new Article(e.getKey(), e.getValue().toString()));
        for (int i = 0; i < out.size(); i++) {
            Article a = out.get(i);
            // Each article first runs to the page before the next article, and the last one runs
            // to the end of the document. For example, articles on pages 3 and 9 give the first
            // one lastPage 8. If page 6 starts a feature, it is cut to 5.
            a.lastPage = i + 1 < out.size() ? out.get(i + 1).page - 1 : pageCount();
            // The check starts one page after the article's own page, so a feature banner on the
            // opening page never cuts the article to nothing.
            for (int p = a.page + 1; p <= a.lastPage; p++) {
                if (startsFeature(p)) { a.lastPage = p - 1; break; }
            }
        }
        return out;
    }

    /**
     * A page starts a feature when its text holds "ISSN" or when at least two
     * bold Han glyphs sit in the top band of the page.
     */
    private boolean startsFeature(int page) {
        // The fallback height applies when the page has no recorded MediaBox height.
        float pageH = pageHeight.getOrDefault(page, 648f);
        StringBuilder text = new StringBuilder(), banner = new StringBuilder();
        for (Glyph g : all) {
            if (g.page != page) continue;
            // All glyphs of the page are concatenated in extraction order. "ISSN" is therefore
            // only found when its four letters are extracted next to each other.
            text.append(g.ch);
            // The band test treats y as growing down the page. With a height of 800, only bold Han
            // glyphs with y below 68 count as banner glyphs.
            if (g.isHan() && g.bold() && g.y < 0.085f * pageH)
                banner.append(g.ch);
        }
        return text.indexOf("ISSN") >= 0 || banner.length() >= 2;
    }

    /** Parses a page range into a Doc. */
    public Doc parse(int pageFrom, int pageTo, String sourceFile) {
        // Both page bounds are inclusive, and they are 1-based like the glyph pages.
        List<Glyph> raw = new ArrayList<>();
        for (Glyph x : all)
            if (x.page >= pageFrom && x.page <= pageTo) raw.add(x);
        raw.removeIf(g -> "◌_＿‗".contains(g.ch));
        // Footers are stripped before any counting, so footer glyphs affect neither the edition
        // test nor the body size, and they never become tokens.
        removeFooters(raw);

        // many Latin glyphs against the Han mean the pinyin edition; fonts
        // used by more than 20 Latin glyphs then make up the pinyin layer
        Map<String, Integer> fonts = new HashMap<>();
        // Only Latin glyphs feed the font counts. Glyphs that are neither Latin nor Han are
        // ignored here.
        int nlatin = 0, nhan = 0;
        for (Glyph g : raw) {
            if (g.isLatin()) { nlatin++; fonts.merge(g.font, 1, Integer::sum); }
            else if (g.isHan()) nhan++;
        }
        // For example, 1000 Han glyphs and 400 Latin glyphs give 400 > 300, so the range is
        // treated as the pinyin edition.
        boolean pinyin = nlatin > nhan * 0.3;
        Set<String> py = new HashSet<>();
        // Only fonts carrying more than 20 Latin glyphs form the pinyin layer. In the plain
        // edition the set stays empty.
        if (pinyin) fonts.forEach((f, n) -> { if (n > 20) py.add(f); });

        List<Glyph> pyGlyphs = new ArrayList<>(), body = new ArrayList<>();
        // In the pinyin edition, Latin glyphs and non-Han, non-digit glyphs in a pinyin font go to
        // the pinyin layer. Digits stay in the body so they can become numbers and references. In
        // the plain edition the trailing "&& pinyin" is false, so every glyph, Latin included,
        // stays in the body.
        for (Glyph g : raw)
            ((g.isLatin() || (pinyin && py.contains(g.font)
                              && !g.isHan() && !Character.isDigit(g.c()))) && pinyin ? pyGlyphs : body).add(g);

        // The body size is measured on body glyphs only, after the pinyin layer has been split
        // off.
        float size = bodySize(body);
        // plain sans Han at body size outnumbering serif Han means a sans body
        int feat = 0, std = 0;
        // Serif Han at body size counts as standard. Sans Han at body size counts as feature text
        // only when it is neither bold nor medium, so sans headings do not tip the vote.
        for (Glyph g : body)
            if (g.isHan() && atBodySize(g, size)) { if (g.serif()) std++; else if (!g.bold() && !g.medium()) feat++; }
        sansBody = feat > std;

        // The order of these steps matters. The tokens are needed to find the indent starts, and
        // runs() reads both indentStarts and sansBody from the fields, so both must be set before
        // runs is called.
        List<Token> toks = tokens(body, pinyin ? pinyinWords(pyGlyphs) : List.of(), pinyin);
        indentStarts = indentStarts(toks, size);
        Doc doc = assemble(runs(toks, size));
        doc.edition = pinyin ? "pinyin" : "plain";
        doc.sourceFile = sourceFile;
        doc.pageFrom = pageFrom;
        doc.pageTo = pageTo;
        doc.layout = Doc.LAYOUT;
        // The title is the text of the first title block. Later title blocks are ignored.
        for (Doc.Block b : doc.blocks)
            if (b.t.equals("title")) { doc.title = b.text(); break; }
        // When no title block exists, the file name without its .pdf suffix is used. For example,
        // "issue.pdf" gives "issue".
        if (doc.title.isEmpty()) doc.title = sourceFile.replaceAll("\\.pdf$", "");

        // Pictures are added after assembly because they are placed relative to the finished text
        // blocks.
        addPictures(doc, pageFrom, pageTo);
        // Capitalization is applied only in the plain edition, where the pinyin comes from the
        // dictionary. The pinyin edition keeps the printed spelling.
        if (!pinyin) capitalizeSentences(doc);

        // computeIfAbsent looks each distinct word up once, however often it occurs.
        for (Doc.Block b : doc.blocks)
            for (Doc.Tok t : b.toks)
                if (t.word) doc.gloss.computeIfAbsent(t.w, dict::gloss);
        // Reference linking runs last, on the final block list.
        RefFinder.link(doc);
        return doc;
    }

    /**
     * Capitalizes the pinyin of the first word of each block and of the first
     * word after each sentence-ending punctuation token.
     */
    public static void capitalizeSentences(Doc doc) {
        // Capitalization restarts with each block, so the first word of every block is
        // capitalized.
        for (Doc.Block b : doc.blocks) {
            boolean cap = true;
            for (Doc.Tok t : b.toks) {
                if (t.word) {
                    // A word with empty pinyin still clears the flag, so the sentence start is
                    // used up without any change.
                    if (cap && !t.p.isEmpty()) t.p = Pinyin.capitalize(t.p);
                    cap = false;
                } else if ("。！？!?".contains(t.w)) {
                    cap = true;
                }
            }
        }
    }

    /** Most common size of the Han glyphs, 11 if there are none. */
    static float bodySize(List<Glyph> in) {
        // Sizes are rounded to one decimal before counting, so 10.47 and 10.52 both count as 10.5
        // and small jitter does not split the vote.
        Map<Float, Integer> sizes = new HashMap<>();
        for (Glyph g : in) if (g.isHan())
            sizes.merge(Math.round(g.size * 10) / 10f, 1, Integer::sum);
        // Only Han glyphs vote. Ties between equally common sizes are settled by the hash map's
        // iteration order, and a list without Han gives 11.
        return sizes.entrySet().stream().max(Map.Entry.comparingByValue())
                    .map(Map.Entry::getKey).orElse(11f);
    }

    // ---- marginalia ---------------------------------------------------------

    private static final Pattern FOOTER = Pattern.compile(
        "^(\\d{1,3})?(守望台|警醒！|\\d{4}年\\d{1,2}月)?(\\d{1,3})?$");

    /**
     * Matches a year-month date followed by a day or a day range, with any text after it.
     * assemble() turns an h block matching this into a date block.
     */
    private static final Pattern DATE = Pattern.compile(
        "^\\d{4}年\\d{1,2}月[\\d\\-–—~～]+日?.*$");

    /**
     * A number or number range followed by a full-width or ASCII dot, such as "12-13．". It is used
     * to recognize small runs that hold questions.
     */
    private static final Pattern QNUM = Pattern.compile("(\\d+(?:[-–]\\d+)?)[．.]");

    /**
     * Removes footer lines in the bottom band of each page: a whole line, or
     * either half of it, that reads as page number, journal name or date.
     */
    private void removeFooters(List<Glyph> in) {
        // Glyphs are grouped into lines by page and y divided by 3 and rounded, so glyphs within
        // about three units of each other usually share a line. Only glyphs in the bottom band are
        // collected.
        Map<String, List<Glyph>> lines = new LinkedHashMap<>();
        for (Glyph g : in) {
            // The bottom band is the last 55 units of the page height. With the fallback height of
            // 648, that means y of 593 or more.
            float bottom = pageHeight.getOrDefault(g.page, 648f);
            if (!(g.y < bottom - 55f))
                lines.computeIfAbsent(g.page + ":" + Math.round(g.y / 3f),
                                      k -> new ArrayList<>()).add(g);
        }
        Set<Glyph> drop = new HashSet<>();
        for (List<Glyph> line : lines.values()) {
            line.sort(Comparator.comparing(g -> g.x));
            StringBuilder run = new StringBuilder();
            for (Glyph g : line) run.append(g.ch);
            // Every group of FOOTER is optional, so any line made of just a page number, just the
            // journal name or date, or both, matches. For example, "24" alone is dropped whole.
            if (FOOTER.matcher(run).matches()) { drop.addAll(line); continue; }
            List<Glyph> left = new ArrayList<>(), right = new ArrayList<>();
            // The midpoint lies between the left edge of the first glyph and the right edge of the
            // last glyph, and each glyph goes to a half by its centre. A line with a page number
            // on one side and other text on the other can then lose only the number.
            float mid = (line.get(0).x + line.get(line.size() - 1).right()) / 2;
            for (Glyph g : line)
                (g.cx() < mid ? left : right).add(g);
            for (List<Glyph> part : List.of(left, right)) {
                StringBuilder leg = new StringBuilder();
                for (Glyph g : part) leg.append(g.ch);
                // FOOTER also matches an empty string, so the length check keeps an empty half
                // from counting as a footer.
                if (leg.length() > 0 && FOOTER.matcher(leg).matches())
                    drop.addAll(part);
            }
        }
        in.removeAll(drop);
    }

    /** Words of the pinyin layer: glyphs on one line without a wide gap between them. */
    private static List<PWord> pinyinWords(List<Glyph> in) {
        List<PWord> out = new ArrayList<>();
        // Pinyin lines are keyed on y doubled and rounded, a much finer grouping than footers use.
        // The letters of one word must share a baseline to within about half a unit.
        Map<String, List<Glyph>> lines = new LinkedHashMap<>();
        for (Glyph g : in)
            lines.computeIfAbsent(g.page + ":" + Math.round(g.y * 2),
                                  k -> new ArrayList<>()).add(g);
        for (List<Glyph> line : lines.values()) {
            line.sort(Comparator.comparing(g -> g.x));
            PWord cur = null;
            for (Glyph g : line) {
                // A new word starts at the first glyph of a line, or when the gap after the
                // previous glyph exceeds 0.22 of the glyph size. For size 8 that is a gap above
                // 1.76. cur.right starts at 0 and only grows through the max.
                if (cur == null || g.x - cur.right > g.size * 0.22f) {
                    cur = new PWord();
                    cur.text = "";
                    cur.left = g.x;
                    cur.baseline = g.y;
                    cur.size = g.size;
                    cur.page = g.page;
                    out.add(cur);
                }
                cur.text += g.ch;
                cur.right = Math.max(cur.right, g.right());
            }
        }
        return out;
    }

    /** Counts the vowel groups of a pinyin spelling, one per syllable. */
    public static int syllables(String py) {
        // NFD decomposition splits tone marks off their vowels, and \p{M} removes them, so only
        // plain letters remain. For example, "xiàoyuán" becomes "xiaoyuan", whose vowel groups
        // "iao" and "ua" give 2, and "nǚ" becomes "nu" with 1.
        String s = Normalizer.normalize(py.toLowerCase(),
                Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        Matcher m = Pattern.compile("[aeiouv]+").matcher(s);
        int n = 0;
        while (m.find()) n++;
        return n;
    }

    /**
     * Assigns the pinyin words above a line of Han glyphs to those glyphs,
     * left to right by syllable, when the syllable count equals the number
     * of glyphs on the line.
     */
    private static Map<Glyph, Integer> assignPinyin(List<Glyph> han, List<PWord> words) {
        // Glyphs are keyed by identity because tokens() looks up the very same Glyph objects, and
        // equal-looking glyphs must stay distinct.
        Map<Glyph, Integer> out = new IdentityHashMap<>();
        Map<String, List<Glyph>> lines = new LinkedHashMap<>();
        // Han lines are keyed by page, half the y rounded, and the rounded size, so differently
        // sized glyphs on one baseline form separate lines.
        for (Glyph g : han) if (g.isHan()) lines.computeIfAbsent(g.page + ":" + Math.round(g.y / 2) + ":" + Math.round(g.size), k -> new ArrayList<>()).add(g);
        for (List<Glyph> line : lines.values()) {
            line.sort(Comparator.comparing(g -> g.x));
            int wi = 0;
            Glyph first = line.get(0), last = line.get(line.size() - 1);
            // words above the line and within its horizontal extent
            List<Integer> win = new ArrayList<>();
            for (int k = 0; k < words.size(); k++) {
                PWord w = words.get(k);
                float d = first.y - w.baseline;
                // A word qualifies when its baseline lies 0.6 to 1.9 glyph sizes above the Han
                // baseline and it overlaps the line's span widened by one size on each side. For
                // size 10, that is 6 to 19 units above.
                if (w.page == first.page && d >= first.size * 0.6f && d <= first.size * 1.9f
                    && w.right >= first.x - first.size && w.left <= last.right() + first.size) win.add(k);
            }
            win.sort(Comparator.comparingDouble(a -> words.get(a).left));
            int need = 0;
            // A word without vowels still claims one glyph, so it is never skipped.
            for (int k : win) need += Math.max(1, syllables(words.get(k).text));
            // Assignment is all or nothing. For example, five glyphs under words of 2, 2 and 1
            // syllables get the word indexes 0, 0, 1, 1, 2. If the counts differ, the line gets
            // nothing here and tokens() falls back to pinyinFor for each glyph.
            if (need == line.size()) {
                for (int k : win) {
                    int w = syllables(words.get(k).text);
                    if (w == 0) w = 1;
                    while (w-- > 0) out.put(line.get(wi++), k);
                }
            }
        }
        return out;
    }

    /** Index of the nearest pinyin word above a glyph, or -1 if none is close enough. */
    private static int pinyinFor(Glyph g, List<PWord> words) {
        // The score is the horizontal distance from the glyph centre to the word's span, which is
        // 0 when the centre lies inside, plus a small penalty for departing from 1.15 sizes above
        // the glyph.
        int best = -1; float score = Float.MAX_VALUE;
        for (int k = 0; k < words.size(); k++) {
            PWord w = words.get(k);
            if (w.page != g.page) continue;
            float dy = g.y - w.baseline;
            if (dy < g.size * 0.6f || dy > g.size * 1.9f) continue;
            float cx = g.cx();
            float dx = cx < w.left ? w.left - cx : cx > w.right ? cx - w.right : 0;
            float s = dx + Math.abs(dy - g.size * 1.15f) * 0.05f;
            if (s < score) { score = s; best = k; }
        }
        // For size 10, with the centre inside the word and the word 12 units above, the score is
        // 0.025. Any score up to 7 is accepted.
        return score <= g.size * 0.7f ? best : -1;
    }

    // ---- stream -------------------------------------------------------------

    /**
     * Tokens of the body glyphs. In the pinyin edition Han glyphs under one
     * pinyin word form one token; otherwise Han runs are segmented by the
     * dictionary, which also gives their pinyin.
     */
    private List<Token> tokens(List<Glyph> in, List<PWord> words, boolean pinyin) {
        List<Token> out = new ArrayList<>();
        if (pinyin) {
            // Glyph assignment comes from whole-line matching first, and the nearest-word search
            // fills in the rest.
            Map<Glyph, Integer> asn = assignPinyin(in, words);
            Token run = null;
            for (Glyph g : in) {
                if (g.isHan()) {
                    Integer a = asn.get(g);
                    int w = a != null ? a : pinyinFor(g, words);
                    // Consecutive Han glyphs on one page with the same word index merge into one
                    // token. Glyphs without a word (w is -1) always start their own token, and any
                    // non-Han glyph breaks the run.
                    if (run != null && run.han && w >= 0 && w == run.pyWord
                                    && run.glyph.page == g.page) {
                        run.text += g.ch;
                    } else {
                        run = new Token(g.ch, true, g);
                        run.pyWord = w;
                        // The token carries the whole printed pinyin word, not one syllable.
                        run.pinyin = w >= 0 ? words.get(w).text : "";
                        out.add(run);
                    }
                } else {
                    run = new Token(g.ch, false, g);
                    out.add(run);
                }
            }
            // Han without a pinyin word above it takes the dictionary reading
            for (Token t : out) if (t.han && t.pinyin.isEmpty()) {
                List<String> r = dict.numbered(t.text);
                if (r != null) t.pinyin = Pinyin.word(r);
            }
        } else {
            // Plain edition: each maximal run of Han glyphs from i up to j is segmented by the
            // dictionary, and every other glyph becomes a token by itself.
            int i = 0;
            while (i < in.size()) {
                Glyph g = in.get(i);
                if (!g.isHan()) { out.add(new Token(g.ch, false, g)); i++; continue; }
                StringBuilder han = new StringBuilder();
                int j = i;
                while (j < in.size() && in.get(j).isHan()) han.append(in.get(j++).ch);
                // numbered is true when the glyph right after the run is a digit, which lets a
                // book name before a number stay whole.
                for (String w : segmentKeepingBooks(han.toString(),
                        j < in.size() && Character.isDigit(in.get(j).c())))
                    { out.add(new Token(w, true, in.get(i))); i += w.length(); }
                // i is set to j after the words, so the loop resumes after the run whatever
                // lengths the segmenter returned.
                i = j;
            }
            // pinyin for each run of Han words, looked up as a whole
            List<Token> hanRun = new ArrayList<>();
            // The loop runs one past the end so that a Han run ending the list is flushed too.
            for (int idx = 0; idx <= out.size(); idx++) {
                if (idx < out.size() && out.get(idx).han) hanRun.add(out.get(idx));
                else if (!hanRun.isEmpty()) {
                    List<String> run = new ArrayList<>();
                    for (Token t2 : hanRun) run.add(t2.text);
                    // The whole run of words is passed at once, and the result is read as one
                    // reading per word, in order.
                    List<String> r = dict.pinyinFor(run);
                    for (int k = 0; k < hanRun.size(); k++) hanRun.get(k).pinyin = r.get(k);
                    hanRun.clear();
                }
            }
        }
        return out;
    }


    /**
     * One regex alternation of all book names, used to find a book name at the end of a Han run.
     */
    private static final Pattern BOOK = Pattern.compile(BibleBooks.alternation());

    /** A Bible book name ending a Han run that is followed by a digit stays one word. */
    private List<String> segmentKeepingBooks(String run, boolean numbered) {
        List<String> out = new ArrayList<>();
        if (numbered) {
            Matcher m = BOOK.matcher(run);
            int at = -1, to = -1;
            // Only the last match is kept, in at and to.
            while (m.find()) { at = m.start(); to = m.end(); }
            // The split applies only when the last book name ends exactly at the end of the run.
            // With no match, to stays -1 and never equals the length of a non-empty run, so the
            // run is segmented normally.
            if (to == run.length()) {
                // Text before the book name is segmented. When at is 0 the whole run is the book
                // name and becomes one word.
                if (at > 0) out.addAll(dict.segment(run.substring(0, at)));
                out.add(run.substring(at));
                return out;
            }
        }
        out.addAll(dict.segment(run));
        return out;
    }

    private static boolean digitsOnly(String s) {
        // Digits, hyphens and en dashes only, with at least one character. For example, "3-5"
        // counts and "" does not.
        return !s.isEmpty() && s.matches("[0-9\\-–]+");
    }

    private static boolean atBodySize(Glyph g, float size) {
        // The tolerance is 0.45 or 4% of the body size, whichever is larger. For size 10 that is
        // 0.45; for size 20 it is 0.8.
        return Math.abs(g.size - size) <= Math.max(0.45f, size * 0.04f);
    }

    // ---- classification -----------------------------------------------------

    /** Role of a token from its glyph's font and size. */
    private String role(Token t, float size) {
        // The order of the checks decides ties. For a body size of 10, a glyph of 17 or more is a
        // title unless it is a bible number. A bold sans glyph of 10.4 or more is h, one of 10 is
        // label, and anything left over is small.
        Glyph g = t.glyph;
        if (g.bibleNum()) return "date";
        if (g.size >= 1.7f * size) return "title";
        if (g.kai()) return "theme";
        // A sans glyph counts as body only in a sans-body range and only when it is neither bold
        // nor medium.
        if ((g.serif() || sansBody && !g.bold() && !g.medium()) && atBodySize(g, size)) return "body";
        if (!g.serif() && (g.bold() || g.medium()) && g.size >= size * 1.04f) return "h";
        if (!g.serif() && (g.bold() || g.medium())) return "label";
        return "small";
    }

    /**
     * Line starts at body size that sit 1.5 to 3.2 glyph sizes right of
     * another line start on the same page.
     */
    private Set<Token> indentStarts(List<Token> toks, float size) {
        // A token is a line start when it begins the list or a page, or when its y differs from
        // the previous glyph by more than half its size. Only line starts at body size are kept.
        Glyph prev = null;
        List<Token> cands = new ArrayList<>();
        for (Token t : toks) {
            Glyph g = t.glyph;
            if ((prev == null || prev.page != g.page
                    || Math.abs(prev.y - g.y) > g.size * 0.5f)
                && atBodySize(g, size))
                cands.add(t);
            prev = g;
        }
        Set<Token> out = new HashSet<>();
        // Every candidate is compared with every other on the same page, and the first one found
        // 1.5 to 3.2 sizes to its left makes it an indent start. For size 10, a start at x 120
        // next to one at 100 (an indent of 20) qualifies. A token compared with itself gives 0 and
        // never qualifies.
        for (Token t : cands)
            for (Token u : cands)
                if (u.glyph.page == t.glyph.page) {
                    float ind = t.glyph.x - u.glyph.x;
                    if (ind > t.glyph.size * 1.5f && ind < t.glyph.size * 3.2f)
                        { out.add(t); break; }
                }
        return out;
    }

    // ---- assembly -----------------------------------------------------------

    /** Groups the tokens into runs of one role. */
    private List<Run> runs(List<Token> toks, float size) {
        // Tokens are walked in order while the current run is tracked. prev is non-null only while
        // inside a footnote and holds the last glyph added to it.
        List<Run> out = new ArrayList<>();
        Glyph prev = null;
        Run cur = null;
        for (int idx = 0; idx < toks.size(); idx++) {
            Token t = toks.get(idx);
            // Only a mark smaller than 90% of body size opens a footnote. A full-size mark falls
            // through, joins the surrounding text, and is recorded as a Mark by addTok.
            if (t.glyph.footnoteMark() && t.glyph.size < size * 0.9f) {
                // a small footnote mark opens a footnote run
                cur = new Run("fn");
                out.add(cur);
                cur.toks.add(t);
                prev = t.glyph;
                continue;
            }
            if (prev != null) {
                // small text close below the mark continues the footnote,
                // unless it is a number followed by a dot
                Glyph g = t.glyph;
                String next = idx + 1 < toks.size() ? toks.get(idx + 1).text : "";
                // A digits token followed by a dot, such as "3" then "．", starts a numbered item,
                // so it ends the footnote instead of continuing it.
                boolean number = digitsOnly(t.text)
                                 && (next.equals("．") || next.equals("."));
                // Footnote text may start up to 0.6 sizes above the previous glyph and at most 2.2
                // sizes below it. Because prev moves with each glyph, a footnote can run over many
                // lines as long as each stays close to the last.
                if (g.page == prev.page && g.size < size * 0.9f && !number
                        && g.y >= prev.y - prev.size * 0.6f
                        && g.y - prev.y <= prev.size * 2.2f) {
                    cur.toks.add(t);
                    prev = g;
                    continue;
                }
                // Leaving a footnote clears the run, so the token is classified afresh below.
                prev = null;
                cur = null;
            }
            String role = role(t, size);
            // bold Latin inside body text is a label
            boolean boldLatin = !t.han && t.glyph.isLatin()
                         && (t.glyph.bold() || t.glyph.medium())
                         && cur != null && cur.role.equals("body");
            // The final rule drops a full-width dot that follows non-number body text, but only in
            // a sans body, because the line below resets cut otherwise. The dot is skipped before
            // it is added anywhere.
            boolean cut = t.text.equals("．") && cur != null
                          && cur.role.equals("body") && !cur.toks.isEmpty()
                          && !digitsOnly(cur.toks.get(cur.toks.size() - 1).text);
            if (cut && !sansBody) cut = false;
            // in a sans body a full-width dot after body text is skipped
            if (cut) continue;
            if (boldLatin) role = "label";
            else if (!t.han && !role.equals("date") && !role.equals("title")) {
                if (digitsOnly(t.text)) {
                    // after points past the group of digit tokens, and dot is the token that
                    // follows the group.
                    int after = idx;
                    while (after < toks.size() && digitsOnly(toks.get(after).text)) after++;
                    String dot = after < toks.size() ? toks.get(after).text : "";
                    // The current run always holds at least one token, because runs are created
                    // only together with their first token.
                    Token joiner = cur == null ? null : cur.toks.get(cur.toks.size() - 1);
                    // digits in the same face right after a question or paragraph number continue it
                    boolean join = cur != null
                        && (cur.role.equals("qnum") || cur.role.equals("pnum"))
                        && digitsOnly(joiner.text)
                        && joiner.glyph.serif() == t.glyph.serif()
                        && Math.abs(joiner.glyph.size - t.glyph.size) < 0.6f;
                    // digits after a separator and other digits belong to a reference
                    String p1 = idx > 0 ? toks.get(idx - 1).text : "";
                    String p2 = idx > 1 ? toks.get(idx - 2).text : "";
                    // A number preceded by a separator that itself follows digits, as in "3", ":",
                    // "16", belongs to a reference, so it is kept from becoming a question or
                    // paragraph number.
                    boolean truesep = p1.matches("[:：∶,，\\-–—]") && digitsOnly(p2);
                    // The rules are tried in order. Digits continue a matching number run; a sans
                    // number followed by a dot becomes a question number; small sans digits before
                    // Han body text become a paragraph number; digits before Han of the same
                    // non-small role keep their own role. Otherwise they take the current run's
                    // role, or keep their own when there is no run.
                    if (join) role = cur.role;
                    else if ((dot.equals("．") || dot.equals(".")) && !t.glyph.serif() && !truesep) role = "qnum";
                    else if (!t.glyph.serif() && t.glyph.size < 0.95f * size && after < toks.size()
                             && toks.get(after).han && role(toks.get(after), size).equals("body") && !truesep) role = "pnum";
                    else if (after < toks.size() && toks.get(after).han
                             && role(toks.get(after), size).equals(role) && !role.equals("small")) { }
                    else if (cur != null) role = cur.role;
                } else if ((t.text.equals("．") || t.text.equals(".")) && cur != null && cur.role.equals("qnum")) { role = "qnum"; }
                else if (OPENING.contains(t.text)) {
                    // an opening bracket takes the role of the Han text it opens
                    int a2 = idx + 1;
                    while (a2 < toks.size() && !toks.get(a2).han && !digitsOnly(toks.get(a2).text)) a2++;
                    // The scan skips non-Han, non-digit tokens such as nested brackets. A digit
                    // stops the search, and the current run's role is used instead.
                    if (a2 < toks.size() && toks.get(a2).han) role = role(toks.get(a2), size);
                    else if (cur != null) role = cur.role;
                    // A bracket right after a question number becomes small, so it goes with the
                    // question text instead of extending the number.
                    if (cur != null && cur.role.equals("qnum")) role = "small";
                }
                else if (cur == null || cur.role.equals("qnum") || cur.role.equals("pnum")) { }
                else role = cur.role;
            }
            // text on the line of a theme continues the theme
            if (cur != null && cur.role.equals("theme")
                    && t.glyph.page == cur.first().page
                    && Math.abs(t.glyph.y - cur.toks.get(cur.toks.size() - 1).glyph.y) < 4)
                role = "theme";
            // An indented body token starts a new run even when the role is unchanged, so assemble
            // can open a paragraph there. Text on a theme's line within 4 units of y stays theme,
            // by the rule above.
            boolean ind = role.equals("body") && indentStarts.contains(t);
            if (cur == null || !cur.role.equals(role) || ind) {
                cur = new Run(role);
                cur.indent = ind;
                out.add(cur);
            }
            cur.toks.add(t);
        }
        return out;
    }

    /** Builds the blocks of the Doc from the runs. */
    private Doc assemble(List<Run> runs) {
        // Runs are turned into blocks in reading order. Paragraphs, questions, captions and
        // footnotes are also kept in side lists so they can be moved afterwards: questions before
        // their paragraph, captions after theirs, footnotes after their marks, and header blocks
        // to the top.
        Doc doc = new Doc();
        List<Doc.Block> order = new ArrayList<>();
        Map<String, Doc.Block> paras = new LinkedHashMap<>();
        List<Doc.Block> qs = new ArrayList<>();
        List<Doc.Block> caps = new ArrayList<>();
        List<Doc.Block> fns = new ArrayList<>();
        // marks is filled by addTok during this call and read by placeFootnotes. It is a field, so
        // it must be cleared or marks from an earlier parse would remain.
        marks.clear();
        ArrayDeque<Run> pendingNums = new ArrayDeque<>();
        // with printed paragraph numbers, a number starts the next paragraph
        boolean numbered = runs.stream().anyMatch(r -> r.role.equals("pnum"));
        Doc.Block para = null;
        String pnum = null;
        boolean afterHead = true;
        int unnumbered = 0;
        for (Run run : runs) {
            String text = run.text();
            switch (run.role) {
                case "fn": {
                    Doc.Block b = new Doc.Block("fn");
                    addToks(b, run.toks);
                    fns.add(b);
                    order.add(b);
                    break;
                }
                case "body":
                    // In numbered mode a paragraph opens at a waiting number, at the first body
                    // run, or after a heading once the open paragraph ends a sentence. In plain
                    // mode an indent or a heading opens one, but only after a sentence end. Any
                    // other body run continues the open paragraph, even across labels or pages.
                    if (numbered ? pnum != null || para == null || afterHead && endsSentence(para)
                                 : para == null || (afterHead || run.indent) && endsSentence(para)) {
                        para = new Doc.Block("p");
                        // Order of choice: the printed number, then a running count in plain mode.
                        // In numbered mode the first paragraph without a number is "1" and later
                        // ones get "".
                        para.n = pnum != null ? pnum
                                : !numbered ? String.valueOf(paras.size() + 1)
                                : paras.isEmpty() ? "1" : "";
                        // unnumbered paragraphs get a temporary key, cleared below
                        if (para.n.isEmpty()) {
                            unnumbered++;
                            // Keys like "#2" keep unnumbered paragraphs from overwriting each
                            // other in paras. They never match a question or caption number, and
                            // they are cleared once all lookups are done.
                            para.n = "#" + unnumbered;
                        }
                        // A repeated printed number replaces the earlier entry, so questions and
                        // captions with that number go to the later paragraph.
                        paras.put(para.n, para);
                        order.add(para);
                        pnum = null;
                        afterHead = false;
                    }
                    addToks(para, run.toks);
                    break;
                case "pnum":
                    // The number waits for the next body run. A second number before any body run
                    // replaces the first one.
                    pnum = text;
                    break;
                case "qnum":
                    // Waiting question numbers are matched with the following small runs in FIFO
                    // order.
                    pendingNums.add(run);
                    break;
                case "label": {
                    // A label reading only like a question number drops any waiting paragraph
                    // number. mergeQuestionNumbers later turns such a label into a question.
                    if (text.matches("^\\d+(?:[-–]\\d+)?[．.]$")) {
                        run.role = "small";
                        pnum = null;
                    }
                    // A label that contains a paragraph reference becomes a caption block.
                    Doc.Block b = new Doc.Block(text.matches("(?s).*见第\\s*\\d+(?:\\s*[-–]\\s*\\d+)?\\s*段.*")
                            ? "c" : "label");
                    addToks(b, run.toks);
                    if (b.t.equals("c")) caps.add(b);
                    order.add(b);
                    break;
                }
                case "small": {
                    // a waiting question number takes this text as its question
                    if (!pendingNums.isEmpty()
                            && !text.matches("(?s).*见第\\s*\\d+(?:\\s*[-–]\\s*\\d+)?\\s*段）?$")) {
                        Run num = pendingNums.poll();
                        Doc.Block q = new Doc.Block("q");
                        // The question takes the leading digits of its number. For example,
                        // "12-13．" gives n "12".
                        Matcher qm = Pattern.compile("^(\\d+)").matcher(num.text());
                        q.n = qm.find() ? qm.group(1) : "";
                        addToks(q, num.toks);
                        addToks(q, run.toks);
                        qs.add(q);
                        order.add(q);
                        break;
                    }
                    // Small text beginning with a number and a dot holds one or more questions,
                    // and split cuts it at each one.
                    if (QNUM.matcher(text).find() && text.matches("(?s)^\\s*\\d+(?:[-–]\\d+)?[．.].*")) {
                        for (Doc.Block b : split(run.toks, true)) {
                            qs.add(b);
                            order.add(b);
                        }
                        break;
                    }
                    if (text.matches("(?s).*见第\\s*\\d+(?:\\s*[-–]\\s*\\d+)?\\s*段.*")) {
                        for (Doc.Block b : split(run.toks, false)) {
                            caps.add(b);
                            order.add(b);
                        }
                        break;
                    }
                    // Small text before any paragraph is a summary, and small text after one is
                    // other. A non-empty paras implies a non-empty order.
                    Doc.Block b = new Doc.Block(!order.isEmpty() && !paras.isEmpty() ? "other" : "summary");
                    addToks(b, run.toks);
                    order.add(b);
                    break;
                }
                default: {
                    String role = run.role;
                    if (role.equals("h") && DATE.matcher(text).matches()) role = "date";
                    Doc.Block b = new Doc.Block(role);
                    addToks(b, run.toks);
                    order.add(b);
                    // After a heading or title, the next body run may open a new paragraph.
                    if (role.equals("h") || role.equals("title")) afterHead = true;
                    break;
                }
            }
        }
        // Merging and joining change qs and caps, so they run before those lists are used to move
        // blocks.
        mergeQuestionNumbers(order, qs);
        // A block merged into a question has left order, so no later move may put it back.
        fns.retainAll(order);
        caps.retainAll(order);
        paras.values().retainAll(order);
        joinCaptions(order, caps);
        List<Doc.Block> out = new ArrayList<>(order);
        // questions go before the paragraph of their number
        for (Doc.Block q : qs) {
            Doc.Block target = paras.get(q.n);
            if (target != null) {
                out.remove(q);
                out.add(out.indexOf(target), q);
            }
        }
        // captions go after the paragraph they refer to
        for (Doc.Block c : caps) {
            // For a range such as 5-7, the group captures the last number, so the caption follows
            // paragraph 7.
            Matcher cm = Pattern.compile("见第\\s*(?:\\d+\\s*[-–]\\s*)?(\\d+)\\s*段").matcher(c.text());
            if (cm.find()) {
                Doc.Block target = paras.get(cm.group(1));
                if (target != null) {
                    out.remove(c);
                    // Each caption is inserted right after its paragraph, so several captions for
                    // one paragraph end up in reverse order.
                    out.add(out.indexOf(target) + 1, c);
                }
            }
        }
        placeFootnotes(out, fns);
        for (Doc.Block b : out)
            if (b.n.startsWith("#")) b.n = "";
        if (!out.isEmpty())
            hoistHeader(out, out.stream().mapToInt(b -> b.page).filter(p -> p > 0).min().orElse(0));
        // Empty blocks are removed last, after all moves that look them up by identity.
        out.removeIf(b -> b.toks.isEmpty());
        doc.blocks = out;
        return doc;
    }

    /** A label holding only a question number takes the next block as its question. */
    private static void mergeQuestionNumbers(List<Doc.Block> blocks, List<Doc.Block> qs) {
        // After a merge, k is not stepped back, so the next check starts at the block after the
        // merged one. A number label already followed by a question is left unchanged.
        for (int k = 0; k + 1 < blocks.size(); k++) {
            Doc.Block b = blocks.get(k);
            if (!b.t.equals("label")) continue;
            if (!b.text().matches("^\\d+(?:[-–]\\d+)?[．.]$")) continue;
            Doc.Block nxt = blocks.get(k + 1);
            if (nxt.t.equals("q")) continue;
            b.t = "q";
            Matcher qm = Pattern.compile("^(\\d+)").matcher(b.text());
            b.n = qm.find() ? qm.group(1) : "";
            b.toks.addAll(nxt.toks);
            blocks.remove(k + 1);
            // The new question is added to qs so that assemble moves it before its paragraph.
            qs.add(b);
        }
    }

    private static boolean endsSentence(Doc.Block b) {
        String t = b.text().trim();
        // Empty text counts as a sentence end, so an empty paragraph never blocks a new one.
        return t.isEmpty() || "。！？!?”」』）)…".indexOf(t.charAt(t.length() - 1)) >= 0;
    }

    /**
     * Splits tokens into question blocks at their numbers, or into caption
     * blocks that each end with a paragraph reference.
     */
    private List<Doc.Block> split(List<Token> toks, boolean numbers) {
        // With numbers set, tokens are cut into questions. Otherwise they are cut into captions,
        // each closed by its reference.
        List<Doc.Block> out = new ArrayList<>();
        Doc.Block cur = null;
        for (int i = 0; i < toks.size(); i++) {
            Token t = toks.get(i);
            if (numbers && digitsOnly(t.text)) {
                StringBuilder num = new StringBuilder();
                int j = i;
                String lastOfCur = cur == null || cur.toks.isEmpty() ? ""
                    : cur.toks.get(cur.toks.size() - 1).w;
                // Digit tokens and hyphens are collected into one number, for example "3", "-",
                // "4" into "3-4". Only j moves here, so the digit tokens are still added one by
                // one by the main loop.
                while (j < toks.size() && (digitsOnly(toks.get(j).text)
                        || toks.get(j).text.equals("-")))
                    num.append(toks.get(j++).text);
                // a number followed by a dot opens a question after a closing mark
                if (j < toks.size()
                        && (toks.get(j).text.equals("．") || toks.get(j).text.equals("."))
                        && (cur == null || lastOfCur.matches("[？?）)」”]"))) {
                    cur = new Doc.Block("q");
                    Matcher qm = Pattern.compile("^(\\d+)").matcher(num.toString());
                    cur.n = qm.find() ? qm.group(1) : "";
                    out.add(cur);
                }
            }
            // Tokens before any opening number go to a block of the default type.
            if (cur == null) out.add(cur = new Doc.Block(numbers ? "q" : "c"));
            addTok(cur, t);
            // a caption ends with its paragraph reference
            if (!numbers && t.text.equals("）") && cur.text().matches("(?s).*段）$"))
                cur = null;
        }
        return out;
    }

    /**
     * Moves each footnote right after the block holding its mark, pairing the
     * footnotes and marks of a page in order; consecutive footnotes keep
     * their order.
     */
    private void placeFootnotes(List<Doc.Block> order, List<Doc.Block> fns) {
        // Footnotes are grouped by their block's page and marks by their glyph's page. On each
        // page the i-th footnote pairs with the i-th mark in glyph sequence. Surplus footnotes or
        // marks are left where they are.
        Map<Integer, List<Doc.Block>> byPage = new LinkedHashMap<>();
        for (Doc.Block b : fns) byPage.computeIfAbsent(b.page, k -> new ArrayList<>()).add(b);

        Map<Integer, List<Mark>> marksByPage = new HashMap<>();
        for (Mark m : marks) marksByPage.computeIfAbsent(m.glyph.page, k -> new ArrayList<>()).add(m);

        for (var e : byPage.entrySet()) {
            List<Mark> ms = marksByPage.getOrDefault(e.getKey(), Collections.emptyList());
            ms.sort(Comparator.comparingInt(m -> m.glyph.seq));
            List<Doc.Block> ff = e.getValue();
            for (int i = 0; i < ff.size() && i < ms.size(); i++) {
                Doc.Block footnote = ff.get(i);
                Doc.Block anchor = ms.get(i).block;
                // An anchor block no longer in the list leaves its footnote in place.
                if (!order.contains(anchor)) continue;
                order.remove(footnote);
                int at = order.indexOf(anchor) + 1;
                while (at < order.size() && order.get(at).t.equals("fn")) at++;
                order.add(at, footnote);
            }
        }
    }

    private void addToks(Doc.Block b, List<Token> toks) {
        for (Token t : toks) addTok(b, t);
    }

    /** Footnote marks found outside footnotes, with their blocks. */
    private final List<Mark> marks = new ArrayList<>();

    /** A footnote mark and the block it stands in. */
    private static final class Mark {
        final Doc.Block block;
        final Glyph glyph;
        Mark(Doc.Block block, Glyph glyph) { this.block = block; this.glyph = glyph; }
    }

    /**
     * A footnote mark in any non-footnote block is recorded for placeFootnotes. The first token
     * sets the block's page, position and size, and each later token moves y1 to its own line.
     * Non-Han tokens get empty pinyin.
     */
    private void addTok(Doc.Block b, Token t) {
        if (t.glyph.footnoteMark() && !b.t.equals("fn")) marks.add(new Mark(b, t.glyph));
        if (b.toks.isEmpty()) {
            b.page = t.glyph.page; b.y0 = t.glyph.y; b.x0 = t.glyph.x;
            b.size = t.glyph.size;
        }
        b.y1 = t.glyph.y;
        b.toks.add(new Doc.Tok(t.text, t.han ? t.pinyin : "", t.han));
    }

    /**
     * A block holding only a paragraph reference joins the nearest label just
     * above it on the page, which becomes a caption.
     */
    private static void joinCaptions(List<Doc.Block> blocks, List<Doc.Block> cs) {
        // The loop runs over a copy because cs is changed inside it.
        for (Doc.Block c : new ArrayList<>(cs)) {
            // Only a block that is nothing but a paragraph reference, with or without brackets,
            // joins a label.
            if (!c.text().matches("^[（(]?见第\\s*\\d+(?:\\s*[-–]\\s*\\d+)?\\s*段[）)]?$"))
                continue;
            Doc.Block host = null; float bestDist = Float.MAX_VALUE;
            for (Doc.Block b : blocks) {
                if (b == c || !b.t.equals("label") || b.page != c.page) continue;
                // The gap runs from the label's last baseline to the reference's first baseline.
                // It may be from -1 to 3.5 sizes, up to 35 units for size 10, and the nearest
                // label wins.
                float gap = c.y0 - b.y1;
                if (gap < -1 || gap > c.size * 3.5f) continue;
                if (gap < bestDist) { bestDist = gap; host = b; }
            }
            if (host == null) continue;
            // The label becomes the caption and replaces the reference in cs, so assemble moves it
            // after the referenced paragraph.
            host.t = "c";
            host.toks.addAll(c.toks);
            host.y1 = c.y1;
            blocks.remove(c);
            cs.remove(c);
            cs.add(host);
        }
    }

    /** Heads of life stories. */
    private static final Pattern LIFE_HEAD =
            Pattern.compile("^(人物故事|.{2,30}(自述|口述))$");

    /**
     * Moves the date, title, theme and life-story heads of the first page,
     * and its labels, summaries and other blocks that come before the body or
     * are short, to the top, ordered by rank.
     */
    private static void hoistHeader(List<Doc.Block> order, int firstPage) {
        // Head blocks of the first page are collected first, so they are hoisted wherever they
        // stand.
        List<Doc.Block> hoist = new ArrayList<>();
        for (Doc.Block b : order) {
            if (b.page != firstPage) continue;
            if (b.t.equals("date") || b.t.equals("title") || b.t.equals("theme"))
                hoist.add(b);
            if (b.t.equals("h") && LIFE_HEAD.matcher(b.text()).matches()) hoist.add(b);
        }
        boolean seenBody = false;
        for (Doc.Block b : order) {
            // seenBody is set before the page filter, so a paragraph or heading on any page counts
            // as body.
            if (b.t.equals("p") || b.t.equals("h")) seenBody = true;
            if (b.page != firstPage) continue;
            if (b.t.equals("label") || b.t.equals("summary") || b.t.equals("other")) {
                // After the body, only short blocks under 80 characters are still hoisted.
                if (hoist.contains(b) || (seenBody && b.text().length() >= 80)) continue;
                hoist.add(b);
            }
        }
        // List.sort is stable, so blocks of equal rank keep their reading order.
        hoist.sort(Comparator.comparingInt(JournalParser::rank));
        order.removeAll(hoist);
        order.addAll(0, hoist);
    }

    /**
     * Date and the bare life-story head rank 0, title 1, theme and other life-story heads 2, and
     * everything else 3.
     */
    private static int rank(Doc.Block b) {
        if (b.t.equals("h") && b.text().equals("人物故事")) return 0;
        if (b.t.equals("h") && LIFE_HEAD.matcher(b.text()).matches()) return 2;
        return switch (b.t) { case "date" -> 0; case "title" -> 1; case "theme" -> 2; default -> 3; };
    }

    /**
     * Inserts the pictures of the page range as img blocks, each followed by
     * its caption, before the first text block that follows it.
     */
    private void addPictures(Doc doc, int first, int last) {
        // Any failure in picture detection leaves the Doc without pictures. The cover picture is
        // skipped too, because this method returns early.
        List<PictureFinder.Picture> pics;
        try {
            pics = PictureFinder.find(pdf, first, last);
        } catch (IOException | RuntimeException e) {
            return;
        }
        // Pictures are handled in page order, top to bottom, because each insertion changes the
        // indexes that later ones see.
        pics.sort(Comparator.<PictureFinder.Picture>comparingInt(p -> p.page)
                  .thenComparing(p -> p.top));

        List<Doc.Block> blocks = doc.blocks;
        for (PictureFinder.Picture p : pics) {
            Doc.Block img = new Doc.Block("img");
            img.img = "p" + p.page + "-" + Math.round(p.top) + ".jpg";
            img.page = p.page;
            img.y0 = p.top;
            img.y1 = p.bottom;
            img.x0 = p.left;
            doc.images.put(img.img, p.jpeg);

            // the nearest caption or label inside, just below or just above the picture
            Doc.Block cap = null; float gap = Float.MAX_VALUE;
            // A caption candidate is a caption or label on the same page whose left edge lies from
            // 20 units left of the picture to its right edge.
            for (Doc.Block b : blocks) {
                if (!(b.t.equals("c") || b.t.equals("label")) || b.page != p.page
                        || b.x0 < p.left - 20 || b.x0 > p.right) continue;
                // dy0 is the gap from the picture's bottom to the top of the block's first line,
                // and dy1 is the gap from the block's last line up to the picture. For a picture
                // ending at 400, a size-10 block starting at 415 gives a dy0 of 5.
                float dy0 = b.y0 - b.size - p.bottom, dy1 = p.top - b.y1;
                float d = Math.min(Math.abs(dy0), Math.abs(dy1));
                // A block inside the picture has distance 0. Otherwise it must overlap the picture
                // by less than 6 units on one side, and it must be under 60 units away.
                if (b.y0 >= p.top && b.y1 <= p.bottom) d = 0;
                else if (dy0 > -6 || dy1 > -6) { }
                else continue;
                if (d < 60 && d < gap) { cap = b; gap = d; }
            }
            // The caption is removed so it can be reinserted right after its picture.
            if (cap != null) { blocks.remove(cap); }

            // When no text block follows the picture, it goes after the last block on its page or
            // an earlier page, or at the end when no such block exists.
            int at = firstAfter(blocks, p);
            if (at < 0) {
                // otherwise after the last block of this page or before
                at = blocks.size();
                for (int k = 0; k < blocks.size(); k++)
                    if (blocks.get(k).page > 0 && blocks.get(k).page <= p.page) at = k + 1;
            } else {
                // not between a question and its paragraph, nor inside the header
                while (at > 0 && blocks.get(at - 1).t.equals("q")) at--;
                while (at < blocks.size() && (List.of("date", "title", "theme")
                        .contains(blocks.get(at).t)
                        || (blocks.get(at).t.equals("h")
                            && LIFE_HEAD.matcher(blocks.get(at).text()).matches())))
                    at++;
            }
            blocks.add(at, img);
            if (cap != null) blocks.add(at + 1, cap);
        }
        // Boxes are marked after every picture has been placed, because markBoxes looks for
        // pictures above headings.
        markBoxes(blocks);
        addCoverPicture(doc, first);
    }

    /**
     * A heading followed by "other" blocks opens a box: the heading, those
     * blocks and their footnotes, and the pictures and captions just above
     * the heading are marked as boxed.
     */
    private void markBoxes(List<Doc.Block> blocks) {
        // A box opens only where a heading is directly followed by an other block.
        for (int k = 0; k + 1 < blocks.size(); k++) {
            Doc.Block h = blocks.get(k);
            if (!h.t.equals("h") || !blocks.get(k + 1).t.equals("other")) continue;
            h.box = true;
            int j = k + 1;
            while (j < blocks.size() && (blocks.get(j).t.equals("other")
                                         || blocks.get(j).t.equals("fn"))) blocks.get(j++).box = true;
            // Walking back, a picture on the heading's page that ends above it, within 2 units,
            // and is horizontally within a third of the page width of it joins the box. So does a
            // caption directly after a picture. The first other block stops the walk.
            int i = k - 1;
            while (i >= 0) {
                Doc.Block im = blocks.get(i);
                if (im.t.equals("img") && im.page == h.page && im.y1 <= h.y0 + 2
                        && Math.abs(im.x0 - h.x0) < pageWidth(h.page) / 3)
                    im.box = true;
                else if (im.t.equals("c") && i > 0 && blocks.get(i - 1).t.equals("img")
                         && im.page == h.page) im.box = true;
                else break;
                i--;
            }
        }
    }

    /**
     * Index of the first text block that follows the picture in reading
     * order: on a later page, or below a full-width picture, or in a later
     * column or lower in the picture's column; -1 if there is none.
     */
    private int firstAfter(List<Doc.Block> blocks, PictureFinder.Picture p) {
        // A picture spanning from the left 30% to the right 70% of the page is wide. Otherwise its
        // centre decides its column.
        float W = pageWidth(p.page);
        boolean wide = p.left < 0.3f * W && p.right > 0.7f * W;
        float cx = p.left + (p.right - p.left) / 2;
        boolean right = cx >= W / 2;
        for (int i = 0; i < blocks.size(); i++) {
            Doc.Block b = blocks.get(i);
            // Only text blocks with a page count as following text. Pictures, questions, captions
            // and footnotes never do.
            if (b.page <= 0 || !List.of("p", "h", "other", "label", "summary").contains(b.t)) continue;
            if (b.page < p.page) continue;
            if (b.page > p.page) return i;
            boolean blockRight = b.x0 >= W / 2;
            // After a wide picture, any lower block follows. After a left picture, any
            // right-column block follows, as does a lower left-column block. After a right
            // picture, only a lower right-column block follows. With W 600, a picture from 50 to
            // 250 is left, and a block at x0 320 anywhere on the page follows it.
            if (wide ? b.y0 >= p.top : ((blockRight || !right) && (blockRight != right || b.y0 >= p.top))) return i;
        }
        return -1;
    }

    private float pageWidth(int page) {
        // Pages are 1-based, hence page - 1. When the page cannot be read, the fallback width is
        // used.
        try { return pdf.getPage(page - 1).getMediaBox().getWidth(); }
        catch (RuntimeException e) { return 595; }
    }

    /**
     * When the range starts after page 1 and mentions the cover, the largest
     * picture of page 1 is inserted before the block describing the cover,
     * or at the end.
     */
    private void addCoverPicture(Doc doc, int first) {
        // Runs only when the range starts after page 1, since page 1's pictures are already placed
        // otherwise.
        if (first <= 1) return;
        PictureFinder.Picture hit = null; Doc.Block anchor = null;
        boolean found = false;
        for (Doc.Block b : doc.blocks) {
            String t = b.text();
            if (!t.contains("封面")) continue;
            // The anchor is the first non-question block mentioning the cover. A later one that
            // also holds 图片描述 replaces it. Questions still set found.
            if (!b.t.equals("q") && (anchor == null || t.contains("图片描述"))) anchor = b;
            found = true;
        }
        if (!found) return;
        List<PictureFinder.Picture> pics;
        try { pics = PictureFinder.find(pdf, 1, 1); }
        catch (IOException | RuntimeException e) { return; }
        // The largest picture by area wins, and on a tie the first one found is kept.
        for (PictureFinder.Picture p : pics) if (hit == null
                || (p.bottom - p.top) * (p.right - p.left)
                  > (hit.bottom - hit.top) * (hit.right - hit.left)) hit = p;
        if (hit == null) return;
        Doc.Block img = new Doc.Block("img");
        img.img = "cover.jpg";
        img.page = 1;
        doc.images.put(img.img, hit.jpeg);
        // The cover picture goes before the anchor, or at the end when only questions mention the
        // cover. It has no position of its own, only page 1.
        int at = anchor != null ? doc.blocks.indexOf(anchor) : doc.blocks.size();
        doc.blocks.add(at, img);
    }

    /**
     * One token of the stream. text is a single glyph or a segmented word, glyph is its first
     * glyph, and pinyin is filled only for Han tokens.
     */
    private static final class Token {
        String text; boolean han; Glyph glyph; String style;
        String pinyin = "";
        int pyWord = -1;   // pinyin layer: index of the word above, or -1
        Token(String t, boolean h, Glyph g) { text = t; han = h; glyph = g; style = g.style(); }
    }

    /**
     * Tokens of one role in stream order. indent marks a body run that starts at an indented line,
     * and role may be changed later by assemble.
     */
    private static final class Run {
        String role; List<Token> toks = new ArrayList<>(); String number = "";
        boolean indent;
        Run(String r) { role = r; }
        String text() { StringBuilder sb = new StringBuilder(); for (Token t : toks) sb.append(t.text); return sb.toString(); }
        Glyph first() { return toks.get(0).glyph; }
    }

    /**
     * One pinyin word: its text, its horizontal span, and the baseline, size and page of its first
     * glyph.
     */
    private static final class PWord { String text; float left, right, baseline, size; int page; }

    /**
     * Opens the file, parses the requested pages and closes it. The last page is clamped to the
     * page count, so asking for page 999 of a 40-page file parses up to page 40, but the first
     * page is used as given.
     */
    public static Doc parseFile(File file, int first, int last, Cedict dict) throws IOException {
        try (PDDocument pdf = PDDocument.load(file)) {
            JournalParser p = new JournalParser(pdf, dict);
            return p.parse(first, Math.min(last, p.pageCount()), file.getName());
        }
    }
}
