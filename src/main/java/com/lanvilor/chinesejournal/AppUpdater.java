/*
 * Checks the update host for a newer version of the app. The host serves latest.json, naming the
 * newest version and the address of its package: {"version": "1.1", "apk": "cjr-1.1.apk"}, the
 * address relative to the host's. The host's address is the system property cjr.updates, which a
 * run or a test points at this machine. The check runs on its own thread; the dialogs come back on
 * the UI thread. Accepting an update runs beforeUpdate, then hands the package's address to the
 * system with an ACTION_VIEW intent.
 */
package com.lanvilor.chinesejournal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Looks for a newer version of the app and offers it. */
final class AppUpdater {
    /** How long after start the quiet check waits. */
    private static final long QUIET_DELAY_MS = 60_000;

    private final Activity activity;
    private final Runnable beforeUpdate;
    private final Handler ui = new Handler(Looper.getMainLooper());

    AppUpdater(Activity activity, Runnable beforeUpdate) {
        this.activity = activity;
        this.beforeUpdate = beforeUpdate;
    }

    /** The update host, ending in a slash. */
    static String host() {
        String host = System.getProperty("cjr.updates", "https://reader.example/cjr/");
        return host.endsWith("/") ? host : host + "/";
    }

    /** The installed version's name. */
    static String version(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "?";
        }
    }

    /** A quiet check some time after start: it speaks only of a newer version. */
    void checkLater() {
        ui.postDelayed(() -> check(false), QUIET_DELAY_MS);
    }

    /** Asks the host for the newest version; when asked, also says that this one is the newest,
     *  or why the check failed. */
    void check(boolean asked) {
        new Thread(() -> {
            try {
                URL latest = new URL(host() + "latest.json");
                JsonObject json;
                try (Reader r = new InputStreamReader(latest.openStream(), StandardCharsets.UTF_8)) {
                    json = JsonParser.parseReader(r).getAsJsonObject();
                }
                String newest = json.get("version").getAsString();
                String apk = new URL(latest, json.get("apk").getAsString()).toString();
                String installed = version(activity);
                ui.post(() -> {
                    if (newer(newest, installed)) offer(newest, apk);
                    else if (asked) message("You have the newest version (" + installed + ").");
                });
            } catch (Exception e) {
                if (asked) ui.post(() -> message("Couldn't check for updates: " + e));
            }
        }, "update-check").start();
    }

    /** Whether dotted version a is later than b: 1.10 is later than 1.9. */
    static boolean newer(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt("0" + x[i].replaceAll("\\D.*", "")) : 0;
            int q = i < y.length ? Integer.parseInt("0" + y[i].replaceAll("\\D.*", "")) : 0;
            if (p != q) return p > q;
        }
        return false;
    }

    private void offer(String newest, String apk) {
        new AlertDialog.Builder(activity).setTitle("Update")
                .setMessage("Version " + newest + " is available (you have " + version(activity)
                        + "). Download it now?")
                .setPositiveButton("Update", (d, w) -> {
                    beforeUpdate.run();
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(apk)));
                })
                .setNegativeButton("Later", null)
                .show();
    }

    private void message(String text) {
        new AlertDialog.Builder(activity).setTitle("Updates").setMessage(text)
                .setPositiveButton("OK", null).show();
    }
}
