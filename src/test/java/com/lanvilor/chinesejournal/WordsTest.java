package com.lanvilor.chinesejournal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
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
        tap(a, "希望");
        tap(a, "幸福");
        assertEquals(Set.of("希望", "幸福"), doc.marked);
        assertEquals(doc.glossOf("希望"), TestApp.get(cell(a, "希望"), "enText"));
        TestApp.choose(a, "My words");
        String list = ((TextView) ((ScrollView) shadowOf(TestApp.dialog()).getView()).getChildAt(0)).getText().toString();
        assertTrue(list, list.contains("希望  xīwàng  ×1\n" + doc.glossOf("希望") + "\n"));
        assertTrue(list, list.contains("幸福  xìngfú  ×1\n" + doc.glossOf("幸福") + "\n"));
        tap(a, "希望");
        assertEquals(Set.of("幸福"), doc.marked);
        assertEquals("", TestApp.get(cell(a, "希望"), "enText"));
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
        longPress(a, "希望");
        pick("\uD83D\uDD0A Say 希望");
        TextToSpeech tts = staticField(Speaker.class, "tts");
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("希望", shadowOf(tts).getLastSpokenText());

        for (String english : new String[] {"to long for", "", "to wish"}) {
            longPress(a, "希望");
            pick("Edit English for 希望…");
            AlertDialog box = TestApp.dialog();
            ((EditText) ((ViewGroup) shadowOf(box).getView()).getChildAt(0)).setText(english);
            box.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(english.isEmpty() ? Map.of() : Map.of("希望", english), doc.glossEdits);
            if (english.equals("to long for")) assertEquals(english, TestApp.get(cell(a, "希望"), "enText"));
        }
        longPress(a, "希望");
        pick("Use dictionary English again");
        assertEquals(Map.of(), doc.glossEdits);

        ClipboardManager clipboard = a.getSystemService(ClipboardManager.class);
        String[][] copies = {{"Copy characters…", "This word", "希望"},
                {"Copy characters…", "This sentence", "我们希望过幸福。"},
                {"Copy pinyin…", "This paragraph", "Wǒmen xīwàng guò xìngfú."}};
        for (String[] copy : copies) {
            longPress(a, "希望");
            pick(copy[0]);
            pick(copy[1]);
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
        for (Doc.Tok t : saved.blocks.get(1).toks) again.toks.add(new Doc.Tok(t.w, t.p, t.word));
        saved.blocks.add(again);
        Store.save(saved, f);
        String sentence = "我们希望过幸福。";

        MainActivity a = TestApp.start(null);
        longPress(a, "我们");
        pick("Join with next word (我们希望)");
        Doc doc = TestApp.get(a, "doc");
        for (int b = 1; b <= 3; b += 2) assertEquals(List.of("我们希望", "过", "幸福", "。"), words(doc.blocks.get(b)));
        assertTrue(Files.readString(Library.myWords().toPath()).contains("\n我们希望\t"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        RuntimeEnvironment.getApplication().onCreate();
        a = TestApp.start(null);
        assertEquals(List.of("我们希望", "过", "幸福", "。"), TestApp.<Cedict>get(a, "dict").segment(sentence));

        longPress(a, "我们希望");
        pick("Split into single characters");
        doc = TestApp.get(a, "doc");
        assertEquals(List.of("我", "们", "希", "望", "过", "幸福", "。"), words(doc.blocks.get(3)));
        assertFalse(Files.readString(Library.myWords().toPath()).contains("我们希望"));
        RuntimeEnvironment.getApplication().onCreate();
        a = TestApp.start(null);
        assertEquals(List.of("我们", "希望", "过", "幸福", "。"), TestApp.<Cedict>get(a, "dict").segment(sentence));
    }

    private static List<String> words(Doc.Block block) {
        List<String> words = new ArrayList<>();
        for (Doc.Tok t : block.toks) words.add(t.w);
        return words;
    }

    /** Chooses the item of the latest dialog that starts with the label. */
    static void pick(String label) {
        AlertDialog d = TestApp.dialog();
        CharSequence[] items = shadowOf(d).getItems();
        for (int i = 0; i < items.length; i++)
            if (items[i].toString().startsWith(label)) {
                shadowOf(d).clickOnItem(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        throw new AssertionError("no item " + label + " in " + Arrays.toString(items));
    }

    @SuppressWarnings("unchecked")
    static <T> T staticField(Class<?> c, String name) throws ReflectiveOperationException {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(null);
    }

    /** The laid-out cell of the word in the article, once the article is laid out. */
    static Object cell(MainActivity a, String word) {
        WordView view = TestApp.get(a, "articleView");
        TestApp.waitUntil(() -> TestApp.<Integer>get(view, "laidOutWidth") > 0);
        for (Object it : TestApp.<List<?>>get(view, "items"))
            if (TestApp.<Doc.Tok>get(it, "tok").w.equals(word)) return it;
        throw new AssertionError("no cell " + word);
    }

    private static void tap(MainActivity a, String word) { touch(a, word, false); }
    static void longPress(MainActivity a, String word) { touch(a, word, true); }

    /** A finger put down on the word and lifted at once or a second later. */
    private static void touch(MainActivity a, String word, boolean hold) {
        RectF r = TestApp.get(cell(a, word), "r");
        WordView view = TestApp.get(a, "articleView");
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
        if (hold) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, r.centerX(), r.centerY(), 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
