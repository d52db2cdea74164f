/*
 * Reads and writes study files (*.jce): a whole Doc as gzip-compressed UTF-8 JSON written with
 * Gson, pictures as base64 text. save writes a temporary file first and moves it over the target,
 * as BibleIndex.save does. peek skips the pictures, for lists that only need the details.
 */
package jce;

import com.google.gson.FieldAttributes;
import com.google.gson.ExclusionStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import jce.model.Doc;

/** Study files. */
public final class Store {
    private Store() {}

    private static GsonBuilder gson() {
        return new GsonBuilder()
                .registerTypeAdapter(byte[].class, (JsonSerializer<byte[]>) (bytes, type, c) ->
                        new JsonPrimitive(Base64.getEncoder().encodeToString(bytes)))
                .registerTypeAdapter(byte[].class, (JsonDeserializer<byte[]>) (json, type, c) ->
                        Base64.getDecoder().decode(json.getAsString()));
    }

    private static final Gson WHOLE = gson().create();
    private static final Gson NO_PICTURES = gson().setExclusionStrategies(new ExclusionStrategy() {
        @Override public boolean shouldSkipField(FieldAttributes f) {
            return f.getDeclaringClass() == Doc.class && f.getName().equals("images");
        }
        @Override public boolean shouldSkipClass(Class<?> c) { return false; }
    }).create();

    /** A file not there yet in folder, named from name and ending .jce. */
    public static File newFileFor(File folder, String name) {
        String safe = name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", " ").replaceAll("\\s+", " ").trim();
        if (safe.length() > 80) safe = safe.substring(0, 80).trim();
        if (safe.isEmpty()) safe = "study";
        File f = new File(folder, safe + ".jce");
        for (int i = 2; f.exists(); i++) f = new File(folder, safe + " (" + i + ").jce");
        return f;
    }

    public static void save(Doc doc, File f) throws IOException {
        File tmp = new File(f.getPath() + ".tmp");
        try (Writer w = new OutputStreamWriter(new GZIPOutputStream(Files.newOutputStream(tmp.toPath())), StandardCharsets.UTF_8)) {
            WHOLE.toJson(doc, w);
        }
        Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    public static Doc load(File f) throws IOException { return read(f, WHOLE); }

    /** The document without its pictures. */
    public static Doc peek(File f) throws IOException { return read(f, NO_PICTURES); }

    private static Doc read(File f, Gson gson) throws IOException {
        try (Reader r = new InputStreamReader(new GZIPInputStream(Files.newInputStream(f.toPath())), StandardCharsets.UTF_8)) {
            Doc doc = gson.fromJson(r, Doc.class);
            if (doc == null) throw new IOException(f.getName() + " is empty");
            return doc;
        }
    }
}
