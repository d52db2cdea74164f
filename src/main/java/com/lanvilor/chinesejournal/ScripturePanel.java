/*
 * Builds a side panel from a header row (title, subtitle, a whole-chapter toggle and a close
 * button), a thin rule and a scrolling WordView, and fills it with Bible text. show(ref) is the
 * main path: it looks the verses up in the Bible index, splits each into dictionary words and
 * punctuation, and passes the resulting blocks to the WordView. It needs a Bible, a dictionary and
 * a document, set through setBible, setDictionary and setDoc; until all three are present it shows
 * a hint instead. current keeps the last reference so the toggle and a new Bible can re-render it,
 * while clear and setDoc forget it. Tokenising also writes each word's gloss into the document's
 * gloss map.
 */
package com.lanvilor.chinesejournal;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.IntConsumer;

import jce.dict.BibleBooks;
import jce.dict.Cedict;
import jce.dict.Pinyin;
import jce.model.BibleIndex;
import jce.model.Doc;

/**
 * The side panel that shows a Bible passage from the chosen Bible.
 * Each verse is segmented with the dictionary when it is shown, and the
 * glosses of its words are stored in the open document's gloss map.
 */
final class ScripturePanel extends LinearLayout {

    private final TextView title, subtitle;
    private final Button whole;
    private final WordView view;
    private final ScrollView scroll;

    private BibleIndex bible;          // the chosen Bible
    private String bibleProblem;       // why it couldn't be opened, for the hint text
    private Cedict dict;               // for dictionary-matching the verse text
    private Doc doc;                   // the open document; verse glosses go into it
    /**
     * The reference last passed to show; null after clear.
     */
    private Doc.Ref current;
    private boolean wholeChapter;      // false = the verses the article cites

