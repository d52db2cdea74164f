/*
 * The app's start (README): runs JournalApp and MainActivity in Robolectric, hands them a file as
 * a file manager would (-Dopen=path), prints the window title, the status line, any dialog and the
 * menu, and draws the window to target/screen.png. Not part of the test run.
 */
package com.lanvilor.chinesejournal;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;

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
        TestApp.waitUntil(() -> TestApp.<Integer>get(a, "busy") == 0);
        System.out.println("Title: " + a.getTitle());
        System.out.println("Status: " + TestApp.status(a));
        AlertDialog d = TestApp.dialog();
        if (d != null && d.isShowing()) {
            System.out.println("Dialog: " + org.robolectric.Shadows.shadowOf(d).getTitle());
            ListView list = d.getListView();
            for (int i = 0; list != null && i < list.getCount(); i++) System.out.println("  - " + list.getItemAtPosition(i));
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
