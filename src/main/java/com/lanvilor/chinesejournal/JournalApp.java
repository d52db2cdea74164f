/*
 * Sets up process-wide state once, when the app process starts. It installs the PdfBox resources,
 * the settings and page-renderer plug-ins, and the library and translator folders, then prepares
 * the library folder; a failure there is logged and kept in startProblem so startup still
 * finishes. The dictionary load is queued on a single background worker, and dictionary() blocks
 * on that same future, so every caller shares one load and its outcome. Debug builds also start a
 * daemon thread that checks every three seconds whether the main thread is responding.
 */
package com.lanvilor.chinesejournal;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;

import java.io.File;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import jce.Library;
import jce.Settings;
import jce.dict.Cedict;
import jce.mt.Translator;
import jce.pdf.PictureFinder;

/**
 * Application-wide one-time startup. Anything heavy that would otherwise land on
 * whichever screen opens first belongs here, so it costs exactly once per process.
 */
public final class JournalApp extends Application {

    /** The one worker for startup loads, so the dictionary builds off the main thread. */
    static final ExecutorService BACKGROUND = Executors.newSingleThreadExecutor();

    /** A startup problem (e.g. Library/ couldn't be created). */
    static volatile String startProblem;

    /** The dictionary loads while the screen comes up; this waits for it once, never twice. */
    private static volatile Future<Cedict> dictionary;

    @Override
    public void onCreate() {
        super.onCreate();
        // t0 to t3 bracket the startup phases, and the final log prints their differences; for
        // example, t1 - t0 is the PdfBox init time.
        long t0 = System.currentTimeMillis();
        // Initialise PdfBox's resources here so every screen opens warm instead of
        // paying for it on the first page render.
        PDFBoxResourceLoader.init(getApplicationContext());
        long t1 = System.currentTimeMillis();
        Settings.use(new AndroidPrefs(this));
        PictureFinder.use(new AndroidPageRenderer());
        Library.setHome(new File(getFilesDir(), "Chinese Journal Reader"));
        Translator.use(new File(getFilesDir(), "mt"));
        long t2 = System.currentTimeMillis();
        // The exception is not rethrown, so the app keeps starting; startProblem stays null when
        // prepare succeeds and holds the exception's message otherwise.
        try {
            Library.prepare();
        } catch (Exception e) {
            Log.e("ChineseJournal", "Couldn't prepare the Library folder", e);
            startProblem = e.getMessage();
        }
        long t3 = System.currentTimeMillis();
        // Queue the one dictionary load now; the first screen that wants it waits for
        // the same future, so nothing ever builds it twice.
        dictionary = BACKGROUND.submit(Cedict::load);
        // In a debug build, a loop that whines when the screen stalls for three seconds,
        // with the stack to show why. Release builds skip the check.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            watchMainThread();
        }
        Log.i("ChineseJournal", "start: pdfbox " + (t1 - t0) + " ms, plug-ins " + (t2 - t1)
                + " ms, folders " + (t3 - t2) + " ms, dictionary queued "
                + (System.currentTimeMillis() - t3) + " ms");
    }

    /**
     * Posts a flag to the screen every few seconds and whines if the screen doesn't
     * raise it in time, logging whatever the screen thread is doing at that moment.
     * Debug builds only.
     */
    private static void watchMainThread() {
        // Bound to the main looper, so the posted Runnable runs on the screen thread only when
        // that thread gets round to its queue.
        Handler handler = new Handler(Looper.getMainLooper());
        Thread thread = new Thread(() -> {
            while (true) {
                // A fresh flag each round, so a late answer to an earlier post can't count for
                // this round.
                AtomicBoolean answered = new AtomicBoolean();
                handler.post(() -> answered.set(true));
                try {
                    // If the post hasn't run after 3000 ms, the main thread or the work queued
                    // ahead of the post held it at least that long.
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    // Interruption is the only way out of the loop, and it ends the thread.
                    return;
                }
                if (!answered.get()) {
                    StringBuilder where = new StringBuilder("screen thread stuck:");
                    // This is where the main thread is at the moment of the check, which may not
                    // be where the stall began.
                    for (StackTraceElement f : Looper.getMainLooper().getThread().getStackTrace()) {
                        where.append("\n    at ").append(f);
                    }
                    Log.w("ChineseJournal", where.toString());
                }
            }
        }, "main-thread-watch");
        // A daemon thread, so this endless loop never keeps the process alive.
        thread.setDaemon(true);
        thread.start();
    }

    /** The shared dictionary — waits for the startup load if it isn't ready yet. */
    static Cedict dictionary() throws Exception {
        // onCreate must have run first, or the future is still null; get() blocks until the load
        // finishes, and later calls return the same result or rethrow the same failure. A cause
        // that is not an Exception, such as an Error, stays wrapped in the ExecutionException.
        try {
            return dictionary.get();
        } catch (ExecutionException e) {
            // Unwrap so callers that catch Exception see the real cause.
            throw e.getCause() instanceof Exception
                    ? (Exception) e.getCause() : e;
        }
    }
}
