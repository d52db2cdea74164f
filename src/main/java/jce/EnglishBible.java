/*
 * Finds the English Bible PDF and supplies its parsed verse index, kept in memory and cached
 * gzipped beside the PDF. get loads or builds the index under the class lock while the parser's
 * callback writes the percentage to a volatile field, so percent and ready can be read from other
 * threads without waiting on the lock.
 */
package jce;

import java.io.File;
import java.util.Arrays;

import jce.model.BibleIndex;
import jce.pdf.EnglishBibleParser;

/**
 * The English Bible PDF in the bibles folder and its parsed index, which
 * is cached beside the PDF.
 */
public final class EnglishBible {

    /**
     * Volatile so that ready can read it without the lock that get holds while parsing.
     */
    private static volatile BibleIndex index;
    /** Parse progress in percent, or -1 when no parse is running. */
    private static volatile int reading = -1;

    private EnglishBible() { }


    /** The English Bible in the bibles folder: NWT_E.* if present,
     *  otherwise the first non-Chinese NWT PDF. */
    public static File pdf() {
        File[] a = Library.bibles().listFiles((dir, name) -> {
            String u = name.toUpperCase();
            return u.endsWith(".PDF") && u.contains("NWT") && !u.contains("CHS");
        });
        if (a == null || a.length == 0) return null;
        Arrays.sort(a);

        // A file whose name starts with NWT_E. wins over the alphabetical first choice.
        for (File f : a) if (f.getName().toUpperCase().startsWith("NWT_E.")) return f;
        return a[0];
    }

    /** Loads the cached index, or parses the PDF and caches the result. */
    public static BibleIndex get() throws Exception {
        synchronized (EnglishBible.class) {
            File f = pdf();
            if (f == null) return null;
            if (index != null && index.source.equals(f.getName())
                              && index.sourceSize == f.length()) {
                return index;
            }

            File cache = new File(Library.bibles(),
                    f.getName().replaceAll("(?i)\\.pdf$", "") + ".index.gz");
            if (cache.isFile()) {
                try {
                    BibleIndex b = BibleIndex.load(cache);
                    // Both name and size have to match, so a renamed or replaced PDF is parsed
                    // again.
                    if (b.source.equals(f.getName()) && b.sourceSize == f.length()) {
                        return index = b;
                    }
                } catch (Exception e) { /* parsed again below */ }
            }

            reading = 0;
            try {
                BibleIndex b = EnglishBibleParser.parse(f, p -> reading = p);
                /* A failed write only means parsing again next time. */
                try { b.save(cache); } catch (Exception e) { /* read again */ }
                return index = b;
            } finally {
                // Reset even when parsing throws, so percent never sticks at a stale value.
                reading = -1;
            }
        }
    }

    /**
     * Only an index already in memory counts here; a cached file on disk does not until get has
     * loaded it.
     */
    public static boolean ready() {
        BibleIndex b = index;
        File f = pdf();
        return b != null && f != null && b.source.equals(f.getName()) && b.sourceSize == f.length();
    }

    /** -1 when no parse is running. */
    public static int percent() { return reading; }
}
