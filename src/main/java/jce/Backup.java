/*
 * Copies every regular file under the library folder into a single zip and puts them back from it.
 * write walks the folder, sums the file sizes for progress, and writes a marker entry followed by
 * each file under its path relative to the library, into a ".part" file that replaces the target
 * only after the zip is closed. isBackup looks for the marker entry. restore streams the entries
 * into place one at a time, skipping the marker, folder entries and any name that would land
 * outside the library, and measures progress by the compressed bytes that CountingStream has seen.
 * ownSpelling normalises entry names before they are checked and written.
 */
package jce;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.IntConsumer;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Backs up the whole library folder into one zip and restores it from
 * there.
 *
 * The zip carries a marker entry, so a restore can tell a backup from any
 * other zip.
 */
public final class Backup {

    /** Marker entry that identifies a backup zip. */
    private static final String MARK = "chinese-journal-reader-backup.txt";


    private Backup() { }


    /**
     * Totals from one write or restore: the entries counted, their uncompressed bytes, and how
     * many of them have a ".jce" name.
     */
    public static final class Result {
        public int files;
        public long bytes;
        public int studyFiles;
    }


    /**
     * LocalDate.toString gives the ISO year-month-day form, so names made on different days sort
     * by date.
     */
    public static String suggestedName() {
        return "Lanvilor CJR backup " + LocalDate.now() + ".zip";
    }

