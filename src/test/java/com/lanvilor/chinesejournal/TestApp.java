/*
 * Test helper: starts MainActivity in Robolectric as the manifest joins it with JournalApp, waits
 * on the main looper for background work, and reads the screen's private state.
 */
package com.lanvilor.chinesejournal;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

final class TestApp {
    private TestApp() {}

    /** MainActivity started with the intent (null: the launcher's), once the dictionary is in. */
    static MainActivity start(Intent intent) {
        MainActivity a = (intent == null ? Robolectric.buildActivity(MainActivity.class)
                : Robolectric.buildActivity(MainActivity.class, intent)).setup().get();
        waitUntil(() -> get(a, "dict") != null);
        return a;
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
