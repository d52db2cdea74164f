/*
 * Data model for a loaded document: blocks of tokenized text, verse references, per-word glosses
 * with per-document overrides, marked words, translations, notes and positioned study comments.
 * Block, Tok, Ref and Comment are plain public-field holders. glossOf is the only logic, settling
 * a word's gloss from the two gloss maps.
 */
package jce.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/** A loaded document. */
public class Doc {
    public int formatVersion = 1;
    /**
     * Being static, LAYOUT belongs to the class, unlike the per-instance layout field stored with
     * each document.
     */
    public static final int LAYOUT = 3;
    public int layout;
    public int linksVersion;
    public int pageFrom, pageTo;
    public String kind;
    public String title = "";
    public String sourceFile = "";
    public String edition = "plain";
    public List<Block> blocks = new ArrayList<>();
    public List<Ref> refs = new ArrayList<>();
    public Map<String, String> gloss = new HashMap<>();       // hanzi → stock gloss
    public Map<String, String> glossEdits = new HashMap<>();  // hanzi → document override
    /** Marked words. */
    public LinkedHashSet<String> marked = new LinkedHashSet<>();
    public Map<String, String> english = new HashMap<>(); // translation
    public String englishSource = "";
    public boolean showAll = false;
    public boolean showPinyin = true;   // pinyin on/off for this document
    public Map<String, String> notes = new LinkedHashMap<>();
    /** The pictures as JPEG bytes, keyed by Block.img. */
    public Map<String, byte[]> images = new HashMap<>();

    /** Study comments by key. */
    public Map<String, Comment> comments = new LinkedHashMap<>();

    /** A comment: its text, tokens, glosses, shown entries and position (x/y may be null). */
    public static class Comment {
        public String en = "";
        public List<Tok> toks = new ArrayList<>();
        public Map<String, String> gloss = new HashMap<>(); // word → definition
        public LinkedHashSet<String> shown = new LinkedHashSet<>();
        /**
         * Boxed so that an unset position stays null rather than reading as 0.
         */
        public Integer x, y;
        public boolean showAll;
    }

    public static class Block {
        public String t;
        public List<Tok> toks = new ArrayList<>();
        public String img;
        public String url;
        public boolean thumb;
        public boolean box;
        public Integer boxNo;
        public String n = "";
        public String en;
        // not persisted
        public transient float x0, x1, y0, y1, size;
        public transient int book, chapter, page;
        public Block() {}
        public Block(String t) { this.t = t; }
        /**
         * Joins the tokens' w values in order with no separator, so an empty toks list gives "".
         */
        public String text() { StringBuilder s = new StringBuilder(); for (Tok k : toks) s.append(k.w); return s.toString(); }
    }

    public static class Tok {
        public String w, p = "";
        public int r = -1;
        public String url;
        public boolean word;

        public Tok() {}

        public Tok(String w, String p, boolean word) {
            this.w = w;
            this.p = p;
            this.word = word;
        }
    }

    public static class Ref {
        public int book, chapter;
        public List<Integer> verses = new ArrayList<>();
        public String label;
    }

    /** The document's edit of a gloss if present, else the stock gloss, else "". */
    public String glossOf(String hz) {
        // A present edit wins even when empty, since only null falls through: with gloss
        // {X:"stock"} and glossEdits {X:""} the result is "", and a word found in neither map also
        // gives "".
        String e = glossEdits.get(hz);
        if (e != null) return e;
        String g = gloss.get(hz);
        return g == null ? "" : g;
    }
}
