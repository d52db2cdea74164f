/*
 * Robolectric tests of display options, the Library dialog, and backup and restore, each starting
 * from the study file TestApp.studyFile() writes, titled 幸福. displayOptions toggles 3-line and
 * Pinyin, steps the text size past both bounds, and sets and then resets colours.
 * libraryListsOpensAndDeletes saves a second study file and drives Library's Open and Delete.
 * backsUpAndRestores writes a zip through a shadowed content resolver and deletes the files. It
 * restores them through the picker and through a VIEW intent, then offers a zip without the
 * marker. restore() and library() wrap the dialog steps the tests repeat.
 */
package com.lanvilor.chinesejournal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import jce.Library;
import jce.Settings;
import jce.Store;
import jce.model.Doc;

@RunWith(RobolectricTestRunner.class)
public class HousekeepingTest {
    /** 3-line and Pinyin are kept in the document, the text size stays within 12–40, and the
     *  colours chosen are kept in the settings until Default colours restores them. */
    @Test
    public void displayOptions() throws Exception {
        File f = TestApp.studyFile();
        MainActivity a = TestApp.start(null);
        Doc doc = TestApp.get(a, "doc");
        TestApp.choose(a, "3-line: all English");
        TestApp.choose(a, "Pinyin");
        // With all English shown, the cell for 过 carries the document's gloss for it in enText.
        assertEquals(doc.glossOf("过"), TestApp.get(TestApp.cell(a, "过"), "enText"));
        // Lets the delayed save run so the reloaded file shows the changed flags.
        TestApp.idleFor(4);
        assertTrue(Store.load(f).showAll);
        assertFalse(Store.load(f).showPinyin);

        // Five steps are enough to reach the lower bound; the status reports 12, never less.
        for (int i = 0; i < 5; i++) TestApp.choose(a, "Smaller text (A−)");
        assertEquals("Text size 12.", TestApp.status(a));
        // Fifteen steps overshoot, and the size stops at the upper bound of 40.
        for (int i = 0; i < 15; i++) TestApp.choose(a, "Larger text (A+)");
        assertEquals(40, Settings.fontSize());

        TestApp.choose(a, "Colours…");
        AlertDialog colours = TestApp.dialog();
        ViewGroup rows = (ViewGroup) shadowOf(colours).getView();
        // Each pair is a row of the colours dialog, then a swatch in the dialog that row opens.
        // Row 1, Pinyin, is never picked, so it keeps 0x6A7672.
        for (int[] pick : new int[][] {{0, 3}, {2, 6}}) {    // characters black, English red
            rows.getChildAt(pick[0]).performClick();
            ((ViewGroup) shadowOf(TestApp.dialog()).getView()).getChildAt(pick[1]).performClick();
        }
        TestApp.clickButton(colours, DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of(0x000000, 0x6A7672, 0xA8322B), List.of(Settings.colorZh(), Settings.colorPy(), Settings.colorEn()));
        // enInk is the ARGB form, the chosen RGB with full alpha FF in front.
        assertEquals(0xFFA8322B, WordView.enInk);
        TestApp.choose(a, "Colours…");
        // The neutral button restores all three default colours at once.
        TestApp.clickButton(TestApp.dialog(), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(List.of(0x1B2422, 0x6A7672, 0x1D6B57), List.of(Settings.colorZh(), Settings.colorPy(), Settings.colorEn()));
    }

    /** Library lists the tab's study files newest first with their details; Open opens one,
     *  Delete… deletes one. */
    @Test
    public void libraryListsOpensAndDeletes() throws Exception {
        // Two study files in the same tab. The copy gets a new title, one marked word and one
        // note, so its row counts differ from the original's.
        File older = TestApp.studyFile();
        Doc other = Store.load(older);
        other.title = "喜乐";
        other.marked.add("希望");
        other.notes.put("1", "Joy.");
        File newer = new File(Library.saved(), "2024年5月6-12日 喜乐.jce");
        Store.save(other, newer);
        MainActivity a = TestApp.start(null);
        TestApp.idleFor(4);
        long now = System.currentTimeMillis();
        // Times are set after start and the idle, so no later write changes the order; older is
        // 86,400,000 ms, one day, back.
        older.setLastModified(now - 86_400_000);
        newer.setLastModified(now);

        List<String> rows = library(a);
        assertEquals(2, rows.size());
        // A row is the title, a newline, then the file name's part before the title, the kind, the
        // clicked-word count and the note count, joined by ·.
        assertTrue(rows.get(0), rows.get(0).startsWith("喜乐\n2024年5月6-12日 · Plain · 1 clicked words · 1 note · "));
        assertTrue(rows.get(1), rows.get(1).startsWith("幸福\n2024年5月6-12日 · Plain · 0 clicked words · 0 notes · "));
        TestApp.pick(a, "喜乐");
        // Picking a row opens a dialog whose positive button is Open.
        TestApp.clickButton(TestApp.dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("喜乐", TestApp.<Doc>get(a, "doc").title);

        library(a);
        TestApp.pick(a, "幸福");
        // Neutral asks to delete and positive confirms; only the older file goes.
        TestApp.clickButton(TestApp.dialog(), DialogInterface.BUTTON_NEUTRAL);
        TestApp.clickButton(TestApp.dialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(older.exists());
        assertTrue(newer.exists());
        assertEquals(1, library(a).size());
    }

    /** Back up… writes the whole library, with the marker, to the place picked; Restore… from a
     *  picked zip or a zip opened with the app puts the files back and reopens the document; a zip
     *  that isn't a backup is refused with the reason. */
    @Test
    public void backsUpAndRestores() throws Exception {
        File study = TestApp.studyFile();
        // A my-words file, so the backup must hold it beside the study file and the marker.
        Files.writeString(Library.myWords().toPath(), "我们希望\tWǒmenxīwàng\n");
        MainActivity a = TestApp.start(null);
        File zip = new File(a.getFilesDir(), "backup.zip");
        Uri place = Uri.parse("content://documents/backup.zip");   // where the picker lets it write
        // Robolectric's resolver gives the app a stream to backup.zip on disk for this uri, so the
        // test can read the zip back.
        shadowOf(a.getContentResolver()).registerOutputStream(place, new FileOutputStream(zip));
        TestApp.choose(a, "Back up…");
        TestApp.answerPicker(a, Intent.ACTION_CREATE_DOCUMENT, place);
        TestApp.waitUntil(() -> "Backed up.".equals(TestApp.status(a)));
        Set<String> names = new HashSet<>();
        try (ZipFile z = new ZipFile(zip)) { z.stream().forEach(e -> names.add(e.getName())); }
        // Exactly three entries: the marker, the study file under Articles/jcr/, and my-words.txt.
        assertEquals(Set.of("chinese-journal-reader-backup.txt", "Articles/jcr/" + study.getName(), "my-words.txt"), names);

        // Both are removed so the restore has to recreate them.
        assertTrue(study.delete() && Library.myWords().delete());
        TestApp.choose(a, "Restore…");
        TestApp.answerPicker(a, Intent.ACTION_OPEN_DOCUMENT, Uri.fromFile(zip));
        restore(a, "Restored 1 study file.");
        assertTrue(Library.myWords().isFile());

        assertTrue(study.delete());
        // A new activity started with a VIEW intent on the zip goes through the same confirmation.
        restore(TestApp.start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(zip))), "Restored 1 study file.");

        File other = new File(a.getFilesDir(), "other.zip");
        // A zip with one empty notes.txt entry and no marker file.
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(other))) {
            z.putNextEntry(new ZipEntry("notes.txt"));
        }
        MainActivity b = TestApp.start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(other)));
        TestApp.clickButton(TestApp.dialog(), DialogInterface.BUTTON_POSITIVE);
        // Waits until the activity is no longer busy, so the refusal dialog is up.
        TestApp.waitWhileBusy(b);
        assertEquals("other.zip isn't a backup made with Back up.\nPlease choose another file.", TestApp.dialogMessage());
    }

    /** Confirms the restore asked for, and sees the study file back and open. */
    private static void restore(MainActivity a, String done) {
        // Positive confirms the restore that was asked for.
        TestApp.clickButton(TestApp.dialog(), DialogInterface.BUTTON_POSITIVE);
        TestApp.waitUntil(() -> done.equals(TestApp.status(a)));
        // 幸福 is the title of the file TestApp.studyFile() wrote, so the restored file is the one
        // now open.
        assertEquals("幸福", TestApp.<Doc>get(a, "doc").title);
    }

    /**
     * Opens Library for the current tab and returns its rows once the dialog is shown.
     */
    private static List<String> library(MainActivity a) {
        TestApp.choose(a, "Library");
        TestApp.waitForDialog("Library — your saved articles");
        return TestApp.items();
    }
}
