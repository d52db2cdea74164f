/*
 * Runs the app's single reading screen, where a Chinese article or book lesson is shown word by
 * word with pinyin and English, beside an optional scripture panel. A dictionary is loaded once in
 * the background, and most actions wait for it; PDFs are parsed on background threads and the
 * results are posted back to the UI thread through one Handler. The shown document lives in doc
 * and docFile, and every change goes through markDirty, which saves the study file three seconds
 * after the last change. setDoc is the single place where a document is swapped in, and it closes
 * comment windows, resets the dirty flag and cancels any pending save, so callers save first. Two
 * tabs, Journals and Books, keep separate study folders and separate remembered documents.
 */
package com.lanvilor.chinesejournal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.tom_roush.pdfbox.pdmodel.PDDocument;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.function.IntConsumer;

import jce.Backup;
import jce.BookList;
import jce.ChineseBible;
import jce.EnglishBible;
import jce.EnglishSenses;
import jce.Library;
import jce.Settings;
import jce.Store;
import jce.dict.Cedict;
import jce.dict.Pinyin;
import jce.model.BibleIndex;
import jce.model.Doc;
import jce.pdf.BookParser;
import jce.pdf.EnglishParser;
import jce.pdf.JournalParser;

/**
 * One screen: a Chinese article or lesson. Tap any word to see its English above it.
 */
public final class MainActivity extends Activity implements WordView.Listener {

    /**
     * Log tag used by error() and by the Bible loader when a failure is written to the system log.
     */
    private static final String TAG = "ChineseJournal";

    /**
     * Menu item ids; they only need to be distinct, because onCreateOptionsMenu adds items with
     * them and onOptionsItemSelected and onPrepareOptionsMenu look the items up by the same
     * values.
     */
    private static final int M_OPEN = 1, M_LIBRARY = 2, M_THREE = 3, M_PINYIN = 4, M_WORDS = 5, M_BIGGER = 6,
            M_SMALLER = 7, M_DELETE = 8, M_ADD = 9, M_BIBLES = 10, M_BACKUP = 11, M_RESTORE = 12, M_NOTES = 13,
            M_PRINT = 14, M_COLOURS = 15, M_UPDATE = 16, M_ABOUT = 17, M_TAB = 18;

    /** The colours offered for the characters, pinyin and English. */
    private static final int[] PALETTE = {0x1B2422, 0x6A7672, 0x1D6B57, 0x000000, 0x444444, 0x777777,
            0xA8322B, 0xC0392B, 0xD35400, 0xB7950B, 0x1E8449, 0x117A65, 0x1F5FA8, 0x2E4053, 0x6C3483,
            0x884EA0, 0xA04000, 0x7B241C};

    /** What the add-file menu is adding: the index of the kind chosen in askKind. */
    private static int adding;

    /**
     * Request codes for startActivityForResult, matched in onActivityResult. They overlap the menu
     * ids in value, but the two sets are never compared with each other.
     */
    private static final int PICK_PDF = 1;
    private static final int CREATE_BACKUP = 2;
    private static final int PICK_BACKUP = 3;

    /**
     * Bound to the main looper, so runnables that background threads post here touch views on the
     * UI thread. The delayed autoSave runnable is also queued on this handler.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    private WordView articleView;
    private ScrollView articleScroll;
    private ScripturePanel scripture;
    private TextView status, journalsTab, booksTab, bookChoice;
    private ProgressBar progress;
    /**
     * Count of background jobs in progress; the progress bar shows while it is above zero (see
     * busy()).
     */
    private int busy;
    private LinearLayout content;

    /**
     * Held as Object and cast to the back-callback type only inside showPanel's API 33 branch; it
     * is non-null only while a back callback is registered.
     */
    private Object backCallback;

    /** True while the Books tab is shown. */
    private boolean books = Settings.booksTab();

    /**
     * Stays null until the background dictionary load finishes, and is assigned on the UI thread.
     * Opening, joining, splitting and comments all return early while it is null.
     */
    private Cedict dict;
    private Doc doc;
    private File docFile;
    /**
     * Set by markDirty and cleared by save and setDoc; onPause, tab switches, printing and backups
     * check it and save first.
     */
    private boolean dirty;

    /** The question comment windows that are open. */
    private final List<CommentBox> comments = new ArrayList<>();

