package com.lanvilor.chinesejournal;

import static com.lanvilor.chinesejournal.BookTest.add;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

import jce.ChineseBible;
import jce.Library;
import jce.Settings;
import jce.model.Doc;

@RunWith(RobolectricTestRunner.class)
public class BibleTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Bibles… with none says so; the English Bible before the Chinese one is refused; the
     *  Chinese one becomes the Bible the scriptures are read from, and Bibles… says so. */
    @Test
    public void addsABible() throws Exception {
        MainActivity a = TestApp.start(null);
        TestApp.choose(a, "Bibles…");
        assertEquals("No Bibles yet. Add one with Menu → Add journal, Bible or book (nwt_CHS.pdf).",
                TestApp.dialogMessage());
        File zh = BiblePdfs.write(tmp.getRoot(), false), en = BiblePdfs.write(tmp.getRoot(), true);
        assertTrue(add(a, en, 1).startsWith("nwt_E.pdf is the English Bible. You can't add the English Bible until"));
        assertEquals("nwt_CHS.pdf is now in the Bibles folder. It is now the Bible the scriptures are read from.",
                add(a, zh, 1));
        assertEquals(new File(Library.bibles(), "nwt_CHS.pdf"), Settings.biblePdf());
        assertEquals("nwt_E.pdf is now in the Bibles folder.", add(a, en, 1));
        TestApp.choose(a, "Bibles…");
        assertEquals("nwt_CHS.pdf   (used for the scriptures)\nnwt_E.pdf", TestApp.dialogMessage());
        ScripturePanel panel = TestApp.get(a, "scripture");
        TestApp.waitUntil(() -> TestApp.get(panel, "bible") != null);
    }

    /** A tapped reference opens the panel with the cited verse from the Chinese Bible (indexed
     *  and cached on first use), Whole chapter shows the chapter, a verse's sentence box gives
     *  the English verse, and Back closes the panel before the screen. */
    @Test
    public void showsTheScriptures() throws Exception {
        forgetBibles();
        BookTest.books(false);
        BiblePdfs.write(Library.bibles(), false);
        BiblePdfs.write(Library.bibles(), true);
        MainActivity a = TestApp.start(null);
        ScripturePanel panel = TestApp.get(a, "scripture");
        TestApp.waitUntil(() -> TestApp.get(panel, "bible") != null);
        assertTrue(new File(Library.bibles(), "nwt_CHS.index.gz").isFile());
        TestApp.choose(a, "Go to Books");
        Doc doc = BookTest.openLesson(a);
        Doc.Tok ref = doc.blocks.get(2).toks.get(4);
        assertEquals("约翰福音", ref.w);
        TestApp.touch(TestApp.<WordView>get(a, "articleView"), ref, false);
        assertEquals(View.VISIBLE, panel.getVisibility());
        List<Doc.Block> verses = TestApp.get(panel.view(), "blocks");
        assertEquals("16 上帝爱世人，甚至将他的独生子赐给他们。", verses.get(0).n + " " + verses.get(0).text());
        assertEquals(1, verses.size());
        ((View) TestApp.get(panel, "whole")).performClick();
        List<Doc.Block> chapter = TestApp.get(panel.view(), "blocks");
        assertEquals("1 16 17", chapter.get(0).n + " " + chapter.get(1).n + " " + chapter.get(2).n);
        TestApp.waitUntil(() -> panel.view().topOf(chapter.get(1)) >= 0);
        TestApp.touch(panel.view(), chapter.get(1).toks.get(0), true);
        TestApp.pick(a, "Show English for this sentence…");
        TestApp.waitUntil(() -> TestApp.texts(TestApp.dialog().getWindow().getDecorView())
                .contains("John 3:16\nFor God so loved the world that he gave his only Son.\n\nFrom nwt_E.pdf."));
        TestApp.dialog().dismiss();
        a.onBackPressed();
        assertEquals(View.GONE, panel.getVisibility());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    /** A Bible whose index can't be cached (something else stands at the cache's temporary
     *  file) is read anyway, and its index is kept in memory rather than parsed again. */
    @Test
    public void keepsAnIndexItCantCache() throws Exception {
        forgetBibles();
        BiblePdfs.write(Library.bibles(), false);
        assertTrue(new File(Library.bibles(), "nwt_CHS.index.gz.tmp").mkdir());
        MainActivity a = TestApp.start(null);
        ScripturePanel panel = TestApp.get(a, "scripture");
        TestApp.waitUntil(() -> TestApp.get(panel, "bible") != null);
        assertFalse(new File(Library.bibles(), "nwt_CHS.index.gz").exists());
        assertSame(TestApp.get(panel, "bible"), ChineseBible.get(null));
    }

    /** The Bible indexes in memory outlive a test in Robolectric's sandbox; forget them, so this
     *  test's Bible is indexed on first use. */
    private static void forgetBibles() throws Exception {
        for (Class<?> c : new Class<?>[] {ChineseBible.class, jce.EnglishBible.class})
            TestApp.field(c, "index").set(null, null);
    }
}
