/*
 * Loads a Chinese word list into one map from simplified headword to its entries, either from a
 * compact binary index or by parsing gzipped text, then merges a tab-separated override list and
 * optional word counts. Segmentation uses those counts in a log-probability search, and falls back
 * to forward/backward longest match when no counts were loaded. Pinyin output picks one entry per
 * word, flattens the syllables of all words so the 不 and 一 tone changes can see the next syllable,
 * then rejoins them per word, with fixed readings taking priority. English glosses try the curated
 * table, book names, extra English, a cleaned dictionary sense, glosses composed from pieces, and
 * finally capitalized pinyin. maxLen is shared by every segmenter and is set by the index or text
 * loader and raised by addWord.
 */
package jce.dict;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * CC-CEDICT word list. Maps words to pinyin and short English, and segments text using word
 * frequencies. Loaded from a ready-made binary index, or from the gzipped text when the index is missing.
 */
public final class Cedict {

    /**
     * readIndex rejects any stream whose first int differs from this value, and writeIndex always
     * writes it first.
     */
    private static final int INDEX_MAGIC = 0x43454431;   // "CED1"
    /** Preferred reading for single characters that have several readings. */
    private static final Map<String, String> PREFER = new HashMap<>();
    /** Curated short English for ultra-common function words. */
    private static final Map<String, String> GLOSS = new HashMap<>();
    /** A cross-reference inside a definition: "see also X[pinyin]", "variant of X", "contracted form of X". */
    private static final Pattern REF = Pattern.compile(
            "(?i)^(?:see(?: also)?|(?:(?:old|archaic|ancient|erroneous|erhua|Japanese|Taiwan|non-standard) )?variant of|also written|abbr\\. (?:for|of)|same as|contracted form of)"
            + "\\s+(?:[^|\\[\\s]+\\|)?([^\\[\\s|,;/]+)");
    static {
        // Each line holds a character and a numbered-tone reading separated by one space. pick
        // compares this reading, case included, with each entry's pinyin before any scoring, so a
        // capitalised surname reading such as Guo4 never stands in for guo4, and it only matters
        // for characters with several entries.
        for (String s : ("""
                的 de5
                了 le5
                着 zhe5
                得 de5
                还 hai2
                都 dou1
                会 hui4
                为 wei4
                和 he2
                只 zhi3
                种 zhong3
                重 zhong4
                便 bian4
                发 fa1
                觉 jue2
                看 kan4
                教 jiao4
                少 shao3
                好 hao3
                要 yao4
                难 nan2
                相 xiang1
                间 jian1
                处 chu4
                没 mei2
                上 shang4
                那 na4
                哪 na3
                长 chang2
                行 xing2
                乐 le4
                中 zhong1
                当 dang1
                数 shu4
                将 jiang1
                给 gei3
                么 me5
                们 men5
                一 yi1
                不 bu4
                头 tou2
                差 cha4
                曾 ceng2
                正 zheng4
                应 ying1
                分 fen1
                干 gan4
                传 chuan2
                量 liang4
                调 diao4
                空 kong1
                似 si4
                省 sheng3
                朝 chao2
                称 cheng1
                担 dan1
                倒 dao3
                度 du4
                恶 e4
                更 geng4
                合 he2
                几 ji3
                系 xi4
                降 jiang4
                解 jie3
                可 ke3
                累 lei4
                落 luo4
                宁 ning2
                强 qiang2
                切 qie4
                区 qu1
                散 san4
                色 se4
                什 shen2
                识 shi2
                属 shu3
                说 shuo1
                体 ti3
                鲜 xian1
                兴 xing4
                血 xue4
                压 ya1
                与 yu3
                载 zai4
                转 zhuan3
                作 zuo4
                他 ta1
                她 ta1
                它 ta1
                地 di4
                大 da4
                家 jia1
                过 guo4
                把 ba3
                被 bei4
                啊 a5
                吗 ma5
                呢 ne5
                吧 ba5
                子 zi3
                儿 er2
                露 lu4
                参 can1
                藏 cang2
                冲 chong1
                弹 dan4
                供 gong1
                华 hua2
                角 jiao3
                卷 juan3
                率 lu:4
                模 mo2
                片 pian4
                仆 pu2
                亲 qin1
                舍 she3
                宿 su4
                吐 tu3
                校 xiao4
                叶 ye4
                扎 zha1
                否 fou3""").split("\n")) {
            // kv[0] is the character and kv[1] its reading, for example "de5". This relies on
            // exactly one space per line, because the text block strips the shared indentation.
            String[] kv = s.split(" ");
            PREFER.put(kv[0], kv[1]);
        }
        // Each line is "word=gloss". Alternatives inside a gloss are separated by " / ", and the
        // composing code in gloss keeps only the part before the first one. A word in this table
        // wins over every other gloss source and makes senses return an empty list.
        for (String s : """
                的=('s / of)
                了=(completed)
                着=(-ing)
                得=(complement)
                地=(-ly)
                吗=(question)
                呢=(question)
                吧=(suggestion)
                们=(plural)
                个=(measure word)
                把=(object marker)
                被=(passive)
                所=(that which)
                之=of
                其=its / their
                于=at / in
                以=with / by
                而=and / but
                与=and / with
                和=and
                跟=with
                对=to / toward
                在=in / at
                是=is / are
                有=have / there is
                也=also
                都=all
                就=then
                还=still / also
                要=should / want
                会=will / can
                能=can
                这=this
                那=that
                我=I / me
                你=you
                他=he / him
                她=she / her
                它=it
                我们=we / us
                你们=you (pl.)
                他们=they / them
                她们=they / them
                不=not
                没=not
                没有=not have / did not
                很=very
                更=more
                最=most
                从=from
                到=to / arrive
                给=give / to
                为=for
                让=let / make
                使=cause
                向=toward
                比=than
                又=again / and
                再=again
                才=only then
                却=yet
                并=and also
                或=or
                如果=if
                因为=because
                所以=so
                但=but
                但是=but
                可是=but
                一=one / a
                二=two
                三=three
                第=(ordinal)
                上=on / up
                下=down / under
                里=in
                中=in / among
                时=when / time
                后=after
                前=before
                说=say
                做=do
                去=go
                来=come
                看=look
                想=think
                知道=know
                怎样=how
                怎么=how
                什么=what
                为什么=why
                谁=who
                哪=which
                多=many / much
                少=few
                好=good
                大=big
                小=small
                人=person
                事=matter
                话=words
                请=please
                请读=please read
                读=read
                见=see
                段=paragraph
                节=verse
                章=chapter
                耶和华=Jehovah
                上帝=God
                耶稣=Jesus
                基督=Christ
                圣经=Bible
                弟兄=brother(s)
                姐妹=sister(s)
                会众=congregation
                长老=elder
                王国=Kingdom
                撒但=Satan
                门徒=disciple
                使徒=apostle
                唱诗=song
                首=(measure: song)
                年=year
                月=month
                日=day
                天=day / heaven
                号=number
                岁=years old
                次=time(s)
                位=(measure: person)
                篇=(measure: article)
                件=(measure: matter)
                种=kind
                本=this / (measure: book)
                条=(measure)
                些=some
                每=each
                各=each
                该=should
                将=will
                曾=once
                已=already
                即=namely
                则=then
                乃=is
                亦=also
                皆=all
                其中=among them
                以及=and
                属于=belong to
                身上=on / from (someone)
                和睦=peace
                关于=about
                大家庭=big family
                什么事=what happened""".split("\n")) {
            // The split is at the first '=', so the gloss part may contain anything after it.
            int eq = s.indexOf('=');
            GLOSS.put(s.substring(0, eq), s.substring(eq + 1));
        }
    }

