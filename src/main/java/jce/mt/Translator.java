/*
 * Translates text offline. translate splits the input into lines and sentences. Each sentence is
 * segmented into vocabulary ids by a Viterbi unigram search, with LANG in front and EOS at the
 * end, and is run once through the encoder session. A width-4 beam search then re-runs the decoder
 * session on every beam's full prefix until the hypotheses end. The winning ids are mapped back to
 * pieces, spaces around Han text are dropped, and ASCII punctuation near Han characters becomes
 * full-width. use must set the directory before the first get, which builds one shared instance;
 * translate is synchronized, so the sessions serve one caller at a time.
 */
package jce.mt;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.FloatBuffer;
import java.nio.LongBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Offline translation via ONNX encoder/decoder models with beam search, plus a
 * pure-Java SentencePiece Unigram (Viterbi) encoder. Input is split into lines and
 * sentences, each translated on its own.
 */
public final class Translator {
    /**
     * volatile so that a directory set by use on one thread is seen by modelDir on another.
     */
    private static volatile File dir; // directory holding the model files

    // Files that must be present: encoder/decoder ONNX + tokenizer.json.
    public static final String[] FILES = {"encoder_model_quantized.onnx",
            "decoder_model_quantized.onnx", "tokenizer.json"};

    public static void use(File home) { dir = home; }
    public static File home() { return dir; }

    /** The model directory if fully present/provided, else null. */
    public static File modelDir() {
        // Reads the volatile field once, so a concurrent use call cannot swap the directory
        // between the null check and the file checks.
        File d = dir;
        if (d == null) return null;
        // One missing or non-regular file makes the whole directory count as absent.
        for (String f : FILES) if (!new File(d, f).isFile()) return null;
        return d;
    }

    public static boolean available() { return modelDir() != null; }

    private static Translator instance;
    /**
     * Builds the instance on the first successful call only, so a later use call does not affect
     * an already loaded model; if the files are missing it throws and leaves instance null, so a
     * later call can retry.
     */
    public static synchronized Translator get() throws IOException, OrtException {
        if (instance == null) {
            File d = modelDir();
            if (d == null) throw new IOException("The translation model hasn't been downloaded yet.");
            instance = new Translator(d);
        }
        return instance;
    }

    // ---- SentencePiece Unigram ----
    private static final String SPACE = "▁";
    /**
     * EOS ends both source and output, UNK stands for unsegmentable code points, LANG starts every
     * source, and PAD doubles as the decoder start token.
     */
    private static final int EOS = 0, UNK = 1, LANG = 5, PAD = 65000;

    private final OrtEnvironment env = OrtEnvironment.getEnvironment();
    private final OrtSession encoder, decoder;
    private final String[] pieces;
    private final float[] scores;
    private final Map<String, Integer> ids = new HashMap<>();
    /**
     * Longest piece length in chars, which bounds how far the Viterbi inner loop looks ahead.
     */
    private int longest = 0;

    private Translator(File d) throws IOException, OrtException {
        JsonObject tok;
        try (Reader r = Files.newBufferedReader(new File(d, "tokenizer.json").toPath(), StandardCharsets.UTF_8)) {
            tok = JsonParser.parseReader(r).getAsJsonObject();
        }
        // Each vocab entry is a [piece, score] pair whose array index is the token id.
        JsonArray vocab = tok.getAsJsonObject("model").getAsJsonArray("vocab");
        pieces = new String[vocab.size()];
        scores = new float[vocab.size()];
        for (int i = 0; i < vocab.size(); i++) {
            JsonArray e = vocab.get(i).getAsJsonArray();
            pieces[i] = e.get(0).getAsString();
            JsonElement sc = e.get(1);
            // A null score becomes -100, so such a piece remains usable but is almost never
            // chosen.
            scores[i] = sc.isJsonNull() ? -100f : sc.getAsFloat();
            // Special ids and pieces starting with ">>" stay in pieces for decoding but are kept
            // out of ids, so the segmenter never emits them; a repeated piece string maps to its
            // last id.
            if (i != EOS && i != UNK && i != PAD && !pieces[i].startsWith(">>")) {
                ids.put(pieces[i], i); longest = Math.max(longest, pieces[i].length());
            }
        }
        OrtSession.SessionOptions opt = new OrtSession.SessionOptions();
        // Thread count is clamped to 1..4, e.g. 8 cores give 4 and 2 cores give 2.
        opt.setIntraOpNumThreads(Math.max(1, Math.min(4, Runtime.getRuntime().availableProcessors())));
        encoder = env.createSession(new File(d, "encoder_model_quantized.onnx").getPath(), opt);
        try {
            decoder = env.createSession(new File(d, "decoder_model_quantized.onnx").getPath(), opt);
        } catch (OrtException e) {
            // A failed get leaves nothing open, so a retry doesn't pile up sessions.
            encoder.close();
            opt.close();
            throw e;
        }
    }

