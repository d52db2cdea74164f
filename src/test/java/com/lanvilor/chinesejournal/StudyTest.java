package com.lanvilor.chinesejournal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tom_roush.pdfbox.pdmodel.PDDocument;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;
import java.util.Map;

import jce.Store;
import jce.model.Doc;
import jce.pdf.PictureFinder;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StudyTest {
    /** Larger text is kept in the settings, and a restart of the app comes back with it. */
    @Test
    public void textSizeSurvivesARestart() {
        MainActivity a = TestApp.start(null);
        TestApp.choose(a, "Larger text (A+)");
        assertEquals("Text size 22.", TestApp.status(a));
        RuntimeEnvironment.getApplication().onCreate();
        MainActivity again = TestApp.start(null);
        assertEquals(22, (int) TestApp.get(TestApp.get(again, "articleView"), "baseSize"));
    }

    /** The last document opens at start; a tapped word and a note are saved three seconds
     *  later with the picture, and the study file opens again with them. */
    @Test
    public void studyFileKeepsWordsNotesAndPictures() throws Exception {
        File f = TestApp.studyFile();
        byte[] picture = Store.load(f).images.get("p1.jpg");
        MainActivity a = TestApp.start(null);
        Doc doc = TestApp.get(a, "doc");
        assertEquals("幸福", doc.title);
        a.wordClicked("希望");
        a.paragraphNote(doc.blocks.get(1));
        TestApp.dialogTextBox().setText("Happiness is a goal.");
        TestApp.clickButton(TestApp.dialog(), DialogInterface.BUTTON_POSITIVE);
        TestApp.idleFor(4);

        Doc reopened = TestApp.get(TestApp.start(null), "doc");
        assertEquals(List.of("希望"), List.copyOf(reopened.marked));
        assertEquals(Map.of("1", "Happiness is a goal."), reopened.notes);
        assertArrayEquals(picture, reopened.images.get("p1.jpg"));
    }

    /** PictureFinder crops a picture from a page through the renderer that JournalApp installs. */
    @Test
    public void findsAPictureWithTheInstalledRenderer() throws Exception {
        File f = new TestPdf(595, 842).page().picture(100, 120, 200, 150)
                .save(new File(RuntimeEnvironment.getApplication().getCacheDir(), "picture.pdf"));
        try (PDDocument pdf = PDDocument.load(f)) {
            List<PictureFinder.Picture> found = PictureFinder.find(pdf, 1, 1);
            assertEquals(1, found.size());
            PictureFinder.Picture p = found.get(0);
            assertEquals(100, p.left, 2);
            assertEquals(120, p.top, 2);
            Bitmap crop = BitmapFactory.decodeByteArray(p.jpeg, 0, p.jpeg.length);
            assertTrue(crop.getWidth() > 100 && crop.getHeight() > 75);
        }
    }
}
