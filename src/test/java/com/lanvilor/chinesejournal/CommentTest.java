/*
 * Checks that a book question's English comment is translated into Chinese tokens. A Python
 * http.server serves target/model on a free local port, and the cjr.models property is set to its
 * URL. A one-question lesson, saved as the last Books document, is opened at start. The test types
 * English into the comment dialog, presses Translate and waits for tokens under key "1". It then
 * checks that only words carry pinyin, the Chinese text, and that the study file keeps the English
 * and the token count. A second pass checks quote handling. stop() kills the server and clears the
 * property after each test.
 */
package com.lanvilor.chinesejournal;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;

import jce.Library;
import jce.Settings;
import jce.Store;
import jce.model.Doc;

@RunWith(RobolectricTestRunner.class)
public class CommentTest {
    /**
     * The server started by the test; it stays null if the test fails before starting it, which
     * stop() checks.
     */
    private Process host;

    @After
    public void stop() {
        if (host != null) host.destroy();
        // Cleared so a later test in the same JVM does not point at the stopped server.
        System.clearProperty("cjr.models");
    }

    /** A question's comment: English written, the model fetched from this machine, the Chinese
     *  kept word by word under the question's key and saved in the study file. */
    @Test
    public void translatesAQuestionsComment() throws Exception {
        int port;
        // Port 0 lets the OS pick a free port; the socket is closed at once so the server can bind
        // it.
        try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
        host = new ProcessBuilder("/usr/bin/python3", "-m", "http.server", String.valueOf(port),
                "--bind", "127.0.0.1", "-d", "target/model").redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Polls until a TCP connection succeeds, so no request is sent before the server listens.
        TestApp.waitUntil(() -> {
            try (Socket s = new Socket("127.0.0.1", port)) { return true; } catch (Exception e) { return false; }
        });
        System.setProperty("cjr.models", "http://127.0.0.1:" + port + "/");

        Doc lesson = new Doc();
        lesson.kind = "book";
        lesson.title = "Lesson 01";
        Doc.Block q = new Doc.Block("q");
        // A non-word "1." with empty pinyin, then one word; the comment is then expected under key
        // "1".
        q.toks.add(new Doc.Tok("1.", "", false));
        q.toks.add(new Doc.Tok("上帝", "Shàngdì", true));
        lesson.blocks.add(q);
        File study = new File(Library.bookStudies(), "Lesson 01.jce");
        Store.save(lesson, study);
        // The Books tab plus this file as the last book document make start() open it, so shown is
        // this lesson.
        Settings.setBooksTab(true);
        Settings.setLastBookDoc(study);
        MainActivity a = TestApp.start(null);
        Doc shown = TestApp.get(a, "doc");
        a.questionComment(shown.blocks.get(0));

        Dialog box = ShadowDialog.getLatestDialog();
        View window = box.getWindow().getDecorView();
        for (EditText v : TestApp.views(window, EditText.class)) v.setText("I love God.");
        for (Button v : TestApp.views(window, Button.class)) if (v.getText().equals("Translate")) v.performClick();
        TestApp.waitUntil(() -> shown.comments.containsKey("1") && !shown.comments.get("1").toks.isEmpty());
        // Each token has pinyin exactly when it is a word; punctuation gets an empty string.
        for (Doc.Tok t : shown.comments.get("1").toks) assertEquals(t.word, !t.p.isEmpty());
        assertEquals("我爱上帝。", chinese(shown.comments.get("1")));
        box.dismiss();
        // Choosing Library is relied on here to have the open document saved before the file is
        // reloaded.
        TestApp.choose(a, "Library");
        assertEquals("I love God.", Store.load(study).comments.get("1").en);
        assertEquals(shown.comments.get("1").toks.size(), Store.load(study).comments.get("1").toks.size());

        // A closing quote after a sentence's end stays with that sentence.
        a.questionComment(shown.blocks.get(0));
        window = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        for (EditText v : TestApp.views(window, EditText.class)) v.setText("We pray every \"day.\" I love God.");
        for (Button v : TestApp.views(window, Button.class)) if (v.getText().equals("Translate")) v.performClick();
        // Waits until the second translation has replaced the first.
        TestApp.waitUntil(() -> !chinese(shown.comments.get("1")).equals("我爱上帝。"));
        // The closing quote after 天。 stays with that sentence instead of starting 我爱上帝。.
        assertEquals("我们祷告每\"天。\"我爱上帝。", chinese(shown.comments.get("1")));
    }

    /**
     * Joins the tokens' characters, giving the comment's Chinese as one string.
     */
    private static String chinese(Doc.Comment comment) {
        StringBuilder zh = new StringBuilder();
        for (Doc.Tok t : comment.toks) zh.append(t.w);
        return zh.toString();
    }
}