    // Sentence breaks (sentence-final punct, optionally with closing quotes, then
    // whitespace); the lookbehind keeps the quotes with the sentence they close.
    private static final Pattern SENT_END = Pattern.compile(
            "(?<=[.!?;:][\"”’')]{0,9})\\s+(?=[\"“‘'(]?[A-Z0-9])");

    public synchronized String translate(String text) throws OrtException {
        StringBuilder out = new StringBuilder();
        // Lines are rejoined with '\n'; a blank line produces no text, but the next line still
        // adds its newline, so inner blank lines survive, while the final trim drops leading and
        // trailing ones.
        for (String p : text.split("\\r?\\n")) {
            if (out.length() > 0) out.append('\n');
            // "Hi there. It works" splits after "." because 'I' is uppercase, while "e.g. test"
            // does not split; translated sentences are concatenated with no separator.
            for (String s : SENT_END.split(p.trim()))
                if (!s.isBlank()) out.append(sentence(s.trim()));
        }
        return out.toString().trim();
    }

    private String sentence(String p) throws OrtException {
        long[] ids = encode(p);
        int len = ids.length;
        long[] shape = {1, len};
        float[] enc;
        int dModel;
        try (OnnxTensor idT = OnnxTensor.createTensor(env, LongBuffer.wrap(ids), shape);
             OnnxTensor am = OnnxTensor.createTensor(env, LongBuffer.wrap(ones(len)), shape);
             OrtSession.Result er = encoder.run(Map.of("input_ids", idT, "attention_mask", am))) {
            OnnxTensor t = (OnnxTensor) er.get(0);
            // Axis 2 of the [1, len, dModel] hidden states; enc holds them flattened in row-major
            // order.
            dModel = (int) t.getInfo().getShape()[2];
            FloatBuffer fb = t.getFloatBuffer(); enc = new float[fb.remaining()]; fb.get(enc);
        }
        // Output is capped at three tokens per source id plus 10, at most 256; e.g. 20 ids give 70
        // steps.
        int[] best = beamSearch(enc, len, dModel, Math.min(256, len * 3 + 10));
        return chinesePunctuation(decode(best), p);
    }