    /**
     * One dictionary reading of a headword together with its '/'-separated senses. The senses are
     * split lazily on first use and then cached in defs.
     */
    public static final class Entry {
        public final String pinyin; // space-separated, tone numbers e.g. "shui3"
        private final String raw; // '/'-separated English glosses
        /**
         * Stays null until defs() is first called, then holds the cached split of raw.
         */
        private String[] defs;

        Entry(String pinyin, String raw) {
            this.pinyin = pinyin;
            this.raw = raw;
        }

        /** A proper noun: capitalized pinyin, as CC-CEDICT marks names. */
        boolean isName() {
            // CC-CEDICT writes names with a capitalized first syllable (for example "Zhang1"), so
            // an empty reading never counts as a name.
            return !pinyin.isEmpty() && Character.isUpperCase(pinyin.charAt(0));
        }

        String[] defs() {
            // String.split always returns at least one element, even for an empty raw, so pick,
            // clean and cleanDefs can read defs()[0] without a length check.
            if (defs == null) defs = raw.split("/");
            return defs;
        }
    }

    /**
     * Keyed by simplified form only. Each list keeps entries in file order, and pick and
     * sameEntries depend on that order. The initial capacity is sized for a full dictionary.
     */
    private final Map<String, List<Entry>> map = new HashMap<>(160_000);
    /** Pinyin for words CC-CEDICT lists wrong or not at all. */
    private final Map<String, String> fixedPy = new HashMap<>();
    /** Short English for those same words. */
    private final Map<String, String> extraEn = new HashMap<>();
    /**
     * The longest headword or override length seen, capped at 12. It bounds the window of every
     * segmenter. It starts at 1, so a single character is always a candidate.
     */
    private int maxLen = 1;

    /** Word -> approx. corpus frequency; used to segment running text. */
    private final Map<String, Integer> counts = new HashMap<>();
    /**
     * The sum of all loaded counts. It stays zero when no count file exists, and segment then
     * switches to maxMatch.
     */
    private double countTotal;
    /** Words that count as several separate words for segmentation. */
    private final Set<String> split = new HashSet<>();

    /** Load the dictionary, preferring the ready-made index and falling back to the text. */
    public static Cedict load() throws IOException {
        // The order matters: the base dictionary first, then the overrides (which may raise maxLen
        // and mark words fixed), then the counts used by segment.
        Cedict d;
        // A prebuilt index, when present, is used and the text resource is not opened.
        try (InputStream in = Cedict.class.getResourceAsStream("/jce/cedict.bin")) {
            if (in != null) {
                d = readIndex(in);
            } else {
                try (InputStream gz = Cedict.class.getResourceAsStream("/jce/cedict.txt.gz")) {
                    // Reached only when neither the index nor the text resource exists.
                    if (gz == null) throw new IOException("Dictionary resource /jce/cedict.bin is missing");
                    d = fromText(gz);
                }
            }
        }
        InputStream extra = Cedict.class.getResourceAsStream("/jce/jw-words.txt");
        // The override file is optional. When present, it is read and closed here.
        if (extra != null) try (extra) { d.loadWords(extra); }
        d.loadCounts();
        return d;
    }

