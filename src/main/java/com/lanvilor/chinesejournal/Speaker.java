/*
 * Keeps one app-wide TextToSpeech engine in static fields, set to simplified Chinese at a slower
 * rate. warm creates it, and its init callback sets state and speaks any waiting text. say speaks
 * at once, holds the text until the engine is ready, or restarts the engine after an earlier
 * failure. On failure a dialog offers to add a voice, shown from the last activity that asked.
 */
package com.lanvilor.chinesejournal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.speech.tts.TextToSpeech;

import java.lang.ref.WeakReference;
import java.util.Locale;

/** Reads Chinese aloud in Mandarin with the phone's own text-to-speech engine. */
final class Speaker {
    /**
     * Created with the application context, so it is not tied to any one activity.
     */
    private static TextToSpeech tts;
    /**
     * The latest activity passed to say, held weakly so a closed screen can go. It is used only
     * for the no-voice dialog.
     */
    private static WeakReference<Activity> askFrom;
    /**
     * Holds one text only. A second say before the engine is ready replaces it.
     */
    private static String waiting;
    /** 0: starting; 1: ready; -1: this phone has no Chinese voice. */
    private static int state;

    private Speaker() {}

    /** Starts the engine early, so that a later tap can answer at once. */
    static void warm(Context context) {
        // Does nothing when an engine exists, even a failed one. say handles the restart.
        if (tts != null) return;
        state = 0;
        tts = new TextToSpeech(context.getApplicationContext(), status -> {
            if (status != TextToSpeech.SUCCESS) { state = -1; tellNoVoice(); return; }
            int ok = tts.setLanguage(Locale.SIMPLIFIED_CHINESE);
            if (ok == TextToSpeech.LANG_MISSING_DATA
                    || ok == TextToSpeech.LANG_NOT_SUPPORTED) {
                state = -1;
                tellNoVoice();
                return;
            }
            tts.setSpeechRate(0.85f);
            state = 1;
            if (waiting != null) { speak(waiting); waiting = null; }
        });
    }

    static void say(Activity from, String text) {
        if (text == null || text.trim().isEmpty()) return;
        askFrom = new WeakReference<>(from);
        if (tts == null) warm(from);
        if (state == 1) speak(text);
        else if (state == 0) waiting = text; // say it the moment the engine is up
        else {
            // The engine found no Chinese voice before; a voice may have been added
            // since, so start a fresh engine and say the text once it is ready.
            tts.shutdown();
            tts = null;
            waiting = text;
            warm(from);
        }
    }

    private static void speak(String text) {
        // QUEUE_FLUSH stops any speech in progress, so a new tap replaces the old word.
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "word");
    }

    private static void tellNoVoice() {
        Activity from = askFrom == null ? null : askFrom.get();
        // Cleared so that text which failed is never spoken later.
        waiting = null;
        if (from == null || from.isFinishing()) return;
        from.runOnUiThread(() -> new android.app.AlertDialog.Builder(from)
                .setTitle("Speech")
                .setMessage("This phone has no Chinese voice for reading aloud yet.\n\n"
                        + "Add one in the phone's Settings → Text-to-speech output (often"
                        + " under System → Languages): choose the voice data for Chinese"
                        + " (Mandarin, simplified). Then try again.")
                .setPositiveButton("Add a voice…", (d, w) -> {
                    // Tries the voice-data install screen first, then the speech settings. If
                    // neither opens, nothing happens.
                    try { from.startActivity(new Intent("android.speech.tts.engine"
                            + ".INSTALL_TTS_DATA")); }
                    catch (Exception ex) {
                        try { from.startActivity(new Intent(
                                "com.android.settings.TTS_SETTINGS")); }
                        catch (Exception ignored) {}
                    }
                }).setNegativeButton("OK", null).show());
    }
}
