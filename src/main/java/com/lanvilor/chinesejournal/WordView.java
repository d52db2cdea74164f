/*
 * Lays out a document's blocks as word cells, with gloss, pinyin and Chinese stacked per token,
 * plus decorations such as backgrounds, boxes, pictures and numbers, then paints them and turns
 * touches into listener callbacks. relayout runs from onMeasure or onDraw whenever the width
 * differs from laidOutWidth, and it refills items, decos, owner, numbers and questions together.
 * onDraw and the gesture handlers only read those lists, so every hit-test is a scan over
 * precomputed rectangles. Setters change content or sizes and call refresh, which clears
 * laidOutWidth so the next measure lays out again. Inside a ScrollView, drawing is limited to a
 * band around the scroll position, and layoutFor with pageBreaks lets a caller lay out for a fixed
 * width and find heights where pages may split.
 */
package com.lanvilor.chinesejournal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.IntConsumer;

import jce.Settings;
import jce.model.Doc;
import jce.pdf.BookParser;

/**
 * Draws a document's blocks as word cells with pinyin and glosses. The whole layout is done
 * ahead of drawing, so a hit-test is a lookup. Taps, long presses and pinches are reported
 * to a {@link Listener} and the pinch callback.
 */
public class WordView extends View {

    /** Callbacks for taps and long presses on the page. */
    public interface Listener {
        /**
         * Receives the tapped token's r value; it is called only when r is zero or more, and it
         * takes precedence over a url or word on the same token.
         */
        void refClicked(int r);

        /**
         * Receives the token text w; it is reached only for word tokens that carry neither a ref
         * nor a url.
         */
        void wordClicked(String w);

        // Links of tokens and of linked pictures.
        default void linkClicked(String url) {
        }

        /**
         * Long-press on a linked non-word token or a linked picture; a long-pressed word goes to
         * wordMenu even when it also has a url.
         */
        default void linkMenu(String url) {
        }

        /** Long-press on a word. */
        void wordMenu(Doc.Block block, Doc.Tok t);

        /** Long-press a paragraph number: attach a note to that paragraph. */
        default void paragraphNote(Doc.Block block) {
        }

        /** Long-press the number of a lesson question: read or write that question's comment. */
        default void questionComment(Doc.Block block) {
        }
    }

    /* Text inks come from the Settings; the marking colours below are fixed. */
    static int zhInk = Settings.colorZh() | 0xFF000000, pyInk = Settings.colorPy() | 0xFF000000,
            enInk = Settings.colorEn() | 0xFF000000;

    /**
     * Forces full alpha onto each value, so callers may pass plain RGB. The inks are static and
     * shared by every WordView, and onDraw reads them per item, but nothing here requests a
     * repaint, so the change shows on the next draw.
     */
    static void setColors(int zh, int py, int en) {
        zhInk = zh | 0xFF000000;
        pyInk = py | 0xFF000000;
        enInk = en | 0xFF000000;
    }

    /**
     * Fixed opaque ARGB colours; only the three text inks above vary with the Settings.
     */
    static final int LINK = 0xFF1F5FA8;    // refs / url links
    static final int JADE = 0xFF1D6B57;    // paragraph numbers, note headings, question marks
    static final int JADE_SOFT = 0xFFE3F0EB;
    static final int NOTE_EDGE = 0xFFE2D08C;  // edge of a note
    static final int NOTE_BG = 0xFFFFFBE8;
    static final int SEAL = 0xFFA8322B;      // labels, verse numbers, theme bar
    static final int C_BG = 0xFFEEF6F1;      // "c" block background
    static final int Q_BG = 0xFFF1F4F8;      // question block background
    static final int HL = 0xFFFFF4C2;        // highlighted block
    static final int MARKED_BG = 0xFFF0F7F3; // fill of a marked word
    static final int PAPER = 0xFFFCFCFA;     // page background
    static final int INK = 0xFF1B2422;       // body text
    static final int MUTED = 0xFF6A7672;     // dates, footnotes, empty text
    static final int BOX_BG = 0xFFF8F4EA;    // box fill
    static final int BOX_EDGE = 0xFFC9B98F;  // box edge

    // Layout parameters of one block type. scale multiplies the reader's base Chinese size;
    // color is the Chinese text's.
    private static final class Style {
        /**
         * Multiplies unit() to give the Chinese size; pinyin uses 0.56 and the gloss 0.52 of that
         * size, each never below 9dp.
         */
        float scale = 1f;
        int color = INK;
        boolean bold;
        /* Kind of background decoration. */
        String bg;
        /**
         * before and after are in dp and go through px(); indent is already in pixels.
         */
        int before = 6, after = 6;      // vertical pad around the block, dp
        boolean gutter;                 // leave a gutter for the block number
        /**
         * Set from unit() or px(), so it is pixels; it shifts both the text start and the left
         * edge of the block's background.
         */
        float indent;                   // extra left indent (note boxes)
    }

    /**
     * Wraps one Paint with a size and weight and caches the ascent, made positive, and the
     * descent. Instances are shared through the fonts cache, so every drawer sets the paint colour
     * immediately before drawing with it.
     */
    private static final class TextFont {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        float asc, desc;

        TextFont(float sizePx, boolean bold, Typeface face) {
            paint.setTextSize(sizePx);
            paint.setTypeface(Typeface.create(face, bold ? Typeface.BOLD : Typeface.NORMAL));
            Paint.FontMetrics fm = paint.getFontMetrics();
            asc = -fm.ascent;
            desc = fm.descent;
        }

        /**
         * Adds leading to the line height; the pinyin and gloss rows use this, while the Chinese
         * zone uses asc plus desc only.
         */
        float height() {
            return asc + desc + paint.getFontMetrics().leading;
        }

        float width(String s) {
            return paint.measureText(s);
        }
    }

    /** One laid-out token: its cell, fonts, baselines and measured widths. */
    private static final class Item {
        Doc.Tok tok;
        RectF r;
        TextFont zh, py, en;
        /**
         * Absolute baselines in view coordinates; shift moves them together with r, so a cell
         * moved to another line still draws in place.
         */
        float enY, pyY, zhY;
        int zhColor;
        boolean showEn;
        /**
         * Widths measured during layout, so onDraw centres each row inside the cell without
         * measuring again; enW is the width of the gloss after any truncation.
         */
        float zhW, pyW, enW;
        /**
         * Stays empty unless the gloss is revealed; it then holds the gloss, possibly cut short
         * and ending in an ellipsis.
         */
        String enText = "";
    }

