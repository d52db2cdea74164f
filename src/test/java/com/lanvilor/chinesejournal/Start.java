/*
 * The app's start (README): runs JournalApp and MainActivity in Robolectric, hands them a file as
 * a file manager would (-Dopen=path), then takes the steps given as -Dsteps="a;b;…" (each a menu
 * item, or an item or button of the dialog shown), prints the window title, the status line, any
 * dialog and the menu, and draws the window to target/screen.png. Not part of the test run.
 */
package com.lanvilor.chinesejournal;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.Menu;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h860dp")
public class Start {
    @Test
    public void start() throws Exception {
        String open = System.getProperty("open");
        Intent intent = open == null ? null : new Intent(Intent.ACTION_VIEW,
                Uri.fromFile(new File(open).getAbsoluteFile()));
        MainActivity a = TestApp.start(intent);
        TestApp.waitWhileBusy(a);
        for (String step : System.getProperty("steps", "").split(";")) {
            if (step.isBlank()) continue;
            try {
                TestApp.pick(a, step.trim());
            } catch (AssertionError noSuchChoiceInADialog) {
                TestApp.choose(a, step.trim());
            }
            Thread.sleep(500);
            TestApp.waitWhileBusy(a);
            System.out.println("After \"" + step.trim() + "\": " + TestApp.status(a));
            if (TestApp.dialogShowing()) System.out.println("  dialog: " + TestApp.dialogTitle());
        }
        System.out.println("Title: " + a.getTitle());
        System.out.println("Status: " + TestApp.status(a));
        if (TestApp.dialogShowing()) {
            System.out.println("Dialog: " + TestApp.dialogTitle());
            String text = TestApp.dialogMessage();
            if (text != null) System.out.println("  " + text);
            for (String item : TestApp.items()) System.out.println("  - " + item);
        }
        Menu menu = TestApp.menu(a);
        for (int i = 0; i < menu.size(); i++)
            System.out.println("Menu: " + menu.getItem(i).getTitle() + (menu.getItem(i).isEnabled() ? "" : " (disabled)"));
        View root = a.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/screen.png");
    }

}
