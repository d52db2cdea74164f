/*
 * The comment window of one lesson question. The user writes English, Translate turns it into
 * Chinese with jce.mt.Translator on a worker thread (downloading the model's files into
 * Translator.home() first when they aren't there), and the Chinese is shown word by word in a
 * WordView, with pinyin; a tap on a word shows or hides its English, and "All English" shows every
 * word's. The state lives in doc.comments under the question's key; a comment emptied by the user
 * is taken out. Every change runs onChange; closing the window runs onClosed. The window can be
 * dragged by its title and opens again where it was left. The model's address is the system
 * property cjr.models, which a run or a test points at this machine.
 */
package com.lanvilor.chinesejournal;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import jce.dict.Cedict;
import jce.model.Doc;
import jce.mt.Translator;

/** A question's comment: English, its Chinese translation and the words' English. */
final class CommentBox {
    private final Activity activity;
    private final Doc doc;
    private final String key, question;
    private final Cedict dict;
    private final Runnable onChange;
    private final Consumer<CommentBox> onClosed;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /** The comment; in doc.comments only while it has text. */
    private final Doc.Comment comment;
    /** What the WordView shows: one block of the translation, with the comment's English. */
    private final Doc view = new Doc();
    private Dialog dialog;
    private EditText english;
    private TextView status;
    private WordView words;

    CommentBox(Activity activity, Doc doc, String key, String question, Cedict dict,
               Runnable onChange, Consumer<CommentBox> onClosed) {
        this.activity = activity;
        this.doc = doc;
        this.key = key;
        this.question = question;
        this.dict = dict;
        this.onChange = onChange;
        this.onClosed = onClosed;
        Doc.Comment had = doc.comments.get(key);
        comment = had != null ? had : new Doc.Comment();
        view.blocks.add(new Doc.Block("p"));
        view.blocks.get(0).toks = comment.toks;
        view.gloss = comment.gloss;
        view.marked = comment.shown;
    }

    String key() { return key; }

    /** Opens the window, or shows the open one again. */
    void show() {
        if (dialog == null) build();
        dialog.show();
    }

    void dismiss() {
        if (dialog != null) dialog.dismiss();
    }

    private void build() {
        float dp = activity.getResources().getDisplayMetrics().density;
        int pad = (int) (12 * dp);
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(pad, pad, pad, pad);
        box.setBackgroundColor(0xFFFFFFFF);

        TextView title = new TextView(activity);
        title.setText("Question " + key + ": " + question);
        title.setTextSize(15);
        title.setTextColor(WordView.INK);
        box.addView(title);

        english = new EditText(activity);
        english.setHint("Your comment in English");
        english.setText(comment.en);
        box.addView(english);

        LinearLayout buttons = new LinearLayout(activity);
        buttons.addView(button("Translate", this::translate));
        buttons.addView(button("All English", () -> {
            comment.showAll = !comment.showAll;
            view.showAll = comment.showAll;
            words.refresh();
            onChange.run();
        }));
        buttons.addView(button("Close", this::dismiss));
        box.addView(buttons);

        status = new TextView(activity);
        status.setTextColor(WordView.MUTED);
        box.addView(status);

        words = new WordView(activity);
        words.setListener(new WordView.Listener() {
            @Override public void refClicked(int r) {}
            @Override public void wordClicked(String w) {
                if (!comment.shown.remove(w)) comment.shown.add(w);
                words.refresh();
                onChange.run();
            }
            @Override public void wordMenu(Doc.Block block, Doc.Tok t) {}
        });
        view.showAll = comment.showAll;
        words.setContent(view, view.blocks, null);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(words);
        box.addView(scroll);

        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(box);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnDismissListener(d -> {
            keepEnglish();
            onClosed.accept(this);
        });
        Window window = dialog.getWindow();
        // The article behind stays usable, so several questions can be open at once.
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        WindowManager.LayoutParams at = window.getAttributes();
        if (comment.x != null && comment.y != null) {
            at.gravity = Gravity.TOP | Gravity.START;
            at.x = comment.x;
            at.y = comment.y;
            window.setAttributes(at);
        }
        float[] grab = new float[4];
        title.setOnTouchListener((v, e) -> {
            WindowManager.LayoutParams p = window.getAttributes();
            if (e.getAction() == MotionEvent.ACTION_DOWN) {
                int[] where = new int[2];
                window.getDecorView().getLocationOnScreen(where);
                grab[0] = e.getRawX();
                grab[1] = e.getRawY();
                grab[2] = where[0];
                grab[3] = where[1];
            } else if (e.getAction() == MotionEvent.ACTION_MOVE) {
                p.gravity = Gravity.TOP | Gravity.START;
                p.x = (int) (grab[2] + e.getRawX() - grab[0]);
                p.y = (int) (grab[3] + e.getRawY() - grab[1]);
                window.setAttributes(p);
            } else if (e.getAction() == MotionEvent.ACTION_UP) {
                comment.x = p.x;
                comment.y = p.y;
                onChange.run();
            }
            return true;
        });
    }

