/*
 * Converts numbered pinyin into tone-marked text. syllable strips a trailing tone digit, turns
 * u:/v into ü and puts the mark on one vowel by looking that vowel up in MARKS. word renders each
 * syllable through syllable and joins them with apostrophe separators, split breaks a raw line
 * into syllables, and tone reads the digit alone. names and capitalize adjust text that is already
 * rendered, and every method is static and shares only the constant table.
 */
package jce.dict;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Tone-mark rendering of numbered pinyin ("san1 dian3" → "sān diǎn"). */
public final class Pinyin {
    private Pinyin() {}

    // Tone-mark table: each base vowel → regular, then tones 1-4, then neutral.
    private static final String[] MARKS = {
            "a\u0101\u00e1\u01ce\u00e0a", "e\u0113\u00e9\u011b\u00e8e", "i\u012b\u00ed\u01d0\u00eci",
            "o\u014d\u00f3\u01d2\u00f2o", "u\u016b\u00fa\u01d4\u00f9u", "\u00fc\u01d6\u01d8\u01da\u01dc\u00fc",
            "A\u0100\u00c1\u01cd\u00c0A", "E\u0112\u00c9\u011a\u00c8E", "I\u012a\u00cd\u01cf\u00ccI",
            "O\u014c\u00d3\u01d1\u00d2O", "U\u016a\u00da\u01d3\u00d9U", "\u00dc\u01d5\u01d7\u01d9\u01db\u00dc"
    };

    public static String syllable(String raw) {
        if (raw.isEmpty()) return raw;
        char last = raw.charAt(raw.length() - 1);
        // A missing digit counts as tone 5, and a digit outside 1-4 is later dropped without a
        // mark, so "ma0" gives "ma".
        int tone = Character.isDigit(last) ? last - '0' : 5;
        String s = Character.isDigit(last) ? raw.substring(0, raw.length() - 1) : raw;
        // Replacement comes before the vowel search so ü can carry the mark, and every v becomes
        // ü, so "lv4" is marked on ü.
        s = s.replace("u:", "\u00fc").replace("U:", "\u00dc").replace("v", "\u00fc").replace("V", "\u00dc");
        if (tone < 1 || tone > 4) return s;                 // neutral / unknown
        String low = s.toLowerCase(Locale.ROOT);
        // Placement rule: a or e wins if present, then the o of ou, otherwise the last vowel;
        // "gui4" has no a, e or ou, so the backward scan picks i.
        int pos;                                            // target-vowel choice
        if (low.indexOf('a') >= 0) pos = low.indexOf('a');
        else if (low.indexOf('e') >= 0) pos = low.indexOf('e');
        else if (low.contains("ou")) pos = low.indexOf('o');
        else {
            pos = -1;
            for (int i = low.length() - 1; i >= 0; i--) {
                if ("aeiou\u00fc".indexOf(low.charAt(i)) >= 0) { pos = i; break; }
            }
        }
        // A syllable with no vowel, such as "m2", comes back with its digit removed and no mark.
        if (pos < 0) return s;
        // The vowel is read from s, not low, so its case matches a row's first char; index tone
        // (1-4) in that row is the marked form.
        char v = s.charAt(pos);
        for (String row : MARKS) {
            if (row.charAt(0) == v) return s.substring(0, pos) + row.charAt(tone) + s.substring(pos + 1);
        }
        return s;
    }

    /**
     * Same digit rule as syllable but returns the raw number, so "ma0" gives 0 and "ma" gives 5,
     * and callers must range-check it.
     */
    public static int tone(String raw) {
        return raw.isEmpty() ? 5 : (Character.isDigit(raw.charAt(raw.length() - 1)) ? raw.charAt(raw.length() - 1) - '0' : 5);
    }

    /** Word-level render: standard ʼ separators — "Zhōngʼan". */
    public static String word(List<String> syllables) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < syllables.size(); i++) {
            String s = syllable(syllables.get(i));
            if (s.isEmpty()) continue;
            // An apostrophe goes only before a later syllable starting with a, e or o in the
            // listed forms, so ["xi1","an1"] joins with one; skipped empty syllables never trigger
            // it, since out's length is checked rather than i.
            if (out.length() > 0 && "aeo\u0101\u00e1\u01ce\u00e0\u0113\u00e9\u011b\u00e8\u014d\u00f3\u01d2\u00f2AEO".indexOf(s.charAt(0)) >= 0)
                out.append('\u02bc');
            out.append(s);
        }
        return out.toString();
    }

    public static List<String> split(String pinyinLine) {
        List<String> out = new ArrayList<>();
        // Trimming first keeps split from yielding an empty leading token, and the filter drops
        // the single empty token a blank line produces, so "" gives an empty list.
        for (String t : pinyinLine.trim().split("\\s+")) if (!t.isEmpty()) out.add(t);
        return out;
    }

    /** Proper-noun spelling used in display text (Yēhéhuá, not yēhéhuá). */
    public static String names(String text) {
        // Null passes through, and text with no lowercase y cannot hold the lowercase spelling, so
        // it is returned untouched.
        if (text == null || text.indexOf('y') < 0) return text;
        String n = text;
        if (n.indexOf("y\u0113h\u00e9hu\u00e1") < 0) {
            // Decomposed input (base letters plus combining marks) does not match the composed
            // search string, so NFC is tried; on a match the result is the normalized text,
            // otherwise the original comes back unchanged.
            n = Normalizer.normalize(n, Normalizer.Form.NFC);
            if (n.indexOf("y\u0113h\u00e9hu\u00e1") < 0) return text;
        }
        return n.replace("y\u0113h\u00e9hu\u00e1", "Y\u0113h\u00e9hu\u00e1");
    }

    public static String capitalize(String s) {
        if (s == null || s.isEmpty()) return s;
        // Only the first char is uppercased, with the root locale so the result does not depend on
        // the default locale.
        return s.substring(0, 1).toUpperCase(Locale.ROOT) + s.substring(1);
    }
}
