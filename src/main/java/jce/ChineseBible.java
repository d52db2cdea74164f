/*
 * Finds the Chinese Bible PDF and supplies its parsed verse index, keeping one copy in memory and
 * another gzipped beside the PDF. get first tries the index in memory, then the cached file, and
 * only then parses the PDF and writes the cache. ready and get share the class lock, so ready
 * waits while a parse is running.
 */
package jce;

import com.tom_roush.pdfbox.pdmodel.PDDocument;

import java.io.File;
import java.util.Arrays;

import jce.model.BibleIndex;
import jce.pdf.BibleParser;

/**
 * The Chinese Bible PDF in the bibles folder and its parsed index, which
 * is cached beside the PDF.
 */
public final class ChineseBible {

    public interface Progress {
        void page(int done, int total);
    }

    /**
     * The last index loaded or built; get checks its size and source name against the current PDF
     * before handing it out.
     */
    private static BibleIndex index;

    private ChineseBible() { }


    /** The Bible chosen in the settings if it lies in the bibles folder,
     *  otherwise the first NWT CHS PDF found there. */
    public static File pdf() {
        File f = Settings.biblePdf();
        // The setting counts only when the file sits directly in the bibles folder; otherwise the
        // folder is searched.
        if (f != null && f.isFile() && Library.bibles().equals(f.getParentFile())) return f;

        File[] a = Library.bibles().listFiles((dir, name) -> {
            String u = name.toUpperCase();
            return u.endsWith(".PDF") && u.contains("NWT") && u.contains("CHS");
        });
        if (a == null || a.length == 0) return null;
        // Sorting makes the choice stable: the alphabetically first file whose name contains NWT
        // and CHS.
        Arrays.sort(a);
        return a[0];
    }

    /** Where the index of the given PDF is cached. */
    public static File indexFile(File pdf) {
        // Only a lowercase ".pdf" suffix is removed, so Bible.pdf is cached as Bible.index.gz.
        return new File(Library.bibles(),
                pdf.getName().replaceAll("\\.pdf$", "") + ".index.gz");
    }

    /** Whether an index is loaded or cached for the current PDF, without
     *  parsing anything. */
    public static boolean ready() {
        synchronized (ChineseBible.class) {
            File f = pdf();
            if (f == null) return false;
            // Checks size only and does not parse; a cache file on disk is assumed to be usable.
            if (index != null && index.sourceSize == f.length()) return true;
            return indexFile(f).isFile();
        }
    }

    /** May parse the whole PDF, which is slow, so call it off the UI
     *  thread. */
    public static synchronized BibleIndex get(Progress p) throws Exception {
        File f = pdf();
        if (f == null) return null;
        if (index != null && index.sourceSize == f.length() && f.getName().equals(index.source)) {
            return index;
        }

        File cache = indexFile(f);
        if (cache.isFile()) {
            try {
                BibleIndex b = BibleIndex.load(cache);
                // A cached index is accepted only if it was built from a file of the same size and
                // holds more than 1000 verses; any load error falls through to a fresh parse.
                if (b.sourceSize == f.length() && b.verses.size() > 1000) return index = b;
            } catch (Exception ignored) { /* rebuilt below */ }
        }

        int pages;
        // The PDF is opened once just to count its pages, so each progress call can report the
        // total along with the pages done.
        try (PDDocument d = PDDocument.load(f)) {
            pages = d.getNumberOfPages();
        }
        BibleIndex b = BibleParser.parse(f, p == null ? null : c -> p.page(c, pages));
        // A cache that can't be written is left for the next start; the index is kept anyway.
        try { b.save(cache); } catch (Exception e) { /* parsed again next start */ }
        return index = b;
    }
}