    /**
     * A rectangle with a kind string that onDraw dispatches on. For num and numnote, r has zero
     * height: its top is the text baseline and its right is where the number's right edge lands.
     */
    private static final class Deco {
        String kind;       // box / c / q / fn / hl / img / note / rule / theme / num / numnote / qnum
        RectF r;
        String text;       // number label, picture key or question key
        TextFont font;
        int color;
        String url;        // a tappable image's link

        /**
         * url is not a parameter; layout sets it afterwards for pictures that carry a link.
         */
        Deco(String kind, RectF r, String text, TextFont f, int c) {
            this.kind = kind;
            this.r = r;
            this.text = text;
            this.font = f;
            this.color = c;
        }
    }

    private Doc doc;
    /**
     * Never null, because setContent substitutes an empty list.
     */
    private List<Doc.Block> blocks = Collections.emptyList();
    /**
     * Read only during layout, so membership changes take effect after the next refresh;
     * setContent stores the caller's set itself.
     */
    private Set<Doc.Block> highlighted = new HashSet<>();
    private Listener listener;
    /**
     * Receives +2 for a spread and -2 for a pinch step; while it is null, pinches are not taken as
     * scale gestures.
     */
    private IntConsumer onPinch;
    private final float density;

    /**
     * Multiplied by density in unit() to give the Chinese text size in pixels before a style's
     * scale.
     */
    private int baseSize = 20;
    private String emptyText = "";

    // Layout products: positioned items and decorations.
    private final List<Item> items = new ArrayList<>();
    private final List<Deco> decos = new ArrayList<>();
    /**
     * Long-press targets keyed by block identity, so two blocks with equal content still keep
     * separate rectangles.
     */
    private final Map<Doc.Block, RectF> numbers = new IdentityHashMap<>();
    private final Map<Doc.Block, RectF> questions = new IdentityHashMap<>();
    /**
     * Maps every laid-out token to its block; wordMenu and topOf rely on it, and relayout rebuilds
     * it alongside items.
     */
    private final IdentityHashMap<Doc.Tok, Doc.Block> owner = new IdentityHashMap<>();
    /**
     * -1 forces a layout on the next measure or draw; refresh sets it back to -1 when content or
     * sizes change.
     */
    private int laidOutWidth = -1;
    /**
     * Height reported by onMeasure; it stays 200 until the first layout and becomes 200dp for an
     * empty document.
     */
    private int prefHeight = 200;
    /* The band last drawn; scrolling within it needs no repaint. */
    private int bandTop = Integer.MIN_VALUE;
    /**
     * Before the first draw the band spans every int, so the scroll listener asks for no repaint
     * until onDraw records a real band.
     */
    private int bandBottom = Integer.MAX_VALUE;

    // Cached fonts and decoded pictures.
    private final Map<String, TextFont> fonts = new HashMap<>();
    /**
     * Holds decoded bitmaps and also null for keys that fail to decode, so a failing key is not
     * decoded again; setContent clears it when the Doc object changes.
     */
    private final Map<String, Bitmap> pictures = new HashMap<>();

    /**
     * The item drawn with the press tint; only tokens with a word, ref or url are ever stored
     * here.
     */
    private Item pressed;
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Shared paints; code that switches line to STROKE sets it back to FILL afterwards, so the
     * next user starts from FILL.
     */
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Reused by every draw to avoid allocating a Rect per frame.
     */
    private final Rect clip = new Rect();

    private final ScaleGestureDetector scaler;
    private final GestureDetector gestures;

    public WordView(Context ctx) {
        // Uses the display density, so dp values in the layout match the screen.
        this(ctx, ctx.getResources().getDisplayMetrics().density);
    }

    /**
     * Takes the dp-to-pixel factor as a parameter, so every px() and unit() value follows it
     * instead of the display metrics.
     */
    public WordView(Context ctx, float density) {
        super(ctx);
        this.density = density;
        setBackgroundColor(PAPER);
        scaler = new ScaleGestureDetector(ctx, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            // Product of the scale factors since the last step was sent.
            private float total;

            @Override
            public boolean onScaleBegin(ScaleGestureDetector d) {
                // Returning false when onPinch is null makes the detector skip the gesture, so
                // onScale never reaches a null onPinch; any press highlight is dropped first.
                total = 1f;
                unpress();
                return onPinch != null;
            }

            @Override
            public boolean onScale(ScaleGestureDetector d) {
                // Example: factors 1.05, 1.05 and 1.03 multiply to about 1.136, above 1.12, so one
                // +2 step is sent and total restarts at 1; a long pinch therefore sends several
                // steps, and below 0.89 it sends -2.
                total *= d.getScaleFactor();
                if (total > 1.12f) {
                    onPinch.accept(2);
                    total = 1f;
                } else if (total < 0.89f) {
                    onPinch.accept(-2);
                    total = 1f;
                }
                return true;
            }
        });
        gestures = new GestureDetector(ctx, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Only interactive tokens take the press highlight; a plain token does not.
                Item it = itemAt(e.getX(), e.getY());
                // The highlight is decided at finger-down, and invalidate runs even when nothing
                // is pressed, so an earlier tint is cleared.
                pressed = (it != null && (it.tok.word || it.tok.r >= 0 || it.tok.url != null)) ? it : null;
                invalidate();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // The press tint is removed before dispatch, so the page shows no highlight while
                // the listener reacts.
                unpress();
                Item it = itemAt(e.getX(), e.getY());
                // Without a listener the tap is not consumed.
                if (listener == null) return false;
                if (it == null) {
                    // A linked picture is looked up only when no token cell holds the point.
                    Deco img = linkedPictureAt(e.getX(), e.getY());
                    if (img == null) return false;
                    listener.linkClicked(img.url);
                    return true;
                }
                // A ref wins over a url, and a url over a word; a plain punctuation token is still
                // reported as consumed.
                if (it.tok.r >= 0) listener.refClicked(it.tok.r);
                else if (it.tok.url != null) listener.linkClicked(it.tok.url);
                else if (it.tok.word) listener.wordClicked(it.tok.w);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                unpress();
                if (listener == null) return;
                // Long-press a paragraph number -> attach a note to that paragraph.
                for (Map.Entry<Doc.Block, RectF> ent : numbers.entrySet()) {
                    if (ent.getValue().contains(e.getX(), e.getY())) {
                        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                        listener.paragraphNote(ent.getKey());
                        return;
                    }
                }
                // A lesson question's number: read or write its comment.
                for (Map.Entry<Doc.Block, RectF> ent : questions.entrySet()) {
                    if (ent.getValue().contains(e.getX(), e.getY())) {
                        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                        listener.questionComment(ent.getKey());
                        return;
                    }
                }
                Item it = itemAt(e.getX(), e.getY());
                // A picture is considered only when no token cell was hit.
                Deco img = it != null ? null : linkedPictureAt(e.getX(), e.getY());
                if (it != null && it.tok.word) {
                    performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    // owner supplies the block the token was laid out in, from the current layout.
                    listener.wordMenu(owner.get(it.tok), it.tok);
                } else {
                    String url = it != null ? it.tok.url : img != null ? img.url : null;
                    if (url != null) {
                        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                        listener.linkMenu(url);
                    }
                }
            }

