/*
 * Holds imported verse text under "book:chapter:verse" string keys, with the source's name,
 * modification time and size stored beside it. save and load turn the whole object into
 * gzip-compressed UTF-8 JSON with Gson and back, so the public field names are the stored format.
 */
package jce.model;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** The imported biblical text: verse (book, chapter, verse) → text. */
public class BibleIndex {
    public int formatVersion = 1;
    public String source = "";
    public long sourceModified;
    public long sourceSize;
    /** key = book + ":" + chapter + ":" + verse */
    public Map<String, String> verses = new HashMap<>();

    public String verse(int book, int chapter, int verse) {
        // Returns null when the verse is absent; book 40, chapter 5, verse 3 looks up "40:5:3".
        return verses.get(book + ":" + chapter + ":" + verse);
    }

    public int lastVerse(int book, int chapter) {
        int last = 0;
        // Checks verse numbers 1-200 and keeps the highest present, so gaps are tolerated, a
        // chapter with no verses gives 0, and verses above 200 are never seen.
        for (int v = 1; v <= 200; v++) if (verses.containsKey(book + ":" + chapter + ":" + v)) last = v;
        return last;
    }

    // Written to a temporary file first, then moved over the target.
    public void save(File f) throws IOException {
        // Writing goes to a sibling .tmp file so the target keeps its old content if serializing
        // fails; the try block closes the gzip stream, finishing it, before the move replaces the
        // target.
        File tmp = new File(f.getPath() + ".tmp");
        try (Writer w = new OutputStreamWriter(new GZIPOutputStream(Files.newOutputStream(tmp.toPath())), StandardCharsets.UTF_8)) {
            new Gson().toJson(this, w);
        }
        Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    public static BibleIndex load(File f) throws IOException {
        try (Reader r = new InputStreamReader(new GZIPInputStream(Files.newInputStream(f.toPath())), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(r, BibleIndex.class);
        }
    }
}