    /** Build the dictionary out of the gzipped CC-CEDICT text. */
    public static Cedict fromText(InputStream in) throws IOException {
        // Returns a dictionary with no overrides and no counts. load adds those afterwards.
        Cedict d = new Cedict();
        BufferedReader r = new BufferedReader(
                new InputStreamReader(new GZIPInputStream(in), StandardCharsets.UTF_8));
        String line;
        while ((line = r.readLine()) != null) {
            // Comment lines and empty lines are skipped before any index arithmetic.
            if (line.startsWith("#") || line.isEmpty()) continue;
            // format: trad simp [pinyin] /gloss/
            int s1 = line.indexOf(' ');
            // s1 ends the traditional form and s2 ends the simplified form. For "水 水 [shui3]
            // /water/", s1=1, s2=3, lb=4 and rb=10, which gives simp "水", pinyin "shui3" and raw
            // "water".
            int s2 = line.indexOf(' ', s1 + 1);
            int lb = line.indexOf('[', s2);
            int rb = line.indexOf(']', lb);
            // A line that lacks either space or either bracket is dropped without an error.
            if (s1 < 0 || s2 < 0 || lb < 0 || rb < 0) continue;
            String simp = line.substring(s1 + 1, s2);
            String pinyin = line.substring(lb + 1, rb);
            String raw = line.substring(rb + 1).trim();
            if (raw.startsWith("/")) raw = raw.substring(1);
            if (raw.endsWith("/")) raw = raw.substring(0, raw.length() - 1);
            // A headword that appears on several lines collects several entries in file order. The
            // traditional form is not stored.
            d.map.computeIfAbsent(simp, x -> new ArrayList<>(1)).add(new Entry(pinyin, raw));
            // The cap means a headword longer than 12 characters is stored but can never be
            // matched whole by the segmenters.
            if (simp.length() > d.maxLen) d.maxLen = Math.min(simp.length(), 12);
        }
        return d;
    }

