/*
 * Adds speak and copy entries to a menu held as two parallel lists, labels and actions; each add
 * appends to both, so index i of one runs index i of the other. The copy entries open a dialog
 * that picks a scope of tokens, turns it into characters or pinyin, and puts the text on the
 * clipboard.
 */
package com.lanvilor.chinesejournal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import jce.model.Doc;

/** Reading words aloud, and copying text to the clipboard as characters or pinyin. */
final class CopyText {

    private CopyText() {}   // static helpers only

    /** "Say ..." menu entry: pronounces the tapped word. */
    static void addSay(final Activity activity, List<String> labels, List<Runnable> actions, Doc.Tok tok) {
        Speaker.warm(activity);              // get the speech engine ready before it's needed
        // The pinyin is shown in brackets only when the token has a non-empty one.
        labels.add(new StringBuilder("\uD83D\uDD0A Say ").append(tok.w)
                .append(tok.p != null && !tok.p.isEmpty() ? "  (" + tok.p + ")" : "").toString());
        actions.add(() -> Speaker.say(activity, tok.w));
    }

    /** Two menu entries — Copy characters and Copy pinyin — each with a What-to-copy dialog. */
    static void addCopy(final Activity activity, List<String> labels, List<Runnable> actions,
                        Doc.Tok tok, List<Doc.Tok> sentence, List<Doc.Tok> article, String title) {
        // Both entries share the same scopes; the boolean only picks how the chosen tokens are
        // turned into text.
        labels.add("Copy characters…");
        actions.add(() -> choose(activity, false, tok, sentence, article, title));
        labels.add("Copy pinyin…");
        actions.add(() -> choose(activity, true, tok, sentence, article, title));
    }

    /** Ask what to copy (word / sentence / article), then copy it. */
    private static void choose(Activity context, boolean pinyin, Doc.Tok word,
                               List<Doc.Tok> sentence, List<Doc.Tok> article, String articleTitle) {
        List<String> labels = new ArrayList<>();
        List<List<Doc.Tok>> scopes = new ArrayList<>();
        labels.add("This word (" + (pinyin ? word.p : word.w) + ")");
        // The word always comes first; sentence and article are added only when non-null, so
        // scopes stays index-aligned with labels and the dialog's which selects the matching list.
        scopes.add(List.of(word));
        if (sentence != null) {
            labels.add("This sentence");
            scopes.add(sentence);
        }
        if (article != null) {
            labels.add(articleTitle);
            scopes.add(article);
        }
        new AlertDialog.Builder(context)
                .setTitle(pinyin ? "Copy pinyin" : "Copy characters")
                .setItems(labels.toArray(new String[0]), (d, which) -> {
                    List<Doc.Tok> tokens = scopes.get(which);
                    copy(context, pinyin ? pinyin(tokens) : characters(tokens));
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /** Put text on the clipboard and confirm it, unless the system already did (Android 13+). */
    static void copy(Context context, String text) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("Chinese Journal Reader", text));
        if (Build.VERSION.SDK_INT < 33) {
            Toast.makeText(context, "Copied", Toast.LENGTH_SHORT).show();
        }
    }

    /** The tokens as running Chinese text. */
    static String characters(List<Doc.Tok> ts) {
        StringBuilder out = new StringBuilder();
        for (Doc.Tok t : ts) out.append(t.w);
        // trim drops leading and trailing whitespace from the joined text.
        return out.toString().trim();
    }

    /** The tokens as running pinyin: words separated by spaces, punctuation as ASCII. */
    static String pinyin(List<Doc.Tok> ts) {
        StringBuilder out = new StringBuilder();
        // gap is true right after a newline or an opening bracket, where the next word takes no
        // leading space.
        boolean gap = false;
        for (Doc.Tok t : ts) {
            String w = t.w == null ? "" : t.w;
            if (w.equals("\n")) {                 // paragraph breaks carry across
                out.append('\n');
                gap = true;
                continue;
            }
            // FULL and HALF map by position, so "、" becomes "," just like "，".
            int full = FULL.indexOf(w);           // full-width punctuation -> ASCII
            if (w.length() == 1 && full >= 0) {
                out.append(HALF.charAt(full));
                gap = false;
                continue;
            }
            // Checked after FULL; a closing mark never gets a space before it and leaves gap
            // false, so the next word takes one.
            if (w.length() == 1 && CLOSE.indexOf(w) >= 0) {   // closing quote or bracket, no space before
                out.append(ascii(w));
                gap = false;
                continue;
            }
            if (w.length() == 1 && OPEN.indexOf(w) >= 0) {   // opening quote or bracket, no space after
                if (!gap && out.length() > 0 && out.charAt(out.length() - 1) != '\n') out.append(' ');
                out.append(ascii(w));
                gap = true;
                continue;
            }
            // Word tokens print their pinyin when non-empty, others their trimmed text. For 你好 (nǐ
            // hǎo), "，", 世界 (shìjiè), "。" the result is "nǐ hǎo, shìjiè.".
            String piece = t.word && !t.p.isEmpty() ? t.p : w.trim();
            if (piece.isEmpty()) continue;
            if (!gap && out.length() > 0 && out.charAt(out.length() - 1) != '\n') out.append(' ');
            out.append(piece);
            gap = false;
        }
        return out.toString().trim();
    }

    /**
     * Only curly quotes and full-width parentheses are converted; other brackets such as 《 come
     * back unchanged.
     */
    private static String ascii(String mark) {
        switch (mark) {
            case "“": case "”": return "\"";
            case "‘": case "’": return "'";
            case "（": return "(";
            case "）": return ")";
            default: return mark;
        }
    }

    /**
     * Matched as one-character strings via indexOf, so both full-width and ASCII parentheses
     * count.
     */
    private static final String OPEN = "“‘（(《「『";
    private static final String CLOSE = "”’）)》」』";
    private static final String FULL = "，。！？；：、";
    /**
     * Same length as FULL, one ASCII mark for each full-width one.
     */
    private static final String HALF = ",.!?;:,";
}