    /** Zips every regular file under the library folder, reporting progress
     *  as a percentage of the total size. */
    public static Result write(File library, File to, IntConsumer progress) throws IOException {
        Path root = library.toPath();
        List<Path> files = new ArrayList<>();
        // The walk also yields the root and the folders, which the filter drops; the try closes
        // the stream so the directory handles are released.
        try (Stream<Path> s = Files.walk(root)) {
            s.filter(Files::isRegularFile).forEach(files::add);
        }

        // Sizes are read before zipping so progress can be a share of the whole, which needs the
        // total in advance.
        long total = 0;
        for (Path p : files) total += Files.size(p);

        Result r = new Result();
        /* Written beside the target and renamed when the zip is complete,
         * so an interrupted backup never replaces a good one. */
        File tmp = new File(to.getPath() + ".part");
        try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(tmp.toPath()))) {
            // The marker goes in first, so isBackup finds it in the first entry of any zip this
            // method writes.
            z.putNextEntry(new ZipEntry(MARK));
            z.write(("Lanvilor Chinese Journal Reader backup, made "
                     + LocalDate.now() + "\n")
                    .getBytes(StandardCharsets.UTF_8));
            z.closeEntry();

            byte[] buf = new byte[65536];
            for (Path p : files) {
                // Zip entry names use '/', so a Windows path such as Articles\a.jce is stored as
                // Articles/a.jce.
                String name = root.relativize(p).toString().replace('\\', '/');
                z.putNextEntry(new ZipEntry(name));
                try (InputStream in = Files.newInputStream(p)) {
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        z.write(buf, 0, n);
                        r.bytes += n;
                        // For example, with 30 MB in total and 15 MB copied so far, this reports
                        // 50; an empty library has a total of 0 and reports nothing.
                        if (total > 0) progress.accept((int) (r.bytes * 100 / total));
                    }
                }
                z.closeEntry();
                r.files++;
                // Matched on the lower-cased name, so ".JCE" also counts.
                if (name.toLowerCase().endsWith(".jce")) r.studyFiles++;
            }
        } catch (IOException e) {
            /* No partial file is left behind. */
            tmp.delete();
            throw e;
        }
        // Runs only after the try has closed the zip, because the zip's directory is written on
        // close and a file moved earlier would be unreadable.
        Files.move(tmp.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return r;
    }

    /** True if the file is a zip containing the marker entry. */
    public static boolean isBackup(File f) {
        // Reads entries one by one until it meets the marker, so a large zip without the marker is
        // read right to the end before false is returned.
        try (ZipInputStream z = new ZipInputStream(Files.newInputStream(f.toPath()))) {
            ZipEntry e;
            while ((e = z.getNextEntry()) != null) {
                if (e.getName().equals(MARK)) return true;
            }
        } catch (IOException e) { /* Not a zip, or not one we can read. */ }
        return false;
    }

    /** Restores into the library folder, overwriting by name. Files that
     *  are not in the backup are left alone. */
    public static Result restore(File zip, File library, IntConsumer progress) throws IOException {
        // The root is made absolute and normalised so that the startsWith check below compares
        // paths of the same form.
        Path root = library.toPath().toAbsolutePath().normalize();
        Result r = new Result();

        // Progress counts compressed bytes against the zip's size on disk; the floor of 1 avoids
        // dividing by zero for an empty file.
        long total = Math.max(1, zip.length()), read = 0;
        try (InputStream raw = Files.newInputStream(zip.toPath());
             CountingStream cs = new CountingStream(raw);
             ZipInputStream z = new ZipInputStream(cs)) {
            ZipEntry e;
            while ((e = z.getNextEntry()) != null) {
                // Folder entries are not needed, because the parent folders of each file are
                // created just before it is written.
                if (e.isDirectory() || e.getName().equals(MARK)) continue;

                /* Only names that stay inside the library are accepted.
                 * Backslashes are turned into slashes before the check, so
                 * the checked name is the one that is written. */
                String safe = ownSpelling(e.getName());
                // A name such as ../x.txt normalises to a path outside root, fails startsWith and
                // is skipped without an error.
                Path out = root.resolve(safe).normalize();
                if (!out.startsWith(root)) continue;

                Files.createDirectories(out.getParent());
                // The entry is copied to a sibling first, so the existing file is replaced only
                // once the whole entry has been read.
                Path tmp = out.resolveSibling(out.getFileName() + ".restoring");
                // Files.copy reads the ZipInputStream up to the end of the current entry only,
                // because the stream signals end of data at each entry's boundary.
                Files.copy(z, tmp, StandardCopyOption.REPLACE_EXISTING);
                Files.move(tmp, out, StandardCopyOption.REPLACE_EXISTING);

                r.files++;
                // Counts the uncompressed size of the file as written, not the compressed bytes
                // that drive progress.
                r.bytes += Files.size(out);
                if (e.getName().toLowerCase().endsWith(".jce")) r.studyFiles++;

                read = cs.count;
                // Capped at 100, because the count can run slightly past the file length as the
                // reader buffers ahead.
                progress.accept((int) Math.min(100, read * 100 / total));
            }
        }
        return r;
    }

    /** Uses forward slashes and gives the known folder prefixes and the
     *  word list their own capitalisation, whatever case the zip used. */
    static String ownSpelling(String name) {
        String s = name.replace('\\', '/');
        String low = s.toLowerCase(Locale.ROOT);
        // "Articles/jcr/" has to come before "Articles/", since the shorter prefix also matches
        // and would leave the jcr part in whatever case the zip gave it.
        for (String dir : new String[] { "Articles/jcr/", "Articles/",
                                         "Bibles/" }) {
            if (low.startsWith(dir.toLowerCase(Locale.ROOT))) {
                // Only the prefix is respelt; for example, articles/JCR/Foo.jce becomes
                // Articles/jcr/Foo.jce.
                return dir + s.substring(dir.length());
            }
        }
        if (low.equals("my-words.txt")) return "my-words.txt";
        return s;
    }


    /** Counts the compressed bytes read from the zip, for progress. */
    private static final class CountingStream extends FilterInputStream {
        /**
         * Bytes taken from the underlying stream so far, which includes any reading ahead done by
         * ZipInputStream.
         */
        long count;
        CountingStream(InputStream in) { super(in); }
        @Override public int read() throws IOException {
            int b = super.read();
            if (b >= 0) count++;
            return b;
        }
        @Override public int read(byte[] b, int off, int len) throws IOException {
            // An end-of-stream result of -1 and an empty read of 0 add nothing to the count.
            int n = super.read(b, off, len);
            if (n > 0) count += n;
            return n;
        }
    }
}
