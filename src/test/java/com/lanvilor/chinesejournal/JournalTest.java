/*
 * The journal jobs from the app's start (JournalApp + MainActivity), each through MainActivity as
 * the user reaches it, on the journal and English edition that JournalPdfs writes.
 */
package com.lanvilor.chinesejournal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.CancellationSignal;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.font.PDType0Font;
import com.tom_roush.pdfbox.util.Matrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jce.Library;
import jce.Settings;
import jce.Store;
import jce.model.Doc;
import jce.pdf.Glyph;
import jce.pdf.GlyphExtractor;
import jce.pdf.JournalParser;

@RunWith(RobolectricTestRunner.class)
public class JournalTest {
    /**
     * The status line expected right after article 0 is read; the test compares it whole, so any
     * change to the app's wording of this message fails here.
     */
    private static final String READ = "Read \"上帝的王国必定来临\" (characters only, pinyin added, 7 scripture references).";

    /** Add: the picker's result and a PDF opened with the app go to Articles/; refusals say why. */
    @Test
    public void addsJournals() throws Exception {
        // Files handed in by a file manager or picker come from this folder under the library's
        // home; mkdirs returns false when it already exists, which is fine here.
        File dir = new File(Library.home(), "Download");
        dir.mkdirs();
        // text has a .pdf name but plain bytes, so the refusal below must come from the file's
        // content and not its extension.
        File zh = JournalPdfs.chinese(dir), en = JournalPdfs.english(dir), text = new File(dir, "notes.pdf");
        Files.write(text.toPath(), "Not a PDF".getBytes());

        // An ACTION_VIEW intent on the English edition is how a file manager hands the file over;
        // the app first asks what was downloaded, and item 0 is refused because no Chinese journal
        // for March 2024 is in Articles yet.
        MainActivity a = TestApp.start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(en)));
        assertEquals("What did you download?", TestApp.dialogTitle());
        TestApp.pick(a, 0);
        assertEquals("Not added", TestApp.dialogTitle());
        assertEquals("w_E_202403.pdf is an English journal. You can't add the English journal until its"
                + " Chinese journal (March 2024) is in.\nPlease add the Chinese journal first.", TestApp.dialogMessage());

        // Item 0 of the add dialog starts an ACTION_OPEN_DOCUMENT picker; answerPicker checks that
        // action, returns notes.pdf as the result and hands back the picker's intent so its MIME
        // type can be checked.
        TestApp.choose(a, "Add journal, Bible or book…");
        TestApp.pick(a, 0);
        Intent picker = TestApp.answerPicker(a, Intent.ACTION_OPEN_DOCUMENT, Uri.fromFile(text));
        assertEquals("application/pdf", picker.getType());
        assertEquals("notes.pdf isn't a PDF file.\nPlease try again.", TestApp.dialogMessage());

        Uri content = Uri.parse("content://com.android.providers.downloads.documents/document/w_CHS_202403.pdf");
        shadowOf(a.getContentResolver()).registerInputStreamSupplier(content, () -> {
            // The supplier cannot throw a checked exception, so the IOException is wrapped; each
            // open of the URI gets a fresh stream.
            try { return new FileInputStream(zh); } catch (IOException e) { throw new UncheckedIOException(e); }
        });
        TestApp.choose(a, "Add journal, Bible or book…");
        TestApp.pick(a, 0);
        TestApp.answerPicker(a, Intent.ACTION_OPEN_DOCUMENT, content);
        assertEquals("w_CHS_202403.pdf is now in the Articles folder. Open it with \"Open\".", TestApp.dialogMessage());
        assertArrayEquals(Files.readAllBytes(zh.toPath()),
                Files.readAllBytes(new File(Library.articles(), JournalPdfs.CHINESE).toPath()));

        // Delivered to the running screen as a second file-manager open; now that the Chinese
        // journal is in Articles, the same English file is accepted.
        a.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(en)));
        TestApp.pick(a, 0);
        assertEquals("w_E_202403.pdf is now in the Articles folder. (Not a Chinese journal: kept for the"
                + " English sentences.)", TestApp.dialogMessage());
        assertTrue(new File(Library.articles(), JournalPdfs.ENGLISH).isFile());
    }

    /** Open → journal → article: read, shown with pinyin, saved; opened again, the saved copy
     *  comes back with the user's words, English and notes. */
    @Test
    public void opensAnArticleAndItsSavedCopy() throws Exception {
        // The Open dialog lists only the Chinese journals in Articles; the English one added by
        // other tests would not appear.
        MainActivity a = startWithTheJournal();
        TestApp.choose(a, "Open");
        assertEquals("Choose the Chinese journal", TestApp.dialogTitle());
        assertEquals(List.of(JournalPdfs.CHINESE), TestApp.items());
        TestApp.pick(a, 0);
        assertEquals("Which article?", TestApp.dialogTitle());
        // Each item reads "p. first–last" then the title, so article 0 spans pages 2 to 3 and
        // article 1 page 4; open(a, n) picks by this order.
        assertEquals(List.of("p. 2–3   上帝的王国必定来临", "p. 4–4   向耶稣学习谦卑"), TestApp.items());
        TestApp.pick(a, 0);
        // TestApp.get reads private fields by reflection, so renaming doc, articleView or docFile
        // in the app breaks these lines.
        Doc doc = TestApp.get(a, "doc");
        assertEquals(READ, TestApp.status(a));
        assertEquals(JournalPdfs.TITLE, a.getTitle());
        // The view holds the very Doc the screen holds, not a copy, so changes made to doc are
        // what it draws.
        assertSame(doc, TestApp.get(TestApp.get(a, "articleView"), "doc"));
        Doc.Tok jesus = TestApp.block(doc, "p", "1").toks.get(0);
        assertEquals("耶稣 Yēsū", jesus.w + " " + jesus.p);
        // The study file's name is the article's date, a space, its title and .jce, in the saved
        // folder; reading the article writes it at once.
        File saved = new File(Library.saved(), "2024年5月6-12日 上帝的王国必定来临.jce");
        assertEquals(saved, TestApp.get(a, "docFile"));
        assertEquals(doc.blocks.size(), Store.load(saved).blocks.size());

        // Edits made straight on the Doc plus a tapped word; opening the same article again must
        // bring them back from the study file rather than parse the journal afresh, hence a new
        // Doc object.
        doc.notes.put("1", "Pray for it.");
        doc.glossEdits.put("王国", "Kingdom of God");
        a.wordClicked("王国");
        open(a, 0);
        Doc again = TestApp.get(a, "doc");
        assertNotSame(doc, again);
        assertEquals("Opened your saved copy of \"上帝的王国必定来临\", with your words, English and notes.",
                TestApp.status(a));
        assertEquals(Set.of("王国"), again.marked);
        assertEquals(Map.of("1", "Pray for it."), again.notes);
        assertEquals("Kingdom of God", again.glossOf("王国"));
        // Opening an article a second time reuses its study file, so the saved folder still holds
        // one file.
        assertEquals(1, Library.saved().list().length);
    }

    /** The English edition beside its journal gives the sentences their English, the sentence
     *  box shows it, and the glosses it settles change. */
    @Test
    public void usesTheEnglishEdition() throws Exception {
        // Both editions sit in Articles before the start; linking the English edition runs in the
        // background, so the test waits until englishSource is filled.
        JournalPdfs.chinese(Library.articles());
        JournalPdfs.english(Library.articles());
        MainActivity a = TestApp.start(null);
        Doc doc = open(a, 0);
        TestApp.waitUntil(() -> !doc.englishSource.isEmpty());
        assertEquals(JournalPdfs.ENGLISH, doc.englishSource);
        // The English texts are keyed by block: q:3-4, theme and p:1, as these assertions show.
        assertEquals("What blessings will God's Kingdom bring to mankind?", doc.english.get("q:3-4"));
        assertEquals("\u201cLet your Kingdom come.\u201d\u2014MATT. 6:10.", doc.english.get("theme"));
        assertTrue(doc.english.get("p:1").startsWith("When Jesus taught his disciples to pray, he told"));
        assertTrue(TestApp.status(a).startsWith("English edition w_E_202403.pdf linked: "));
        assertEquals("come", doc.gloss.get("降临"));   // the dictionary's first sense: descend

        Doc.Block p3 = TestApp.block(doc, "p", "3");
        // wordMenu is called directly with paragraph 3 and its 眼泪 token instead of a touch; pick
        // then matches the menu item by the start of its label.
        a.wordMenu(p3, p3.toks.stream().filter(t -> t.w.equals("眼泪")).findFirst().get());
        TestApp.pick(a, "Show English for this sentence…");
        assertEquals("English for this sentence", TestApp.dialogTitle());
        // Every TextView under the dialog's view, in tree order, joined with newlines, so both the
        // sentence and its source line can be searched in one string.
        String box = String.join("\n", TestApp.texts(shadowOf(TestApp.dialog()).getView()));
        assertTrue(box, box.contains("wipe out every tear from their eyes. (Rev. 21:3, 4) Then there"));
        assertTrue(box, box.contains("From w_E_202403.pdf."));
    }

    /** The article's pictures: found with the renderer JournalApp installs, kept in the study
     *  file and drawn; the cover picture for an article that speaks of it. */
    @Test
    public void keepsAndDrawsPictures() throws Exception {
        MainActivity a = startWithTheJournal();
        Doc doc = open(a, 0);
        // The picture's place in the article is fixed: the img block comes right after paragraph 4
        // and its caption right after the picture.
        byte[] picture = doc.images.get("p3-150.jpg");
        int at = doc.blocks.indexOf(TestApp.block(doc, "p", "4"));
        assertEquals("p3-150.jpg", doc.blocks.get(at + 1).img);
        assertEquals("一个年轻人正在向邻居传讲王国的好消息。（见第4段）", doc.blocks.get(at + 2).text());
        // The study file must keep the same JPEG bytes that the parse produced.
        assertArrayEquals(picture, Store.load(TestApp.get(a, "docFile")).images.get("p3-150.jpg"));
        WordView view = TestApp.get(a, "articleView");
        // A width above zero shows the view was laid out, so the bitmap below has a real size and
        // drawing goes through the picture decoration.
        assertTrue(view.getWidth() > 0);
        // One of the view's private draw items carries the picture's name as its text; that is how
        // the picture is found among the drawn items.
        List<Object> decos = TestApp.get(view, "decos");
        assertTrue(decos.stream().anyMatch(d -> "p3-150.jpg".equals(TestApp.get(d, "text"))));
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));

        // Article 1 speaks of the cover picture, so its Doc also carries cover.jpg.
        assertTrue(open(a, 1).images.containsKey("cover.jpg"));
    }

    /** A long-press on a paragraph number opens its note; Notes… lists the notes and opens one. */
    @Test
    public void writesAndListsNotes() throws Exception {
        MainActivity a = startWithTheJournal();
        Doc doc = open(a, 0);
        Doc.Block p2 = TestApp.block(doc, "p", "2");
        // Paragraph numbers the view drew are kept against their blocks; p2 being a key shows
        // paragraph 2's number is there to be long-pressed.
        Map<Doc.Block, ?> numbers = TestApp.get(TestApp.get(a, "articleView"), "numbers");
        assertTrue(numbers.containsKey(p2));
        // Called directly as the long press would; the positive button stores the text under the
        // paragraph number as a string, "2".
        a.paragraphNote(p2);
        assertEquals("Note — paragraph 2", TestApp.dialogTitle());
        TestApp.dialogTextBox().setText("独生子: only-begotten Son");
        TestApp.clickButton(TestApp.dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(Map.of("2", "独生子: only-begotten Son"), doc.notes);

        TestApp.choose(a, "Notes…");
        assertEquals("Notes", TestApp.dialogTitle());
        // Each Notes item is "Paragraph n", a newline, then the note.
        assertEquals("Paragraph 2\n独生子: only-begotten Son", TestApp.items().get(0));
        TestApp.pick(a, 0);
        assertEquals("Note — paragraph 2", TestApp.dialogTitle());
        assertEquals("独生子: only-begotten Son", TestApp.dialogTextBox().getText().toString());
    }

    /** Stands in for the print framework, which Robolectric doesn't have. */
    @Implements(PrintManager.class)
    public static class PrintSpy {
        /**
         * Static because Robolectric makes the shadow instances itself; the test reads whatever
         * the last print call passed, and each call overwrites it.
         */
        static String name;
        static PrintDocumentAdapter adapter;
        static PrintAttributes attributes;

        @Implementation
        protected PrintJob print(String job, PrintDocumentAdapter documentAdapter, PrintAttributes attrs) {
            name = job;
            adapter = documentAdapter;
            attributes = attrs;
            // No PrintJob comes back, so the print path under test must not use the returned job.
            return null;
        }
    }

    /** Print hands an ArticlePrinter for the shown article to the PrintManager; its layout
     *  splits the article into pages (writing them needs a device). */
    @Test
    @Config(shadows = PrintSpy.class)
    public void printsTheArticle() throws Exception {
        MainActivity a = startWithTheJournal();
        Doc doc = open(a, 0);
        TestApp.choose(a, "Print or save as PDF…");
        assertEquals(JournalPdfs.TITLE, PrintSpy.name);
        assertTrue(PrintSpy.adapter instanceof ArticlePrinter);
        assertSame(doc, TestApp.get(PrintSpy.adapter, "doc"));
        // A one-element array lets the anonymous callback hand the layout result out; onLayout
        // gets no old attributes and no extras.
        PrintDocumentInfo[] info = new PrintDocumentInfo[1];
        PrintSpy.adapter.onLayout(null, PrintSpy.attributes, new CancellationSignal(),
                new PrintDocumentAdapter.LayoutResultCallback() {
                    @Override public void onLayoutFinished(PrintDocumentInfo i, boolean changed) { info[0] = i; }
                }, null);
        assertEquals(JournalPdfs.TITLE + ".pdf", info[0].getName());
        // Each page is {top, bottom}; the loop checks the pages follow one another from 0 with no
        // gap or overlap and none is empty, and the last bottom must equal the whole height, e.g.
        // {0,900},{900,1700} with height 1700.
        List<int[]> pages = TestApp.get(PrintSpy.adapter, "pages");
        assertTrue(pages.size() > 1);
        assertEquals(pages.size(), info[0].getPageCount());
        int top = 0;
        for (int[] page : pages) {
            assertEquals(top, page[0]);
            assertTrue(page[1] > page[0]);
            top = page[1];
        }
        assertEquals(TestApp.<Integer>get(PrintSpy.adapter, "height").intValue(), top);
    }

    /** Delete this article…: the study file goes, the screen empties, the tab forgets it. */
    @Test
    public void deletesTheArticle() throws Exception {
        MainActivity a = startWithTheJournal();
        open(a, 0);
        File saved = TestApp.get(a, "docFile");
        // Opening records the study file as the last document; deleting must clear it, or the next
        // start would look for a file that is gone.
        assertEquals(saved.getPath(), Settings.lastDoc());
        TestApp.choose(a, "Delete this article…");
        assertEquals("Delete article?", TestApp.dialogTitle());
        TestApp.clickButton(TestApp.dialog(), AlertDialog.BUTTON_POSITIVE);
        assertFalse(saved.exists());
        assertNull(TestApp.get(a, "doc"));
        assertNull(TestApp.get(TestApp.get(a, "articleView"), "doc"));
        assertEquals("Chinese Journal Reader", a.getTitle());
        assertNull(Settings.lastDoc());
        assertEquals("Deleted \"上帝的王国必定来临\".", TestApp.status(a));
    }

    /** A study copy from an older reading is read again from its journal when opened, keeping
     *  the user's words, English, notes and comments. */
    @Test
    public void readsAnOldCopyAgain() throws Exception {
        File journal = JournalPdfs.chinese(Library.articles());
        // Read from pages 2 to 3 with the app's dictionary, then made to look older: layout 2 and
        // no pictures; after the re-read the layout is expected to be 3 and the picture back.
        Doc old = JournalParser.parseFile(journal, 2, 3, JournalApp.dictionary());
        old.layout = 2;
        old.images.clear();
        old.blocks.removeIf(b -> "img".equals(b.t));
        // User data of all four kinds that the re-read must carry over: a marked word, a note, an
        // English text and a comment.
        old.marked.add("王国");
        old.notes.put("1", "Pray for it.");
        old.english.put("p:1", "When Jesus taught his disciples to pray…");
        old.comments.put("q:1", new Doc.Comment());
        File copy = new File(Library.saved(), "old.jce");
        Store.save(old, copy);
        // As the last document, this copy is opened at start, which triggers the re-read from the
        // journal.
        Settings.setLastDoc(copy);

        MainActivity a = TestApp.start(null);
        TestApp.waitUntil(() -> TestApp.status(a).startsWith("Read again from the journal"));
        // Moves the looper clock three seconds so delayed work falls due and the re-read copy is
        // on disk before it is loaded below.
        TestApp.idleFor(3);
        Doc doc = Store.load(copy);
        assertEquals(3, doc.layout);
        assertTrue(doc.images.containsKey("p3-150.jpg"));
        assertEquals(Set.of("王国"), doc.marked);
        assertEquals(Map.of("1", "Pray for it."), doc.notes);
        assertEquals(old.english, doc.english);
        assertEquals(Set.of("q:1"), doc.comments.keySet());
    }

    /** Glyph sizes come from the text rendering matrix: 10 Tf under an identity text matrix
     *  reads as 10 pt, as 1 Tf with 10 in the matrix does. */
    @Test
    public void readsTheSizeOfEitherKindOfText() throws Exception {
        // Two runs drawn in one text object: "Tf" at font size 10 under the identity text matrix,
        // then "Tm" at size 1 with the text matrix scaled by 10; size times scale is 10 × 1 and 1
        // × 10, so both must read as 10 pt.
        PDDocument pdf = new PDDocument();
        PDPage page = new PDPage();
        pdf.addPage(page);
        PDType0Font font = PDType0Font.load(pdf, new File(TestPdf.DEJAVU + "DejaVuSans.ttf"));
        try (PDPageContentStream out = new PDPageContentStream(pdf, page)) {
            out.beginText();
            out.setFont(font, 10);
            out.newLineAtOffset(72, 700);
            out.showText("Tf");
            out.setFont(font, 1);
            // Scale 10 on both axes with the origin at (72, 680), 20 points below the first run.
            out.setTextMatrix(new Matrix(10, 0, 0, 10, 72, 680));
            out.showText("Tm");
            out.endText();
        }
        // Page 1 only; the four glyphs are T, f, T and m, each checked to within 0.01 pt.
        List<Glyph> glyphs = GlyphExtractor.extract(pdf, 1, 1);
        pdf.close();
        assertEquals(4, glyphs.size());
        for (Glyph g : glyphs) assertEquals(g.toString(), 10f, g.size, 0.01f);
    }

    // ---- helpers ----

    /** The Chinese journal in Articles/, and the app started. */
    private static MainActivity startWithTheJournal() throws IOException {
        // Written into Articles before the start, so the Open dialog lists it as its only journal.
        JournalPdfs.chinese(Library.articles());
        return TestApp.start(null);
    }

    /** Menu → Open → the journal → the article, and waits until it is shown. */
    private static Doc open(MainActivity a, int article) {
        // The journal is item 0 as the only one listed; each pick waits until the screen is no
        // longer busy, so the returned Doc is the article already read.
        TestApp.choose(a, "Open");
        TestApp.pick(a, 0);
        TestApp.pick(a, article);
        return TestApp.get(a, "doc");
    }
}
