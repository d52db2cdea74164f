/*
 * Builds a scrollable dialog for one Chinese sentence, showing the joined text, the pinyin of its
 * word tokens, a gloss line, and an English panel filled by one of three paths chosen in the
 * constructor. A Bible verse block looks its verse up in the English Bible on a thread. A book
 * document pairs every block with an English book once and stores the English on each block. Other
 * documents use a stored English map, or parse an English edition PDF in the background.
 * Background results always come back through the ui Handler before views or doc are touched, and
 * a successful pairing writes into doc and then runs onChange. The same sentence split,
 * sentencesOf and endOf, decides which English sentences matchingSentences highlights.
 */
package com.lanvilor.chinesejournal;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import jce.Library;
import jce.dict.Cedict;
import jce.model.Doc;
import jce.pdf.BookParser;
import jce.pdf.EnglishParser;

/** Shows one sentence: the Chinese, its pinyin, a word-by-word gloss and the English
 *  that matches it. */
final class SentenceBox {
    /** Colour of the English sentences that don't match. */
    private static final int DIM = 0xFF59645F;
    private final Activity activity;
    private final Cedict dict;
    private final Doc doc;
    private final Doc.Block block;
    /**
     * The selected sentence. matchingSentences finds its index by comparing its first token by
     * identity, so it must be non-empty and hold the block's own token objects, not copies.
     */
    private final List<Doc.Tok> sentence;
    private final TextView english;
    /**
     * Worker threads post here, so every change to the views and to doc happens on the main
     * thread.
     */
    private final android.os.Handler ui = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * May be null. It is run after doc gains new English, so the caller can save it.
     */
    private final Runnable onChange;
    /**
     * Assigned once in the constructor. The show listener and the Bible progress tick read it.
     */
    private AlertDialog dialog;

    /**
     * Compared with String.contains, so a token counts as an end when its whole text occurs in
     * this string, including runs such as "！？".
     */
    private static final String ENDS = "。！？!?";
    /**
     * Closing marks that directly follow an end are pulled into the same sentence, so a closing
     * quote stays with its sentence.
     */
    private static final String TRAILING = "”’」』）)*";

    /** The one sentence of the paragraph that contains this token. */
    static List<Doc.Tok> sentenceAround(Doc.Block block, Doc.Tok word) {
        // Finds the token by identity. A token that is not in the block gives a copy of the whole
        // block.
        for (List<Doc.Tok> list : sentencesOf(block))
            for (Doc.Tok t : list) if (t == word) return list;
        return new ArrayList<>(block.toks);
    }

    /**
     * Splits block.toks into consecutive, non-overlapping sentences that cover every token, each a
     * fresh list. An empty block gives an empty list. Example: [A, 。, B] gives endOf(0)=1, so [A,
     * 。], then endOf(2)=2, so [B].
     */
    static List<List<Doc.Tok>> sentencesOf(Doc.Block block) {
        List<List<Doc.Tok>> out = new ArrayList<>();
        int i = 0;
        while (i < block.toks.size()) {
            // endOf returns at least i whenever i is in range, so the loop always advances.
            int end = endOf(block.toks, i);
            out.add(new ArrayList<>(block.toks.subList(i, end + 1)));
            i = end + 1;
        }
        return out;
    }

    /**
     * Returns the index of the last token of the sentence that starts at i. End marks inside 《》
     * titles are ignored. depth is clamped at zero, so a stray 》 cannot make it negative and hide
     * later ends.
     */
    private static int endOf(List<Doc.Tok> toks, int i) {
        int depth = 0;
        while (i < toks.size()) {
            String w = toks.get(i).w;
            if (w.equals("《")) depth++;
            else if (w.equals("》")) depth = Math.max(0, depth - 1);
            else if (depth == 0 && ENDS.contains(w)) break;
            i++;
        }
        // No end mark before the block ends means the sentence runs to the last token.
        if (i >= toks.size()) return toks.size() - 1;
        while (i + 1 < toks.size() && TRAILING.contains(toks.get(i + 1).w)) i++;
        // A parenthesis right after the end belongs to the sentence when it closes
        // within 40 tokens and before another sentence end.
        if (i + 1 < toks.size() && (toks.get(i + 1).w.equals("（") || toks.get(i + 1).w.equals("(")))
            for (int j = i + 2; j < toks.size() && j < i + 40; j++) {
                // Scans from the token after the opening parenthesis to before i+40, which is at
                // most 38 tokens. Example: end at 5, "（" at 6, "）" at 9 returns 9.
                String w = toks.get(j).w;
                if (w.equals("）") || w.equals(")")) return j;
                // An end mark inside the parenthesis means it belongs to the next sentence, so the
                // sentence ends at i.
                if (ENDS.contains(w)) break;
            }
        return i;
    }