            @Override
            public boolean onScroll(MotionEvent d1, MotionEvent d2, float x, float y) {
                // Dragging clears the press tint; returning false leaves the scroll unclaimed.
                unpress();
                return false;
            }
        });
    }

    /**
     * Repaints only when a press was actually showing.
     */
    private void unpress() {
        if (pressed != null) {
            pressed = null;
            invalidate();
        }
    }

    /** Repaint only when the scroll position nears the edge of the band last drawn. */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // This replaces any scroll listener the ScrollView had. Example: with a viewport of 800,
        // onDraw at scroll 1000 records the band 200 to 2600; a scroll to 1500 gives 1500 + 800 +
        // 400 = 2700, past 2600, so the view repaints.
        if (getParent() instanceof ScrollView)
            ((ScrollView) getParent()).setOnScrollChangeListener((v, x, y, ox, oy) -> {
                int margin = v.getHeight() / 2;
                if (y - margin < bandTop || y + v.getHeight() + margin > bandBottom) invalidate();
            });
    }

    public void setOnPinch(IntConsumer onPinch) {
        this.onPinch = onPinch;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // The scale detector sees every event first, so it can follow a pinch from its first
        // finger.
        scaler.onTouchEvent(e);
        if (e.getPointerCount() > 1) {
            // A second finger is zoom, never a tap: kill any press in progress and tell the
            // ScrollView to let go, or it steals the gesture mid-pinch and scrolls.
            getParent().requestDisallowInterceptTouchEvent(true);
            unpress();
            // A copy set to ACTION_CANCEL resets the gesture detector, so a pending tap or long
            // press never fires during a pinch; the copy is recycled at once.
            MotionEvent cancel = MotionEvent.obtain(e);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            gestures.onTouchEvent(cancel);
            cancel.recycle();
            return true;
        }
        // After a pinch, events are swallowed until the scale gesture ends, even with one finger
        // left down.
        if (scaler.isInProgress()) return true;
        boolean r = gestures.onTouchEvent(e);
        // Finger up or cancel always removes the press tint, whatever the detector returned.
        if (e.getActionMasked() == MotionEvent.ACTION_CANCEL || e.getActionMasked() == MotionEvent.ACTION_UP)
            unpress();
        // Unconsumed events fall back to View's own handling.
        return r || super.onTouchEvent(e);
    }

    public void setListener(Listener l) {
        listener = l;
    }

    /**
     * Key identifying a lesson question: the block's own number if it has one, else the
     * digits and dashes of its leading non-word tokens, or null.
     */
    public static String questionKey(Doc.Block b) {
        // Returns null for anything that is not a q block. A number starting with "#" is ignored
        // in favour of the leading tokens.
        if (b == null || !"q".equals(b.t)) return null;
        if (b.n != null && !b.n.isEmpty() && !b.n.startsWith("#")) return b.n;
        StringBuilder sb = new StringBuilder();
        for (Doc.Tok t : b.toks) {
            if (t.word) break;
            sb.append(t.w);
        }
        // Example: leading tokens "12", "–", "13" and "．" before the first word join to "12–13．",
        // which keeps digits and dashes as "12–13" and becomes "12-13".
        String s = sb.toString().replaceAll("[^\\d\\-–]", "").replace('–', '-');
        return s.isEmpty() ? null : s;
    }

    /** The picture at this point, when it has a link. */
    private Deco linkedPictureAt(float x, float y) {
        // Linear scan in layout order; the first matching picture wins.
        for (Deco d : decos)
            if ("img".equals(d.kind) && d.url != null && d.r.contains(x, y)) return d;
        return null;
    }

    public void setContent(Doc d, List<Doc.Block> list, Set<Doc.Block> hl) {
        // Bitmaps are kept while the same Doc object is shown again, so only a new document pays
        // for decoding.
        if (d != doc) pictures.clear();
        doc = d;
        blocks = list == null ? Collections.emptyList() : list;
        highlighted = hl == null ? new HashSet<>() : hl;
        // The old press would point at an item that the next layout discards.
        pressed = null;
        refresh();
    }

    public void setEmptyText(String t) {
        // An empty-text change also relayouts, because onDraw's empty branch runs only after a
        // layout check.
        emptyText = t;
        refresh();
    }

    public void setBaseSize(int sp) {
        // Every font size derives from baseSize, so all cells must be measured again.
        baseSize = sp;
        refresh();
    }

    /** Something the layout depends on changed; lay out again. */
    public void refresh() {
        // Clearing laidOutWidth is what forces relayout; requestLayout reaches onMeasure, and
        // onDraw re-checks the width in case measuring is skipped.
        laidOutWidth = -1;
        requestLayout();
        invalidate();
    }

    /** Top of the first laid-out item of this block, or -1 if it has none. */
    public int topOf(Doc.Block block) {
        // Scans items in layout order and compares blocks by reference, so it returns -1 before
        // any layout or when the block produced no items.
        for (Item it : items) if (owner.get(it.tok) == block) return (int) it.r.top;
        return -1;
    }

    /**
     * Converts dp to pixels with this view's density.
     */
    private float px(float dp) {
        return dp * density;
    }

    /**
     * Example: baseSize 20 at density 2 gives 40px, the full-size Chinese height before a style's
     * scale.
     */
    private float unit() {
        return baseSize * density;
    }

    private Style style(Doc.Block b) {
        // A fresh Style per call, since the note and fn indents depend on the current unit().
        Style st = new Style();
        switch (b.t) {
            case "h":
                st.scale = 1.20f;
                st.bold = true;
                st.before = 22;
                st.after = 6;
                st.bg = "rule";
                break;
            case "title":
                st.scale = 1.55f;
                st.bold = true;
                st.before = st.after = 10;
                break;
            case "summary":
                st.scale = 0.85f;
                st.color = 0xFF34403C;
                break;
            case "v":
                st.gutter = true;
                st.before = 2;
                st.after = 8;
                break;
            case "q":
                st.scale = 0.88f;
                st.bold = true;
                st.bg = "q";
                st.before = 14;
                st.after = 4;
                break;
            case "c":
                st.scale = 0.82f;
                st.bg = "c";
                st.before = 4;
                st.after = 12;
                break;
            case "note":
                st.scale = 0.80f;
                st.bg = "note";
                st.indent = unit() * 1.6f;
                st.before = 0;
                // Only the last note in a run adds space below, so a run of note cards sits flush
                // and is separated from the text after it.
                st.after = "last".equals(b.n) ? 12 : 0;
                break;
            case "noteh":
                st.scale = 0.62f;
                st.bold = true;
                st.color = JADE;
                st.bg = "note";
                st.indent = unit() * 1.6f;
                st.before = 0;
                st.after = 0;
                break;
            case "date":
                st.scale = 0.70f;
                st.color = MUTED;
                st.after = 2;
                break;
            case "label":
                st.scale = 0.72f;
                st.bold = true;
                st.color = SEAL;
                st.before = 10;
                st.after = 0;
                break;
            case "theme":
                st.scale = 0.90f;
                st.indent = px(14);
                st.bg = "theme";
                st.before = 4;
                st.after = 8;
                break;
            case "fn":
                st.scale = 0.72f;
                st.color = MUTED;
                st.bg = "fn";
                st.indent = unit() * 1.6f;
                st.before = 4;
                st.after = 12;
                break;
            case "p":
                st.gutter = true;
                st.before = 4;
                st.after = 10;
                break;
            // Every block type not listed, including unknown ones, gets slightly smaller plain
            // text.
            default:
                st.scale = 0.88f;
                st.before = st.after = 6;
                break;
        }
        return st;
    }

    /** A cached font per language, size and weight; English uses the sans-serif face. */
    private TextFont font(String lang, float sizePx, boolean bold) {
        // The key joins language, pixel size and weight; sizes are rounded, so few distinct
        // entries arise, and the cache is never cleared.
        return fonts.computeIfAbsent(lang + sizePx + bold, k -> new TextFont(sizePx, bold,
                lang.equals("en") ? Typeface.SANS_SERIF : Typeface.DEFAULT));
    }

    private TextFont zhFont(Style s) {
        return font("zh", Math.round(unit() * s.scale), s.bold);
    }

    /**
     * Example: unit 40 and scale 0.88 give Chinese 35px; pinyin rounds 19.7 to 20, and the 18px
     * floor of 9dp does not apply.
     */
    private TextFont pyFont(Style s) {
        return font("py", Math.max(px(9), Math.round(unit() * s.scale * 0.56f)), false);
    }

    /**
     * With the same numbers the gloss rounds 18.3 to 18, which equals the 9dp floor at density 2.
     */
    private TextFont enFont(Style s) {
        return font("en", Math.max(px(9), Math.round(unit() * s.scale * 0.52f)), false);
    }

    @Override
    protected void onMeasure(int wSpec, int hSpec) {
        // The height spec is ignored; the view always asks for prefHeight. A width of zero skips
        // layout and keeps the previous one.
        int width = MeasureSpec.getSize(wSpec);
        if (width > 0 && width != laidOutWidth) relayout(width);
        setMeasuredDimension(width, prefHeight);
    }

    /**
     * Walks the blocks once from top to bottom, carrying the running top edge, and rebuilds all
     * layout products from scratch; all five collections are cleared first, so no stale cell or
     * target survives.
     */
    private void relayout(int width) {
        items.clear();
        decos.clear();
        owner.clear();
        numbers.clear();
        questions.clear();
        laidOutWidth = width;
        // An empty document leaves every list empty, so hit-tests find nothing and onDraw shows
        // the empty text.
        if (doc == null || blocks.isEmpty()) {
            prefHeight = (int) px(200);
            return;
        }

        float margin = px(12);
        // The paragraph-number gutter and the inner padding of a box both scale with the text
        // size.
        float gutterW = unit() * 1.6f;
        float boxPad = unit() * 0.7f;
        float left = margin, top = px(12);
        // Carried between blocks: the open box still waiting for its bottom, a thumbnail waiting
        // to become the next block's figure, and the previous block's boxNo.
        Deco openBox = null;
        Doc.Block pictureNeighbour = null;
        Integer openBoxNo = null;

        for (int bi = 0; bi < blocks.size(); bi++) {
            Doc.Block b = blocks.get(bi);
            // A thumbnail followed by a non-picture block becomes that block's figure rather
            // than a block of its own.
            if ("img".equals(b.t) && b.thumb && bi + 1 < blocks.size()
                    && !"img".equals(blocks.get(bi + 1).t) && picture(b.img) != null) {
                pictureNeighbour = b;
                continue;
            }
            // Consecutive box blocks share one box; a box block with another box number than
            // the block before it closes the open box and starts a new one.
            boolean newBoxNo = openBox != null && b.box && !Objects.equals(b.boxNo, openBoxNo);
            if (b.box != (openBox != null) || newBoxNo) {
                if (openBox != null) {
                    // The box ends half a pad below its contents, then 14dp of space follows
                    // before the next block.
                    openBox.r.bottom = top + boxPad / 2;
                    top = openBox.r.bottom + px(14);
                    left = margin;
                    openBox = null;
                }
                if (b.box) {
                    top += px(14);
                    // Bottom 0 is a placeholder that is filled in when the box closes.
                    Deco d = new Deco("box", new RectF(margin, top, width - margin, 0), null, null, 0);
                    top += boxPad / 2;
                    left = margin + boxPad;
                    decos.add(openBox = d);
                }
            }
            openBoxNo = b.boxNo;
            if ("img".equals(b.t)) {
                // Subtracting left on both sides keeps a picture inside a box inset symmetrically.
                top = layoutPicture(b, top, width - left * 2, left);
                continue;
            }

            Style st = style(b);
            TextFont zh = zhFont(st), py = pyFont(st), en = enFont(st);
            boolean noteCard = b.t.startsWith("note");
            // Note cards leave out both the pinyin and the gloss rows.
            float pyH = doc.showPinyin && !noteCard ? py.height() : 0;
            float enH = noteCard ? 0 : en.height();
            float zone = zh.asc + zh.desc;
            // Each line stacks the gloss row, the pinyin row and the Chinese zone, plus 0.35 unit
            // of air; with unit 40 that is 14px.
            float lineH = enH + pyH + zone + unit() * 0.35f;
            float y = top + px(st.before);
            float x = left + st.indent + (st.gutter ? gutterW : 0);
            float blockRight = width - left;
            float right = blockRight;
            // Shaded q and c blocks, and blocks carrying a figure, get 8dp of inner padding on
            // each side.
            float pad = st.bg != null && (st.bg.equals("q") || st.bg.equals("c")) ? px(8) : 0;
            if (pictureNeighbour != null && pad == 0) pad = px(8); // a figure sits on a padded background
            x += pad;
            right -= pad;
            if (noteCard) {
                x += px(10);
                right -= px(10);
            }

            // A block with a figure places it at its start and the text beside it, when there is
            // room enough; otherwise the picture goes above the block.
            RectF figure = null;
            if (pictureNeighbour != null) {
                Bitmap bm = picture(pictureNeighbour.img);
                // The figure's height is twice the bitmap height in dp, clamped between one and
                // 1.6 line heights. Example: lineH 100, bitmap 60x40 at density 2: 160 stays
                // within 100 and 160, and the width scales to 240.
                float figH = Math.max(lineH, Math.min(lineH * 1.6f, density * (bm.getHeight() * 2f)));
                float figW = bm.getWidth() * (figH / bm.getHeight());
                // The text goes beside the figure only if at least four units of line width
                // remain; otherwise the picture is laid out above, and y moves below it.
                if (right - x - figW - px(10) > unit() * 4) {
                    figure = new RectF(x, y + pad, x + figW, y + pad + figH);
                    x += figW + px(10);
                } else y = layoutPicture(pictureNeighbour, y, width - left * 2, left);
            }

            // blockTop is taken after any picture placed above, so the background covers only the
            // text part.
            float blockTop = y;
            float lineStart = x;
            y += pad;
            // Only question blocks start collecting; a non-number token switches body on for the
            // rest of the block.
            boolean body = !"q".equals(b.t);   // only a question's leading number tokens are collected
            int firstItem = items.size();
            boolean firstOnLine = true;
            RectF qNum = null, qNumText = null;
            Doc.Tok last = null;
            for (Doc.Tok t : b.toks) {
                boolean revealed = !noteCard && t.word && (doc.showAll || doc.marked.contains(t.w));
                String gloss = revealed ? doc.glossOf(t.w) : "";
                float zhW = zh.width(t.w);
                float pyW = t.word && !noteCard ? py.width(t.p) : 0;
                // A cell is as wide as the widest of its Chinese, its pinyin when shown, and its
                // gloss, but the gloss is capped at the line width, so a long gloss never widens a
                // cell past one line.
                float slotW = zhW, enW = revealed ? en.width(gloss) : 0;
                if (t.word) {
                    if (doc.showPinyin) slotW = Math.max(slotW, pyW);
                    if (revealed) slotW = Math.max(slotW, Math.min(enW, right - lineStart));
                }
                // A gloss wider than its cell by more than 2px is cut to what fits beside an
                // ellipsis; the 2px allowance avoids cutting a gloss that overshoots only through
                // rounding.
                if (revealed && enW > slotW + px(2)) {
                    gloss = gloss.substring(0, Math.max(0, en.paint.breakText(gloss, true, slotW - en.width("…"), null))) + "…";
                    enW = en.width(gloss);
                }
                float gap = 0;
                // No space is put after an opening bracket; the next assignment can still override
                // this for a bracket following a bracket.
                if (!firstOnLine && t.word && last != null && (last.word || !isOpening(last.w)))
                    gap = unit() * 0.28f;   // space between words
                if (!firstOnLine && !t.word && isOpening(t.w)) gap = unit() * 0.20f; // space before an opening bracket
                // Closing punctuation never opens a line; it follows its word.
                boolean closing = !t.word && isClosing(t.w);
                // Wrap before any token that would overrun, except at a line's start and for
                // closing punctuation, which may hang up to half a unit past the edge.
                if (x + gap + slotW > right && !firstOnLine && !closing) {
                    gap = 0;
                    y += lineH;
                    x = lineStart;
                } else if (closing && x + gap + slotW > right + unit() * 0.5f) {
                    // Punctuation that overflows too far takes the last word of the line (and the
                    // punctuation after it) down to the next line with it.
                    int cut = items.size() - 1;
                    while (cut > firstItem && items.get(cut).r.top == y && !items.get(cut).tok.word
                            && isClosing(items.get(cut).tok.w)) {
                        cut--;
                    }
                    // The carry happens only if another cell stays on the line, so the line is
                    // never emptied; the moved cells shift down one line and to its start, and x
                    // continues after them.
                    if (cut > firstItem && items.get(cut).r.top == y && items.get(cut - 1).r.top == y) {
                        float dx = lineStart - items.get(cut).r.left;
                        for (int i = cut; i < items.size(); i++) shift(items.get(i), dx, lineH);
                        y += lineH;
                        x = items.get(items.size() - 1).r.right;
                    }
                }
                float ix = x + gap;

                Item it = new Item();
                it.tok = t;
                // The cell stops 0.2 unit short of the next line, so no cell covers that strip and
                // vertically adjacent cells never share a hit point.
                it.r = new RectF(ix, y, ix + slotW, y + lineH - unit() * 0.2f);
                it.zh = zh;
                it.py = py;
                it.en = en;
                // English gloss on top, then pinyin, then the Chinese.
                it.enY = y + en.asc;
                it.pyY = y + enH + py.asc;
                it.zhY = y + enH + pyH + zh.asc;
                it.zhColor = st.color;
                it.showEn = revealed;
                it.zhW = zhW;
                it.pyW = pyW;
                it.enW = enW;
                it.enText = gloss;
                items.add(it);
                // owner lets the word menu and topOf find the block from a token.
                owner.put(t, b);
                // Number tokens are digits, dashes and the listed stops. The cells' union becomes
                // the tap area, while only the digits are measured for the circle. Example: "3．"
                // trims to "3", and a lone "．" trims to nothing and is not measured.
                if (!body && !t.word && t.w.matches("[\\d\\-–．.、]+")) {
                    // The leading number of a lesson question.
                    if (qNum == null) qNum = new RectF(it.r);
                    else qNum.union(it.r);
                    String digits = t.w.replaceAll("[．.、]+$", "");
                    if (!digits.isEmpty()) {   // measure the digits; the surround is the tap area
                        RectF digitsRect = new RectF(ix, it.zhY - zh.asc, ix + zh.width(digits), it.zhY + zh.desc);
                        if (qNumText == null) qNumText = digitsRect;
                        else qNumText.union(digitsRect);
                    }
                } else body = true;   // past the number
                // The next token starts where this cell ends; the gap is placed before a cell,
                // never after.
                x = ix + slotW;
                last = t;
                firstOnLine = false;
            }

            // The key can still be null, for example when the number tokens hold only stops; then
            // no target or circle is made.
            String qKey = qNum != null ? questionKey(b) : null;
            if (qKey != null) {
                // Long-press target around the question number.
                questions.put(b, new RectF(qNum.left - px(10), qNum.top - px(6), qNum.right + px(10), qNum.bottom + px(6)));
                if (qNumText != null)
                    decos.add(new Deco("qnum", qNumText, qKey, null, 0));
            }
            // y is the top of the last line, so one line height and the bottom pad give the text's
            // bottom edge.
            float textBottom = y + (lineH + pad);
            if (figure != null) textBottom = Math.max(textBottom, figure.bottom + pad);
            // The block's background spans from its indent to the right margin.
            RectF ground = new RectF(left + st.indent, blockTop, blockRight, textBottom);
            if (st.bg != null || figure != null)
                decos.add(new Deco(st.bg != null ? st.bg : "c", ground, null, null, 0));
            // The highlight goes under the figure, so the picture stays visible.
            if (highlighted.contains(b))
                decos.add(new Deco("hl", new RectF(ground.left - px(6), ground.top - px(2), ground.right + px(6), ground.bottom + px(2)), null, null, 0));
            if (figure != null) {
                Deco img = new Deco("img", figure, pictureNeighbour.img, null, 0);
                img.url = pictureNeighbour.url;
                decos.add(img);
            }
            if (st.gutter && b.n != null && !b.n.isEmpty()) {
                TextFont nf = font("en", Math.round(unit() * 0.75f), true);
                // The number shares the baseline of the block's first Chinese line; a block with
                // no tokens uses its top plus the ascent.
                float ny = items.size() > firstItem ? items.get(firstItem).zhY : blockTop + nf.asc;
                // A paragraph with a non-blank note shows its number in a pill.
                boolean noted = b.t.equals("p") && doc.notes.containsKey(b.n)
                        && !doc.notes.get(b.n).trim().isEmpty();
                decos.add(new Deco(noted ? "numnote" : "num",
                        new RectF(left, ny, left + gutterW - px(6), ny), b.n, nf,
                        b.t.equals("v") ? SEAL : JADE));
                // The whole gutter is the paragraph's long-press target for its note.
                if (b.t.equals("p"))
                    numbers.put(b, new RectF(0, ny - nf.asc - px(10), left + gutterW, ny + nf.desc + px(10)));
            }
            // The figure thumbnail is used up by this block.
            top = textBottom + px(st.after);
            pictureNeighbour = null;
        }
        // The last box closes at the end without the 14dp gap that follows a box closed between
        // blocks.
        if (openBox != null) {
            openBox.r.bottom = top + boxPad / 2;
            top = openBox.r.bottom;
        }
        // 24dp of space below the last block.
        prefHeight = (int) (top + px(24));
    }

    /**
     * Centres a picture scaled to the given width but never past twice its pixel width, and
     * returns the top for what follows. Example: width 300 and bitmap 100x50 give a 200x100
     * picture offset 50 from x, starting 10dp below y; the return is 6dp below it. A missing
     * bitmap or a width of zero or less returns y unchanged.
     */
    private float layoutPicture(Doc.Block b, float y, float width, float x) {
        Bitmap bm = picture(b.img);
        if (bm == null || width <= 0) return y;
        float w = Math.min(width, 2 * bm.getWidth()); // never wider than twice the bitmap
        float h = bm.getHeight() * (w / bm.getWidth());
        float t = y + px(10);
        Deco d = new Deco("img", new RectF(x + (width - w) / 2, t, x + (width - w) / 2 + w, t + h), b.img, null, 0);
        d.url = b.url;
        decos.add(d);
        return t + h + px(6);
    }

    /**
     * The first request for a key decodes the document's bytes and caches the result, null
     * included.
     */
    private Bitmap picture(String key) {
        if (key == null || doc == null) return null;
        if (pictures.containsKey(key)) return pictures.get(key);
        byte[] data = doc.images.get(key);
        Bitmap b = data != null ? BitmapFactory.decodeByteArray(data, 0, data.length) : null;
        pictures.put(key, b);
        return b;
    }

    /**
     * Heights where a page may break: every item's top, every picture's edges and the end.
     * Layout must already be done; {@link #layoutFor} lays out for a given width.
     */
    public TreeSet<Integer> pageBreaks() {
        // Sorted and free of duplicates, so a caller can search for the last cut above a page
        // height.
        TreeSet<Integer> cuts = new TreeSet<>();
        for (Item it : items) cuts.add((int) it.r.top);
        for (Deco d : decos)
            if (d.kind.equals("img")) {
                // A picture's cut lies 10dp above it, at the gap layoutPicture left, so the gap
                // moves to the next page with the picture.
                cuts.add((int) (d.r.top - px(10)));
                cuts.add((int) d.r.bottom);
            }
        cuts.add(prefHeight);
        return cuts;
    }

    /** Lay the document out for the given width and return the height it needs. */
    public int layoutFor(int width) {
        // After relayout, laidOutWidth equals the width, so measure finds nothing to redo and
        // layout only sets the bounds to prefHeight.
        relayout(width);
        measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        layout(0, 0, width, prefHeight);
        return prefHeight;
    }

    /** Mark a tappable image; videos display a play button, other links a small label. */
    private void linkBadge(Canvas c, Deco d) {
        // Pictures shorter than 80dp get no badge.
        if (d.r.height() < px(80)) return;   // too small to carry a badge
        if (BookParser.isVideo(d.url)) {
            // The play circle's radius is a sixth of the picture's smaller side, clamped to 14 to
            // 32dp. Example: 600x300px at density 2 gives 50px, within 28 and 64.
            float size = Math.max(px(14), Math.min(px(32), Math.min(d.r.width(), d.r.height()) / 6));
            float cx = d.r.centerX(), cy = d.r.centerY();
            fill.setColor(0x78000000);
            c.drawCircle(cx, cy, size, fill);
            line.setColor(0xFFFFFFFF);
            line.setStrokeWidth(px(2));
            line.setStyle(Paint.Style.STROKE);
            c.drawCircle(cx, cy, size, line);
            line.setStyle(Paint.Style.FILL);
            // The triangle is two thirds of the radius wide and points right, with its left edge
            // at half that width left of centre.
            float w = size * 2 / 3, h = w * 2 / 3;
            Path p = new Path();
            p.moveTo(cx - w / 2, cy - h);
            p.lineTo(cx - w / 2, cy + h);
            p.lineTo(cx + h, cy);
            p.close();
            fill.setColor(0xFFFFFFFF);
            c.drawPath(p, fill);
            return;
        }
        // Any other link gets a small fixed text label in a rounded box, 6dp inside the picture's
        // top-right corner.
        TextFont f = font("en", px(12), true);
        float w = f.width("jw.org") + px(12), h = px(20);
        float edge = px(6);
        fill.setColor(LINK);
        RectF r = new RectF(d.r.right - w - edge, d.r.top + edge, d.r.right - edge, d.r.top + edge + h);
        c.drawRoundRect(r, px(4), px(4), fill);
        // The cached font is shared, so its colour is set here; other drawers set their own colour
        // before use.
        f.paint.setColor(0xFFFFFFFF);
        c.drawText("jw.org", r.left + px(6), r.top + px(14), f.paint);
    }

    // An oval ring around a rectangle.
    private void circle(Canvas canvas, RectF r, int color) {
        // The ring is 4dp taller than the digits and at least as wide as it is tall, so one digit
        // gets a circle and longer numbers an oval; the stroke is a fourteenth of the height, at
        // least 1.5dp.
        float ring = r.height() + px(4);
        float width = Math.max(ring, r.width() + px(6));
        line.setColor(color);
        line.setStrokeWidth(Math.max(px(1.5f), ring / 14f));
        line.setStyle(Paint.Style.STROKE);
        canvas.drawOval(new RectF(r.centerX() - width / 2, r.centerY() - ring / 2,
                r.centerX() + width / 2, r.centerY() + ring / 2), line);
        line.setStyle(Paint.Style.FILL);
    }

    private static boolean isOpening(String w) {
        // Tested with String.contains, so a one-character token matches when it is one of these
        // brackets; layout uses it for spacing.
        return "（(［[“‘「『《〈【".contains(w);
    }

    private static void shift(Item it, float dx, float dy) {
        // Moves the cell and its three baselines together so that the text stays aligned with its
        // cell.
        it.r.offset(dx, dy);
        it.enY += dy;
        it.pyY += dy;
        it.zhY += dy;
    }

    private static boolean isClosing(String w) {
        // Layout uses this to keep these marks from opening a line and to carry them down with
        // their word.
        return "）)］]”’」』》〉】，。、；：！？,.;:!?—".contains(w);
    }

    private Item itemAt(float x, float y) {
        // Linear scan in layout order; the first cell holding the point wins.
        for (Item it : items) if (it.r.contains(x, y)) return it;
        return null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Lay out again if the width changed since the last layout.
        if (getWidth() != laidOutWidth) relayout(getWidth());
        if (doc == null || blocks.isEmpty()) {
            TextFont f = font("en", px(16), false);
            f.paint.setColor(MUTED);
            float y = px(40);
            // Each line of the empty text is drawn 24dp below the previous one.
            for (String s : emptyText.split("\n")) {
                canvas.drawText(s, px(20), y, f.paint);
                y += px(24);
            }
            return;
        }
        canvas.getClipBounds(clip);
        // The drawn band runs from one viewport above the scroll position to two below it, one
        // screen beyond the visible one on each side; the scroll listener repaints when the view
        // nears either end.
        if (getParent() instanceof ScrollView) {
            ScrollView sv = (ScrollView) getParent();
            int margin = Math.max(sv.getHeight(), 1);
            bandTop = sv.getScrollY() - margin;
            bandBottom = sv.getScrollY() + margin * 2;
            clip.top = Math.max(clip.top, bandTop);
            clip.bottom = Math.min(clip.bottom, bandBottom);
        }
        RectF cl = new RectF(clip);
        float radius = px(6);

        for (Deco d : decos) {
            // Decorations have 12dp of slack, since some draw outside their rectangle, such as the
            // rule 8dp above and the theme bar to the left.
            if (d.r.bottom + px(12) < clip.top || d.r.top - px(12) > clip.bottom) continue;
            switch (d.kind) {
                case "box":
                    fill.setColor(BOX_BG);
                    // The box is filled first and then stroked with the same rounded corners; line
                    // returns to FILL afterwards.
                    canvas.drawRoundRect(d.r, px(7), px(7), fill);
                    line.setColor(BOX_EDGE);
                    line.setStrokeWidth(px(1.5f));
                    line.setStyle(Paint.Style.STROKE);
                    canvas.drawRoundRect(d.r, px(7), px(7), line);
                    line.setStyle(Paint.Style.FILL);
                    break;
                case "q":
                    fill.setColor(Q_BG);
                    canvas.drawRoundRect(d.r, radius, radius, fill);
                    break;
                case "c":
                    fill.setColor(C_BG);
                    canvas.drawRoundRect(d.r, radius, radius, fill);
                    break;
                case "hl":
                    fill.setColor(HL);
                    canvas.drawRoundRect(d.r, radius, radius, fill);
                    break;
                case "note":
                    fill.setColor(NOTE_BG);
                    canvas.drawRect(d.r, fill);
                    fill.setColor(NOTE_EDGE);
                    // A 3dp bar along the note's left edge.
                    canvas.drawRect(d.r.left, d.r.top, d.r.left + px(3), d.r.bottom, fill);
                    break;
                case "theme": // a bar left of the block
                    fill.setColor(SEAL);
                    // The bar sits 7 to 10dp left of the block, inside the indent the theme style
                    // leaves.
                    canvas.drawRect(d.r.left - px(10), d.r.top, d.r.left - px(7), d.r.bottom, fill);
                    break;
                case "fn":
                    line.setColor(MUTED);
                    line.setStrokeWidth(px(1));
                    // A footnote gets a short rule at its top, at most 120dp long.
                    canvas.drawLine(d.r.left, d.r.top, d.r.left + Math.min(px(120), d.r.width()), d.r.top, line);
                    break;
                case "rule":
                    line.setColor(INK);
                    line.setStrokeWidth(px(1.5f));
                    canvas.drawLine(d.r.left, d.r.top - px(8), d.r.right, d.r.top - px(8), line);
                    break;
                case "img":
                    // Pictures also need a real intersection with the clip, because drawing one
                    // may first decode its bitmap.
                    if (RectF.intersects(d.r, cl)) {
                        Bitmap bm = picture(d.text);
                        if (bm != null) canvas.drawBitmap(bm, null, d.r, bitmapPaint);
                        if (d.url != null) linkBadge(canvas, d);
                    }
                    break;
                // Numbers, pills and question circles wait for the second pass so they draw over
                // every background.
                default: // numbers are drawn below
                    break;
            }
        }
        for (Deco d : decos) {
            if (d.kind.equals("qnum")) {
                // Circle the number of a question that has a comment.
                if (listener != null && doc.comments != null && doc.comments.containsKey(d.text))
                    circle(canvas, d.r, JADE);
                continue;
            }
            // Numbers are culled with 40dp of slack around their baseline.
            if (!d.kind.startsWith("num") || d.r.top + px(40) < clip.top || d.r.top - px(40) > clip.bottom) continue;
            d.font.paint.setColor(d.color);
            String s = d.text;
            float w = d.font.width(s);
            if (d.kind.equals("numnote")) {   // a paragraph with a note: its number in a pill
                fill.setColor(NOTE_BG);
                // The pill hugs the right-aligned number, with 4dp of margin at the sides and 2dp
                // above the ascent and below the descent.
                RectF pill = new RectF(d.r.right - w - px(4), d.r.top - d.font.asc - px(2),
                        d.r.right + px(4), d.r.top + d.font.desc + px(2));
                canvas.drawRoundRect(pill, px(3), px(3), fill);
                line.setColor(NOTE_EDGE);
                line.setStrokeWidth(px(1));
                line.setStyle(Paint.Style.STROKE);
                canvas.drawRoundRect(pill, px(3), px(3), line);
                line.setStyle(Paint.Style.FILL);
            }
            // Drawn right-aligned, so numbers of any length end at the same edge.
            canvas.drawText(s, d.r.right - w, d.r.top, d.font.paint);
        }
        // Token cells are drawn last, so text lies above every decoration.
        for (Item it : items) {
            if (it.r.bottom < clip.top || it.r.top > clip.bottom) continue;
            boolean isWord = it.tok.word;
            boolean mark = isWord && doc.marked.contains(it.tok.w);
            boolean link = it.tok.r >= 0 || it.tok.url != null;
            // The press tint takes precedence over the tint of a marked word.
            if (it == pressed) {
                fill.setColor(JADE_SOFT);
                canvas.drawRoundRect(it.r.left - px(2), it.r.top, it.r.right + px(2), it.r.bottom, px(4), px(4), fill);
            } else if (mark) {
                // A marked word gets a tinted cell.
                fill.setColor(MARKED_BG);
                canvas.drawRoundRect(it.r.left - px(2), it.r.top, it.r.right + px(2), it.r.bottom, px(4), px(4), fill);
            }
            float cx = it.r.centerX();
            if (it.showEn) {
                // The gloss is centred over the cell using its measured width.
                it.en.paint.setColor(enInk);
                canvas.drawText(it.enText, cx - it.enW / 2, it.enY, it.en.paint);
            }
            // Pinyin is drawn only when shown and measured (not empty, and not in a note card), in
            // link blue for refs and urls.
            if (doc.showPinyin && isWord && it.pyW > 0) {
                it.py.paint.setColor(link ? LINK : pyInk);
                canvas.drawText(it.tok.p, cx - it.pyW / 2, it.pyY, it.py.paint);
            }
            // Links draw in blue; a style colour of INK is replaced by the current zhInk, so the
            // Settings colour applies to body text, while other style colours are drawn as they
            // are.
            it.zh.paint.setColor(link ? LINK : (it.zhColor == INK ? zhInk : it.zhColor));
            // Words are centred in their cell; punctuation hangs from the cell's left edge.
            float lw = it.zhW, lx = isWord ? cx - lw / 2 : it.r.left;
            canvas.drawText(it.tok.w, lx, it.zhY, it.zh.paint);
            // Links are underlined 3px below the baseline, across the width of the Chinese text
            // only.
            if (link) {
                line.setColor(LINK);
                line.setStrokeWidth(px(1));
                canvas.drawLine(lx, it.zhY + px(3), lx + lw, it.zhY + px(3), line);
            }

        }
    }
}
