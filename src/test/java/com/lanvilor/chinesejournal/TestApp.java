/*
 * Test helper: starts MainActivity in Robolectric as the manifest joins it with JournalApp, waits
 * on the main looper for background work, chooses menu items, answers dialogs and pickers, touches
 * words where a WordView laid them out, and reads the screen's private state.
 */
package com.lanvilor.chinesejournal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import jce.Library;
import jce.Settings;
import jce.Store;
import jce.model.Doc;

final class TestApp {
    private TestApp() {}

    /** MainActivity started with the intent (null: the launcher's), once the dictionary is in. */
    static MainActivity start(Intent intent) {
        MainActivity a = (intent == null ? Robolectric.buildActivity(MainActivity.class)
                : Robolectric.buildActivity(MainActivity.class, intent)).setup().get();
        waitUntil(() -> get(a, "dict") != null);
        return a;
    }

    /** A study file as the app saves one, in the journals' study folder: a dated article with
     *  paragraph 1, "我们希望过幸福。", and a picture. It is the last document, so the start opens it. */
    static File studyFile() throws IOException {
        Doc doc = new Doc();
        doc.kind = "journal";
        doc.title = "幸福";
        doc.layout = Doc.LAYOUT;
        doc.sourceFile = "w_CHS_202403.pdf";
        Doc.Block date = new Doc.Block("date");
        date.toks.add(new Doc.Tok("2024年5月6-12日", "", false));
        Doc.Block p = new Doc.Block("p");
        p.n = "1";
        String[][] words = {{"我们", "Wǒmen"}, {"希望", "xīwàng"}, {"过", "guò"}, {"幸福", "xìngfú"}};
        for (String[] w : words) {
            p.toks.add(new Doc.Tok(w[0], w[1], true));
            doc.gloss.put(w[0], "(" + w[0] + ")");
        }
        p.toks.add(new Doc.Tok("。", "", false));
        Doc.Block picture = new Doc.Block("img");
        picture.img = "p1.jpg";
        Bitmap grey = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        grey.eraseColor(0xFF808080);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        grey.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        doc.images.put(picture.img, jpeg.toByteArray());
        doc.blocks.addAll(List.of(date, p, picture));
        File f = new File(Library.saved(), "2024年5月6-12日 幸福.jce");
        Store.save(doc, f);
        Settings.setLastDoc(f);
        return f;
    }

    /** Runs the main looper until the condition holds; fails after a minute. */
    static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Runs the main looper until the screen's background work is done. */
    static void waitWhileBusy(MainActivity a) {
        waitUntil(() -> TestApp.<Integer>get(a, "busy") == 0);
    }

    /** Runs the main looper until a dialog with this title is showing on top. */
    static void waitForDialog(String title) {
        waitUntil(() -> dialogShowing() && title.equals(dialogTitle()));
    }

    /** Moves the main looper's clock on by the seconds, running what falls due (0: what is due now). */
    static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    static String status(MainActivity a) {
        return ((TextView) get(a, "status")).getText().toString();
    }

    /** The options menu as prepared now. */
    static Menu menu(MainActivity a) {
        RoboMenu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        a.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Chooses the menu item with this title, as a tap on it does. */
    static void choose(MainActivity a, String title) {
        Menu menu = menu(a);
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                a.onOptionsItemSelected(menu.getItem(i));
                idleFor(0);
                return;
            }
        throw new AssertionError("no menu item " + title);
    }

    /** Answers the picker the screen started last with the file, once its action is checked, and
     *  waits for the work that starts; returns the picker's intent. */
    static Intent answerPicker(MainActivity a, String action, Uri file) {
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(action, asked.intent.getAction());
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(file));
        waitWhileBusy(a);
        return asked.intent;
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static boolean dialogShowing() {
        return dialog() != null && dialog().isShowing();
    }

    static String dialogTitle() {
        CharSequence title = shadowOf(dialog()).getTitle();
        return title == null ? null : title.toString();
    }

    static String dialogMessage() {
        CharSequence message = shadowOf(dialog()).getMessage();
        return message == null ? null : message.toString();
    }

    /** The first text box of the dialog on top. */
    static EditText dialogTextBox() {
        return views(shadowOf(dialog()).getView(), EditText.class).get(0);
    }

    /** The items of the dialog on top, as its list shows them. */
    static List<String> items() {
        List<String> items = new ArrayList<>();
        ListView list = dialog().getListView();
        for (int i = 0; list != null && i < list.getCount(); i++) items.add(list.getItemAtPosition(i).toString());
        return items;
    }

    /** Clicks the item of the dialog on top, then waits for the work it starts. */
    static void pick(MainActivity a, int item) {
        shadowOf(dialog()).clickOnItem(item);
        waitWhileBusy(a);
    }

    /** Clicks the first item, or else the button, of the dialog showing on top that starts with
     *  the label, then waits for the work it starts; fails when it has none. */
    static void pick(MainActivity a, String label) {
        if (!dialogShowing()) throw new AssertionError("no dialog for " + label);
        AlertDialog d = dialog();
        List<String> items = items();
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).startsWith(label)) {
                pick(a, i);
                return;
            }
        for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE}) {
            Button button = d.getButton(which);
            if (button != null && button.getText().toString().startsWith(label)) {
                button.performClick();
                waitWhileBusy(a);
                return;
            }
        }
        throw new AssertionError("no item " + label + " in " + items);
    }

    /** Clicks the dialog's button (DialogInterface.BUTTON_POSITIVE and so on), then runs what is due. */
    static void clickButton(AlertDialog d, int which) {
        d.getButton(which).performClick();
        idleFor(0);
    }

    /** The views of the type in the tree under root, root first. */
    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        return found;
    }

    /** The texts of the TextViews under root, in order. */
    static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        for (TextView v : views(root, TextView.class)) texts.add(v.getText().toString());
        return texts;
    }

    /** The cell the view laid out for the first token that passes the test, once it is laid out. */
    static Object cell(WordView view, Predicate<Doc.Tok> token) {
        waitUntil(() -> TestApp.<Integer>get(view, "laidOutWidth") > 0);
        for (Object item : TestApp.<List<?>>get(view, "items"))
            if (token.test(get(item, "tok"))) return item;
        throw new AssertionError("not laid out");
    }

    /** The article's cell of the word. */
    static Object cell(MainActivity a, String word) {
        return cell(TestApp.<WordView>get(a, "articleView"), t -> t.w.equals(word));
    }

    /** A finger put down on the token where the view laid it out and lifted at once (a tap) or a
     *  second later (a long press); then a second passes. */
    static void touch(WordView view, Doc.Tok tok, boolean longPress) {
        RectF r = get(cell(view, t -> t == tok), "r");
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
        if (longPress) idleFor(1);
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
                r.centerX(), r.centerY(), 0));
        idleFor(1);
    }

    /** A tap or a long press on the word in the article. */
    static void touch(MainActivity a, String word, boolean longPress) {
        touch(TestApp.<WordView>get(a, "articleView"), TestApp.<Doc.Tok>get(cell(a, word), "tok"), longPress);
    }

    /** The first block of the type (with the number, unless that is null). */
    static Doc.Block block(Doc doc, String type, String number) {
        for (Doc.Block b : doc.blocks)
            if (b.t.equals(type) && (number == null || number.equals(b.n))) return b;
        throw new AssertionError("no block " + type + " " + number);
    }

    /** The class's declared field, readable and writable. */
    static Field field(Class<?> c, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A private field's value. */
    @SuppressWarnings("unchecked")
    static <T> T get(Object o, String name) {
        try {
            return (T) field(o.getClass(), name).get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
