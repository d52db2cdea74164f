/*
 * Test helper: starts MainActivity in Robolectric as the manifest joins it with JournalApp, waits
 * on the main looper for background work, and reads the screen's private state.
 */
package com.lanvilor.chinesejournal;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.Menu;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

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
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        throw new AssertionError("no menu item " + title);
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @SuppressWarnings("unchecked")
    static <T> T get(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
