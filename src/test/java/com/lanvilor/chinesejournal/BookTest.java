package com.lanvilor.chinesejournal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;

import jce.Library;
import jce.Settings;
import jce.Store;
import jce.model.Doc;

@RunWith(RobolectricTestRunner.class)
public class BookTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Add: lff_E.pdf before lff_CHS.pdf and a book chosen as Journal are refused; then the
     *  Chinese book goes into Books/ and the book line loses "(not added yet)". */
    @Test
    public void addsTheBook() throws Exception {
        MainActivity a = TestApp.start(null);
        TestApp.choose(a, "Go to Books");
        TextView line = TestApp.get(a, "bookChoice");
        assertTrue(line.getText().toString().endsWith("(not added yet)  ▾"));
        File zh = BookPdfs.write(tmp.getRoot(), false), en = BookPdfs.write(tmp.getRoot(), true);
        assertEquals("Please add the Chinese book first: lff_CHS.pdf.\nThen add lff_E.pdf.", add(a, en, 2));
        assertTrue(add(a, zh, 0).startsWith("lff_CHS.pdf is a book, not a journal. Choose Book."));
        assertFalse(new File(Library.books(), "lff_E.pdf").exists() || new File(Library.articles(), "lff_CHS.pdf").exists());
        assertEquals("lff_CHS.pdf is now in the Books folder. Open a lesson with \"Open\".", add(a, zh, 2));
        assertEquals(zh.length(), new File(Library.books(), "lff_CHS.pdf").length());
        assertEquals("Book: Enjoy Life Forever!  ▾", line.getText().toString());
    }

    /** Books → Open → "Which lesson?": the lesson is read, shown, saved among the lessons, its
     *  framed summary is a box, and with lff_E.pdf there each block gets its English. */
    @Test
    public void readsALessonWithItsEnglish() throws Exception {
        MainActivity a = startInBooks(true);
        Doc doc = openLesson(a);
        assertEquals("第1课 快乐的生活", doc.title);
        assertEquals(2, doc.refs.size());
        File saved = TestApp.get(a, "docFile");
        assertEquals(Library.bookStudies(), saved.getParentFile());
        assertEquals(0, Library.saved().list().length);
        assertEquals(doc.title, Store.load(saved).title);
        TestApp.waitUntil(() -> "lff_E.pdf".equals(doc.englishSource));
        assertEquals("Lesson 1", doc.blocks.get(0).en);
        assertEquals("1. Why does God love us?", TestApp.block(doc, "q", null).en);
        assertTrue(TestApp.block(doc, "summary", null).box);
        for (Doc.Block b : doc.blocks) assertNotNull(b.t, b.en);
    }

    /** A tap on a linked word opens jw.org; its word menu offers the English page too. */
    @Test
    public void opensJwOrgLinks() throws Exception {
        MainActivity a = startInBooks(false);
        Doc doc = openLesson(a);
        Doc.Tok linked = null;
        for (Doc.Tok t : doc.blocks.get(4).toks) if (t.word && linked == null) linked = t;
        assertEquals(BookPdfs.VIDEO, linked.url);
        WordView view = TestApp.get(a, "articleView");
        TestApp.touch(view, linked, false);
        Intent opened = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(BookPdfs.VIDEO, opened.getDataString());
        TestApp.touch(view, linked, true);
        TestApp.pick(a, "Watch it in English on jw.org");
        assertEquals(BookPdfs.VIDEO.replace("CHS", "E"), shadowOf(a).getNextStartedActivity().getDataString());
    }

    /** Journals and Books keep their own folders and last documents; switching saves and reopens
     *  the tab's last one; the tab and the book choice outlast a restart. */
    @Test
    public void tabsKeepTheirOwnDocuments() throws Exception {
        books(false);
        Doc article = new Doc();
        Doc.Block p = new Doc.Block("p");
        p.toks.add(new Doc.Tok("世界", "shìjiè", true));
        article.blocks.add(p);
        article.title = "文章";
        File journalStudy = new File(Library.saved(), "文章.jce");
        Store.save(article, journalStudy);
        Settings.setLastDoc(journalStudy);
        MainActivity a = TestApp.start(null);
        assertEquals(journalStudy, TestApp.get(a, "docFile"));
        a.wordClicked("世界");
        TestApp.choose(a, "Go to Books");
        assertTrue(Store.load(journalStudy).marked.contains("世界"));
        assertNull(TestApp.get(a, "doc"));
        openLesson(a);
        File lesson = TestApp.get(a, "docFile");
        TestApp.choose(a, "Go to Journals");
        assertEquals(journalStudy, TestApp.get(a, "docFile"));
        TestApp.choose(a, "Go to Books");
        assertEquals(lesson, TestApp.get(a, "docFile"));
        assertNull(Settings.book());
        ((TextView) TestApp.get(a, "bookChoice")).performClick();
        TestApp.pick(a, 0);
        assertEquals("lff_CHS.pdf", Settings.book());
        a.finish();
        MainActivity again = TestApp.start(null);
        assertTrue(Settings.booksTab());
        assertEquals(lesson, TestApp.get(again, "docFile"));
    }

    /** A lesson saved with links version 4 is read again from its book: links back, the user's
     *  words and notes kept, and its English with it. */
    @Test
    public void readsAnOldLessonAgain() throws Exception {
        MainActivity a = startInBooks(true);
        Doc doc = openLesson(a);
        TestApp.waitUntil(() -> "lff_E.pdf".equals(doc.englishSource));
        TestApp.idleFor(4);
        File file = TestApp.get(a, "docFile");
        a.finish();
        Doc old = Store.load(file);
        assertEquals("lff_E.pdf", old.englishSource);
        old.linksVersion = 4;
        for (Doc.Block b : old.blocks) for (Doc.Tok t : b.toks) t.url = null;
        old.marked.add("上帝");
        old.notes.put("1", "my note");
        Store.save(old, file);
        MainActivity again = TestApp.start(null);
        TestApp.waitUntil(() -> TestApp.<Doc>get(again, "doc").linksVersion == 5);
        Doc read = TestApp.get(again, "doc");
        assertEquals(BookPdfs.VIDEO, read.blocks.get(4).toks.get(0).url);
        assertTrue(read.marked.contains("上帝"));
        assertEquals("my note", read.notes.get("1"));
        TestApp.waitUntil(() -> TestApp.block(read, "q", null).en != null);
        TestApp.idleFor(4);
        Doc kept = Store.load(file);
        assertEquals(5, kept.linksVersion);
        assertTrue(kept.marked.contains("上帝"));
    }

    // ---- helpers ----

    /** The book (and lff_E.pdf) in Books/, the app started and gone to Books. */
    private static MainActivity startInBooks(boolean english) throws IOException {
        books(english);
        MainActivity a = TestApp.start(null);
        TestApp.choose(a, "Go to Books");
        return a;
    }

    // ---- helpers shared with BibleTest ----

    /** Puts lff_CHS.pdf (and lff_E.pdf) into Books/, as Add does. */
    static void books(boolean english) throws IOException {
        BookPdfs.write(Library.books(), false);
        if (english) BookPdfs.write(Library.books(), true);
    }

    /** Add… → the kind → the picker gives pdf; the message shown after. */
    static String add(MainActivity a, File pdf, int kind) {
        TestApp.choose(a, "Add journal, Bible or book…");
        TestApp.pick(a, kind);
        TestApp.answerPicker(a, Intent.ACTION_OPEN_DOCUMENT, Uri.fromFile(pdf));
        return TestApp.dialogMessage();
    }

    /** Open → "Which lesson?" → the first lesson, once it is shown. */
    static Doc openLesson(MainActivity a) {
        TestApp.choose(a, "Open");
        TestApp.waitForDialog("Which lesson?");
        TestApp.pick(a, 0);
        TestApp.waitUntil(() -> TestApp.get(a, "doc") != null);
        return TestApp.get(a, "doc");
    }
}