    /**
     * Builds every view in code, starts the dictionary load, and handles the launching intent only
     * on a fresh start.
     */
    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);

        // Pixel sizes below are density-independent sizes times this factor; at a density of 2.0,
        // the 12 dp status padding becomes 24 pixels.
        float dp = getResources().getDisplayMetrics().density;

        articleView = new WordView(this);
        articleView.setListener(this);
        articleView.setBaseSize(Settings.fontSize());
        articleView.setOnPinch(this::zoom);
        articleScroll = new ScrollView(this);
        articleScroll.addView(articleView);

        // The panel's close action goes through showPanel(false), so the Android 13 back callback
        // is unregistered as well.
        scripture = new ScripturePanel(this, this, () -> showPanel(false));
        scripture.setBaseSize(Settings.fontSize());
        scripture.setOnPinch(this::zoom);
        scripture.setVisibility(View.GONE);

        content = new LinearLayout(this);
        content.addView(articleScroll);
        content.addView(scripture);
        // Needs content, articleScroll and scripture to exist already, because it sets the layout
        // parameters of both children.
        arrangePanel();

        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setIndeterminate(true);
        progress.setVisibility(View.GONE);

        status = new TextView(this);
        status.setTextSize(13);
        status.setTextColor(WordView.MUTED);
        status.setPadding((int) (12 * dp), (int) (4 * dp), (int) (12 * dp), (int) (6 * dp));
        status.setBackgroundColor(0xFFF3F5F4);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(tabBar(dp));
        // Must run after tabBar has created the tab views and after articleView exists, since it
        // colours the tabs and sets the article's empty text.
        showTabTexts();
        // A height of 0 with weight 1 gives the article area all the height left over after the
        // tab bar, the progress bar and the status line.
        layout.addView(content, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        layout.addView(progress, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.addView(status);

        // WindowInsets.Type and getInsets(int) exist only from API level 30, so older versions get
        // no padding for system bars here.
        if (android.os.Build.VERSION.SDK_INT >= 30) {
            // Keep clear of the status bar, taskbar and any cut-out so nothing is drawn off-screen.
            layout.setOnApplyWindowInsetsListener((view, insets) -> {
                // Padding the whole layout by the bar and cut-out insets keeps the tab bar and the
                // status line out from under the system bars.
                Insets padding = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout());
                view.setPadding(padding.left, padding.top, padding.right, padding.bottom);
                return insets;
            });
        }
        setContentView(layout);

        // Load the dictionary in the background.
        if (JournalApp.startProblem != null) {
            status("Couldn't prepare the Library folder: " + JournalApp.startProblem);
        } else {
            status("Loading the dictionary…");
        }
        // Balanced by busy(false) in both the success branch and the failure branch below, so the
        // progress bar cannot be left running.
        busy(true);
        JournalApp.BACKGROUND.execute(() -> {
            try {
                Cedict cedict = JournalApp.dictionary();
                // The user's joined words are merged into the dictionary before it is published to
                // the UI, so articles opened from then on segment them as single words.
                loadMyWords(cedict);
                ui.post(() -> {
                    busy(false);
                    // From here on Open is enabled (onPrepareOptionsMenu checks dict), which is
                    // why the menu is invalidated right after.
                    dict = cedict;
                    scripture.setDictionary(cedict);
                    status("Ready.");
                    invalidateOptionsMenu();
                    loadBible();
                    // Reopen the article you were last reading.
                    String path = lastDoc();
                    // The last document of the current tab is reopened only when nothing is shown
                    // yet and the remembered path still names an existing file.
                    if (doc == null && path != null && new File(path).isFile()) {
                        openFile(new File(path));
                    }
                });
            } catch (Exception e) {
                ui.post(() -> {
                    busy(false);
                    error("Couldn't load the dictionary", e);
                });
            }
        });

        // A non-null Bundle means the activity is being recreated, so the launching intent was
        // already handled and the update check was already scheduled.
        if (saved == null) {
            received(getIntent());
            updater.checkLater();
        }
    }

    /**
     * Field initialisers run before onCreate, so the updater exists when checkLater is called. Its
     * callback saves unsaved work before an update can take over.
     */
    private final AppUpdater updater = new AppUpdater(this, () -> { if (dirty) save(); });

    /**
     * setIntent makes getIntent return the newest intent; received() then imports the file that
     * came with it.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        received(intent);
    }

    /**
     * Leaving the screen saves at once instead of waiting for the three-second autosave.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (dirty) save();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Open and Library are always in the action bar; the other items go to the overflow menu,
        // in the order given by the third argument, split into three groups.
        menu.add(0, M_OPEN, 0, "Open").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(0, M_LIBRARY, 1, "Library").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(0, M_THREE, 2, "3-line: all English").setCheckable(true);
        menu.add(0, M_PINYIN, 3, "Pinyin").setCheckable(true);
        menu.add(0, M_WORDS, 4, "My words");
        menu.add(0, M_NOTES, 4, "Notes…");
        menu.add(0, M_BIGGER, 5, "Larger text (A+)");
        menu.add(0, M_SMALLER, 6, "Smaller text (A−)");
        menu.add(0, M_COLOURS, 7, "Colours…");
        menu.add(0, M_PRINT, 7, "Print or save as PDF…");
        menu.add(0, M_DELETE, 7, "Delete this article…");
        menu.add(1, M_TAB, 8, "Books");     // word changes with the tab, see onPrepareOptionsMenu
        menu.add(1, M_ADD, 8, "Add journal, Bible or book…");
        menu.add(1, M_BIBLES, 9, "Bibles…");
        menu.add(1, M_BACKUP, 10, "Back up…");
        menu.add(1, M_RESTORE, 11, "Restore…");
        menu.add(2, M_UPDATE, 12, "Check for updates…");
        menu.add(2, M_ABOUT, 13, "About…");
        return true;
    }

    /**
     * Runs each time the menu is prepared, including after every invalidateOptionsMenu, so item
     * states follow the current document and tab.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean have = doc != null;
        menu.findItem(M_OPEN).setEnabled(dict != null);
        menu.findItem(M_THREE).setEnabled(have).setChecked(have && doc.showAll);
        // With no document open the Pinyin item stays checked, which matches the default display.
        menu.findItem(M_PINYIN).setEnabled(have).setChecked(!have || doc.showPinyin);
        // My words needs at least one marked word, and it is turned off in three-line mode, where
        // every word already shows its English.
        menu.findItem(M_WORDS).setEnabled(have && !doc.marked.isEmpty() && !doc.showAll);
        menu.findItem(M_DELETE).setEnabled(have);
        menu.findItem(M_NOTES).setEnabled(have);
        menu.findItem(M_PRINT).setEnabled(have);
        menu.findItem(M_DELETE).setTitle(books ? "Delete this lesson…" : "Delete this article…");
        menu.findItem(M_TAB).setTitle(books ? "Go to Journals" : "Go to Books");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case M_OPEN: if (books) openBook(); else openJournal(); return true;
            case M_LIBRARY: showLibrary(); return true;
            case M_THREE:
                // Each display toggle is stored in the document itself, so it is saved with the
                // study file and comes back when the file is reopened.
                if (doc != null) { doc.showAll = !doc.showAll; markDirty(); refreshViews(); }
                return true;
            case M_PINYIN:
                if (doc != null) { doc.showPinyin = !doc.showPinyin; markDirty(); refreshViews(); }
                return true;
            case M_WORDS: showWords(); return true;
            // Steps of two, clamped by zoom() to the range 12–40.
            case M_BIGGER: zoom(2); return true;
            case M_SMALLER: zoom(-2); return true;
            case M_DELETE: deleteDoc(); return true;
            case M_ADD: pickPdf(); return true;
            case M_BIBLES: showBibles(); return true;
            case M_BACKUP: createBackup(); return true;
            case M_RESTORE: pickBackup(); return true;
            case M_NOTES: showNotes(); return true;
            case M_PRINT: print(); return true;
            case M_COLOURS: chooseColours(); return true;
            case M_UPDATE: updater.check(true); return true;
            case M_ABOUT:
                // The version string is read at runtime from AppUpdater, so this text does not
                // need editing for new releases.
                message("About", "Example Chinese Journal Reader for Android\nVersion "
                        + AppUpdater.version(this) + "\n\nreader.example/cjr\n\nDictionary: "
                        + "CC-CEDICT (CC BY-SA 4.0). PDF reading: PdfBox-Android (Apache 2.0). "
                        + "Gson (Apache 2.0). Comment translation: Helsinki-NLP opus-mt-en-zh "
                        + "(downloaded when first used) with ONNX Runtime (MIT). Journals, books and Bibles are not "
                        + "included; you add your own.");
                return true;
            case M_TAB: switchTab(!books); return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Invalidating the menu here lets Delete, Notes and Print follow whether a document is now
     * open.
     */
    private void updateTitle() {
        setTitle(doc == null ? getString(R.string.app_name) : doc.title);
        invalidateOptionsMenu();
    }

    /** Print the article, or save it as PDF, on A4 paper. */
    private void print() {
        if (doc == null) return;
        if (dirty) save();
        PrintManager manager = (PrintManager) getSystemService(PRINT_SERVICE);
        PrintAttributes portrait = new PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4).build();
        manager.print(doc.title, new ArticlePrinter(this, doc), portrait);
    }

    // ---- Colours -------------------------------------------------------------------------

    /** Choose the colours of the characters, the pinyin and the English. */
    private void chooseColours() {
        // Working copy of the three colours. The row click callbacks change it in place, and only
        // OK writes it to the settings, so Cancel discards every pick.
        final int[] colours = {Settings.colorZh(), Settings.colorPy(), Settings.colorEn()};
        final String[] labels = {"Characters", "Pinyin", "English"};

        float dp = getResources().getDisplayMetrics().density;
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (20 * dp);
        box.setPadding(pad, (int) (8 * dp), pad, 0);

        final TextView[] rows = new TextView[3];
        for (int i = 0; i < 3; i++) {
            final int which = i;
            rows[i] = new TextView(this);
            rows[i].setTextSize(20);
            rows[i].setPadding(0, (int) (10 * dp), 0, (int) (10 * dp));
            // Picking a colour updates the array and redraws that row at once, but nothing is
            // applied until OK.
            rows[i].setOnClickListener(unused -> pickColour(labels[which], colours[which], chosen -> {
                colours[which] = chosen;
                showColourRow(rows[which], labels[which], chosen);
            }));
            showColourRow(rows[i], labels[i], colours[i]);
            box.addView(rows[i]);
        }

        // The Default colours button uses the same three values as the first three entries of
        // PALETTE.
        new AlertDialog.Builder(this)
                .setTitle("Colours").setView(box)
                .setPositiveButton("OK", (d, w) -> applyColours(colours[0], colours[1], colours[2]))
                .setNeutralButton("Default colours",
                        (d, w) -> applyColours(0x1B2422, 0x6A7672, 0x1D6B57))
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Builds "■■  label   (tap to change)": characters 0–2 are the swatch, the label runs from 4
     * to 4+length, and the hint after it is smaller and drawn in a fixed colour. For "Pinyin" the
     * label covers 4–10 and the hint starts at 10.
     */
    private void showColourRow(TextView view, String label, int colour) {
        SpannableStringBuilder text = new SpannableStringBuilder("■■  " + label + "   (tap to change)");
        // The palette and the settings keep only the RGB bits; OR-ing in 0xFF000000 adds full
        // opacity so the span is visible.
        text.setSpan(new ForegroundColorSpan(0xFF000000 | colour), 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new ForegroundColorSpan(0xFF000000 | colour), 4, 4 + label.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new RelativeSizeSpan(0.7f), 4 + label.length(), text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new ForegroundColorSpan(WordView.MUTED), 4 + label.length(), text.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setText(text);
    }

    /**
     * Shows the palette as a grid of six columns, so the 18 swatches make three rows. The current
     * colour is outlined, and a tap reports the colour and closes the dialog.
     */
    private void pickColour(String label, int current, IntConsumer chosen) {
        float dp = getResources().getDisplayMetrics().density;
        android.widget.GridLayout grid = new android.widget.GridLayout(this);
        grid.setColumnCount(6);
        grid.setPadding((int) (16 * dp), (int) (8 * dp), (int) (16 * dp), 0);

        // A one-element array lets the swatch listeners, built before the dialog exists, dismiss
        // it; it is filled right after the loop.
        final AlertDialog[] dialog = new AlertDialog[1];
        int size = (int) (44 * dp);
        int gap = (int) (4 * dp);
        for (final int colour : PALETTE) {
            View swatch = new View(this);
            android.graphics.drawable.GradientDrawable shape = new android.graphics.drawable.GradientDrawable();
            shape.setColor(0xFF000000 | colour);
            shape.setCornerRadius(6 * dp);
            // A colour outside PALETTE, such as one saved in another way, simply gets no outline.
            if (colour == current) shape.setStroke((int) (3 * dp), 0xFFFFC107);
            swatch.setBackground(shape);
            android.widget.GridLayout.LayoutParams params = new android.widget.GridLayout.LayoutParams();
            params.width = size;
            params.height = size;
            params.setMargins(gap, gap, gap, gap);
            swatch.setOnClickListener(v -> { chosen.accept(colour); dialog[0].dismiss(); });
            grid.addView(swatch, params);
        }
        // The label is lowercased except for "English", giving titles such as "Colour of the
        // characters" and "Colour of the English".
        dialog[0] = new AlertDialog.Builder(this)
                .setTitle("Colour of the " + ("English".equals(label) ? label : label.toLowerCase()))
                .setView(grid)
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Saves the colours to the settings, sets WordView's shared colours used by every word view,
     * then redraws.
     */
    private void applyColours(int zh, int py, int en) {
        Settings.setColors(zh, py, en);
        WordView.setColors(zh, py, en);
        refreshViews();
    }

    // ---- Text size --------------------------------------------------------------------------

    private void zoom(int delta) {
        // Clamped to 12–40: from 38, A+ gives 40, and another A+ stays at 40; from 12, A− stays at
        // 12. Both the article and the scripture panel take the same size.
        int size = Math.max(12, Math.min(40, Settings.fontSize() + delta));
        Settings.setFontSize(size);
        articleView.setBaseSize(size);
        scripture.setBaseSize(size);
        status("Text size " + size + ".");
    }

    // ---- The Journals / Books switch ---------------------------------------------------------

    /** The Journals and Books tabs, with the chosen book beside them. */
    private View tabBar(float dp) {
        LinearLayout row = new LinearLayout(this);
        row.setBackgroundColor(0xFFF3F5F4);
        row.setGravity(Gravity.CENTER_VERTICAL);

        journalsTab = tab("Journals", dp, v -> switchTab(false));
        booksTab = tab("Books", dp, v -> switchTab(true));
        bookChoice = new TextView(this);
        bookChoice.setTextSize(13);
        bookChoice.setTextColor(WordView.JADE);
        bookChoice.setSingleLine(true);
        bookChoice.setEllipsize(TextUtils.TruncateAt.END);
        bookChoice.setPadding((int) (12 * dp), (int) (8 * dp), (int) (12 * dp), (int) (8 * dp));
        bookChoice.setOnClickListener(v -> chooseBookFromList());

        row.addView(journalsTab);
        row.addView(booksTab);
        // Width 0 with weight 1 lets the book line fill whatever width the tabs leave, ending in
        // an ellipsis when the title is too long.
        row.addView(bookChoice, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        return row;
    }

    private TextView tab(String text, float dp, View.OnClickListener click) {
        TextView tab = new TextView(this);
        tab.setText(text);
        tab.setTextSize(15);
        tab.setTypeface(Typeface.DEFAULT_BOLD);
        tab.setPadding((int) (18 * dp), (int) (10 * dp), (int) (18 * dp), (int) (10 * dp));
        tab.setOnClickListener(click);
        return tab;
    }

    /** Where the current tab keeps its study files: articles and books are kept apart. */
    private File studyDir() { return books ? Library.bookStudies() : Library.saved(); }
    /**
     * Each tab remembers its own last document, so switching tabs can reopen where you were on
     * that tab.
     */
    private String lastDoc() { return books ? Settings.lastBookDoc() : Settings.lastDoc(); }
    private void setLastDoc(File f) { if (books) Settings.setLastBookDoc(f); else Settings.setLastDoc(f); }

    /**
     * Order matters here: pending changes are saved before setDoc clears the dirty flag, and books
     * is changed before lastDoc() and studyDir() are read, because both depend on the tab.
     */
    private void switchTab(boolean toBooks) {
        if (toBooks == books) return;
        if (dirty) save();
        // A null file leaves the remembered last document of the tab being left untouched, so it
        // reopens when you come back.
        setDoc(null, null);
        books = toBooks;
        Settings.setBooksTab(books);
        showTabTexts();
        String path = lastDoc();
        // Reopening waits for the dictionary; before it is loaded, only the tab itself changes.
        if (dict != null && path != null && new File(path).isFile()) openFile(new File(path));
        status(books ? "Books: open a lesson with \"Open\" or \"Library\"."
                : "Journals: open an article with \"Open\" or \"Library\".");
    }

    /**
     * The selected tab gets the filled background and white text, the other a transparent
     * background.
     */
    private void showTabTexts() {
        journalsTab.setTextColor(books ? WordView.MUTED : 0xFFFFFFFF);
        journalsTab.setBackgroundColor(books ? 0x00000000 : WordView.JADE);
        booksTab.setTextColor(books ? 0xFFFFFFFF : WordView.MUTED);
        booksTab.setBackgroundColor(books ? WordView.JADE : 0x00000000);
        BookList.Book book = chosenBook();
        bookChoice.setVisibility(books ? View.VISIBLE : View.GONE);
        // A book whose Chinese PDF is missing is marked "(not added yet)" so you can tell before
        // trying to open it.
        bookChoice.setText(book == null ? ""
                : "Book: " + book.title + (book.hasChinese() ? "" : "  (not added yet)") + "  ▾");
        articleView.setEmptyText(books
                ? "Open a lesson of the book (\"Open\") or one\nyou saved before (\"Library\").\n\n"
                + "Add the book with Menu → Add journal, Bible\nor book → Book: the Chinese PDF first\n"
                + "(lff_CHS.pdf), then the English (lff_E.pdf).\n\n"
                + "Tap any word to see its English above it.\n"
                + "Tap a blue word or picture to watch the video\nor read the article on jw.org."
                : "Open a journal (\"Open\") or an article\nyou saved before (\"Library\").\n\n"
                + "Tap any word to see its English above it.\n"
                + "Long-press a word for more.\n\n"
                + "No journals yet? Menu → Add journal, Bible or book.");
        // The Delete and Go-to menu titles depend on the tab, so the menu is rebuilt.
        invalidateOptionsMenu();
    }

    // ---- Books ---------------------------------------------------------------------------

    private static BookList.Book chosenBook() {
        String chosen = Settings.book();
        for (BookList.Book b : BookList.ALL) if (b.chinesePdf.equals(chosen)) return b;
        return BookList.ALL.isEmpty() ? null : BookList.ALL.get(0);
    }

    /**
     * The list shows every known book with its added state; the choice is saved as its Chinese PDF
     * name, which chosenBook matches against.
     */
    private void chooseBookFromList() {
        String[] names = new String[BookList.ALL.size()];
        for (int i = 0; i < names.length; i++) {
            BookList.Book b = BookList.ALL.get(i);
            names[i] = b + (b.hasChinese() ? "" : "  (not added yet)");
        }
        new AlertDialog.Builder(this).setTitle("Book").setItems(names, (d, which) -> {
            Settings.setBook(BookList.ALL.get(which).chinesePdf);
            showTabTexts();
        }).setNegativeButton("Cancel", null).show();
    }

    /** List the lessons of the chosen book and read the one picked. */
    private void openBook() {
        if (dict == null) return;
        BookList.Book book = chosenBook();
        if (book == null) return;
        // Without the Chinese PDF there is nothing to parse, so the user is told which file to
        // add.
        if (!book.hasChinese()) {
            message("Open", book.title + " (" + book.chineseTitle + ") hasn't been added yet.\n\n"
                    + "Download " + book.chinesePdf + " from jw.org, then add it with "
                    + "Menu → Add journal, Bible or book → Book.\n"
                    + "(Then " + book.englishPdf + ", for the English of each sentence.)");
            return;
        }
        File bookFile = book.chinese();
        // The current document is saved before the book is read, since opening a lesson replaces
        // it through setDoc.
        if (dirty) save();
        status("Reading " + bookFile.getName() + "…");
        busy(true);

        JournalApp.BACKGROUND.execute(() -> {
            PDDocument[] loaded = {null};
            try {
                // The PDF stays open across the lesson dialog. It is closed when no sections are
                // found, on Cancel or back, by readDoc after the chosen lesson has been parsed, or
                // when the scan fails.
                PDDocument pdf = loaded[0] = PDDocument.load(bookFile);
                // The counter replaces the indeterminate bar with real percentages while the
                // sections are scanned.
                BookParser parser = new BookParser(pdf, dict, counter("Reading " + bookFile.getName() + "…"));
                List<BookParser.Section> sections = parser.sections();
                ui.post(() -> {
                    busy(false);
                    if (sections.isEmpty()) {
                        close(pdf);
                        message("Open", "No lessons were found in " + bookFile.getName() + ".\n"
                                + "The Books tab reads books laid out like Enjoy Life Forever (lff_CHS.pdf).");
                        status("No lessons found.");
                        return;
                    }
                    status("Choose a lesson.");
                    String[] labels = new String[sections.size()];
                    for (int i = 0; i < labels.length; i++) {
                        BookParser.Section s = sections.get(i);
                        // A one-page lesson is labelled "p. 12"; one spanning pages gets a range
                        // such as "p. 12–15".
                        labels[i] = "p. " + s.page + (s.lastPage > s.page ? "–" + s.lastPage : "")
                                + "   " + s.fullTitle();
                    }
                    new AlertDialog.Builder(this).setTitle("Which lesson?")
                            .setItems(labels, (d, which) -> {
                                BookParser.Section section = sections.get(which);
                                // A fresh counter for the lesson parse, so its repeated-value
                                // check starts anew.
                                IntConsumer reading = counter("Reading the lesson…");
                                readDoc(pdf, () -> parser.parse(section, bookFile.getName(), reading),
                                        "Reading the lesson…");
                            })
                            .setNegativeButton("Cancel", (d, which) -> close(pdf))
                            .setOnCancelListener(d -> close(pdf))
                            .show();
                });
            } catch (Exception e) {
                close(loaded[0]);
                ui.post(() -> { busy(false); error("Couldn't read " + bookFile.getName(), e); });
            }
        });
    }

    // ---- Reading a journal -----------------------------------------------------------------

    /** Only Chinese journals are listed: not Bibles, books or English editions. */
    static boolean isChineseJournal(File file) {
        String name = file.getName().toUpperCase();
        return name.endsWith(".PDF") && name.contains("_CHS") && !name.contains("NWT")
                && BookList.of(file.getName()) == null;
    }

    /**
     * listFiles returns null for a missing or unreadable folder, which becomes an empty array.
     * Sorting by path gives a stable, alphabetical order for the pick lists.
     */
    private static File[] pdfsIn(File folder) {
        File[] pdfs = folder.listFiles((dir, name) -> name.toLowerCase().endsWith(".pdf"));
        if (pdfs == null) return new File[0];
        Arrays.sort(pdfs);
        return pdfs;
    }

    /**
     * Lists only the Chinese journals in the articles folder; English editions and other PDFs are
     * kept there but never offered.
     */
    private void openJournal() {
        if (dict == null) return;
        List<File> journals = new ArrayList<>();
        for (File file : pdfsIn(Library.articles())) if (isChineseJournal(file)) journals.add(file);
        if (journals.isEmpty()) {
            message("Open Journal", "There are no Chinese journals yet. Add one with "
                    + "Menu → Add journal, Bible or book, or open a journal PDF from your "
                    + "browser or Files with this app.");
            return;
        }
        String[] names = new String[journals.size()];
        for (int i = 0; i < names.length; i++) names[i] = journals.get(i).getName();
        new AlertDialog.Builder(this).setTitle("Choose the Chinese journal")
                .setItems(names, (d, which) -> readJournal(journals.get(which)))
                .setNegativeButton("Cancel", null).show();
    }

    /**
     * Loads the journal and finds its articles in the background. Several articles ask which one
     * to read, a single article is parsed at once, and none at all parses the whole PDF from page
     * 1 to the last page.
     */
    private void readJournal(File chosen) {
        if (dirty) save();
        status("Reading " + chosen.getName() + "…");
        busy(true);

        JournalApp.BACKGROUND.execute(() -> {
            PDDocument[] loaded = {null};
            try {
                PDDocument pdf = loaded[0] = PDDocument.load(chosen);
                JournalParser parser = new JournalParser(pdf, dict);
                List<JournalParser.Article> articles = parser.articles();

                ui.post(() -> {
                    busy(false);
                    // As with books, the open PDF is handed to the dialog and closed on Cancel or
                    // back, or by readDoc after parsing.
                    if (articles.size() > 1) {
                        String[] titles = new String[articles.size()];
                        for (int i = 0; i < titles.length; i++)
                            titles[i] = "p. " + articles.get(i).page + "–" + articles.get(i).lastPage
                                    + "   " + articles.get(i).title;
                        new AlertDialog.Builder(this).setTitle("Which article?")
                                .setItems(titles, (d, which) -> parseArticle(pdf, parser,
                                        articles.get(which).page, articles.get(which).lastPage, chosen.getName()))
                                .setNegativeButton("Cancel", (d, which) -> close(pdf))
                                .setOnCancelListener(d -> close(pdf))
                                .show();
                    } else if (articles.size() == 1) {
                        parseArticle(pdf, parser, articles.get(0).page, articles.get(0).lastPage, chosen.getName());
                    } else {
                        parseArticle(pdf, parser, 1, parser.pageCount(), chosen.getName());
                    }
                });
            } catch (Exception e) {
                close(loaded[0]);
                ui.post(() -> { busy(false); error("Couldn't read " + chosen.getName(), e); });
            }
        });
    }

    /**
     * Wraps the page range in a Callable so readDoc can run the parse on the background thread.
     */
    private void parseArticle(PDDocument pdf, JournalParser parser, int first, int last, String source) {
        readDoc(pdf, () -> parser.parse(first, last, source), "Reading the article (pages " + first + "–" + last + ")…");
    }

    /** Parse an article or lesson, save it, and show it. One parsed before opens from its
     * saved copy instead, with your words, English and notes. */
    private void readDoc(PDDocument pdf, Callable<Doc> parse, String start) {
        status(start);
        busy(true);
        File folder = studyDir();
        JournalApp.BACKGROUND.execute(() -> {
            try {
                // The PDF is closed as soon as the parse is done, before any file work, because
                // nothing else reads it.
                Doc parsed = parse.call();
                close(pdf);
                // When a study copy of the same article already exists, it is opened with the
                // fresh parse passed along, so the user's earlier work is kept instead of starting
                // a new file.
                File saved = savedCopyOf(folder, parsed);
                // New study files are named from the date prefix and the title, and
                // Store.newFileFor picks the actual file in the folder.
                File to = saved != null ? saved : Store.newFileFor(folder, datePrefix(parsed) + parsed.title);
                if (saved == null) Store.save(parsed, to);
                ui.post(() -> {
                    busy(false);
                    if (saved != null) {
                        openFile(saved, parsed);
                        status("Opened your saved copy of \"" + parsed.title
                                + "\", with your words, English and notes.");
                    } else {
                        setDoc(parsed, to);
                        status("Read \"" + parsed.title + "\" ("
                                + ("book".equals(parsed.kind) ? "pinyin added"
                                        : parsed.edition.equals("pinyin") ? "pinyin edition" : "characters only, pinyin added")
                                + ", " + parsed.refs.size() + " scripture references).");
                    }
                });
            } catch (Exception e) {
                // The PDF is closed on failure too. close() swallows any exception, so a second
                // close after a failure at save time does no harm.
                close(pdf);
                ui.post(() -> { busy(false); error("Couldn't read the article", e); });
            }
        });
    }

    /** The newest study copy already made from this article or lesson (same title, edition
     * and journal), or null to read it afresh. Titles are compared without their spaces. */
    static File savedCopyOf(File folder, Doc parsed) {
        File[] saved = folder.listFiles((dir, name) -> name.toLowerCase().endsWith(".jce"));
        if (saved == null) return null;
        File found = null;
        for (File file : saved) {
            try {
                Doc doc = Store.peek(file);
                if (same(doc.title, parsed.title)
                        && Objects.equals(doc.edition, parsed.edition)
                        && sameJournal(doc, parsed))
                    if (found == null || file.lastModified() > found.lastModified()) found = file;
            } catch (Exception ignored) {}
        }
        return found;
    }

    /**
     * Whitespace is removed before comparing, so "Title  One" matches "TitleOne"; a null on either
     * side never matches.
     */
    private static boolean same(String a, String b) {
        return a != null && b != null && a.replaceAll("\\s+", "").equals(b.replaceAll("\\s+", ""));
    }

    /** Were these read from the same book or journal? By the file, then by the name of its
     * English edition, else by the date. */
    private static boolean sameJournal(Doc doc, Doc parsed) {
        if (doc.sourceFile != null && doc.sourceFile.equalsIgnoreCase(parsed.sourceFile)) return true;
        String edition = EnglishParser.englishNameFor(doc.sourceFile);
        String read = EnglishParser.englishNameFor(parsed.sourceFile);
        if (edition != null && edition.equals(read)) return true;

        String dated = datePrefix(doc).trim();
        // An empty date prefix never matches, so undated documents must agree by file or by
        // English edition.
        return !dated.isEmpty() && same(dated, datePrefix(parsed));
    }

    /** The article's date and a space, or empty; it stands before the title of study files. */
    static String datePrefix(Doc doc) {
        for (Doc.Block block : doc.blocks) if (block.t.equals("date")) return block.text() + " ";
        return "";
    }

    /**
     * Failures while closing are ignored; the document is no longer needed either way.
     */
    private static void close(PDDocument pdf) {
        try { pdf.close(); } catch (Exception ignored) {}
    }

    // ---- Opening a saved article -----------------------------------------------------------

    private void openFile(File file) { openFile(file, null); }

    /** Open a saved copy. When {@code updated} is a fresh parse of the same article that the
     * copy needs (see needsRelayout), it replaces the old contents, and only your own words,
     * notes, comments, English and display toggles are carried across. */
    private void openFile(File file, Doc updated) {
        try {
            Doc saved = Store.load(file);
            if (updated != null && needsRelayout(saved, updated)) {
                // setDoc clears dirty, so markDirty must come after it, or the carried-over
                // document would not be saved.
                setDoc(carryOver(saved, updated), file);
                markDirty();
                status("Opened " + file.getName()
                        + " read again from the journal: pictures, boxes and words as the journal prints them"
                        + " (your words, English, notes and comments kept).");
                return;
            }
            // The gloss upgrades change saved in place before it is shown; as above, markDirty
            // comes after setDoc so the change is saved.
            int betterGlosses = betterGlosses(saved);
            setDoc(saved, file);
            if (betterGlosses > 0) markDirty();
            status("Opened " + file.getName() + " — " + saved.marked.size() + " clicked words.");
            // A copy saved from an older read is read again in the background from the journal
            // itself, with your words, English, notes and comments carried over.
            if (updated == null) relayoutLater(saved, file);
            linksLater(saved, file);
        } catch (Exception e) {
            error("Couldn't open " + file.getName(), e);
        }
    }

    /** Was this journal copy read with an older layout, of the same edition and pages as the
     * fresh one? */
    private static boolean needsRelayout(Doc doc, Doc fresh) {
        return !"book".equals(doc.kind) && doc.layout < Doc.LAYOUT && fresh.layout >= Doc.LAYOUT
                && doc.edition.equals(fresh.edition)
                && doc.pageFrom == fresh.pageFrom && doc.pageTo == fresh.pageTo;
    }

    /** Run slow work on a low-priority thread of its own. */
    private static void later(String name, Runnable work) {
        Thread thread = new Thread(work, name);
        thread.setPriority(Thread.MIN_PRIORITY);   // the visible page comes first
        thread.start();
    }

    /** Read the article again from the journal (your own work carried over). */
    private void relayoutLater(Doc doc, File file) {
        if ("book".equals(doc.kind)) return; // a book is read again by linksLater
        // Only old layouts are re-read, and only when the source file name is known and the
        // dictionary is ready.
        if (doc.layout >= Doc.LAYOUT || doc.sourceFile == null || dict == null) return;
        File journal = new File(Library.articles(), doc.sourceFile);
        if (!journal.isFile()) return; // the journal is not in the library
        // The dictionary reference is copied into a local so the background thread uses a fixed
        // value.
        Cedict cedict = dict;
        later("relayout", () -> {
            Doc reread;
            try {
                // The re-read covers the same pages the copy was made from, so needsRelayout can
                // match them.
                reread = JournalParser.parseFile(journal, doc.pageFrom, doc.pageTo, cedict);
            } catch (Exception e) {
                return; // the saved copy stays as it is
            }
            ui.post(() -> {
                // Only while this article is still shown and no question comment is open.
                if (this.doc != doc || !needsRelayout(doc, reread) || !comments.isEmpty()) return;
                // setDoc scrolls to the top, so the position is kept and restored after the new
                // content has been laid out.
                int scrolled = articleScroll.getScrollY();
                setDoc(carryOver(doc, reread), file);
                articleScroll.post(() -> articleScroll.scrollTo(0, scrolled));
                markDirty();
                status("Read again from the journal: pictures, boxes and words now as the journal prints them"
                        + " (your words, English, notes and comments kept).");
            });
        });
    }

    /** Read the lesson again from its book, or just add the links to jw.org it refers to. */
    private void linksLater(Doc doc, File file) {
        // Books whose linksVersion is LINKS or more are already up to date and are not re-read.
        if (!"book".equals(doc.kind) || doc.linksVersion >= BookParser.LINKS || doc.sourceFile == null || dict == null) return;
        File book = new File(Library.books(), doc.sourceFile);
        if (!book.isFile()) return; // the book is not on the phone
        Cedict cedict = dict;
        later("links", () -> {
            Doc reread;
            try {
                // reread may return null, which means there is nothing to change; an exception
                // also leaves the saved lesson as it is.
                reread = BookParser.reread(book, doc, cedict);
            } catch (Exception e) {
                return;
            }
            ui.post(() -> {
                if (reread == null || this.doc != doc) return;
                // While the lesson's linksVersion is below LINKS, the whole lesson is replaced,
                // keeping the user's work, as for journals. Otherwise only the links are added to
                // the shown lesson.
                if (doc.linksVersion < BookParser.LINKS) {
                    if (!comments.isEmpty()) return; // a question is open on this lesson
                    int scrolled = articleScroll.getScrollY();
                    setDoc(carryOver(doc, reread), file);
                    articleScroll.post(() -> articleScroll.scrollTo(0, scrolled));
                    markDirty();
                    status("Read again from the book: boxes, pictures and videos now as the book prints them"
                            + " (your words, English, notes and comments kept).");
                    return;
                }
                // Adds the links in place and returns how many were added; the message is shown
                // only when there were some.
                int added = BookParser.addLinks(doc, reread);
                refreshViews();
                markDirty();
                if (added > 0) status("Videos and articles this lesson refers to are now links to jw.org (in blue).");
            });
        });
    }

    /** Put what only you did onto an article read again from the journal. */
    private static Doc carryOver(Doc was, Doc read) {
        read.title = was.title;
        read.formatVersion = was.formatVersion;
        read.marked = was.marked;
        read.glossEdits = was.glossEdits;
        read.gloss.putAll(was.gloss);
        read.notes = was.notes;
        read.comments = was.comments;
        read.english = was.english;
        // A lesson's English sits on its blocks, which aren't carried over: left unset, its
        // English book is paired again (useEnglish).
        if (!"book".equals(was.kind)) read.englishSource = was.englishSource;
        read.showAll = was.showAll;
        read.showPinyin = was.showPinyin;
        return read;
    }

    /**
     * Every document shown passes through here. Comment windows are closed first, all token pinyin
     * (including comment tokens) is normalised by Pinyin.names, dirty is reset and a pending
     * autosave is cancelled, and the file is remembered as the tab's last document. Callers that
     * must keep changes save before calling.
     */
    private void setDoc(Doc newDoc, File file) {
        closeComments();
        if (newDoc != null) {
            for (Doc.Block block : newDoc.blocks)
                for (Doc.Tok tok : block.toks) tok.p = Pinyin.names(tok.p);
            for (Doc.Comment comment : newDoc.comments.values())
                for (Doc.Tok tok : comment.toks) tok.p = Pinyin.names(tok.p);
        }
        doc = newDoc;
        docFile = file;
        dirty = false;
        ui.removeCallbacks(autoSave);
        if (file != null) setLastDoc(file);

        // The view is reset to the top with the scripture panel hidden, so nothing from the
        // previous document stays on screen.
        articleView.setContent(newDoc, newDoc == null ? null : newDoc.blocks, null);
        articleScroll.scrollTo(0, 0);
        scripture.setDoc(newDoc);
        showPanel(false);
        updateTitle();

        // Link the English edition, if it is on the phone.
        if (newDoc != null && file != null) useEnglish(newDoc);
    }

    /** Apply the English senses of this article or lesson, and read its English edition,
     * if it is on the phone, in the background. */
    private void useEnglish(Doc article) {
        Cedict cedict = dict;
        if (cedict == null) return;
        // A return value above zero means some words changed meaning, so the view is redrawn and
        // the change saved.
        if (EnglishSenses.apply(article, cedict) > 0) { refreshViews(); markDirty(); }

        boolean isBook = "book".equals(article.kind);
        // A one-element holder passes the chosen Chinese file into the background lambda.
        final File[] chineseRef = new File[1];
        final File english;
        File chinese = null;
        if (isBook) {
            // Already linked to its English.
            if (article.englishSource != null && !article.englishSource.isEmpty()) return;
            String englishName = BookParser.englishNameFor(article.sourceFile);
            english = englishName == null ? null : new File(Library.books(), englishName);
            chinese = new File(Library.books(), article.sourceFile);
            // A lesson needs both its Chinese and its English book on the phone, since the English
            // sentences are matched against the Chinese file.
            if (english == null || !english.isFile() || !chinese.isFile()) return;
            chineseRef[0] = chinese;
        } else {
            // Already has the English in the current version.
            if (!article.english.isEmpty()
                    && EnglishParser.VERSION.equals(article.english.get(EnglishParser.VERSION_KEY))) return;
            String englishName = EnglishParser.englishNameFor(article.sourceFile);
            english = englishName == null ? null : new File(Library.articles(), englishName);
            if (english == null || !english.isFile()) return;
        }
        later("english", () -> {
            Object found;
            try {
                found = isBook ? BookParser.englishFor(article, chineseRef[0], english)
                        : EnglishParser.find(english, article);
            } catch (Exception e) {
                return;
            }
            ui.post(() -> {
                // Nothing happens if the background read found nothing or if no document is open
                // any more.
                if (found == null || doc == null) return;
                if (isBook) {
                    String[] sentences = (String[]) found;
                    // Lesson sentences are matched to blocks by index, so a count that differs
                    // from the block count is discarded rather than misplaced.
                    if (doc != article || sentences.length != article.blocks.size()) return;
                    for (int i = 0; i < sentences.length; i++) article.blocks.get(i).en = sentences[i];
                } else {
                    // The text is used when the article is still shown, or when the shown document
                    // shares its English map, as a re-read document does after carryOver.
                    if (doc != article && doc.english != article.english) return; // another article
                    // The map is replaced in place, so every document sharing it sees the new
                    // English.
                    article.english.clear();
                    article.english.putAll(((EnglishParser.Article) found).text);
                }
                article.englishSource = english.getName();
                // The shown document may be a re-read copy of article, so it is given the source
                // name as well.
                doc.englishSource = article.englishSource;
                int changed = EnglishSenses.apply(doc, cedict);
                refreshViews();
                markDirty();
                if (changed > 0)
                    status("English edition " + english.getName() + " linked: " + changed
                            + " words now show the meaning it uses.");
            });
        });
    }

    /**
     * A document that has never been saved gets a new file in the current tab's folder. On failure
     * dirty stays true, so a later save tries again.
     */
    private void save() {
        if (doc == null) return;
        ui.removeCallbacks(autoSave);
        try {
            if (docFile == null) docFile = Store.newFileFor(studyDir(), datePrefix(doc) + doc.title);
            Store.save(doc, docFile);
            dirty = false;
            setLastDoc(docFile);
        } catch (Exception e) {
            error("Couldn't save", e);
        }
    }

    /** Every change saves itself three seconds later. */
    private final Runnable autoSave = () -> { if (dirty) save(); };

    /**
     * Each change restarts the three-second timer, so ten quick taps produce a single save three
     * seconds after the last one.
     */
    private void markDirty() {
        dirty = true;
        ui.removeCallbacks(autoSave);
        ui.postDelayed(autoSave, 3000);
    }

    /**
     * Redraws both views in place without resetting scroll, and refreshes menu states such as My
     * words.
     */
    private void refreshViews() {
        articleView.refresh();
        scripture.refresh();
        invalidateOptionsMenu();
    }

    /** Use the dictionary's better English where it has one for a saved gloss. */
    private int betterGlosses(Doc doc) {
        if (dict == null) return 0;
        int raised = 0;
        for (Map.Entry<String, String> word : doc.gloss.entrySet()) {
            if (doc.glossEdits.containsKey(word.getKey())) continue; // a gloss you typed stays yours
            String now = dict.betterGloss(word.getKey(), word.getValue());
            if (now != null) {
                word.setValue(now);
                raised++;
            }
        }
        return raised;
    }

    // ---- Housekeeping -----------------------------------------------------------------------

    private void deleteDoc() {
        if (doc == null) return;
        String what = "book".equals(doc.kind) ? "lesson" : "article";
        new AlertDialog.Builder(this)
                .setTitle("Delete " + what + "?")
                .setMessage("Are you sure you want to delete \"" + doc.title + "\"?\n\n"
                        + "This closes it and deletes its study file. Your clicked words, "
                        + "English and notes for this " + what + " will be lost.")
                .setPositiveButton("Delete", (d, w) -> {
                    // The title is read before deleteFile, because deleteFile closes the document
                    // and doc becomes null.
                    String title = doc.title;
                    if (deleteFile(docFile)) {
                        setDoc(null, null);
                        status("Deleted \"" + title + "\".");
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * A null file counts as deleted, since nothing was ever saved. The pending autosave is
     * cancelled before deleting, so it cannot write the file again. A missing file also counts as
     * success; the remembered last document is cleared when it was this file, and the shown
     * document is closed when it was this file.
     */
    private boolean deleteFile(File file) {
        if (file == null) return true;
        if (file.equals(docFile)) {
            ui.removeCallbacks(autoSave);
            dirty = false;
        }
        if (file.exists() && !file.delete()) {
            message("Delete", "Couldn't delete " + file.getName() + ".");
            return false;
        }
        if (file.getAbsolutePath().equals(lastDoc())) setLastDoc(null);
        if (file.equals(docFile)) setDoc(null, null);
        return true;
    }

    // ---- Library ----------------------------------------------------------------------------

    /** One study file as Library lists it. */
    private static final class Row { File file; String title = "", journal = "", edition = ""; int marked, notes; long changed; }

    /** Every study file of the current tab, newest first. */
    private void showLibrary() {
        if (dirty) save();
        busy(true);
        JournalApp.BACKGROUND.execute(() -> {
            List<Row> found = new ArrayList<>();
            File[] studies = studyDir().listFiles((dir, name) -> name.toLowerCase().endsWith(".jce"));
            if (studies != null)
                for (File study : studies) {
                    Row row = new Row();
                    row.file = study;
                    row.changed = study.lastModified();
                    try {
                        Doc saved = Store.peek(study);
                        row.title = saved.title;
                        row.journal = datePrefix(saved).trim();
                        if ("book".equals(saved.kind) && saved.sourceFile != null)
                            row.journal = saved.sourceFile.replaceAll("(?i)\\.pdf$", "");
                        row.edition = "pinyin".equals(saved.edition) ? "Pinyin" : "Plain";
                        row.marked = saved.marked.size();
                        // Notes that are only whitespace are not counted.
                        for (String note : saved.notes.values()) if (!note.trim().isEmpty()) row.notes++;
                    } catch (Exception e) {
                        row.title = study.getName() + "  (couldn't be read)";
                    }
                    found.add(row);
                }
            // Sorted by modification time with the newest first.
            found.sort((a, b) -> Long.compare(b.changed, a.changed));
            ui.post(() -> { busy(false); libraryDialog(found); });
        });
    }

    /**
     * Each entry is the title on one line and a smaller, coloured detail line below: date or book,
     * edition, clicked words, notes and the time of the last change.
     */
    private void libraryDialog(List<Row> found) {
        String what = books ? "lesson" : "article";
        if (found.isEmpty()) {
            message("Library", "No saved " + what + "s yet. " + (books ? "Open a lesson of the book"
                    : "Open a journal") + " to start one.");
            return;
        }
        CharSequence[] labels = new CharSequence[found.size()];
        // The date and time are formatted in the device's default locale.
        DateFormat when = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        for (int i = 0; i < labels.length; i++) {
            Row row = found.get(i);
            SpannableStringBuilder label = new SpannableStringBuilder(row.title).append('\n');
            int detail = label.length();
            label.append(row.journal.isEmpty() ? "" : row.journal + " · ")
                    .append(row.edition).append(" · ")
                    .append(String.valueOf(row.marked)).append(" clicked words · ")
                    .append(String.valueOf(row.notes)).append(row.notes == 1 ? " note" : " notes").append(" · ")
                    .append(when.format(new Date(row.changed)));
            label.setSpan(new ForegroundColorSpan(WordView.MUTED), detail, label.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            label.setSpan(new RelativeSizeSpan(0.8f), detail, label.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            labels[i] = label;
        }
        new AlertDialog.Builder(this).setTitle("Library — your saved " + what + "s")
                .setItems(labels, (d, which) -> {
                    Row chosen = found.get(which);
                    new AlertDialog.Builder(this).setTitle(chosen.title)
                            .setPositiveButton("Open", (dd, ww) -> {
                                // Choosing the file that is already open does nothing, so unsaved
                                // work is not reloaded from disk.
                                if (!chosen.file.equals(docFile)) {
                                    if (dirty) save();
                                    openFile(chosen.file);
                                }
                            })
                            .setNeutralButton("Delete…", (dd, ww) -> new AlertDialog.Builder(this)
                                    .setTitle("Delete " + what + "?")
                                    .setMessage("Delete \"" + chosen.title + "\" and its clicked words, English and notes?")
                                    .setPositiveButton("Delete", (d2, w2) -> {
                                        if (deleteFile(chosen.file))
                                            status("Deleted " + chosen.file.getName() + ".");
                                    }).setNegativeButton("Cancel", null).show())
                            .setNegativeButton("Cancel", null).show();
                })
                .setNegativeButton("Close", null).show();
    }

    // ---- My words ----------------------------------------------------------------------------

    private void showWords() {
        // Counts how often each marked word appears as a word token, and takes its pinyin from the
        // first occurrence.
        if (doc == null) return;
        Map<String, Integer> counts = new HashMap<>();
        Map<String, String> pinyin = new HashMap<>();
        for (Doc.Block block : doc.blocks)
            for (Doc.Tok tok : block.toks)
                if (tok.word && doc.marked.contains(tok.w)) {
                    counts.merge(tok.w, 1, Integer::sum);
                    pinyin.putIfAbsent(tok.w, tok.p);
                }

        // Sorted alphabetically, then by count from most to least. List.sort is stable, so words
        // with equal counts stay in alphabetical order.
        List<String> words = new ArrayList<>(doc.marked);
        Collections.sort(words);
        words.sort((a, b) -> counts.getOrDefault(b, 0) - counts.getOrDefault(a, 0));

        SpannableStringBuilder text = new SpannableStringBuilder();
        for (String word : words) {
            String py = pinyin.get(word);
            // A marked word that no longer occurs in the text gets its pinyin from the dictionary
            // and a count of 0.
            if (py == null && dict != null) py = String.join(" ", dict.pinyinFor(List.of(word)));

            int start = text.length();
            text.append(word);
            text.setSpan(new ForegroundColorSpan(WordView.zhInk), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setSpan(new RelativeSizeSpan(1.4f), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            text.append("  ").append(py == null ? "" : py);
            // The pinyin span begins right after the word, so it also covers the two spaces before
            // the pinyin.
            text.setSpan(new ForegroundColorSpan(WordView.pyInk), start + word.length(), text.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            int afterPy = text.length();
            text.append("  ×").append(String.valueOf(counts.getOrDefault(word, 0))).append('\n');
            text.setSpan(new ForegroundColorSpan(WordView.MUTED), afterPy, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            int afterCount = text.length();
            text.append(doc.glossOf(word)).append("\n\n");
            text.setSpan(new ForegroundColorSpan(WordView.enInk), afterCount, text.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(16);
        view.setTextIsSelectable(true);
        int pad = (int) (20 * getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad / 2, pad, 0);

        ScrollView scroll = new ScrollView(this);
        scroll.addView(view);
        new AlertDialog.Builder(this).setTitle("My words — " + words.size() + (words.size() == 1 ? " word" : " words"))
                .setView(scroll).setPositiveButton("Close", null).show();
    }

    // ---- WordView.Listener --------------------------------------------------------------------

    @Override
    public void wordClicked(String word) {
        if (doc == null) return;
        if (!doc.marked.remove(word)) doc.marked.add(word);
        markDirty();
        refreshViews();
    }

    @Override
    public void refClicked(int index) {
        // An index outside the document's reference list is ignored.
        if (doc == null || index < 0 || index >= doc.refs.size()) return;
        showPanel(true);
        scripture.show(doc.refs.get(index));
    }

    // ---- Scripture panel ------------------------------------------------------------------------

    /** Article and scripture side by side on a wide screen, one above the other otherwise. */
    private void arrangePanel() {
        boolean wide = getResources().getConfiguration().screenWidthDp >= 720;
        content.setOrientation(wide ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        articleScroll.setLayoutParams(wide
                ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.62f)
                : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 0.55f));
        scripture.setLayoutParams(wide
                ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.38f)
                : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 0.45f));
    }

    /**
     * Re-arranges the panel when the configuration changes, for example when a rotation crosses
     * the 720 dp width.
     */
    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        arrangePanel();
    }

    private void showPanel(boolean show) {
        // Returns at once when nothing changes, so a back callback is never registered twice or
        // unregistered without having been registered.
        if (show == (scripture.getVisibility() == View.VISIBLE)) return;
        scripture.setVisibility(show ? View.VISIBLE : View.GONE);
        // From API 33 back presses go through the back dispatcher, so a callback that hides the
        // panel is registered while it is shown; older versions use onBackPressed below.
        if (android.os.Build.VERSION.SDK_INT >= 33) {
            // Android 13 and later: Back closes the panel while it is shown.
            android.window.OnBackInvokedDispatcher dispatcher = getOnBackInvokedDispatcher();
            if (show) {
                android.window.OnBackInvokedCallback callback = () -> showPanel(false);
                backCallback = callback;
                dispatcher.registerOnBackInvokedCallback(
                        android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
            } else if (backCallback != null) {
                dispatcher.unregisterOnBackInvokedCallback((android.window.OnBackInvokedCallback) backCallback);
                backCallback = null;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes the scripture panel, and only then leaves the screen.
        if (scripture.getVisibility() == View.VISIBLE) { showPanel(false); return; }
        super.onBackPressed();
    }

    /** Read the Chinese Bible in the background (the first time page by page), then the English one. */
    private void loadBible() {
        File pdf = ChineseBible.pdf();
        if (pdf == null) return;

        boolean fromCache = ChineseBible.ready();
        scripture.setBibleProblem(fromCache ? "Loading the Bible…" : "Reading the Bible (first time only)…");

        Thread thread = new Thread(() -> {
            try {
                BibleIndex bible = ChineseBible.get((done, total) -> {
                    // Progress is posted only every tenth page and on the last page; for 1003
                    // pages that means pages 10, 20 … 1000, then 1003.
                    if (done % 10 != 0 && done != total) return;
                    ui.post(() -> {
                        String msg = "Reading the Bible (first time only): page " + done + " of " + total;
                        scripture.setBibleProblem(msg);
                        status(msg);
                    });
                });
                ui.post(() -> {
                    scripture.setBible(bible);
                    if (!fromCache)
                        status("Bible ready: " + pdf.getName() + " (" + String.format(Locale.ROOT, "%,d", bible.verses.size()) + " verses).");
                });
                // Then the English Bible; nobody waits for it.
                try {
                    File english = EnglishBible.pdf();
                    if (english != null) EnglishBible.get();
                } catch (Exception ignored) {
                }
            } catch (Exception e) {
                Log.e(TAG, "Bible", e);
                ui.post(() -> scripture.setBibleProblem("Couldn't read the Bible from " + pdf.getName() + ":\n" + e.getMessage()));
            }
        }, "bible");
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    // ---- Notes ------------------------------------------------------------------------------------

    @Override
    public void paragraphNote(Doc.Block block) {
        // Only paragraphs with a non-empty number can carry a note, since the number is the note's
        // key.
        if (doc != null && block.n != null && !block.n.isEmpty()) editNote(block.n);
    }

    /** One note per paragraph, kept in the study copy. */
    private void editNote(String n) {
        String existing = doc.notes.get(n);
        EditText input = new EditText(this);
        input.setText(existing == null ? "" : existing);
        input.setMinLines(3);
        input.setGravity(Gravity.TOP);
        input.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

        LinearLayout box = new LinearLayout(this);
        int pad = (int) (20 * getResources().getDisplayMetrics().density);
        box.setPadding(pad, pad / 2, pad, 0);
        box.addView(input, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                .setTitle("Note — paragraph " + n)
                .setView(box)
                .setPositiveButton("Save", (d, which) -> {
                    String text = input.getText().toString();
                    if (text.trim().isEmpty()) doc.notes.remove(n);
                    else doc.notes.put(n, text);
                    markDirty();
                    refreshViews();
                })
                .setNegativeButton("Cancel", null);
        if (existing != null && !existing.trim().isEmpty())
            dialog.setNeutralButton("Delete…", (d, which) -> new AlertDialog.Builder(this)
                    .setTitle("Delete note")
                    .setMessage("Delete your note for paragraph " + n + "?")
                    .setPositiveButton("Delete", (d2, w2) -> {
                        doc.notes.remove(n);
                        markDirty();
                        refreshViews();
                    }).setNegativeButton("Cancel", null).show());
        // The dialog is created before it is shown so the keyboard can be set to open with it.
        AlertDialog alert = dialog.create();
        alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alert.show();
        input.requestFocus();
    }

    /**
     * Lists every non-blank note in numeric paragraph order, each with a preview of at most 120
     * characters on one line. Choosing one scrolls to that paragraph and opens its note.
     */
    private void showNotes() {
        if (doc == null) return;
        List<String> numbers = new ArrayList<>();
        for (Map.Entry<String, String> note : doc.notes.entrySet())
            if (!note.getValue().trim().isEmpty()) numbers.add(note.getKey());
        if (numbers.isEmpty()) {
            message("Notes", "No notes yet. Long-press a paragraph number in the article to write one.");
            return;
        }
        numbers.sort((a, b) -> Integer.compare(num(a), num(b)));
        CharSequence[] rows = new CharSequence[numbers.size()];
        for (int i = 0; i < rows.length; i++) {
            String n = numbers.get(i);
            String preview = doc.notes.get(n).trim().replace('\n', ' ');
            SpannableStringBuilder row = new SpannableStringBuilder("Paragraph " + n + "\n");
            row.setSpan(new ForegroundColorSpan(WordView.JADE), 0, row.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (preview.length() > 120) preview = preview.substring(0, 120) + "…";
            row.append(preview);
            rows[i] = row;
        }
        new AlertDialog.Builder(this).setTitle("Notes")
                .setItems(rows, (d, which) -> {
                    String n = numbers.get(which);
                    // Scroll to that paragraph, then let the note be edited there.
                    for (Doc.Block b : doc.blocks)
                        if ("p".equals(b.t) && n.equals(b.n)) {
                            // A negative position is skipped; otherwise the view scrolls so the
                            // paragraph sits 60 dp below the top edge.
                            int top = articleView.topOf(b);
                            if (top >= 0) articleScroll.scrollTo(0, Math.max(0,
                                    top - (int) (60 * getResources().getDisplayMetrics().density)));
                            break;
                        }
                    editNote(n);
                })
                .setNegativeButton("Close", null).show();
    }

    /**
     * Everything from the first non-digit on is dropped: "12" and "12a" both give 12. A key that
     * starts with a non-digit becomes empty, fails to parse, and gives Integer.MAX_VALUE, so it
     * sorts last.
     */
    private static int num(String n) {
        try {
            return Integer.parseInt(n.replaceAll("\\D.*", ""));
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }

    /** All the ways to act on a tapped word, in one dialog. */
    @Override
    public void wordMenu(Doc.Block block, Doc.Tok tok) {
        if (doc == null) return;
        String w = tok.w;

        List<String> labels = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();

        CopyText.addSay(this, labels, actions, tok);

        labels.add((doc.marked.contains(w) ? "Hide English for " : "Show English for ") + w);
        actions.add(() -> wordClicked(w));

        labels.add("Edit English for " + w + "…");
        actions.add(() -> editGloss(w));
        // Resetting is offered only when the user has typed their own English for this word.
        if (doc.glossEdits.containsKey(w)) {
            labels.add("Use dictionary English again");
            actions.add(() -> resetGloss(w));
        }

        if (block != null) {
            labels.add("Show English for this sentence…");
            actions.add(() -> sentence(block, tok));
            CopyText.addCopy(this, labels, actions, tok, SentenceBox.sentenceAround(block, tok),
                    block.toks, "v".equals(block.t) ? "This verse" : "This paragraph");
        }

        // Joining and splitting are not offered in Bible verses, and they need the dictionary.
        if (block != null && block.t != null && !block.t.equals("v") && dict != null) {
            int at = block.toks.indexOf(tok);
            // Join is offered only when the next token in the same block is a word, not
            // punctuation.
            if (at >= 0 && at + 1 < block.toks.size() && block.toks.get(at + 1).word) {
                labels.add("Join with next word (" + w + block.toks.get(at + 1).w + ")");
                actions.add(() -> joinNext(tok));
            }
            if (w.length() > 1) {
                labels.add("Split into single characters");
                actions.add(() -> split(tok));
            }
        }
        // A reference index of 0 or more points into doc.refs, which refClicked checks again.
        if (tok.r >= 0) {
            labels.add("Show this scripture");
            actions.add(() -> refClicked(tok.r));
        }
        if (tok.url != null) addLinkItems(labels, actions, tok.url);

        // The title is the word followed by its pinyin when it has any.
        String title = w + (tok.p.isEmpty() ? "" : "  " + tok.p);
        new AlertDialog.Builder(this).setTitle(title)
                .setItems(labels.toArray(new String[0]), (d, which) -> actions.get(which).run())
                .show();
    }

    // ---- Sentence box ----------------------------------------------------------------------

    /** Show the English of the sentence around the tapped word. */
    private void sentence(Doc.Block block, Doc.Tok around) {
        Doc reading = doc; // the box may be open while something else is opened behind it
        new SentenceBox(this, doc, block, SentenceBox.sentenceAround(block, around), dict, () -> {
            // Apply the English senses again while the same article is shown.
            if (doc == reading && dict != null && EnglishSenses.apply(doc, dict) > 0) refreshViews();
            markDirty();
        }).show();
    }

    // ---- jw.org links ----------------------------------------------------------------------

    private void addLinkItems(List<String> labels, List<Runnable> actions, String url) {
        boolean video = BookParser.isVideo(url);
        labels.add(video ? "Watch this video on jw.org" : "Open this article on jw.org");
        actions.add(() -> linkClicked(url));
        labels.add(video ? "Watch it in English on jw.org" : "Open it in English on jw.org");
        actions.add(() -> linkClicked(BookParser.inEnglish(url)));
    }

    /** Open it in your own browser or video player. */
    @Override
    public void linkClicked(String url) {
        // A link that gives no address is ignored; the address is handed to whichever app handles
        // viewing it.
        String jw = BookParser.jwOrg(url);
        if (jw == null) return;
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(jw)));
            status("Opened on jw.org: " + jw);
        } catch (Exception e) {             // no browser installed
            error("Couldn't open " + jw, e);
        }
    }

    @Override
    public void linkMenu(String url) {
        List<String> labels = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        addLinkItems(labels, actions, url);
        new AlertDialog.Builder(this).setTitle("jw.org")
                .setItems(labels.toArray(new String[0]), (d, which) -> actions.get(which).run())
                .show();
    }

    // ---- Question comments -------------------------------------------------------------------

    /** A question paragraph opens its own comment window. */
    @Override
    public void questionComment(Doc.Block block) {
        String key = WordView.questionKey(block);
        if (doc == null || dict == null || key == null) return;
        // A window already open for this question is shown again.
        for (CommentBox box : comments)
            if (box.key().equals(key)) { box.show(); return; }
        StringBuilder question = new StringBuilder();
        for (Doc.Tok tok : block.toks) question.append(tok.w);
        // The shown document is captured, so callbacks from a window left open after another
        // document was opened do nothing to that other document.
        Doc reading = doc;
        // Whether the question had a comment when the window opened; the article is redrawn only
        // when that state flips, which updates the question's mark.
        boolean[] wasMarked = { doc.comments.containsKey(key) };
        CommentBox box = new CommentBox(this, reading, key, question.toString(), dict,
                () -> {
                    if (doc != reading) return;
                    markDirty();
                    boolean nowMarked = reading.comments.containsKey(key);
                    if (nowMarked != wasMarked[0]) { wasMarked[0] = nowMarked; articleView.refresh(); }
                },
                q -> { comments.remove(q); if (reading == doc) articleView.refresh(); });
        comments.add(box);
        box.show();
    }

    /** Close every question comment window. */
    private void closeComments() {
        // A copy is iterated so the list can change while the windows close; the list is then
        // emptied.
        for (CommentBox box : new ArrayList<>(comments)) box.dismiss();
        comments.clear();
    }

    /**
     * An empty entry, or one equal to the stored gloss, removes the user's edit; anything else is
     * kept as the user's English. Either way the word is marked so its English shows.
     */
    private void editGloss(String w) {
        EditText input = new EditText(this);
        input.setText(doc.glossOf(w));
        input.setSelectAllOnFocus(true);
        input.setSingleLine(false);

        LinearLayout box = new LinearLayout(this);
        int pad = (int) (20 * getResources().getDisplayMetrics().density);
        box.setPadding(pad, pad / 2, pad, 0);
        box.addView(input, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("English for " + w)
                .setView(box)
                .setPositiveButton("OK", (d, which) -> {
                    String text = input.getText().toString().trim();
                    if (text.isEmpty() || text.equals(doc.gloss.get(w))) doc.glossEdits.remove(w);
                    else doc.glossEdits.put(w, text);
                    doc.marked.add(w);
                    markDirty();
                    refreshViews();
                })
                .setNegativeButton("Cancel", null)
                .create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
        input.requestFocus();
    }

    /**
     * Dropping the edit makes the word show the stored gloss again.
     */
    private void resetGloss(String w) {
        doc.glossEdits.remove(w);
        markDirty();
        refreshViews();
    }

    // ---- Joining and splitting words --------------------------------------------------------

    /** Join the word you tapped with the one after it: saved, so the journal opens joined next time. */
    private void joinNext(Doc.Tok tok) {
        if (doc == null || dict == null) return;

        // The word after it, searched in every paragraph.
        Doc.Tok after = null;
        for (Doc.Block block : doc.blocks)
            for (int i = 0; i + 1 < block.toks.size(); i++)
                if (block.toks.get(i) == tok) {
                    after = block.toks.get(i + 1);
                    break;
                }
        if (after == null || !after.word) return;

        String w = tok.w, next = after.w, joined = w + next;
        // The second part's pinyin is lowercased before it is appended, so "zhong" and "Guo"
        // become "zhongguo" before Pinyin.names is applied.
        String joinedPinyin = Pinyin.names(tok.p + after.p.toLowerCase(Locale.ROOT));

        int spots = 0;
        for (Doc.Block block : doc.blocks)
            for (int i = 0; i + 1 < block.toks.size(); i++) {
                Doc.Tok a = block.toks.get(i), b = block.toks.get(i + 1);
                if (a.word && b.word && a.w.equals(w) && b.w.equals(next)) {
                    Doc.Tok merged = new Doc.Tok(joined, Pinyin.names(a.p + b.p.toLowerCase(Locale.ROOT)), true);
                    // The joined token keeps the first part's scripture reference and link, or the
                    // second part's when the first has none.
                    merged.r = a.r >= 0 ? a.r : b.r;
                    merged.url = a.url != null ? a.url : b.url;
                    // Setting index i and removing i+1 keeps the loop at i, which now holds the
                    // joined token, so it is not matched again.
                    block.toks.set(i, merged);
                    block.toks.remove(i + 1);
                    spots++;
                }
            }

        dict.addWord(joined, joinedPinyin);          // so the dictionary keeps it as one word
        doc.gloss.put(joined, dict.gloss(joined));
        // The joined word shows its English if either part was marked.
        if (doc.marked.contains(w) || doc.marked.contains(next)) doc.marked.add(joined);
        learnWord(joined, joinedPinyin, true);
        markDirty();
        refreshViews();
        status("Joined " + joined + " (" + spots + (spots == 1 ? " place" : " places")
                + "). It will be kept as one word from now on.");
    }

    /** Split the word you tapped back into its single characters. */
    private void split(Doc.Tok tok) {
        if (doc == null || dict == null || tok.w.length() < 2) return;
        String old = tok.w;

        List<String> chars = new ArrayList<>();
        for (int i = 0; i < old.length(); i++) chars.add(String.valueOf(old.charAt(i)));
        List<String> py = dict.pinyinFor(chars);

        int spots = 0;
        for (Doc.Block block : doc.blocks)
            for (int i = 0; i < block.toks.size(); i++) {
                Doc.Tok cur = block.toks.get(i);
                if (!cur.word || !cur.w.equals(old)) continue;

                block.toks.remove(i);
                // The parts are inserted at the same index in reverse order, so they end up in
                // reading order: for "AB", B goes in at i, then A at i, giving A, B.
                for (int k = chars.size() - 1; k >= 0; k--) {
                    String partPinyin = py.get(k);
                    // A capitalised original, such as a name, keeps its capital on the first
                    // character.
                    if (k == 0 && !cur.p.isEmpty() && Character.isUpperCase(cur.p.charAt(0)))
                        partPinyin = Pinyin.capitalize(partPinyin);
                    Doc.Tok part = new Doc.Tok(chars.get(k), partPinyin, true);
                    part.r = cur.r;
                    part.url = cur.url;
                    block.toks.add(i, part);
                }
                // Skips past the inserted parts, since none of them can equal the multi-character
                // word.
                i += chars.size() - 1;
                spots++;
            }

        // Characters that already have a gloss keep it; only missing ones are looked up.
        for (String c : chars) doc.gloss.computeIfAbsent(c, dict::gloss);
        dict.removeWord(old);
        learnWord(old, "", false);
        markDirty();
        refreshViews();
        status("Split " + old + " into single characters (" + spots + (spots == 1 ? " place" : " places") + ").");
    }

    /** Add or remove the word in your word list file (one word<TAB>pinyin per line). */
    private void learnWord(String word, String pinyin, boolean keep) {
        File file = Library.myWords();
        try {
            LinkedHashMap<String, String> words = new LinkedHashMap<>();
            if (file.isFile())
                for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                    if (line.startsWith("#") || line.trim().isEmpty()) continue;
                    String[] parts = line.split("\t");
                    if (parts.length >= 2) words.put(parts[0], parts[1]);
                }
            if (keep) words.put(word, pinyin); else words.remove(word);

            StringBuilder out = new StringBuilder("# Words you joined in Chinese Journal Reader (word<TAB>pinyin)\n");
            for (Map.Entry<String, String> entry : words.entrySet())
                out.append(entry.getKey()).append('\t').append(entry.getValue()).append('\n');
            Files.write(file.toPath(), out.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            // A write failure is reported in the status line; the joined or split text in the
            // document is kept either way.
            status("Couldn't save your word list: " + e.getMessage());
        }
    }

    /**
     * Static so it can run on a background thread with whatever dictionary it is given. It does
     * nothing without the file or a dictionary, and read errors are ignored.
     */
    private static void loadMyWords(Cedict dict) {
        File file = Library.myWords();
        if (!file.isFile() || dict == null) return;
        try (java.io.InputStream in = new java.io.FileInputStream(file)) {
            dict.loadWords(in);
        } catch (Exception ignored) {
        }
    }

    // ---- Bibles -------------------------------------------------------------------------------

    private void showBibles() {
        // Lists every Bible PDF and marks the one the settings say the scriptures are read from.
        File[] bibles = pdfsIn(Library.bibles());
        File used = Settings.biblePdf();
        if (bibles.length == 0) {
            message("Bibles", "No Bibles yet. Add one with Menu → Add journal, Bible or book (nwt_CHS.pdf).");
            return;
        }
        StringBuilder text = new StringBuilder();
        for (File bible : bibles)
            text.append(bible.getName()).append(bible.equals(used) ? "   (used for the scriptures)" : "")
                    .append('\n');
        message("Bibles", text.toString().trim());
    }

    // ---- Adding and deleting pdfs ------------------------------------------------------------

    /** Sharing or opening a pdf or a backup from your file browser brings it here. */
    private void received(Intent intent) {
        if (intent == null) return;
        Uri file = null;
        if (Intent.ACTION_VIEW.equals(intent.getAction())) file = intent.getData();
        else if (Intent.ACTION_SEND.equals(intent.getAction()))
            file = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (file == null) return;

        String type = getContentResolver().getType(file);
        if (Incoming.displayName(this, file).toLowerCase().endsWith(".zip")
                || (type != null && type.contains("zip"))) confirmRestore(file);
        else askKind(file);
    }

    private void pickPdf() { askKind(null); }

    /** An article, a Bible or a book: what has been downloaded. */
    private void askKind(Uri file) {
        new AlertDialog.Builder(this).setTitle("What did you download?")
                .setItems(new String[]{"Journal", "Bible", "Book (" + BookList.names() + ")"}, (d, which) -> {
                    adding = which;
                    if (file != null) addPdf(file, which);
                    else choosePdf();
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void choosePdf() {
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("application/pdf"), PICK_PDF);
    }

    // ---- Backup and restore ------------------------------------------------------------------

    /** Ask where to write the backup. */
    private void createBackup() {
        // Saves before the backup so the study file on disk holds the latest changes.
        if (dirty) save();
        startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType("application/zip").putExtra(Intent.EXTRA_TITLE, Backup.suggestedName()), CREATE_BACKUP);
    }

    private void pickBackup() {
        // The picker is opened for any type with the zip types as preferences, since some file
        // providers report zips as a generic binary type.
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                .putExtra(Intent.EXTRA_MIME_TYPES,
                        new String[]{"application/zip", "application/x-zip-compressed",
                                "application/octet-stream"}),
                PICK_BACKUP);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // A cancelled picker or an empty result does nothing.
        if (result != RESULT_OK || data == null || data.getData() == null) return;
        Uri file = data.getData();
        if (request == PICK_PDF) addPdf(file, adding);
        else if (request == CREATE_BACKUP) backUp(file);
        else if (request == PICK_BACKUP) confirmRestore(file);
    }

    /** The part a share, an open, and the pdf picker all reach. */
    private void addPdf(Uri file, int kind) {
        status("Copying " + Incoming.displayName(this, file) + "…");
        busy(true);
        new Thread(() -> {
            try {
                Incoming.Added added = Incoming.addPdf(this, file, kind);
                String where = added.bible ? "Bibles" : added.book ? "Books" : "Articles";
                String note = added.bible
                        ? (added.scriptureBible ? " It is now the Bible the scriptures are read from." : "")
                        : added.book
                        ? (added.chineseBook ? (books ? " Open a lesson with \"Open\"." : " Open it in the Books tab.")
                                : " Its English is shown beside each sentence of the lessons.")
                        : (added.chineseJournal ? " Open it with \"Open\"."
                                : " (Not a Chinese journal: kept for the English sentences.)");
                ui.post(() -> {
                    busy(false);
                    // After a book is added, the book line may no longer say "(not added yet)".
                    if (added.book) showTabTexts();
                    message("Added", added.file.getName() + " is now in the " + where + " folder." + note);
                    // Read the Bible again when the scriptures are now read from this one.
                    if (added.scriptureBible && dict != null) loadBible();
                });
            } catch (Incoming.Refused e) {
                ui.post(() -> {
                    busy(false);
                    status("Not added.");
                    new AlertDialog.Builder(this).setTitle("Not added").setMessage(e.getMessage())
                            .setPositiveButton("Try again", (d, w) -> askKind(null)).setNegativeButton("Cancel", null)
                            .show();
                });
            } catch (Throwable e) {
                ui.post(() -> { busy(false); error("Couldn't copy the file",
                        e instanceof Exception ? (Exception) e : new Exception(e)); });
            }
        }, "add-pdf").start();
    }

    /** Write the backup to the chosen file. */
    private void backUp(Uri to) {
        status("Backing up…");
        busy(true);
        JournalApp.BACKGROUND.execute(() -> {
            try {
                Backup.Result result = Incoming.backUp(this, to, percent ->
                        ui.post(() -> status("Backing up… " + percent + "%")));
                ui.post(() -> {
                    busy(false);
                    message("Back up", "Backup made: " + Incoming.displayName(this, to) + "\n\n"
                            + result.studyFiles + " study files (with your notes and English), "
                            + result.files + " files in all, " + mb(result.bytes) + ".");
                    status("Backed up.");
                });
            } catch (Exception e) {
                ui.post(() -> { busy(false); error("Couldn't make the backup", e); });
            }
        });
    }

    /**
     * Asks first, explaining that files with the same name are replaced and other files are kept.
     */
    private void confirmRestore(Uri from) {
        new AlertDialog.Builder(this).setTitle("Restore")
                .setMessage("Restore from " + Incoming.displayName(this, from) + "?\n\n"
                        + "Your articles, books, study files (with their notes, comments"
                        + " and English), Bibles and words are put back from the backup."
                        + " A file with the same name is replaced by the backup's copy;"
                        + " files that aren't in the backup are kept.")
                .setPositiveButton("Restore", (d, w) -> restore(from))
                .setNegativeButton("Cancel", null).show();
    }

    /**
     * Saves and closes the current document so its file can be replaced, remembering which file it
     * was. The user's words are then reloaded into the dictionary, the old document (or the tab's
     * last one, or failing that the newest study file) is reopened, and the Bible is read again.
     */
    private void restore(Uri from) {
        if (dirty) save();
        File wasOpen = docFile;
        setDoc(null, null);
        status("Restoring…");
        busy(true);
        JournalApp.BACKGROUND.execute(() -> {
            try {
                Backup.Result result = Incoming.restore(this, from, percent ->
                        ui.post(() -> status("Restoring… " + percent + "%")));
                loadMyWords(dict);
                ui.post(() -> {
                    busy(false);
                    File open = wasOpen != null && wasOpen.isFile() ? wasOpen
                            : (lastDoc() != null && new File(lastDoc()).isFile()
                            ? new File(lastDoc()) : null);
                    if (open == null) open = newestStudy();
                    if (open != null) openFile(open);
                    if (dict != null) loadBible();
                    String count = result.studyFiles + (result.studyFiles == 1 ? " study file" : " study files");
                    status("Restored " + count + ".");
                    message("Restore", "Restored from " + Incoming.displayName(this, from) + ":\n\n"
                            + count + " (with your notes and English), "
                            + result.files + " files in all.\n"
                            + "Use Library to open any of them.");
                });
            } catch (Incoming.Refused e) {
                // A refusal is shown as a plain message with its reason, not as an error.
                ui.post(() -> { busy(false); message("Restore", e.getMessage()); });
            } catch (Exception e) {
                ui.post(() -> { busy(false); error("Couldn't restore the backup", e); });
            }
        });
    }

    /**
     * The study file of the current tab with the latest modification time, or null when there are
     * none.
     */
    private File newestStudy() {
        File[] all = studyDir().listFiles((dir, name) -> name.toLowerCase().endsWith(".jce"));
        File newest = null;
        if (all != null) for (File f : all) if (newest == null || f.lastModified() > newest.lastModified()) newest = f;
        return newest;
    }

    /**
     * Divides by 1,048,576 (2^20) bytes, with one decimal: 5,242,880 bytes gives "5.0 MB".
     */
    private static String mb(long bytes) {
        return String.format(Locale.ROOT, "%.1f MB", bytes / 1048576.0);
    }

    // ---- Helpers ------------------------------------------------------------------------------

    private void status(String text) { status.setText(text); }

    /**
     * A counter rather than a flag, so one job finishing does not hide the bar while another runs;
     * it never goes below zero. Two jobs give 1, 2, then 1 and 0, and the bar hides only at 0.
     */
    private void busy(boolean on) {
        busy = Math.max(0, busy + (on ? 1 : -1));
        progress.setVisibility(busy <= 0 ? View.GONE : View.VISIBLE);
        // Resetting to indeterminate readies the bar for the next job, since counter() switches it
        // to percentages.
        if (busy == 0) progress.setIndeterminate(true);
    }

    /** Progress across a whole parse or scan, rather than a patterned wait bar. */
    private IntConsumer counter(String label) {
        final int[] last = { -1 };
        return percent -> {
            if (percent == last[0]) return;
            last[0] = percent;
            ui.post(() -> {
                if (busy == 0) return; // finished while this was queued
                progress.setIndeterminate(false);
                progress.setProgress(percent);
                status(label + " " + percent + "%");
            });
        };
    }

    private void message(String title, String body) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(body).setPositiveButton("OK", null).show();
    }

    /**
     * Errors from a Callable arrive wrapped in ExecutionException, so the cause is shown when
     * there is one. The problem is logged, put in the status line and shown in a dialog.
     */
    private void error(String what, Exception e) {
        Throwable t = e instanceof ExecutionException && e.getCause() != null ? e.getCause() : e;
        Log.e(TAG, what, t);
        status(what + ".");
        message("Problem", what + ":\n" + t);
    }
}
