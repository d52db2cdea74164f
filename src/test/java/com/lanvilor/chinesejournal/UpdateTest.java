/*
 * Robolectric tests of the update check against a real HTTP server on the loopback address. Each
 * test first calls host, which serves a latest.json naming a version and an apk file and points
 * the cjr.updates system property at that server. stop undoes both after each test. One test
 * serves a newer version and accepts the offer; the other serves the installed version and reads
 * the reply.
 */
package com.lanvilor.chinesejournal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import jce.Store;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private HttpServer server;

    /** An update host on this machine that names the given version. */
    private void host(String version) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] latest = ("{\"version\": \"" + version + "\", \"apk\": \"cjr-" + version + ".apk\"}")
                .getBytes(StandardCharsets.UTF_8);
        server.createContext("/cjr/latest.json", x -> {
            // The announced length is the UTF-8 byte count of the JSON, not its character count.
            x.sendResponseHeaders(200, latest.length);
            x.getResponseBody().write(latest);
            x.close();
        });
        server.start();
        System.setProperty("cjr.updates", "http://127.0.0.1:" + server.getAddress().getPort() + "/cjr");
    }

    @After
    public void stop() {
        server.stop(0);
        // Clearing the property keeps a later test from reaching this stopped server.
        System.clearProperty("cjr.updates");
    }

    /** A newer version is offered; accepting saves the open work and hands its package to the system. */
    @Test
    public void offersANewerVersion() throws Exception {
        host("9.0");
        File study = TestApp.studyFile();
        MainActivity a = TestApp.start(null);
        a.wordClicked("幸福");
        TestApp.choose(a, "Check for updates…");
        TestApp.waitForDialog("Update");
        TestApp.clickButton(TestApp.dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(Store.load(study).marked.contains("幸福"));
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(System.getProperty("cjr.updates") + "/cjr-9.0.apk", view.getDataString());
    }

    /** The installed version is the newest: asked, the check says so. */
    @Test
    public void saysWhenThisIsTheNewest() throws Exception {
        // The server names the installed version itself, so the check finds nothing newer; the
        // expected message shows that this version is 1.0 here.
        host(AppUpdater.version(RuntimeEnvironment.getApplication()));
        MainActivity a = TestApp.start(null);
        TestApp.choose(a, "Check for updates…");
        TestApp.waitForDialog("Updates");
        assertEquals("You have the newest version (1.0).", TestApp.dialogMessage());
    }
}