    ScripturePanel(Context ctx, WordView.Listener wordListener, Runnable onClose) {
        super(ctx);
        setOrientation(VERTICAL);
        setBackgroundColor(WordView.PAPER);
        // Display density turns dp into pixels; at density 2, the 44 dp close-button width becomes
        // 88 px.
        float d = ctx.getResources().getDisplayMetrics().density;

        title = new TextView(ctx);
        title.setTextSize(18);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextColor(WordView.INK);

        subtitle = new TextView(ctx);
        subtitle.setTextSize(12);
        subtitle.setTextColor(WordView.MUTED);

        LinearLayout heading = new LinearLayout(ctx);
        heading.setOrientation(VERTICAL);
        heading.addView(title);
        heading.addView(subtitle);

        whole = new Button(ctx, null, android.R.attr.borderlessButtonStyle);
        whole.setAllCaps(false);
        whole.setText("Whole chapter");
        // Flipping the toggle re-runs show with the same reference so the verse list changes at
        // once; when nothing is shown, only the button style changes.
        whole.setOnClickListener(v -> {
            wholeChapter = !wholeChapter;
            updateWhole();
            if (current != null) show(current);
        });

        Button close = new Button(ctx, null, android.R.attr.borderlessButtonStyle);
        close.setText("\u2715");
        close.setOnClickListener(v -> onClose.run());
        // Clears the TextView minimum width that the button style sets, leaving the 44 dp View
        // minimum as the floor.
        close.setMinWidth(0);
        close.setMinimumWidth((int) (44 * d));

        LinearLayout top = new LinearLayout(ctx);
        top.setOrientation(HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setBackgroundColor(0xFFF3F5F2);
        int p = (int) (4 * d);
        top.setPadding((int) (12 * d), p, p, p);
        // Zero width with weight 1 gives the heading whatever width the two buttons leave.
        top.addView(heading, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        top.addView(whole);
        top.addView(close);
        addView(top);

        View rule = new View(ctx);
        rule.setBackgroundColor(0xFFDFE4E1);
        // Inserted at index 0, so the rule sits above the header row; its height is at least 1 px
        // even when density is below 1.
        addView(rule, 0, new LayoutParams(LayoutParams.MATCH_PARENT,
                Math.max(1, (int) d)));

        view = new WordView(ctx);
        view.setListener(wordListener);
        scroll = new ScrollView(ctx);
        scroll.addView(view);
        // Zero height with weight 1 lets the scroll view fill the space below the header.
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

        // Sets the toggle's starting style, then the default title and hint.
        updateWhole();
        clear();
    }

    /** The view that shows the verse text. */
    WordView view() { return view; }

    /** Pinch-to-resize. */
    void setOnPinch(IntConsumer listener) { view.setOnPinch(listener); }

    private void updateWhole() {
        whole.setTextColor(wholeChapter ? 0xFFFFFFFF : WordView.JADE);
        whole.setBackgroundColor(
                wholeChapter ? WordView.JADE : 0x00000000);
    }

    void setBible(BibleIndex b) {
        bible = b;
        // A Bible that opened makes any earlier problem text obsolete.
        bibleProblem = null;
        // Re-renders the shown reference from the new Bible; with nothing shown, it refreshes the
        // hint, because the hint text depends on bible.
        if (current != null) show(current); else clear();
    }

    /** Say why no Bible could be opened, for the hint shown until one is chosen. */
    void setBibleProblem(String problem) {
        bibleProblem = problem;
        // With a Bible present, the hint never uses the problem text, so it is only refreshed here
        // when there is no Bible.
        if (bible == null) view.setEmptyText(noBibleText());
    }

    /**
     * Nothing is redrawn here; the dictionary is used on the next show.
     */
    void setDictionary(Cedict d) { dict = d; }

    /**
     * Switching documents drops the shown reference, because verse glosses are written into the
     * document.
     */
    void setDoc(Doc d) { doc = d; clear(); }

    void setBaseSize(int sp) { view.setBaseSize(sp); }

    void clear() {
        current = null;
        title.setText("Scriptures");
        subtitle.setText("");
        view.setContent(null, null, null);
        view.setEmptyText(noBibleText());
    }

    private String noBibleText() {
        // Order of the hint: a tap instruction when a Bible is open, otherwise the recorded
        // problem, otherwise setup instructions.
        if (bible != null)
            return "Tap a scripture reference in the article\n(shown in blue) to read it here.";
        if (bibleProblem != null) return bibleProblem;
        return "No Bible added yet.\nMenu \u2192 Add journal or Bible,\nand choose your downloaded Bible (nwt_CHS.pdf).";
    }

    /** Show the chapter, whole or just the cited verses, into the panel. */
    void show(Doc.Ref ref) {
        current = ref;
        // ref.book is 1-based, so book 1 reads BibleBooks.EN[0]; chapter 3 with verses [16, 17]
        // gives "… 3:16, 17".
        String label = BibleBooks.EN[ref.book - 1] + " " + ref.chapter
                + (ref.verses.isEmpty() ? "" : ":" + versesLabel(ref.verses));
        title.setText(ref.label);
        subtitle.setText(label);
        // current is already set, so a later setBible re-shows this reference once a Bible
        // arrives.
        if (bible == null || dict == null || doc == null) {
            view.setContent(null, null, null);
            view.setEmptyText(noBibleText());
            return;
        }
        // A last verse of 0 means the index has no such chapter.
        int last = bible.lastVerse(ref.book, ref.chapter);
        if (last == 0) { notFound(label); return; }
        // A reference that names no verses always shows the whole chapter, even with the toggle
        // off.
        boolean all = wholeChapter || ref.verses.isEmpty();
        List<Integer> wanted = new ArrayList<>();
        if (all) {
            for (int v = 1; v <= last; v++) wanted.add(v);
        } else {
            // Cited verses are taken as given; any the Bible lacks make verse() return null and
            // are skipped below.
            wanted.addAll(ref.verses);
        }
        List<Doc.Block> verses = new ArrayList<>();
        Set<Doc.Block> cited = new HashSet<>();
        Doc.Block firstCited = null;
        for (int v : wanted) {
            String text = bible.verse(ref.book, ref.chapter, v);
            if (text == null) continue;
            Doc.Block vb = new Doc.Block("v");
            vb.n = String.valueOf(v);
            vb.book = ref.book;
            vb.chapter = ref.chapter;
            vb.toks = tokens(text);
            verses.add(vb);
            // Highlighting is used only when the whole chapter is shown; in cited-only mode every
            // shown verse is cited, so the set stays empty.
            if (all && ref.verses.contains(v)) {
                cited.add(vb);
                if (firstCited == null) firstCited = vb;
            }
        }
        // Reached when every wanted verse was missing from the Bible file.
        if (verses.isEmpty()) { notFound(label); return; }
        view.setContent(doc, verses, cited);

        // Scroll to the first cited verse with a little room above it,
        // or to the top when none is marked.
        final Doc.Block target = firstCited;
        // Posted so topOf is read after setContent has had a chance to lay out the new blocks.
        view.post(() -> {
            int y = target == null ? 0 : view.topOf(target);
            // Leaves a 40 dp margin, clamped at 0: with topOf 30 px at density 2, 30 - 80 = -50,
            // so the scroll goes to 0.
            scroll.scrollTo(0, Math.max(0, y - (int) (40 * getResources().getDisplayMetrics().density)));
        });
    }

    private void notFound(String label) {
        view.setContent(null, null, null);
        view.setEmptyText("Couldn't find " + label + "\nin the Bible file.");
    }

    /** Redraw the verse text in its current state. */
    void refresh() { view.refresh(); }

    /** 18, 21-23, 25  - runs of consecutive verses become 21-23. */
    static String versesLabel(List<Integer> vs) {
        // Worked trace for [18, 21, 22, 23, 25]: "18", then 21 runs through 23 to give ", 21-23",
        // then ", 25". A run of only two, such as [5, 6], prints "5, 6". An empty list gives "".
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < vs.size()) {
            int start = vs.get(i), end = start;
            // The right side is an int, so the Integer on the left is unboxed and compared by
            // value.
            while (i + 1 < vs.size() && vs.get(i + 1) == vs.get(i) + 1) { end = vs.get(++i); }
            if (sb.length() > 0) sb.append(", ");
            sb.append(start);
            if (end > start) sb.append(end - start == 1 ? ", " : "-").append(end);
            i++;
        }
        return sb.toString();
    }

    /** Split a verse into Han words (dictionary-matched) and punctuation. */
    private List<Doc.Tok> tokens(String s) {
        List<Doc.Tok> out = new ArrayList<>();
        boolean capitalize = true;  // a new verse starts its own sentence
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (!Cedict.isHan(c)) {
                // Each non-Han character becomes its own token, with empty pinyin and a false
                // flag.
                out.add(new Doc.Tok(String.valueOf(c), "", false));
                // A Chinese full stop, exclamation mark or question mark starts a new sentence, so
                // the next word is capitalised.
                if ("\u3002\uff01\uff1f".indexOf(c) >= 0) capitalize = true;
                i++;
                continue;
            }
            int j = i;
            while (j < s.length() && Cedict.isHan(s.charAt(j))) j++;
            List<String> matched = dict.segment(s.substring(i, j));
            // roman is read in step with matched, so it must hold one pinyin string per matched
            // word.
            List<String> roman = dict.pinyinFor(matched);
            for (int k = 0; k < matched.size(); k++) {
                String py = roman.get(k);
                // Only the first word after a sentence start is capitalised.
                if (capitalize) { py = Pinyin.capitalize(py); capitalize = false; }
                out.add(new Doc.Tok(matched.get(k), py, true));
                // Each word is looked up only once per document; glosses already stored are kept
                // as they are.
                doc.gloss.computeIfAbsent(matched.get(k), dict::gloss);
            }
            i = j;
        }
        return out;
    }
}