    /** Write the parsed dictionary out as the compact index we load at runtime. */
    public void writeIndex(OutputStream os) throws IOException {
        // Layout: magic, maxLen, headword count, then for each headword its UTF string, a short
        // entry count, and pinyin/raw UTF pairs. readIndex must read in exactly this order.
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(os, 65536));
        out.writeInt(INDEX_MAGIC);
        out.writeInt(maxLen);
        out.writeInt(map.size());
        for (var e : map.entrySet()) {
            out.writeUTF(e.getKey());
            List<Entry> list = e.getValue();
            // readIndex reads this value back unsigned, so up to 65535 entries per headword
            // round-trip.
            out.writeShort(list.size());
            for (Entry en : list) {
                out.writeUTF(en.pinyin);
                out.writeUTF(en.raw);
            }
        }
        // The stream is flushed but not closed, so the caller keeps ownership of os. main closes
        // it with try-with-resources.
        out.flush();
    }

    /** Read a ready-made index. */
    public static Cedict readIndex(InputStream is) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(is, 65536));
        // The magic number is checked before anything else is read, so a foreign file fails at
        // once instead of being read as garbage.
        if (in.readInt() != INDEX_MAGIC) throw new IOException("Not a ready-made dictionary file");
        Cedict d = new Cedict();
        // maxLen is taken from the file rather than recomputed from the keys, so it must match
        // what fromText computed. sameEntries checks this.
        d.maxLen = in.readInt();
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            String key = in.readUTF();
            int n = in.readUnsignedShort();
            List<Entry> list = new ArrayList<>(n);
            // Pinyin is read before raw, matching the write order. Argument evaluation is left to
            // right, so the first readUTF becomes pinyin.
            for (int j = 0; j < n; j++) list.add(new Entry(in.readUTF(), in.readUTF()));
            d.map.put(key, list);
        }
        return d;
    }

    /**
     * CLI entry point: convert the gzipped CC-CEDICT text into cedict.bin, then check reading it back
     * gives back the same data.
     */
    public static void main(String[] args) throws IOException {
        Cedict parsed;
        // args[0] is the gzipped text and args[1] is the index file to write.
        try (InputStream in = new FileInputStream(args[0])) { parsed = fromText(in); }
        try (OutputStream os = new FileOutputStream(args[1])) { parsed.writeIndex(os); }
        try (InputStream in = new FileInputStream(args[1])) {
            Cedict back = readIndex(in);
            // The file is read back and compared with the parsed data before the summary line is
            // printed, so a bad index fails the run.
            if (!parsed.sameEntries(back))
                throw new IOException("cedict.bin doesn't read back the same as the text");
            System.out.println(parsed.map.size() + " headwords, longest " + parsed.maxLen
                    + ", read back the same -> " + args[1]);
        }
    }

    /** Do two dictionaries hold identical entries? Used to verify the binary round-trips. */
    public boolean sameEntries(Cedict other) {
        // Because the sizes are equal and every key of this dictionary is looked up in the other,
        // checking one direction is enough.
        if (maxLen != other.maxLen || map.size() != other.map.size()) return false;
        for (var e : map.entrySet()) {
            List<Entry> a = e.getValue(), b = other.map.get(e.getKey());
            if (b == null || a.size() != b.size()) return false;
            for (int i = 0; i < a.size(); i++) {
                // Entries are compared position by position, so the same entries in a different
                // order count as different.
                if (!a.get(i).pinyin.equals(b.get(i).pinyin)
                        || !Arrays.equals(a.get(i).defs(), b.get(i).defs())) return false;
            }
        }
        return true;
    }

    /**
     * Merge in extra words. Format: "word<TAB>pinyin" or "word<TAB>pinyin<TAB>english".
     * These override the dictionary's pinyin and segment as a unit.
     */
    public void loadWords(InputStream in) throws IOException {
        BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = r.readLine()) != null) {
            if (line.startsWith("#") || line.isBlank()) continue;
            // Fields are tab-separated and each one is trimmed. A line with a single field adds
            // nothing, and a blank third field adds no English.
            String[] f = line.split("\t");
            if (f.length >= 2) addWord(f[0].trim(), f[1].trim());
            if (f.length >= 3 && !f[2].isBlank()) extraEn.put(f[0].trim(), f[2].trim());
        }
    }

    /** Override (or add) a word's pinyin. */
    public void addWord(String zh, String pinyin) {
        if (zh.isEmpty()) return;
        // Taking the word out of split undoes an earlier removeWord, so it segments as one unit
        // again.
        split.remove(zh);
        fixedPy.put(zh, pinyin);
        // Raising maxLen lets all segmenters consider an override longer than any dictionary
        // headword, up to 12 characters.
        if (zh.length() > maxLen) maxLen = Math.min(zh.length(), 12);
    }

    /** Mark a compound as several separate words for segmentation. */
    public void removeWord(String zh) {
        // Only segment consults split. maxMatch and segmentDict still match the word. Removing its
        // fixed reading means pinyinFor falls back to dictionary readings.
        fixedPy.remove(zh);
        split.add(zh);
    }

    public boolean contains(String word) {
        return map.containsKey(word);
    }

    /** True if the dictionary or the fixed-pinyin list knows the word. */
    private boolean known(String w) {
        return map.containsKey(w) || fixedPy.containsKey(w);
    }

    private void loadCounts() throws IOException {
        InputStream in = Cedict.class.getResourceAsStream("/jce/word-counts.txt");
        if (in == null) return; // optional; segmentation degrades to longest-match
        try (in) {
            BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = r.readLine()) != null) {
                String[] f = line.split("\t");
                // Lines that start with '#' or do not have exactly two tab fields are skipped. A
                // non-numeric count makes parseInt throw and aborts load.
                if (line.startsWith("#") || f.length != 2) continue;
                int c = Integer.parseInt(f[1].trim());
                counts.put(f[0], c);
                countTotal += c;
            }
        }
    }

    /**
     * Segment text into words: a DP that maximizes the sum of log-probabilities, so the most likely
     * split wins, long common words ahead of accidental ones, and non-words get penalized hard.
     */
    public List<String> segment(String s) {
        // With no counts there is no probability model, so longest match is used instead.
        if (countTotal <= 0) return maxMatch(s);
        int n = s.length();
        double NEG = Double.NEGATIVE_INFINITY;
        // best[i] is the highest total log score for splitting the first i characters, and prev[i]
        // is the length of the last word in that split. best[0]=0 seeds the search.
        double[] best = new double[n + 1];
        int[] prev = new int[n + 1];
        Arrays.fill(best, NEG);
        best[0] = 0;
        for (int e = 1; e <= n; e++) {
            for (int len = 1; len <= Math.min(maxLen, e); len++) {
                int b = e - len;
                // A single character always scores at least 0.05, so every position becomes
                // reachable. This guard therefore only skips prefixes whose own best is still
                // unset.
                if (best[b] == NEG) continue;
                String w = s.substring(b, e);
                // a word marked as split never counts as one piece
                if (len > 1 && split.contains(w)) continue;
                double c;
                Integer cnt = counts.get(w);
                // With countTotal 1,000,000, a fixed two-character word with no count scores
                // ln(5e-6)≈-12.2. Its two unknown characters would score 2·ln(5e-8)≈-33.6, so the
                // word wins.
                if (fixedPy.containsKey(w)) // our words: always usable, as one word
                    c = Math.max(cnt == null ? 0 : cnt, 5);
                else if (cnt != null)
                    c = cnt;
                else if (len > 1 && map.containsKey(w))
                    c = 0.5; // a real dictionary word the corpus lacks: easily beats its parts
                else if (len == 1)
                    c = 0.05; // a lone character: scored as an essentially unknown word
                else
                    continue;
                double sc = best[b] + Math.log(c / countTotal);
                // The comparison is strict, so on a tie the shorter last word (tried first) is
                // kept.
                if (sc > best[e]) {
                    best[e] = sc;
                    prev[e] = len;
                }
            }
        }
        LinkedList<String> out = new LinkedList<>();
        // This walks back from the end by each stored last-word length. An empty input gives an
        // empty list.
        for (int i = n; i > 0; i -= prev[i]) out.addFirst(s.substring(i - prev[i], i));
        return out;
    }

    /**
     * Longest-match splitting, trying the forward and backward pass and keeping the one with fewer
     * pieces, then fewer single characters. Only the no-frequency fallback.
     */
    private List<String> maxMatch(String s) {
        List<String> f = new ArrayList<>(), b = new ArrayList<>();
        for (int pos = 0; pos < s.length(); ) {
            // The forward pass takes the longest known window at pos and shrinks it to one
            // character when nothing matches, so it always advances. known includes fixed-reading
            // words.
            int len = Math.min(maxLen, s.length() - pos);
            while (len > 1 && !known(s.substring(pos, pos + len))) len--;
            f.add(s.substring(pos, pos + len));
            pos += len;
        }
        // The backward pass mirrors the forward pass from the end, prepending each piece.
        for (int end = s.length(); end > 0; ) {
            int len = Math.min(maxLen, end);
            while (len > 1 && !known(s.substring(end - len, end))) len--;
            b.add(0, s.substring(end - len, end));
            end -= len;
        }
        // The split with fewer pieces wins. On a tie, the one with fewer single characters wins,
        // and a full tie goes to the forward pass.
        if (f.size() != b.size()) return f.size() < b.size() ? f : b;
        return singles(f) <= singles(b) ? f : b;
    }

    private static int singles(List<String> seg) {
        int n = 0;
        for (String w : seg) if (w.length() == 1) n++;
        return n;
    }

    /**
     * Best entry for a word: the preferred reading for a single character, else the entry with the
     * most senses, with surname, variant and cross-reference entries and names pushed down.
     */
    private Entry pick(String w) {
        List<Entry> list = map.get(w);
        if (list == null || list.isEmpty()) return null;
        // The preferred-reading table applies only to single characters. The first entry in list
        // order whose pinyin matches is returned.
        String pref = w.length() == 1 ? PREFER.get(w) : null;
        if (pref != null) {
            for (Entry e : list) {
                if (e.pinyin.equals(pref)) return e;
            }
        }
        Entry best = null;
        int bestScore = Integer.MIN_VALUE;
        for (Entry e : list) {
            // The score starts at the number of senses. For example, a three-sense entry starting
            // with "surname" scores 3-20=-17, and a five-sense name entry for a two-character word
            // scores 5-30=-25. Both penalties can apply to one entry.
            int s = e.defs().length;
            String first = e.defs()[0].toLowerCase();
            if (first.startsWith("surname") || first.startsWith("variant of")
                    || first.startsWith("old variant") || first.startsWith("used in")
                    || first.startsWith("see ") || first.startsWith("archaic"))
                s -= 20;
            // prefer a word over a name for the same characters
            if (e.isName()) s -= w.length() == 1 ? 10 : 30;
            // The comparison is strict, so on equal scores the earlier entry in file order stays.
            if (s > bestScore) {
                bestScore = s;
                best = e;
            }
        }
        return best;
    }

    /** Syllables (pinyin with tone numbers) for a word: the stored reading if the word is known (so a
     *  name keeps its capitals), else the readings of its dictionary pieces. Null if a piece can't be
     *  read. */
    public List<String> numbered(String w) {
        Entry e = pick(w);
        // A known word returns its picked entry's reading split into syllables, without using
        // segmentDict.
        if (e != null) return Pinyin.split(e.pinyin);
        List<String> out = new ArrayList<>();
        // Otherwise the word is split greedily into dictionary pieces. A leftover character with
        // no entry makes pick return null, and then the whole result is null.
        for (String seg : segmentDict(w)) {
            Entry f = pick(seg);
            if (f == null) return null;
            out.addAll(Pinyin.split(f.pinyin));
        }
        return out;
    }

    /** Pinyin for a list of words, one reading per word. */
    public List<String> pinyinFor(List<String> words) {
        // pass 1: each word's syllables (with tone numbers). A word with no reading contributes no
        // syllables and gets a blank reading.
        List<List<String>> num = new ArrayList<>();
        // num runs parallel to words. A null element marks a word with no reading.
        for (String w : words) num.add(numbered(w));
        // pass 2: flatten to one sequence so tone sandhi sees syllables across word boundaries.
        List<String> seq = new ArrayList<>();
        // Each syllable remembers its word index and its syllable position, which pass 3 uses as a
        // character index and pass 4 uses to slice seq back per word.
        List<int[]> posv = new ArrayList<>(); // {word index, char index}, parallel to seq
        for (int wi = 0; wi < words.size(); wi++) {
            List<String> syls = num.get(wi);
            if (syls == null) continue; // word with no recoverable pinyin at all
            for (int ci = 0; ci < syls.size(); ci++) {
                seq.add(syls.get(ci));
                posv.add(new int[]{wi, ci});
            }
        }
        // pass 3: sandhi. 不 -> bu2 before a fourth tone; 一 -> yi2 before a fourth tone and yi4
        // before a first, second or third. The next syllable may sit in the following word.
        for (int k = 0; k < seq.size(); k++) {
            // ci is used as a character index into the word, which assumes one syllable per
            // character.
            int wi = posv.get(k)[0], ci = posv.get(k)[1];
            String w = words.get(wi);
            // When a reading has more syllables than the word has characters, the surplus
            // syllables are left unchanged.
            if (ci >= w.length()) continue; // more syllables than characters; leave the reading
            char c = w.charAt(ci);
            String syl = seq.get(k).toLowerCase();
            // The next tone is used only when the next syllable is in the same word or the
            // immediately following one. A word with no reading is absent from seq, so the
            // syllables on either side of it are not adjacent and next stays 0.
            int next = k + 1 < seq.size() && adjacent(posv.get(k), posv.get(k + 1))
                    ? Pinyin.tone(seq.get(k + 1)) : 0;
            // For example, 不是 with shi4 following turns bu4 into bu2.
            if (c == '不' && syl.startsWith("bu") && next == 4) seq.set(k, "bu2");
            else if (c == '一' && syl.startsWith("yi") && next != 0
                    && !(ci > 0 && w.charAt(ci - 1) == '第')) {
                // 第一 ("first") keeps yi1, also when 第 ends the previous word
                if (wi > 0 && ci == 0 && words.get(wi - 1).endsWith("第"))
                    continue;
                // For example, 一 followed by ge4 becomes yi2, and followed by tian1 becomes yi4.
                // Any other next tone, such as 5, keeps the stored reading.
                seq.set(k, next == 4 ? "yi2" : next >= 1 && next <= 3 ? "yi4" : seq.get(k));
            }
        }
        // pass 4: join each word from its (sandhi-adjusted) syllables, or use a fixed reading,
        // lowercased unless the word looks like a name (see looksLikeName).
        List<String> result = new ArrayList<>();
        // k walks through seq in step with the words, so every word that had syllables must
        // advance it by exactly its syllable count.
        int k = 0;
        for (int wi = 0; wi < words.size(); wi++) {
            List<String> syls = num.get(wi);
            String fixed = fixedPy.get(words.get(wi));
            if (fixed != null) {
                if (syls != null) k += syls.size(); // consume so later words stay aligned
                // A fixed reading replaces the sandhi-adjusted syllables completely. Any sandhi
                // applied to this word's syllables in pass 3 is discarded.
                result.add(looksLikeName(words.get(wi)) ? fixed : fixed.toLowerCase(Locale.ROOT));
            } else if (syls == null) {
                result.add("");
            } else {
                // The slice is copied into a new list before being handed to Pinyin.word, so seq
                // is not exposed as a view.
                result.add(Pinyin.word(new ArrayList<>(seq.subList(k, k + syls.size()))));
                k += syls.size();
            }
        }
        // finally, let Pinyin capitalize the names it recognizes
        result.replaceAll(Pinyin::names);
        return result;
    }

    /**
     * Should this word show capitalised pinyin rather than lowercase? Yes when the dictionary knows
     * it as a name; for a word the dictionary lacks, no if it has a lowercase fixed reading, else yes
     * when one of its pieces is a bare character without a curated gloss.
     */
    private boolean looksLikeName(String w) {
        // For a dictionary word, the answer depends only on whether the entry pick chooses is a
        // name.
        if (map.containsKey(w)) {
            Entry e = pick(w);
            return e != null && e.isName();
        }
        String fixed = fixedPy.get(w);
        // A fixed reading that starts with a lowercase letter marks the word as ordinary. An
        // uppercase fixed reading still goes on to the piece test.
        if (fixed != null && !fixed.isEmpty() && Character.isLowerCase(fixed.charAt(0))) return false;
        // For example, a word that splits into a curated piece plus a single character absent from
        // GLOSS is treated as a name.
        for (String seg : segmentDict(w))
            if (seg.length() == 1 && !GLOSS.containsKey(seg)) return true;
        return false;
    }

    /** Greedy dictionary-only segmentation for pinyin joining (every piece is a real entry). */
    private List<String> segmentDict(String s) {
        List<String> out = new ArrayList<>();
        for (int pos = 0; pos < s.length(); ) {
            int len = Math.min(maxLen, s.length() - pos);
            while (len > 1 && !map.containsKey(s.substring(pos, pos + len))) len--;
            out.add(s.substring(pos, pos + len));
            pos += len;
        }
        return out;
    }

    /** Next syllable reads as part of the same word or the immediately following one. */
    private static boolean adjacent(int[] a, int[] b) {
        // For example, {2,1} and {3,0} are adjacent, but {2,1} and {4,0} are not (word 3
        // contributed no syllables).
        return a[0] == b[0] || b[0] == a[0] + 1;
    }

    /** A short English gloss for a Chinese string. */
    public String gloss(String w) {
        // Sources are tried in a fixed order, and the first one that gives text wins. Curated
        // glosses come first, so they override dictionary senses.
        String g = GLOSS.get(w);
        if (g != null) return g;
        int bn = BibleBooks.number(w);
        // Book numbers start at 1, so EN is indexed with bn-1.
        if (bn > 0) return BibleBooks.EN[bn - 1]; // a Bible book name
        String x = extraEn.get(w);
        if (x != null) return x;
        Entry e = pick(w);
        if (e != null) return clean(e);
        // compose a word of two or three dictionary pieces from their glosses, unless a piece is a
        // bare character without a curated gloss
        List<String> seg = segmentDict(w);
        // Composition needs two or three pieces. A single piece means the whole word was unknown
        // as one entry.
        boolean composable = seg.size() > 1 && seg.size() <= 3;
        for (String v : seg) if (v.length() == 1 && !GLOSS.containsKey(v)) composable = false;
        if (composable) {
            StringBuilder sb = new StringBuilder();
            for (String v : seg) {
                Entry f = pick(v);
                // A curated piece gloss is preferred over the piece's cleaned dictionary sense. A
                // piece with neither contributes nothing.
                String vg = GLOSS.containsKey(v) ? GLOSS.get(v) : (f != null ? clean(f) : "");
                if (!vg.isEmpty()) {
                    if (sb.length() > 0) sb.append(' ');
                    // Only the first " / " alternative is kept. For example, pieces 我们 and 大 give
                    // "we big" from "we / us" and "big".
                    sb.append(vg.split(" / ")[0]);
                }
            }
            if (sb.length() > 0) return sb.toString();
        }
        // This path runs only when composition above produced nothing. It has no piece-count limit
        // and no bare-character check, so a lowercase fixed word still gets composed English.
        String fix = fixedPy.get(w); // a lowercase fixed reading is not a name: gloss its pieces
        if (fix != null && !fix.isEmpty() && Character.isLowerCase(fix.charAt(0))) {
            StringBuilder sb = new StringBuilder();
            for (String v : segmentDict(w)) {
                String vg = GLOSS.containsKey(v) ? GLOSS.get(v) : (pick(v) != null ? clean(pick(v)) : "");
                if (!vg.isEmpty()) {
                    if (sb.length() > 0) sb.append(' ');
                    sb.append(vg.split(" / ")[0]);
                }
            }
            if (sb.length() > 0) return sb.toString();
        }
        // When every English source fails, the capitalized pinyin is used.
        return pinyinGloss(w);
    }

    /** Capitalized pinyin fallback, for words we have no English for. */
    private String pinyinGloss(String w) {
        // A fixed reading is capitalized as it stands. Otherwise the dictionary syllables are
        // joined, or an empty string is returned when the word can't be read.
        String f = fixedPy.get(w);
        if (f != null) return Pinyin.capitalize(f);
        List<String> n = numbered(w);
        if (n == null) return "";
        return Pinyin.capitalize(Pinyin.word(n));
    }

    /**
     * A fresh gloss for a stored one that is only a phonetic leftover: a dictionary stub with pipes or
     * a bracketed toned pinyin hint, or just the word's pinyin fallback. Null when the stored gloss
     * stays as it is.
     */
    public String betterGloss(String w, String stored) {
        // For example, a stored "see 水[shui3]" matches the bracket test through "[shui3". Any '|'
        // also counts as phonetic.
        boolean phonetic = stored != null &&
                (stored.contains("|") || stored.matches(".*\\[[a-zA-Z:]+\\d.*"));
        // A stored gloss equal to the current pinyin fallback is recomputed too, in case an
        // English source now exists. A null stored gloss always gives null.
        if (stored != null && (phonetic || stored.equals(pinyinGloss(w)))) {
            String fresh = gloss(w);
            // Null also comes back when recomputing yields the same text, so callers only rewrite
            // glosses that actually change.
            return fresh.equals(stored) ? null : fresh;
        }
        return null;
    }

    /** Approximate corpus frequency of a word. */
    public int count(String w) {
        Integer c = counts.get(w);
        return c == null ? 0 : c;
    }

    /**
     * Every CEDICT sense of a word as short readable phrases, each trimmed to a recognizable short
     * phrase (parentheticals, "variant of", "CL:", "[pinyin]" cruft dropped). Empty for words with a
     * curated gloss, extra English or a Bible book name, for unknown words, or when CEDICT has nothing
     * beyond cross-references.
     */
    public List<String> senses(String w) {
        ArrayList<String> out = new ArrayList<>();
        // These words already have curated or extra English, so no dictionary senses are listed
        // for them.
        if (GLOSS.containsKey(w) || extraEn.containsKey(w) || BibleBooks.number(w) > 0) return out;
        List<Entry> es = map.get(w);
        if (es == null) return out;
        // name entries only count when the word has no ordinary entry
        boolean ordinary = es.stream().anyMatch(e -> !e.isName());
        for (Entry e : es) {
            if (ordinary && e.isName()) continue;
            addSenses(e, out, 0);
        }
        return out;
    }

    private void addSenses(Entry e, List<String> out, int depth) {
        for (String def : e.defs()) {
            String raw = def.trim();
            String low = raw.toLowerCase();
            Matcher ref = REF.matcher(raw);
            // REF is anchored at the start of the sense. Group 1 is the simplified target after an
            // optional "trad|" form, so "variant of 乾|干[gan1]" yields "干", and "see also 水[shui3]"
            // yields "水".
            if (ref.find()) {
                // a cross-reference: follow it, up to two hops
                Entry target = pick(ref.group(1));
                // Depth stops at two hops, which also ends longer loops. target != e skips a
                // reference that resolves straight back to the same entry.
                if (target != null && target != e && depth < 2) addSenses(target, out, depth + 1);
                continue;
            }
            // skip surname, measure-word and other noise senses
            if (low.startsWith("surname") || low.startsWith("cl:") || low.startsWith("used in")
                    || low.startsWith("also pr.") || low.startsWith("(old)") || low.startsWith("archaic"))
                continue;
            // This strips "trad|" prefixes, bracketed pinyin and parentheticals, then collapses
            // spaces. For example, "water (liquid); river" becomes "water ; river" and then the
            // phrases "water" and "river".
            String s = raw.replaceAll("[^\\s|\\[]+\\|", "").replaceAll("\\[[^\\]]*\\]", "")
                    .replaceAll("\\([^)]*\\)", "").replaceAll("\\s+", " ");
            for (String part : s.split(";")) {
                String phrase = shorten(clip(part));
                // Duplicates are dropped across every entry and hop, so a sense reached twice
                // appears once.
                if (!phrase.isEmpty() && !out.contains(phrase)) out.add(phrase);
            }
        }
    }

    /** Shorten a phrase longer than 28 characters, at a comma or word break. */
    private static String shorten(String s) {
        // Phrases of 28 characters or fewer are returned unchanged.
        if (s.length() <= 28) return s;
        int comma = s.indexOf(',');
        // A comma at index 4 to 27 gives a natural cut point.
        if (comma > 3 && comma < 28) return s.substring(0, comma);
        // Otherwise the first 28 characters are kept, the last whitespace and whatever follows it
        // are dropped, and an ellipsis is added. "one two three four five six seven" becomes "one
        // two three four five six…".
        return s.substring(0, 28).replaceAll("\\s+\\S*$", "") + "…";
    }

    /** Trim a definition clause to a short word-or-phrase, dropping "to/a/an/the" lead-ins. */
    private static String clip(String part) {
        // Only one lead-in is removed. "to eat" becomes "eat", and "the a" becomes "a".
        return part.trim().replaceFirst("^(to |a |an |the )", "").trim();
    }

    /** A definition trimmed to a short, readable English phrase (<=28 chars). */
    private String clean(Entry e) {
        return clean(e, 0);
    }

    /**
     * depth counts followed references and limits the search to three hops.
     */
    private String clean(Entry e, int depth) {
        // prefer the simplest, shortest real sense among the first few
        String s = cleanDefs(e);
        if (s != null) return s;
        // every sense is noise or a cross-reference: follow a reference to a worded sense
        if (depth < 3)
            for (String def : e.defs()) {
                Matcher ref = REF.matcher(def.trim());
                if (ref.find()) {
                    Entry target = pick(ref.group(1));
                    if (target != null && target != e) {
                        String sub = clean(target, depth + 1);
                        // only take a worded sense: a gloss needing yet another hop is not a word
                        if (!sub.isEmpty() && !REF.matcher(sub).find()) return sub;
                    }
                }
            }
        // last resort: the raw first sense, minus bracketed/parenthetical tails
        String first = e.defs()[0].replaceAll("[^\\s|\\[]+\\|", "").replaceAll("\\[[^\\]]*\\]", "")
                .replaceAll("\\([^)]*\\)", "").replaceAll("\\s+", " ").trim();
        return first.length() > 28 ? first.substring(0, 28) + "…" : first;
    }

    /**
     * The preferred short gloss across an entry's senses: skips surname / variant /
     * cross-reference senses, cleans the first real one, and upgrades to a clearly shorter later
     * clause. Null if every sense is a cross-reference or noise, leaving gloss() to its other fallbacks.
     */
    private static String cleanDefs(Entry e) {
        for (int d = 0; d < e.defs().length; d++) {
            String raw = e.defs()[d].trim();
            String low = raw.toLowerCase();
            // "variant of" is matched anywhere in the sense, while the other markers are matched
            // only at the start.
            if (low.startsWith("surname") || low.contains("variant of")
                    || low.startsWith("contracted form of") || low.startsWith("also pr.")
                    || low.startsWith("cl:") || low.startsWith("used in") || low.startsWith("see ")
                    || low.startsWith("(old)") || low.startsWith("archaic") || low.startsWith("abbr. for"))
                continue;
            String s = raw.replaceAll("[^\\s|\\[]+\\|", "").replaceAll("\\[[^\\]]*\\]", "")
                    .replaceAll("\\([^)]*\\)", "").replaceAll("\\s+", " ").trim();
            // trim each clause; prefer the first, but take a shorter one of the next two when the
            // first is long
            String[] parts = s.split(";");
            // For example, "the state of being drunk; drunkenness; tipsy" clips to "state of being
            // drunk" (20 characters, over 14), then "drunkenness" and then "tipsy" are each
            // shorter, giving "tipsy". Only the second and third clauses are considered.
            String best = clip(parts[0]);
            if (best.length() > 14) for (int k = 1; k < Math.min(3, parts.length); k++) {
                String alt = clip(parts[k]);
                if (!alt.isEmpty() && alt.length() < best.length()) best = alt;
            }
            String out = shorten(best);
            // When stripping leaves nothing, the next sense is tried instead of returning an empty
            // gloss.
            if (!out.isEmpty()) return out;
        }
        return null;
    }

    public static boolean isHan(char c) {
        // This covers 0x3400–0x9FFF and the compatibility block 0xF900–0xFAFF. A Java char can't
        // hold a supplementary-plane ideograph, so each half of such a surrogate pair returns
        // false.
        return c >= 0x3400 && c <= 0x9FFF || c >= 0xF900 && c <= 0xFAFF;
    }
}