    private Button button(String text, Runnable action) {
        Button b = new Button(activity);
        b.setText(text);
        b.setOnClickListener(v -> action.run());
        return b;
    }

    /** Keeps the English as written; a comment emptied by the user goes. */
    private void keepEnglish() {
        String en = english.getText().toString().trim();
        if (en.equals(comment.en)) return;
        comment.en = en;
        if (en.isEmpty()) {
            comment.toks.clear();
            comment.gloss.clear();
            comment.shown.clear();
            doc.comments.remove(key);
            words.refresh();
        } else {
            doc.comments.put(key, comment);
        }
        onChange.run();
    }

    private void translate() {
        keepEnglish();
        String en = comment.en;
        if (en.isEmpty()) return;
        status.setText("Translating…");
        new Thread(() -> {
            try {
                if (!Translator.available()) download();
                String zh = Translator.get().translate(en);
                List<Doc.Tok> toks = tokens(zh);
                ui.post(() -> {
                    // The English changed while it was translating: that text is translated next.
                    if (!en.equals(comment.en)) return;
                    comment.toks.clear();
                    comment.toks.addAll(toks);
                    comment.gloss.clear();
                    for (Doc.Tok t : toks) if (t.word) comment.gloss.put(t.w, dict.gloss(t.w));
                    status.setText("");
                    words.refresh();
                    onChange.run();
                });
            } catch (Exception e) {
                ui.post(() -> status.setText("Couldn't translate: " + e.getMessage()));
            }
        }, "translate").start();
    }

    /** Fetches the model's files into Translator.home(), showing progress. */
    private void download() throws Exception {
        String base = System.getProperty("cjr.models",
                "https://huggingface.co/Xenova/opus-mt-en-zh/resolve/main/");
        if (!base.endsWith("/")) base += "/";
        File home = Translator.home();
        Files.createDirectories(home.toPath());
        for (int i = 0; i < Translator.FILES.length; i++) {
            String name = Translator.FILES[i];
            File to = new File(home, name);
            if (to.isFile()) continue;
            URLConnection c = new URL(base + (name.endsWith(".onnx") ? "onnx/" : "") + name).openConnection();
            long size = c.getContentLengthLong();
            File part = new File(home, name + ".part");
            String step = "Downloading the translation model (" + (i + 1) + " of "
                    + Translator.FILES.length + ")";
            try (InputStream in = c.getInputStream(); OutputStream out = Files.newOutputStream(part.toPath())) {
                byte[] buffer = new byte[1 << 16];
                long done = 0;
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    String shown = size > 0 ? step + ", " + done * 100 / size + " %…" : step + "…";
                    ui.post(() -> status.setText(shown));
                }
            }
            Files.move(part.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** The Chinese as tokens: the dictionary's words with pinyin, and the other characters. */
    private List<Doc.Tok> tokens(String s) {
        List<Doc.Tok> out = new ArrayList<>();
        for (int i = 0; i < s.length(); ) {
            int j = i;
            while (j < s.length() && Cedict.isHan(s.charAt(j))) j++;
            if (j == i) {
                out.add(new Doc.Tok(String.valueOf(s.charAt(i++)), "", false));
                continue;
            }
            List<String> matched = dict.segment(s.substring(i, j));
            List<String> roman = dict.pinyinFor(matched);
            for (int k = 0; k < matched.size(); k++) out.add(new Doc.Tok(matched.get(k), roman.get(k), true));
            i = j;
        }
        return out;
    }
}
