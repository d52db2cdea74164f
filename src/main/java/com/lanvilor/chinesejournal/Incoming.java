/*
 * Takes files the user picks through the content resolver and copies them into the library. addPdf
 * checks the file's opening bytes and cleans its name. It then either files the PDF as a listed
 * book or runs the Bible and journal rules in check before copying, and it may make a Chinese
 * Bible the Bible setting. Every copy goes through a sibling temporary file. Backup and restore
 * stage a zip in the app's cache under a fixed name and delete it when done.
 */
package com.lanvilor.chinesejournal;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.IOException;

import jce.Backup;
import jce.BookList;
import jce.Library;
import jce.Settings;

/** PDFs and backups chosen from outside the app: checks a PDF against the kind the
 * user chose and its file name, and copies it into the library folder it belongs in.
 *
 * A PDF whose name matches a listed book can only be added as a book; any other
 * PDF is a journal or a Bible, told apart by its name. */
final class Incoming {

    private Incoming() {}

    /** Thrown when a file can't be added; the message says why and what to do next. */
    static final class Refused extends IOException {
        Refused(String message) { super(message); }
    }

    /** The kind of file the user chose to add. */
    static final int JOURNAL = 0, BIBLE = 1, BOOK = 2;

    /**
     * What addPdf added; book and chineseBook are set after construction, and only for listed
     * books.
     */
    static final class Added {
        final File file;
        final boolean bible;          // the PDF added was a Bible
        final boolean chineseJournal; // the PDF added was a Chinese journal
        final boolean scriptureBible; // this Chinese Bible became the Bible setting
        boolean book;                 // a listed book was added
        boolean chineseBook;          // ...as its Chinese half (else the English one)
        Added(File file, boolean bible, boolean chineseJournal, boolean scriptureBible) {
            this.file = file;
            this.bible = bible;
            this.chineseJournal = chineseJournal;
            this.scriptureBible = scriptureBible;
        }
    }

    /** Put one PDF in its library folder per the rules in the class comment. */
    static Added addPdf(Context c, Uri uri, int kind) throws IOException {
        android.content.ContentResolver cr = c.getContentResolver();
        // The provider's name is reduced to its last path segment before any check, and every
        // refusal message uses this cleaned name.
        String name = safeName(displayName(c, uri));
        // Anything added must start like a PDF, whatever it's called.
        if (!isPdf(cr, uri)) {
            throw new Refused(name + " isn't a PDF file.\nPlease try again.");
        }
        // Applied before the book lookup, so a file picked without the extension is looked up and
        // stored with ".pdf".
        if (!name.toLowerCase().endsWith(".pdf")) name += ".pdf";
        // A PDF whose name matches a listed book can only be added as that book.
        // Whether it's the Chinese or the English half comes from its name.
        BookList.Book book = BookList.of(name);
        // A name match overrides the chosen kind: choosing Book for an unlisted name, or Journal
        // or Bible for a listed one, is refused.
        if (kind == BOOK || book != null) {
            if (book == null) throw new Refused(name + " isn't one of the books this app reads.\n\n"
                + "The books it reads: " + BookList.names() + ".\nPlease try again.");
            if (kind != BOOK) throw new Refused(name + " is a book, not a "
                + (kind == BIBLE ? "Bible" : "journal") + ". Choose Book.\nPlease try again.");
            boolean english = BookList.isEnglish(book, name);
            // The English half is refused until the Chinese half exists.
            if (english && !book.hasChinese())
                throw new Refused("Please add the Chinese book first: " + book.chinesePdf
                    + ".\nThen add " + book.englishPdf + ".");
            File dest = english ? book.english() : book.chinese();
            copy(cr, uri, dest);
            Added added = new Added(dest, false, false, false);
            added.book = true;
            added.chineseBook = !english;
            return added;
        }
        boolean bible = kind == BIBLE;
        // Matched case-insensitively anywhere in the name.
        boolean nwt = name.toLowerCase().contains("nwt");
        // The chosen kind must match the file's name.
        check(name, bible, nwt);
        // A file of the same name already there is overwritten, since copy replaces existing
        // files.
        File dir = nwt ? Library.bibles() : Library.articles();
        File dest = new File(dir, name);
        copy(cr, uri, dest);
        String upper = name.toUpperCase();
        boolean first = false;
        // Bibles need "CHS" anywhere in the name, while journals need "_CHS".
        if (nwt && upper.contains("CHS")) {
            // A Chinese Bible becomes the Bible setting unless one already set
            // is a file in the bibles folder.
            File current = Settings.biblePdf();
            // The setting is replaced when it is unset, no longer a file, or a file outside the
            // bibles folder.
            if (current == null || !current.isFile()
                    || !Library.bibles().equals(current.getParentFile())) {
                Settings.setBiblePdf(dest);
                first = true;
            }
        }
        // chineseJournal is false for every Bible; scriptureBible is true only when the setting
        // was just changed.
        return new Added(dest, nwt,
                !nwt && upper.contains("_CHS"), first);
    }