    SentenceBox(Activity activity, Doc doc, Doc.Block block, List<Doc.Tok> sent,
                Cedict dict, Runnable onChange) {
        this.activity = activity;
        this.dict = dict;
        this.doc = doc;
        this.block = block;
        this.sentence = sent;
        this.onChange = onChange;
        // Density converts the dp sizes below into pixels.
        float dp = activity.getResources().getDisplayMetrics().density;

        // zh joins every token, punctuation included. py holds only word tokens with non-empty
        // pinyin, separated by single spaces.
        StringBuilder zh = new StringBuilder(), py = new StringBuilder();
        for (Doc.Tok t : sent) {
            zh.append(t.w);
            if (t.word && !t.p.isEmpty())
                py.append(py.length() > 0 ? " " : "").append(t.p);
        }

        LinearLayout col = new LinearLayout(activity);
        col.setOrientation(LinearLayout.VERTICAL);
        int p = (int) (20 * dp);
        col.setPadding(p, (int) (8 * dp), p, (int) (8 * dp));

        col.addView(heading("Chinese"));
        col.addView(text(zh.toString(), 22, WordView.INK));
        col.addView(text(py.toString(), 15, WordView.MUTED));
        col.addView(heading("Word by word"));
        // Each word becomes its enlarged characters, a no-break space and its coloured gloss. The
        // three ordinary spaces between entries are the only places the line can wrap.
        android.text.SpannableStringBuilder line = new android.text.SpannableStringBuilder();
        for (Doc.Tok t : sent) {
            if (!t.word) continue;
            if (line.length() > 0) line.append("   ");
            int s0 = line.length();
            StringBuilder chars = new StringBuilder();
            for (int i = 0; i < t.w.length(); i++) {
                if (i > 0) chars.append('\u2060');  // word joiner keeps the characters of a word together
                chars.append(t.w.charAt(i));
            }
            line.append(chars);
            line.setSpan(new android.text.style.RelativeSizeSpan(1.2f), s0, line.length(),
                    android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            line.append('\u00A0');  // the English of the word stays beside it, wrapping with it
            int e0 = line.length();
            // Spaces inside the gloss become no-break spaces, so a gloss of several words wraps as
            // one unit.
            line.append(doc.glossOf(t.w).replace(' ', '\u00A0'));
            line.setSpan(new android.text.style.ForegroundColorSpan(WordView.JADE), e0, line.length(),
                    android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        TextView words = text("", 15, WordView.INK);
        words.setText(line);
        col.addView(words);
        col.addView(heading(isVerse() ? "English Bible"
                : isBook() ? "English book" : "English edition"));
        // The panel every later method writes with setText. Each write replaces its whole content.
        english = text("", 15, WordView.INK);
        col.addView(english);

        ScrollView sc = new ScrollView(activity);
        sc.addView(col);
        AlertDialog.Builder b = new AlertDialog.Builder(activity)
                .setTitle("English for this sentence")
                .setView(sc)
                .setPositiveButton("Close", null);
        // A Bible verse reads its English itself, and a book reads its own paragraph;
        // neither has an English edition to choose.
        if (!isVerse() && !isBook())
            b.setNeutralButton("English edition…", null);
        dialog = b.create();
        // The dialog creates its buttons only when it is shown, so the neutral listener is
        // attached here. Setting it on the button itself replaces the dismissing click, so the
        // chooser opens with this dialog still visible.
        dialog.setOnShowListener(d -> {
            // Null for verses and books, which never add the neutral button.
            Button neutral = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
            if (neutral != null) neutral.setOnClickListener(v -> chooseEnglish());
        });

        // Verses are checked before books, so a verse block inside a book document still uses the
        // Bible.
        if (isVerse()) { showVerse(); return; }
        if (isBook()) {
            // An empty englishSource means the book has never been paired.
            if (doc.englishSource == null || doc.englishSource.isEmpty()) linkBook();
            else showBook();
            return;
        }
        // An English reading of version "3" is shown as stored.
        if (!doc.english.isEmpty() && "3".equals(doc.english.get("_v"))) {
            showEnglish();
            return;
        }
        // Otherwise the English edition is looked for by its expected name, then by
        // the file linked before.
        File found = findEnglish();
        if (found == null && doc.englishSource != null && !doc.englishSource.isEmpty()) {
            File named = new File(Library.articles(), doc.englishSource);
            if (named.isFile()) found = named;
        }
        // chosen=false, so a failure silently falls back to showEnglish without the wrong-edition
        // dialog.
        if (found != null) load(found, false);
        else showEnglish();
    }

    void show() {
        // The English panel may still change after this, as background reads finish.
        dialog.show();
    }

    private boolean isVerse() {
        // book must be positive because showVerse indexes BibleBooks.EN with book-1.
        return "v".equals(block.t) && block.book > 0;
    }

    private boolean isBook() {
        return "book".equals(doc.kind);
    }

    /** Pairs a book lesson with the English edition of the same book, block by block. */
    private void linkBook() {
        // name can be null, and the missing-book note then leaves out the file name.
        String name = BookParser.englishNameFor(doc.sourceFile);
        File en = name == null ? null : new File(Library.books(), name);
        File book = new File(Library.books(), doc.sourceFile);
        if (en == null || !en.isFile()) {
            note("No English book yet. Download the English edition"
                    + (name != null ? " (" + name + ")" : "")
                    + " from jw.org and add it with Menu → Add journal, Bible or book,"
                    + " then open this box again.");
            return;
        }
        if (!book.isFile()) {
            note("The Chinese book (" + doc.sourceFile + ") isn't in the Books folder any"
                    + " more, so its English can't be paired with this lesson. Add it"
                    + " again with Menu → Add journal, Bible or book.");
            return;
        }
        note("Reading the English book (" + en.getName() + ")…");
        // Parsing runs on its own thread. Every result, including failure, is posted back to ui.
        new Thread(() -> {
            String[] parts;
            try {
                parts = BookParser.englishFor(doc, book, en);
            } catch (Exception ex) {
                ui.post(() -> note("Couldn't read the English book: " + ex.getMessage()));
                return;
            }
            ui.post(() -> {
                // parts is indexed like doc.blocks, so a count that differs can't be written back
                // safely.
                if (parts.length != doc.blocks.size()) {
                    note("The lesson changed while the English book was read. Open this"
                            + " box again.");
                    return;
                }
                boolean any = false;
                // At least one block must have matched before anything is stored.
                for (String s : parts) any |= s != null;
                if (!any) {
                    note(en.getName() + " doesn't have this lesson on the same pages, so"
                            + " its English can't be shown.");
                    return;
                }
                // Each block keeps its own English, and englishSource is recorded, so the next
                // open goes straight to showBook.
                for (int k = 0; k < parts.length; k++) doc.blocks.get(k).en = parts[k];
                doc.englishSource = en.getName();
                if (onChange != null) onChange.run();
                showBook();
            });
        }, "english-book").start();
    }

    private void showBook() {
        // Reads the English that linkBook stored on this block.
        if (block.en == null || block.en.isEmpty()) {
            note("The English book has nothing that matches this part.");
            return;
        }
        android.text.SpannableStringBuilder sb = new android.text.SpannableStringBuilder();
        // Paragraphs and summaries are shown sentence by sentence, other parts whole.
        if ("p".equals(block.t) || "summary".equals(block.t)) showSentences(sb, block.en);
        else add(sb, block.en, WordView.INK, WordView.HL, false, 1.0f);
        add(sb, "\n\nFrom " + doc.englishSource + ". The highlighted sentence is the one"
                + " that matches; Chinese and English don't always divide sentences"
                + " alike.", WordView.MUTED, 0, false, 0.75f);
        english.setText(sb);
    }

    /** The English sentences of a text, the ones that match highlighted, and a note
     *  when none of them does. */
    private void showSentences(android.text.SpannableStringBuilder sb, String text) {
        // e holds the English sentences, and match holds the indices of those aligned with the
        // selected Chinese sentence.
        List<String> e = EnglishParser.sentences(text);
        Set<Integer> match = matchingSentences(e);
        for (int j = 0; j < e.size(); j++) {
            if (j > 0) sb.append(' ');
            if (match.contains(j))
                add(sb, e.get(j), WordView.INK, WordView.HL, false, 1.0f);
            else
                add(sb, e.get(j), DIM, 0, false, 1.0f);
        }
        // The left-out note appears only when the block splits into more than one Chinese
        // sentence.
        if (match.isEmpty() && sentencesOf(block).size() > 1)
            add(sb, "\n\nThis Chinese sentence has no sentence of its own in the English"
                    + " (the translators left it out or said it within another sentence).",
                WordView.MUTED, 0, false, 0.8f);
    }

    private TextView heading(String s) {
        TextView t = text(s, 12, WordView.JADE);
        t.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        // The top padding is 12dp converted to pixels. The bottom stays 2 raw pixels.
        t.setPadding(0, (int) (12 * activity.getResources().getDisplayMetrics().density), 0, 2);
        return t;
    }

    private TextView text(String s, int sp, int color) {
        TextView t = new TextView(activity);
        t.setText(s);
        // setTextSize(float) takes sp units. The text is selectable so it can be copied.
        t.setTextSize(sp);
        t.setTextColor(color);
        t.setTextIsSelectable(true);
        return t;
    }

    /** Shows the English of a Bible verse, looked up by book, chapter and verse. */
    private void showVerse() {
        // A null pdf means no English Bible has been added, so nothing is read.
        if (jce.EnglishBible.pdf() == null) {
            note("No English Bible yet. Download the English New World Translation"
                    + " (nwt_E.pdf) from jw.org and add it with Menu → Add journal or"
                    + " Bible.");
            return;
        }
        // Reading the whole Bible the first time takes minutes; the progress is shown
        // while it runs.
        boolean[] done = {false};
        if (!jce.EnglishBible.ready()) {
            note("Reading the English Bible (only the first time; it can take a few"
                    + " minutes)…");
            Runnable tick = new Runnable() {
                @Override public void run() {
                    // The tick also stops when the dialog is closed or never shown.
                    if (done[0] || dialog == null || !dialog.isShowing()) return;
                    // A negative percent is left out of the note.
                    int pct = jce.EnglishBible.percent();
                    note("Reading the English Bible (only the first time; it can take"
                            + " a few minutes)…" + (pct >= 0 ? " " + pct + "%" : ""));
                    // Reschedules itself every 700 ms until done.
                    ui.postDelayed(this, 700);
                }
            };
            ui.postDelayed(tick, 700);
        }
        new Thread(() -> {
            final jce.model.BibleIndex bible;
            try {
                // get may take minutes on first use, which is why it runs off the main thread.
                bible = jce.EnglishBible.get();
            } catch (Exception ex) {
                ui.post(() -> { done[0] = true; note("Couldn't read the English Bible: "
                        + ex.getMessage()); });
                return;
            }
            ui.post(() -> {
                done[0] = true;
                // block.book is 1-based. Example: book 43, chapter 3, verse 16 gives EN[42] + "
                // 3:16".
                String ref = jce.dict.BibleBooks.EN[block.book - 1]
                        + " " + block.chapter + ":" + block.n;
                // Verses are keyed "book:chapter:verse", for example "43:3:16". A null bible gives
                // null, so the note is shown and bible.source is never read.
                String v = bible == null ? null : bible.verses.get(
                        block.book + ":" + block.chapter + ":" + block.n);
                if (v == null) { note(ref + " isn't in the English Bible file."); return; }
                android.text.SpannableStringBuilder sb =
                        new android.text.SpannableStringBuilder();
                add(sb, ref + "\n", WordView.INK, 0, true, 1.0f);
                // When the block has several sentences, the matching English ones are
                // highlighted and the rest dimmed.
                List<String> e = EnglishParser.sentences(v);
                // A single-sentence block skips alignment, so the whole verse shows in full colour
                // with nothing highlighted.
                Set<Integer> match = sentencesOf(block).size() > 1
                        ? matchingSentences(e) : new TreeSet<>();
                for (int j = 0; j < e.size(); j++) {
                    if (j > 0) sb.append(' ');
                    boolean hit = match.contains(j);
                    // With no match every sentence stays in full colour. Otherwise the sentences
                    // that don't match are dimmed.
                    int color = match.isEmpty() || hit ? WordView.INK : DIM;
                    add(sb, e.get(j), color, hit ? WordView.HL : 0, false, 1.0f);
                }
                add(sb, "\n\nFrom " + bible.source + ".", WordView.MUTED, 0, false, 0.75f);
                english.setText(sb);
            });
        }, "english-bible").start();
    }

    /**
     * Null when no expected name exists or that file is not in the Articles folder.
     */
    private File findEnglish() {
        String name = EnglishParser.englishNameFor(doc.sourceFile);
        if (name == null) return null;
        File f = new File(Library.articles(), name);
        return f.isFile() ? f : null;
    }

    /** Lets the reader pick the English edition among the PDFs in the Articles folder,
     *  leaving out the Chinese ones (_CHS). */
    private void chooseEnglish() {
        // Case-insensitive filter. listFiles can return null, which the check below handles.
        File[] pdfs = Library.articles().listFiles((dir, n) ->
                n.toLowerCase().endsWith(".pdf") && !n.toUpperCase().contains("_CHS"));
        String wanted = EnglishParser.englishNameFor(doc.sourceFile);
        if (pdfs == null || pdfs.length == 0) {
            message("English edition", "There is no English journal in the Articles folder"
                    + " yet. Download the English Watchtower of the same month from jw.org"
                    + (wanted != null ? " (" + wanted + ")" : "") + " and add it with"
                    + " Menu → Add journal or Bible.");
            return;
        }
        // Sorting keeps a stable order. pdfs and names share indices, so which maps back to the
        // chosen file.
        java.util.Arrays.sort(pdfs);
        String[] names = new String[pdfs.length];
        for (int i = 0; i < pdfs.length; i++)
            names[i] = pdfs[i].getName()
                    + (pdfs[i].getName().equalsIgnoreCase(wanted) ? "   (this month)" : "");
        new AlertDialog.Builder(activity)
                .setTitle("Choose the English Watchtower of the same month")
                .setItems(names, (d, which) -> link(pdfs[which]))
                .setNegativeButton("Cancel", null).show();
    }

    /** A file whose expected English name differs from this article's is refused;
     *  otherwise it is read and searched for this article. */
    private void link(File file) {
        String wanted = EnglishParser.englishNameFor(doc.sourceFile);
        String named = EnglishParser.englishNameFor(file.getName());
        // A file is refused only when both expected names are known and differ. Otherwise load
        // searches its content.
        if (wanted != null && named != null && !named.equalsIgnoreCase(wanted)) {
            wrongEdition(file, null);
            return;
        }
        load(file, true);
    }

    private void wrongEdition(File file, String why) {
        String en = EnglishParser.englishNameFor(doc.sourceFile);
        String month = EnglishParser.monthOf(en);
        StringBuilder msg = new StringBuilder();
        msg.append(file.getName()).append(" is not the English edition of this Watchtower")
                .append(why != null ? " (" + why + ")" : "").append(", so it has not been"
                + " linked.\n\n");
        if (en != null) {
            msg.append("This article needs the English Watchtower, study edition");
            if (month != null) msg.append(", of ").append(month);
            msg.append(". The file is called:\n\n    ").append(en).append("\n\n");
        } else {
            msg.append("This article needs the English Watchtower, study edition, of the"
                    + " same month as the Chinese one (").append(doc.sourceFile)
                    .append(").\n\n");
        }
        msg.append("Download it from jw.org as a PDF, add it with Menu → Add journal or"
                + " Bible, then tap English edition… again.");
        message("Wrong English edition", msg.toString());
    }

    private void load(File f, boolean chosen) {
        note("Reading the English edition (" + f.getName() + ")…");
        // Runs on the shared background executor. chosen decides whether a failure is explained to
        // the reader.
        JournalApp.BACKGROUND.execute(() -> {
            EnglishParser.Article a;
            try {
                a = EnglishParser.find(f, doc);
            } catch (Exception ex) {
                ui.post(() -> {
                    // On failure doc is untouched, and showEnglish shows what was linked before or
                    // the not-linked message.
                    showEnglish();
                    if (chosen) wrongEdition(f, "it couldn't be read as a PDF");
                });
                return;
            }
            ui.post(() -> {
                if (a == null) {
                    showEnglish();
                    if (chosen) wrongEdition(f, "this article isn't in it");
                    return;
                }
                // The stored English is replaced as a whole, not merged, so keys from an earlier
                // edition don't remain.
                doc.english.clear();
                doc.english.putAll(a.text);
                doc.englishSource = f.getName();
                if (onChange != null) onChange.run();
                showEnglish();
            });
        });
    }

    private void showEnglish() {
        android.text.SpannableStringBuilder sb = new android.text.SpannableStringBuilder();
        // An empty map means nothing is linked yet, so instructions are shown with the expected
        // file name in bold.
        if (doc.english.isEmpty()) {
            String name = EnglishParser.englishNameFor(doc.sourceFile);
            add(sb, "No English edition is linked to this article yet. Download the English"
                    + " Watchtower of the same month from jw.org", WordView.MUTED, 0, false, 1);
            if (name != null) {
                add(sb, " (", WordView.MUTED, 0, false, 1);
                add(sb, name, WordView.INK, 0, true, 1);
                add(sb, ")", WordView.MUTED, 0, false, 1);
            }
            add(sb, ", add it with Menu → Add journal or Bible and open this box again,"
                    + " or tap English edition… to choose it.", WordView.MUTED, 0, false, 1);
            english.setText(sb);
            return;
        }
        // The key for this block in the English map.
        String k = EnglishParser.key(block, doc);
        // A heading is only looked up when the English keys headings by paragraph
        // ("hp:") or has at least as many headings as the Chinese.
        if ("h".equals(block.t)
                && !sameHeadingCount() && !doc.english.keySet().stream()
                        .anyMatch(x -> x.startsWith("hp:")))
            k = null;
        String t = EnglishParser.lookup(doc.english, k);
        if (t == null || t.isEmpty()) {
            note("The English edition has nothing that matches this part. Paragraphs,"
                    + " questions, headings, the title, the theme scripture, the song and"
                    + " the focus are matched.");
            return;
        }
        // Here only paragraphs are split into sentences. In books, summaries are split too.
        if ("p".equals(block.t)) showSentences(sb, t);
        else add(sb, t, WordView.INK, WordView.HL, false, 1);
        add(sb, "\n\nFrom " + doc.englishSource + ". The highlighted sentence is the one"
                + " that matches; Chinese and English don't always divide sentences alike.",
                WordView.MUTED, 0, false, 0.75f);
        english.setText(sb);
    }

    /** Whether the English has at least as many headings as the Chinese. */
    private boolean sameHeadingCount() {
        // zhHeadings counts the Chinese heading blocks, and enHeadings counts the "h:" keys.
        // Example: 3 headings and 2 keys give false.
        long zhHeadings = 0, enHeadings = 0;
        for (Doc.Block b : doc.blocks)
            if ("h".equals(b.t)) zhHeadings++;
        for (String k : doc.english.keySet())
            if (k.startsWith("h:")) enHeadings++;
        return enHeadings >= zhHeadings;
    }

    /** The English sentences aligned with the selected Chinese sentence, using the
     *  meanings of the block's words. */
    private Set<Integer> matchingSentences(List<String> e) {
        List<List<Doc.Tok>> in = sentencesOf(block);
        List<String> zh = new ArrayList<>();
        int mine = -1;
        // Builds the text of each Chinese sentence in the block. mine is the index of the sentence
        // that holds the selected sentence's first token, compared by identity.
        for (int i = 0; i < in.size(); i++) {
            StringBuilder line = new StringBuilder();
            for (Doc.Tok t : in.get(i)) {
                line.append(t.w);
                if (t == sentence.get(0)) mine = i;
            }
            zh.add(line.toString());
        }
        // Not found, so nothing is highlighted.
        if (mine < 0) return new TreeSet<>();
        // align returns index lists per Chinese sentence, and get(mine) takes ours. TreeSet sorts
        // them and drops duplicates.
        return new TreeSet<>(EnglishParser.align(zh, e,
                jce.EnglishSenses.meaningStems(in, doc, dict)).get(mine));
    }

    private void note(String s) {
        // Replaces the whole panel with one dim line.
        android.text.SpannableStringBuilder sb = new android.text.SpannableStringBuilder();
        add(sb, s, WordView.MUTED, 0, false, 1);
        english.setText(sb);
    }

    /**
     * Appends s and styles only its range. bg 0, bold false and rel 1 add no span.
     * EXCLUSIVE_EXCLUSIVE keeps later appends from taking on these styles.
     */
    private static void add(android.text.SpannableStringBuilder sb, String s, int color,
                            int bg, boolean bold, float rel) {
        int a = sb.length();
        sb.append(s);
        int b = sb.length();
        sb.setSpan(new android.text.style.ForegroundColorSpan(color), a, b,
                android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (bg != 0)
            sb.setSpan(new android.text.style.BackgroundColorSpan(bg), a, b,
                    android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (bold)
            sb.setSpan(new android.text.style.StyleSpan(android.graphics.Typeface.BOLD), a, b,
                    android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (rel != 1)
            sb.setSpan(new android.text.style.RelativeSizeSpan(rel), a, b,
                    android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private void message(String title, String text) {
        new AlertDialog.Builder(activity).setTitle(title).setMessage(text)
                .setPositiveButton("OK", null).show();
    }
}