    // Chinese punctuation next to Han characters (and at the end of the text); a
    // trailing Han character gets 。 / ？ / ！ taken from the source sentence's end.
    private static String chinesePunctuation(String t, String src) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            // The index picks the full-width mark at the same position in the second string.
            int idx = ",?!:;()".indexOf(c);
            // A mark converts when either neighbour is Han, or when it is the last character of
            // the output.
            boolean punctContext = (i > 0 && isHanish(t.charAt(i - 1)))
                    || (i + 1 < t.length() && isHanish(t.charAt(i + 1))) || i == t.length() - 1;
            if (idx >= 0 && punctContext) s.append("，？！：；（）".charAt(idx));
            else if (c == '.' && punctContext && (i == 0 || !Character.isDigit(t.charAt(i - 1)))) s.append('。');
            else s.append(c);
        }
        String r = s.toString();
        if (!r.isEmpty() && isHanish(r.charAt(r.length() - 1))) {
            // Trailing quotes, brackets and spaces are stripped so that a source ending in ?"
            // still yields '?'.
            String tail = src.replaceAll("[\"”’')\\s]+$", "");
            char e = tail.isEmpty() ? '.' : tail.charAt(tail.length() - 1);
            r += e == '?' ? "？" : e == '!' ? "！" : "。";
        }
        return r;
    }

    private static boolean isHanish(char c) {
        return Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN;
    }

    private static long[] ones(int n) { long[] a = new long[n]; Arrays.fill(a, 1); return a; }

    /** Beam search of width 4; the decoder is re-run on the whole prefix at each step. */
    private int[] beamSearch(float[] enc, int encLen, int dModel, int maxLen) throws OrtException {
        final int B = 4;
        // One start beam holding only PAD with log-probability 0.
        List<Beam> beams = new ArrayList<>(List.of(new Beam(new int[]{PAD}, 0)));
        List<Beam> finished = new ArrayList<>();
        for (int step = 0; step < maxLen && !beams.isEmpty(); step++) {
            // Every step adds exactly one token to each beam, so all beams share beam 0's length.
            int nb = beams.size(), cur = beams.get(0).toks.length;
            long[] toks = new long[nb * cur];
            for (int b = 0; b < nb; b++)
                for (int t = 0; t < cur; t++) toks[b * cur + t] = beams.get(b).toks[t];
            // The encoder output is copied once per beam so its batch size matches the nb decoder
            // rows.
            float[] tiled = new float[nb * encLen * dModel];
            for (int b = 0; b < nb; b++)
                System.arraycopy(enc, 0, tiled, b * encLen * dModel, encLen * dModel);
            try (OnnxTensor tT = OnnxTensor.createTensor(env, LongBuffer.wrap(toks), new long[]{nb, cur});
                 OnnxTensor eT = OnnxTensor.createTensor(env, FloatBuffer.wrap(tiled), new long[]{nb, encLen, dModel});
                 OnnxTensor mT = OnnxTensor.createTensor(env, LongBuffer.wrap(ones(nb * encLen)), new long[]{nb, encLen})) {
                float[] logits = new float[0];
                int v = 0;
                try (OrtSession.Result r = decoder.run(Map.of(
                        "input_ids", tT, "encoder_hidden_states", eT, "encoder_attention_mask", mT))) {
                    OnnxTensor l = (OnnxTensor) r.get(0);
                    v = (int) l.getInfo().getShape()[2];
                    FloatBuffer fb = l.getFloatBuffer(); logits = new float[fb.remaining()]; fb.get(logits);
                }
                List<double[]> cand = new ArrayList<>();
                for (int b = 0; b < nb; b++) {
                    // Start of beam b's last-position logits in the flat [nb, cur, v] array.
                    int off = (b * cur + (cur - 1)) * v;
                    logits[off + PAD] = Float.NEGATIVE_INFINITY; // never re-emit the start token
                    double mx = Double.NEGATIVE_INFINITY;
                    for (int i = 0; i < v; i++) mx = Math.max(mx, logits[off + i]);
                    double sum = 0; for (int i = 0; i < v; i++) sum += Math.exp(logits[off + i] - mx);
                    // Subtracting the max before exp prevents overflow; logit minus lse is the
                    // log-softmax.
                    double lse = mx + Math.log(sum);
                    // Only each beam's 8 best tokens are scored, so at most 32 candidates compete
                    // per step.
                    for (int[] tk : top(logits, off, v, 8))
                        cand.add(new double[]{b, tk[0], beams.get(b).score + logits[off + tk[0]] - lse});
                }
                cand.sort((x, y) -> Double.compare(y[2], x[2]));
                List<Beam> next = new ArrayList<>();
                for (double[] c : cand) {
                    Beam p = beams.get((int) c[0]);
                    int tk = (int) c[1];
                    // A finished hypothesis drops EOS and has its score divided by its token
                    // count; more than B finished hypotheses may accumulate.
                    if (tk == EOS) finished.add(new Beam(p.toks, c[2] / p.toks.length));
                    else if (next.size() < B) {
                        int[] n = Arrays.copyOf(p.toks, p.toks.length + 1);
                        n[n.length - 1] = tk; next.add(new Beam(n, c[2]));
                    }
                    // Once both lists are full, lower-scored candidates can change nothing.
                    if (next.size() >= B && finished.size() >= B) break;
                }
                // Stops early when the best finished score is at least the best length-normalized
                // live score.
                if (finished.size() >= B) {
                    double bf = finished.stream().mapToDouble(x -> x.score).max().orElse(Double.NEGATIVE_INFINITY);
                    double bl = next.stream().mapToDouble(x -> x.score / x.toks.length).max().orElse(Double.NEGATIVE_INFINITY);
                    if (bf >= bl) { beams = next; break; }
                }
                beams = next;
            }
        }
        Beam bestB = null;
        // Finished hypotheses win; live beams are the fallback, compared by raw score.
        for (Beam b : finished) if (bestB == null || b.score > bestB.score) bestB = b;
        if (bestB == null) for (Beam b : beams) if (bestB == null || b.score > bestB.score) bestB = b;
        return bestB == null ? new int[0] : bestB.toks;
    }

    /**
     * Keeps best sorted by descending logit through insertion, with -1 marking an empty slot; a
     * score equal to the weakest kept one is not inserted.
     */
    private static List<int[]> top(float[] a, int off, int v, int k) {
        int[] best = new int[k]; Arrays.fill(best, -1);
        for (int i = 0; i < v; i++) {
            float s = a[off + i]; int p = k - 1;
            // Rejects most tokens with one comparison once all k slots are filled.
            if (best[p] >= 0 && s <= a[best[p] + off]) continue;
            while (p > 0 && (best[p - 1] < 0 || s > a[off + best[p - 1]])) { best[p] = best[p - 1]; p--; }
            best[p] = i;
        }
        List<int[]> r = new ArrayList<>();
        for (int i = 0; i < k; i++) if (best[i] >= 0) r.add(new int[]{best[i]});
        return r;
    }

    private static final class Beam {
        final int[] toks; final double score;
        Beam(int[] t, double s) { toks = t; score = s; }
    }

    // ---- SentencePiece Unigram encoder (Viterbi DP) ----

    long[] encode(String text) {
        List<Integer> out = new ArrayList<>(); out.add(LANG);
        // After NFKC, each whitespace-separated word gets the SPACE marker in front before
        // segmentation.
        for (String w : Normalizer.normalize(text, Normalizer.Form.NFKC).trim().split("\\s+"))
            if (!w.isEmpty()) pieces(SPACE + w, out);
        // Truncation keeps LANG plus 399 pieces, and EOS is appended afterwards, so the result has
        // at most 401 ids.
        if (out.size() > 400) out = out.subList(0, 400);
        out.add(EOS);
        long[] r = new long[out.size()];
        for (int i = 0; i < r.length; i++) r[i] = out.get(i);
        return r;
    }

    private void pieces(String s, List<Integer> out) {
        int L = s.length();
        // best[j] is the top score for segmenting the first j chars, and backPos/backPiece record
        // the last piece of that segmentation.
        double[] best = new double[L + 1]; int[] backPos = new int[L + 1], backPiece = new int[L + 1];
        Arrays.fill(best, Double.NEGATIVE_INFINITY); best[0] = 0;
        for (int i = 0; i < L; i++) {
            // Unreachable positions are skipped, such as the low half of a surrogate pair that a
            // UNK step jumped over.
            if (best[i] == Double.NEGATIVE_INFINITY) continue;
            boolean hasSingle = false;
            for (int j = i + 1; j <= Math.min(L, i + longest); j++) {
                String sub = s.substring(i, j); Integer id = ids.get(sub);
                if (id == null) continue;
                if (j == i + 1) hasSingle = true;
                double nb = best[i] + scores[id];
                if (nb > best[j]) { best[j] = nb; backPos[j] = i; backPiece[j] = id; }
            }
            // Unknown code point: fall back to UNK with a strong penalty so Viterbi
            // can't dead-end.
            if (!hasSingle) {
                // UNK spans a whole code point, two chars for a surrogate pair, and costs 20 so
                // that any known piece beats it.
                int j = i + Character.charCount(s.codePointAt(i)); double nb = best[i] - 20;
                if (nb > best[j]) { best[j] = nb; backPos[j] = i; backPiece[j] = UNK; }
            }
        }
        List<Integer> rev = new ArrayList<>();
        // Walks the back-pointers from the end and then reverses them into reading order.
        for (int p = L; p > 0; p = backPos[p]) rev.add(backPiece[p]);
        for (int i = rev.size() - 1; i >= 0; i--) out.add(rev.get(i));
    }

    private String decode(int[] toks) {
        StringBuilder sb = new StringBuilder();
        for (int t : toks)
            if (t != PAD && t != EOS && t != UNK && t < pieces.length) sb.append(pieces[t]);
        // SPACE markers turn back into spaces before the outer trim.
        return sb.toString().replace(SPACE, " ").trim()
                // Spaces next to Han characters or CJK punctuation are dropped
                // (Latin word-to-word spaces survive).
                .replaceAll("(?<=[\\p{IsHan}，。！？；：、“”‘’（）《》—…])\\s+|\\s+(?=[\\p{IsHan}，。！？；：、“”‘’（）《》—…])", "");
    }
}
