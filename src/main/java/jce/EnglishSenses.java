/*
 * Replaces a word's dictionary gloss with another of its senses when that sense clearly fits the
 * English shown beside the word better. apply gathers the English of each block, from the block
 * itself for books or through EnglishParser for other documents, reduces it to stems, and scores
 * every sense of each uncommon word against the blocks where the word occurs, relative to the page
 * as a whole. stems and stem make up the shared suffix stripping; meaningStems reuses them to give
 * each token the stems of all its meanings.
 */
package jce;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jce.dict.Cedict;
import jce.model.Doc;
import jce.pdf.EnglishParser;

/**
 * Picks, for each word of a document, the dictionary sense that best
 * matches the English of the blocks it appears in.
 */
public final class EnglishSenses {

    /** Words whose dictionary count reaches this keep their gloss. */
    static final int COMMON = 40;

    /** English words that carry no meaning for matching. */
    private static final Set<String> STOP = new HashSet<>(Arrays.asList((
            "to a an the of be is are was were been being it its in on at by "
          + "for with from into onto as and or but not no sb sth sb's sth's "
          + "one one's oneself someone something somebody etc this that these "
          + "those than so such up out off over under about very more most "
          + "much many some any all each other also just only how what who "
          + "whom which when where why whether if did do does done have has "
          + "had can could will would shall should may might must now then "
          + "like same ever once too well time way thing things kind sort "
          + "get got make made give take put go").split(" ")));


    private EnglishSenses() { }


    /** @return how many glosses were replaced. */
    public static int apply(Doc doc, Cedict cedict) {
        // Returns 0 when there is nothing to change, so callers can use the count directly.
        if (doc == null || cedict == null) return 0;

        /* A book carries its English in each block; other documents look
         * it up. */
        boolean alignedBooks = "book".equals(doc.kind);
        if (!alignedBooks && doc.english.isEmpty()) return 0;

        List<Set<String>> eng = new ArrayList<>();
        List<Doc.Block> used = new ArrayList<>();
        for (Doc.Block b : doc.blocks) {
            String en = alignedBooks ? b.en : EnglishParser.lookup(doc.english, EnglishParser.key(b, doc));
            if (en != null && !en.isEmpty()) { eng.add(stems(en)); used.add(b); }
        }
        if (used.isEmpty()) return 0;

        /* For each word not edited by hand, the English of every block it
         * occurs in. */
        Map<String, List<Set<String>>> occurrences = new HashMap<>();
        for (int i = 0; i < used.size(); i++) {
            for (Doc.Tok t : used.get(i).toks) {
                // Single-character words and words with a hand-edited gloss are never touched.
                if (!t.word || t.w.length() < 2) continue;
                if (doc.glossEdits.containsKey(t.w)) continue;
                occurrences.computeIfAbsent(t.w, k -> new ArrayList<>()).add(eng.get(i));
            }
        }

        int replaced = 0;
        for (Map.Entry<String, List<Set<String>>> e : occurrences.entrySet()) {
            String w = e.getKey();

            // Very common words, and words with fewer than two senses, keep their gloss.
            if (cedict.count(w) >= COMMON) continue;
            List<String> senses = cedict.senses(w);
            if (senses.size() < 2) continue;

            String now = doc.gloss.containsKey(w) ? doc.gloss.get(w) : cedict.gloss(w);
            double keep = score(now, e.getValue(), eng);

            String best = now;
            double bestScore = keep;
            for (String s : senses) {
                if (s.contains("?") || s.contains("...") || s.contains("\u2026")) continue;
                double sc = score(s, e.getValue(), eng);
                // The small margin means a tie keeps the current gloss or the earlier sense.
                if (sc > bestScore + 1e-9) { best = s; bestScore = sc; }
            }
            if (best.equals(now)) continue;

            /* Only a clear, sufficiently better match replaces the gloss. */
            if (bestScore < 0.75) continue;
            if (bestScore < keep + 0.5) continue;

            doc.gloss.put(w, best);
            replaced++;
        }
        return replaced;
    }

    /**
     * How well a sense fits the English of the word's occurrences, minus
     * the fit that would be expected from the page as a whole.
     */
    static double score(String sense, List<Set<String>> occurrences, List<Set<String>> page) {
        List<String> ws = new ArrayList<>();
        for (String t : sense.toLowerCase().split("[^a-z']+")) {
            if (t.isEmpty() || STOP.contains(t)) continue;
            String s = stem(t);
            // Stems shorter than two letters are dropped here, though stems() keeps them.
            if (s.length() >= 2) ws.add(s);
        }
        if (ws.isEmpty()) return 0;

        double fit = 0;
        for (Set<String> occ : occurrences) fit += fit(ws, occ);
        double pageFit = 0;
        for (Set<String> line : page) pageFit += fit(ws, line);

        // Subtracting the page average stops a sense from scoring well merely because its words
        // appear everywhere on the page.
        return fit - occurrences.size() * pageFit / page.size();
    }

    /** Share of the sense's words found in the line, if at least half are;
     *  otherwise 0. */
    private static double fit(List<String> ws, Set<String> line) {
        int n = 0;
        for (String w : ws) if (line.contains(w)) n++;
        // For three sense words, two found gives 0.67 but one found gives 0, because one is less
        // than half.
        return (n > 0 && n * 2 >= ws.size()) ? (double) n / ws.size() : 0;
    }

    /**
     * For each line of tokens, the stems of each word's gloss together
     * with those of all its dictionary senses.
     */
    public static List<List<Set<String>>> meaningStems(List<List<Doc.Tok>> lines,
                                                       Doc doc, Cedict dict) {
        List<List<Set<String>>> out = new ArrayList<>();
        for (List<Doc.Tok> line : lines) {
            List<Set<String>> row = new ArrayList<>();
            for (Doc.Tok t : line) {
                if (!t.word) continue;
                // Non-word tokens are skipped and empty meanings are dropped, so the positions in
                // a row do not line up with the token positions in its line.
                Set<String> meaning = stems(doc.glossOf(t.w));
                if (dict != null) {
                    // The dictionary gloss is used only when the document gives no gloss; all
                    // senses are added in every case.
                    if (meaning.isEmpty()) {
                        meaning.addAll(stems(dict.gloss(t.w)));
                    }
                    for (String s : dict.senses(t.w)) meaning.addAll(stems(s));
                }
                if (!meaning.isEmpty()) row.add(meaning);
            }
            out.add(row);
        }
        return out;
    }

    /**
     * Stop words are left out, and a stem of any length is kept.
     */
    public static Set<String> stems(String text) {
        Set<String> out = new HashSet<>();
        for (String t : text.toLowerCase().split("[^a-z']+")) {
            if (t.isEmpty() || STOP.contains(t)) continue;
            out.add(stem(t));
        }
        return out;
    }

    /** A crude suffix stripper, enough to match inflected forms of the
     *  same English word. */
    static String stem(String w) {
        // Example: both loving ("ing") and love (final "e") become lov; cities gives cit, because
        // "ities" would leave only one letter.
        if (w.endsWith("'s")) w = w.substring(0, w.length() - 2);
        for (String suf : new String[] { "ities", "ity", "ing", "ied", "ies", "ed", "ly", "es", "s", "y" }) {
            // Only the first suffix that leaves at least three letters is removed, so the order of
            // the list decides the result.
            if (w.endsWith(suf) && w.length() - suf.length() >= 3) {
                w = w.substring(0, w.length() - suf.length());
                break;
            }
        }
        if (w.endsWith("e") && w.length() > 3) w = w.substring(0, w.length() - 1);
        return w;
    }
}
