/*
 * Finds scripture references in token text, records each one as a Doc.Ref, and stamps every
 * covered token with that ref's index. link joins the token texts and keeps a map from characters
 * back to tokens. It matches REF for a reference that starts with a book name, then greedily
 * matches CONT right after it for ；-separated specs in the same book. makeRef parses the chapter
 * and verses and checks the chapter against BibleBooks; verses expands the ranges.
 */
package jce.pdf;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jce.dict.BibleBooks;
import jce.model.Doc;

/**
 * Tag scripture references so a tap jumps to the chapter: a book name from
 * BibleBooks followed by a chapter and optional verses, plus ；-separated
 * continuations in the same book.
 */
public final class RefFinder {
    private RefFinder() {}

    // chapter:verse separator: ASCII, full-width or ratio colon.
    private static final String C = "\\s*[:\uff1a\u2236]\\s*";
    /**
     * The lookahead stops a longer digit run such as 1234 from matching as 123.
     */
    private static final String N = "\\d{1,3}(?!\\d)";
    // Verse spec: 5 | 5-7 | 5,7 | 5,7-9 | 1-3,7 — the full-width comma counts
    // as a comma, and -, en dash, em dash and non-breaking hyphen as dashes.
    private static final String V = N + "(?:\\s*[-\u2013\u2014\u2011]\\s*" + N + ")?(?:\\s*[,\uff0c]\\s*" + N + "(?:\\s*[-\u2013\u2014\u2011]\\s*" + N + ")?)*";

    // group1 = book; then either chapter (2) : verses (3), or a bare number
    // spec (4).
    private static final Pattern REF = Pattern.compile(
            "(" + BibleBooks.alternation() + ")\\s*"
          + "(?:(" + N + ")" + C + "(" + V + ")"
          + "|(" + V + "))");
    // ；-continuation: same-book next chapter/verse
    private static final Pattern CONT = Pattern.compile(
            "\\s*；\\s*(?:(" + N + ")" + C + "(" + V + ")|(" + V + "))");

    /** Tag every ref in every block of the document. */
    public static void link(Doc doc) {
        // Each block is linked on its own, so refs never span blocks, but doc.refs is shared, so
        // ref indices are unique across the whole document.
        for (Doc.Block b : doc.blocks) link(doc, b.toks);
    }

    /** Build the joined string and index map, match on that, and stamp r on every token a ref spans. */
    public static void link(Doc doc, List<Doc.Tok> toks) {
        StringBuilder sb = new StringBuilder();
        // Holds one entry per character of sb, so origin.get(k) is the token that contains
        // character k.
        List<Integer> origin = new ArrayList<>(); // sb index -> tok index
        for (int i = 0; i < toks.size(); i++) {
            String w = toks.get(i).w;
            sb.append(w);
            for (int k = 0; k < w.length(); k++) origin.add(i);
        }
        String s = sb.toString();
        Matcher m = REF.matcher(s);
        int p = 0;
        // Searching from p, the end of the last ref or continuation, keeps matches from
        // overlapping.
        while (m.find(p)) {
            int book = BibleBooks.number(m.group(1));
            p = m.end();
            Doc.Ref ref = makeRef(book, m.group(2), m.group(3), m.group(4), m.group());
            // A rejected match still moves p past its end, so the numbers it consumed are not
            // tried again as another ref.
            if (ref == null) continue;
            mark(doc, toks, origin, m.start(), m.end(), ref);

            // same-book continuation
            Matcher cm = CONT.matcher(s);
            // Each continuation must start exactly at p, so only an unbroken run of ；-joined specs
            // counts; the first gap or rejected spec ends the run.
            while (cm.find(p)) {
                if (cm.start() != p) break;
                // The label is the book's ZH entry plus the spec with its leading ； and spaces
                // removed.
                Doc.Ref cr = makeRef(book, cm.group(1), cm.group(2), cm.group(3), BibleBooks.ZH[book-1]
                        + s.substring(cm.start(), cm.end()).replaceFirst("^\\s*；\\s*", ""));
                if (cr == null) break;
                int from = cm.start(); // skip the ； separator and spaces
                while (from < cm.end()
                        && (s.charAt(from) == '；' || Character.isWhitespace(s.charAt(from)))) from++;
                mark(doc, toks, origin, from, cm.end(), cr);
                p = cm.end();
            }
        }
    }

    private static Doc.Ref makeRef(int book, String ch, String v, String bare, String label) {
        if (book < 1) return null;
        Doc.Ref ref = new Doc.Ref();
        // Whitespace is stripped, so "Book 3 : 5" and "Book3:5" give the same label.
        ref.book = book; ref.label = label.replaceAll("\\s+", "");
        // For a single-chapter book a bare spec is read as verses in chapter 1. Otherwise it is a
        // chapter and only its leading digits count, so "3-5" becomes chapter 3 with verses left
        // unset.
        if (ch != null) { ref.chapter = Integer.parseInt(ch); ref.verses = verses(v); }
        else if (BibleBooks.singleChapter(book)) { ref.chapter = 1; ref.verses = verses(bare); }
        else { ref.chapter = Integer.parseInt(bare.replaceAll("[^0-9].*$", "")); }
        if (ref.chapter < 1 || ref.chapter > BibleBooks.CHAPTERS[book - 1]) return null; // out-of-range chapter never tags
        return ref;
    }

    // "5,7-9" -> [5,7,8,9]; at most 200 verses per range
    static List<Integer> verses(String v) {
        List<Integer> out = new ArrayList<>();
        // Example: "5,7-9" splits into "5" and "7-9", which yield 5, then 7, 8 and 9. A reversed
        // range such as 9-7 adds nothing because lo > hi.
        for (String part : v.replaceAll("\\s+", "").split("[,\uff0c]")) {
            if (part.isEmpty()) continue;
            String[] rg = part.split("[-\u2013\u2014\u2011]");
            int lo = Integer.parseInt(rg[0]);
            int hi = rg.length > 1 ? Integer.parseInt(rg[1]) : lo;
            for (int x = lo; x <= hi && x - lo < 200; x++) out.add(x);
        }
        return out;
    }

    /** Add the ref and set the r of every token the span covers to its index. */
    private static void mark(Doc doc, List<Doc.Tok> toks, List<Integer> origin, int start, int end, Doc.Ref ref) {
        // ri is the index the ref gets once it is added. Any earlier r on the covered tokens is
        // overwritten, and last keeps each token from being set more than once.
        int ri = doc.refs.size(), last = -1;
        doc.refs.add(ref);
        for (int k = start; k < end; k++) {
            int ti = origin.get(k);
            if (ti != last) { toks.get(ti).r = ri; last = ti; }
        }
    }
}
