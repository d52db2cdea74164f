/*
 * Robolectric tests that drive MainActivity through the TestApp helpers. They check the open Doc,
 * read from the activity's doc field, along with the cells, dialogs, clipboard and files that
 * follow from each action. Taps mark and unmark words and show their English. The word menu
 * speaks, edits English and copies text. A join or split is written to my-words.txt, so after a
 * restart the dictionary segments the sentence the new way.
 */
package com.lanvilor.chinesejournal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.speech.tts.TextToSpeech;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import jce.Library;
import jce.Store;
import jce.dict.Cedict;
import jce.model.Doc;

@RunWith(RobolectricTestRunner.class)
public class WordsTest {
    /** A tap shows the word's English above it and a second tap hides it; My words lists the
     *  marked words with pinyin, count and English. */
    @Test
    public void tapShowsEnglishAndMyWordsListsIt() throws Exception {
        TestApp.studyFile();
        MainActivity a = TestApp.start(null);
        Doc doc = TestApp.get(a, "doc");
        // Here the flag is false; it is true before each menu pick below. Two different words are
        // tapped, so both end up marked.
        TestApp.touch(a, "希望", false);
        TestApp.touch(a, "幸福", false);
        assertEquals(Set.of("希望", "幸福"), doc.marked);
        assertEquals(doc.glossOf("希望"), TestApp.get(TestApp.cell(a, "希望"), "enText"));
        TestApp.choose(a, "My words");
        // The My words dialog's view is a ScrollView whose first child is the TextView holding the
        // whole list.
        String list = ((TextView) ((ScrollView) shadowOf(TestApp.dialog()).getView()).getChildAt(0)).getText().toString();
        // Each entry reads: word, two spaces, pinyin, two spaces, ×count, a line break, the
        // English, then a line break.
        assertTrue(list, list.contains("希望  xīwàng  ×1\n" + doc.glossOf("希望") + "\n"));
        assertTrue(list, list.contains("幸福  xìngfú  ×1\n" + doc.glossOf("幸福") + "\n"));
        // A second tap on the same word unmarks it and empties its English.
        TestApp.touch(a, "希望", false);
        assertEquals(Set.of("幸福"), doc.marked);
        assertEquals("", TestApp.get(TestApp.cell(a, "希望"), "enText"));
    }

    /** The word menu: Say speaks the word; the user's English is kept, an empty entry or Use
     *  dictionary English again drops it; Copy puts the word, sentence or paragraph on the
     *  clipboard as characters or pinyin. */
    @Test
    public void wordMenuSaysEditsAndCopies() throws Exception {
        TestApp.studyFile();
        MainActivity a = TestApp.start(null);
        Doc doc = TestApp.get(a, "doc");
        ShadowTextToSpeech.addLanguageAvailability(Locale.SIMPLIFIED_CHINESE);
        TestApp.touch(a, "希望", true);
        TestApp.pick(a, "\uD83D\uDD0A Say 希望");
        // Speaker keeps its TextToSpeech in a static field, hence get(null).
        TextToSpeech tts = (TextToSpeech) TestApp.field(Speaker.class, "tts").get(null);
        // The test reports a successful start itself, and only then checks the spoken text.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("希望", shadowOf(tts).getLastSpokenText());

        // Order matters. The first edit is stored, and the empty one drops it, leaving no edits.
        // The third is stored again, so Use dictionary English again has an edit to drop.
        for (String english : new String[] {"to long for", "", "to wish"}) {
            TestApp.touch(a, "希望", true);
            TestApp.pick(a, "Edit English for 希望…");
            TestApp.dialogTextBox().setText(english);
            TestApp.clickButton(TestApp.dialog(), DialogInterface.BUTTON_POSITIVE);
            assertEquals(english.isEmpty() ? Map.of() : Map.of("希望", english), doc.glossEdits);
            if (english.equals("to long for")) assertEquals(english, TestApp.get(TestApp.cell(a, "希望"), "enText"));
        }
        TestApp.touch(a, "希望", true);
        TestApp.pick(a, "Use dictionary English again");
        assertEquals(Map.of(), doc.glossEdits);

        ClipboardManager clipboard = a.getSystemService(ClipboardManager.class);
        // Each row holds the menu item, the choice in the next menu and the expected clipboard
        // text. The paragraph's pinyin starts with a capital and ends with a period for 。.
        String[][] copies = {{"Copy characters…", "This word", "希望"},
                {"Copy characters…", "This sentence", "我们希望过幸福。"},
                {"Copy pinyin…", "This paragraph", "Wǒmen xīwàng guò xìngfú."}};
        for (String[] copy : copies) {
            TestApp.touch(a, "希望", true);
            TestApp.pick(a, copy[0]);
            TestApp.pick(a, copy[1]);
            assertEquals(copy[2], clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        }
    }

    /** Join with next word joins every occurrence and keeps the word in my-words.txt, so after a
     *  restart the dictionary reads it as one word; Split into single characters undoes both. */
    @Test
    public void joinIsKeptAcrossRestartsAndSplitUndoesIt() throws Exception {
        File f = TestApp.studyFile();
        Doc saved = Store.load(f);
        Doc.Block again = new Doc.Block("p");
        again.n = "2";
        // New Tok objects mean the added paragraph, numbered 2, shares no tokens with block 1, so
        // the join must reach it on its own; the copy sits at index 3.
        for (Doc.Tok t : saved.blocks.get(1).toks) again.toks.add(new Doc.Tok(t.w, t.p, t.word));
        saved.blocks.add(again);
        Store.save(saved, f);
        String sentence = "我们希望过幸福。";

        MainActivity a = TestApp.start(null);
        TestApp.touch(a, "我们", true);
        TestApp.pick(a, "Join with next word (我们希望)");
        Doc doc = TestApp.get(a, "doc");
        // b takes 1 and then 3: the original paragraph and its copy.
        for (int b = 1; b <= 3; b += 2) assertEquals(List.of("我们希望", "过", "幸福", "。"), words(doc.blocks.get(b)));
        // The leading line break and trailing tab check for a whole entry at the start of a line.
        assertTrue(Files.readString(Library.myWords().toPath()).contains("\n我们希望\t"));
        TestApp.idleFor(4);
        // Calling the application's onCreate again and then starting a new activity acts as the
        // restart, so the dictionary segments with the joined word.
        RuntimeEnvironment.getApplication().onCreate();
        a = TestApp.start(null);
        assertEquals(List.of("我们希望", "过", "幸福", "。"), TestApp.<Cedict>get(a, "dict").segment(sentence));

        TestApp.touch(a, "我们希望", true);
        TestApp.pick(a, "Split into single characters");
        doc = TestApp.get(a, "doc");
        // Only the joined word is split; 幸福 stays whole.
        assertEquals(List.of("我", "们", "希", "望", "过", "幸福", "。"), words(doc.blocks.get(3)));
        assertFalse(Files.readString(Library.myWords().toPath()).contains("我们希望"));
        RuntimeEnvironment.getApplication().onCreate();
        a = TestApp.start(null);
        // With the entry gone from my-words.txt, the dictionary goes back to 我们 and 希望.
        assertEquals(List.of("我们", "希望", "过", "幸福", "。"), TestApp.<Cedict>get(a, "dict").segment(sentence));
    }

    /**
     * Returns the token texts of a block, in order.
     */
    private static List<String> words(Doc.Block block) {
        List<String> words = new ArrayList<>();
        for (Doc.Tok t : block.toks) words.add(t.w);
        return words;
    }
}
