/*
 * Lists the books the program knows, each as a pair of PDF file names, one Chinese and one
 * English, found in the books folder. Book turns those names into files under Library.books() and
 * reports whether each file exists; of maps any file name back to its Book without regard to case;
 * names lists every file name for display.
 */
package jce;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The books this program reads: a Chinese PDF and its English twin, side
 * by side in the books folder.
 */
public final class BookList {

    public static final class Book {
        /** What the book is called, in English; the Chinese title as printed. */
        public final String title;
        public final String chineseTitle;
        /** File names in the books folder. */
        public final String chinesePdf;
        public final String englishPdf;

        /**
         * Package-private, so books are defined only in ALL.
         */
        Book(String title, String chineseTitle, String chinesePdf, String englishPdf) {
            this.title = title;
            this.chineseTitle = chineseTitle;
            this.chinesePdf = chinesePdf;
            this.englishPdf = englishPdf;
        }

        /**
         * The file is resolved against the books folder on each call, so a change to that folder
         * is picked up without rebuilding the list.
         */
        public File chinese() { return new File(Library.books(), chinesePdf); }
        public File english() { return new File(Library.books(), englishPdf); }

        public boolean hasChinese() { return chinese().isFile(); }
        public boolean hasEnglish() { return english().isFile(); }

        @Override public String toString() { return title + "  " + chineseTitle; }
    }


    /**
     * Fixed at one book; the list cannot be changed after the class loads.
     */
    public static final List<Book> ALL = Collections.unmodifiableList(Arrays.asList(
            new Book("Enjoy Life Forever!", "永远享受美好的生命",
                     "lff_CHS.pdf", "lff_E.pdf")));

    private BookList() { }


    /** Finds the book a file belongs to, whichever side it is on. */
    public static Book of(String fileName) {
        // The name is compared with both sides case-insensitively, so LFF_E.PDF finds the same
        // book as lff_E.pdf; null means no book owns the name.
        for (Book b : ALL) {
            if (b.chinesePdf.equalsIgnoreCase(fileName)) return b;
            if (b.englishPdf.equalsIgnoreCase(fileName)) return b;
        }
        return null;
    }

    public static boolean isEnglish(Book b, String fileName) {
        return b.englishPdf.equalsIgnoreCase(fileName);
    }

    /**
     * Every book gives both of its names, Chinese first, all separated by commas; for the one
     * entry this returns "lff_CHS.pdf, lff_E.pdf".
     */
    public static String names() {
        StringBuilder sb = new StringBuilder();
        for (Book b : ALL) {
            sb.append(sb.length() == 0 ? "" : ", ")
              .append(b.chinesePdf).append(", ").append(b.englishPdf);
        }
        return sb.toString();
    }
}