    /** The chosen kind and the file's name must agree, and a PDF can't enter
     * ahead of what it needs (Chinese before English; the Chinese Bible before
     * the English one). */
    private static void check(String name, boolean bibleSlot, boolean nwt) throws Refused {
        // The chosen slot must match "nwt" in the name both ways before the order rules apply.
        if (bibleSlot && !nwt) throw new Refused(name + " isn't a Bible: a Bible's file name has"
            + " \"nwt\" in it (for example nwt_CHS.pdf).\nPlease try again.");
        if (!bibleSlot && nwt) throw new Refused(name + " is a Bible, not a journal (its name has"
            + " \"nwt\" in it).\nPlease try again.");
        String upper = name.toUpperCase();
        if (nwt) {
            // A Chinese Bible always passes; an English one needs a PDF in the bibles folder whose
            // upper-cased name has both NWT and CHS.
            boolean ready = upper.contains("CHS")
                    || has(Library.bibles(), f -> f.contains("NWT") && f.contains("CHS"));
            if (!ready) throw new Refused(name + " is the English Bible. You can't add the English"
                + " Bible until the Chinese Bible (nwt_CHS.pdf) is in.\nPlease add the Chinese Bible first.");
        } else if (!upper.contains("_CHS")) {
            // an English journal needs its own Chinese journal
            String month = jce.pdf.EnglishParser.monthOf(name);
            // Passes when a Chinese journal in the articles folder maps to exactly this name, or,
            // when no month was found, when any Chinese journal is there.
            boolean ready = has(Library.articles(), f -> f.contains("_CHS")
                            && name.equalsIgnoreCase(jce.pdf.EnglishParser.englishNameFor(f)))
                    || (month == null && has(Library.articles(), f -> f.contains("_CHS")));
            if (!ready) throw new Refused(name + " is an English journal. You can't add the English"
                + " journal until its Chinese journal" + (month != null ? " (" + month + ")" : "")
                + " is in.\nPlease add the Chinese journal first.");
        }
    }

    /**
     * Names are upper-cased before the test, so predicates must compare upper-case text; only .PDF
     * files count, and an unreadable folder yields false.
     */
    private static boolean has(File dir, java.util.function.Predicate<String> test) {
        String[] names = dir.list();
        if (names == null) return false;
        for (String f : names) {
            String u = f.toUpperCase();
            if (u.endsWith(".PDF") && test.test(u)) return true;
        }
        return false;
    }

    /** The opening bytes every PDF carries: %PDF */
    private static boolean isPdf(android.content.ContentResolver cr, Uri uri) throws IOException {
        try (java.io.InputStream in = open(cr, uri)) {
            byte[] head = new byte[5];
            int n = 0;
            // read may return fewer bytes than asked, so it loops until five bytes arrive or the
            // stream ends; files shorter than four bytes fail.
            while (n < head.length) {
                int k = in.read(head, n, head.length - n);
                if (k <= 0) break;
                n += k;
            }
            return n >= 4 && head[0] == '%' && head[1] == 'P' && head[2] == 'D' && head[3] == 'F';
        }
    }

    /** Write a backup of the library to a user-chosen file. The backup is built
     * in the app's cache first and only then copied out. */
    static Backup.Result backUp(Context c, Uri to,
                                java.util.function.IntConsumer progress) throws IOException {
        // A fixed name in the cache, deleted in finally whether the write or the copy out fails.
        File zip = new File(c.getCacheDir(), "backup.zip");
        try {
            Backup.Result r = Backup.write(Library.home(), zip, progress);
            // "wt" opens the target for writing and truncates what was there.
            try (java.io.OutputStream out = c.getContentResolver().openOutputStream(to, "wt")) {
                if (out == null) throw new IOException("Couldn't write to the chosen place.");
                java.nio.file.Files.copy(zip.toPath(), out);
            }
            return r;
        } finally {
            zip.delete();
        }
    }

    /** Check that the chosen file is a backup, then restore it (see {@link Backup}). */
    static Backup.Result restore(Context c, Uri from,
                                 java.util.function.IntConsumer progress) throws IOException {
        // Backup works on a File, so the picked file is copied to the cache first; the refusal
        // names it by its raw display name.
        File zip = new File(c.getCacheDir(), "restore.zip");
        try {
            copy(c.getContentResolver(), from, zip);
            if (!Backup.isBackup(zip)) throw new Refused(displayName(c, from)
                + " isn't a backup made with Back up.\nPlease choose another file.");
            return Backup.restore(zip, Library.home(), progress);
        } finally {
            zip.delete();
        }
    }

    /** The chosen file's name as the provider reports it. */
    static String displayName(Context c, Uri uri) {
        try (Cursor cur = c.getContentResolver().query(
                uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            // Any query failure or missing row falls back to the Uri's last path segment, then to
            // "file".
            if (cur != null && cur.moveToFirst() && !cur.isNull(0)) return cur.getString(0);
        } catch (Exception ignored) {
        }
        String seg = uri.getLastPathSegment();
        return seg == null || seg.isEmpty() ? "file" : seg;
    }

    private static String safeName(String name) {
        // Backslashes count as separators and only the last segment is kept, so a name like
        // a\b/c:d.pdf becomes c_d.pdf.
        name = name.replace('\\', '/');
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[:*?\"<>|\\p{Cntrl}]", "_").trim();
        // Names that end up empty, "." or ".." become "file.pdf".
        return name.isEmpty() || name.equals(".") || name.equals("..") ? "file.pdf" : name;
    }

    private static java.io.InputStream open(android.content.ContentResolver cr, Uri uri) throws IOException {
        java.io.InputStream in = cr.openInputStream(uri);
        if (in == null) throw new IOException("Couldn't open " + uri);
        return in;
    }

    /** Copy to a sibling file first, then move it into place, so the library file
     * never shows half-written. */
    private static void copy(android.content.ContentResolver cr, Uri uri, File dest) throws IOException {
        // The temporary sits beside dest, so the move stays in one folder; after a successful move
        // the delete in finally finds nothing, after a failure it removes the partial copy.
        File tmp = new File(dest.getPath() + ".copying");
        try (java.io.InputStream in = open(cr, uri)) {
            java.nio.file.Files.copy(in, tmp.toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            java.nio.file.Files.move(tmp.toPath(), dest.toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } finally {
            tmp.delete();
        }
    }
}
