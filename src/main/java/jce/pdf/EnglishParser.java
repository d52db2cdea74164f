/*
 * Splits an English PDF into articles and matches them against a Chinese Doc block by block and
 * sentence by sentence. read loads glyphs, groups them into lines and starts an article at each
 * page whose first large line is a title; fill turns each article's lines into a keyed text map
 * (title, theme, date, song, focus, h:N, hp:N, p:N, q:N). find scores each article by how many of
 * the Doc's numbered keys it resolves through key and lookup, and by how many chapter:verse
 * references they share. align and sentences pair the sentences inside matched paragraphs using
 * dynamic programming.
 */
package jce.pdf;

import com.tom_roush.pdfbox.pdmodel.PDDocument;

import java.io.File;
import java.io.IOException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jce.EnglishSenses;
import jce.model.Doc;

/**
 * 从英文版 PDF 中切出各篇文章，并与中文版逐段、逐句对照。
 */
public final class EnglishParser {

	/**
	 * fill stores this key with VERSION in every article map.
	 */
	public static final String VERSION_KEY = "_v";

	/**
	 * 由文件名或主题推出英文版 PDF 的文件名：先找 20yyMM，再找月份缩写加两位年份。
	 */
	public static String englishNameFor(String subject) {
		// Six digits starting with 20 are copied as-is, e.g. "x202403" gives "w_E_202403.pdf".
		Matcher m = Pattern.compile("(20\\d{4})").matcher(subject == null ? "" : subject);
		if (m.find())
			return "w_E_" + m.group(1) + ".pdf";
		// Fallback: a month abbreviation, optional further letters and separator, then exactly two
		// digits with no third digit after them.
		m = Pattern.compile("(?i)(jan|feb|mar|apr|may|jun|jul|aug|sep|oct|nov|dec)[a-z]*[ _-]?(\\d{2})(?!\\d)").matcher(subject == null ? "" : subject);
		if (!m.find())
			return null;
		// Each abbreviation takes three characters, so "mar" at index 6 gives 6/3+1 = 3, and
		// "Mar25" yields "w_E_202503.pdf".
		int month = "janfebmaraprmayjunjulaugsepoctnovdec".indexOf(m.group(1).toLowerCase()) / 3 + 1;
		return String.format("w_E_20%s%02d.pdf", m.group(2), month);
	}

	private static final String[] MONTHS = { "January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December" };

	public static String monthOf(String subject) {
		// "202403" gives "March 2024"; a month of 00 or 13 returns null.
		Matcher m = Pattern.compile("(20\\d{2})(\\d{2})").matcher(subject == null ? "" : subject);
		if (!m.find())
			return null;
		int month = Integer.parseInt(m.group(2));
		if (month < 1 || month > MONTHS.length)
			return null;
		return MONTHS[month - 1] + ' ' + m.group(1);
	}

	/**
	 * QUESTION takes "12." or a merged "3-4." with the question text in group 2; PARA_NUM takes a
	 * leading paragraph number and the rest of the line.
	 */
	private static final Pattern QUESTION = Pattern.compile("^(\\d+(?:-\\d+)?)\\.\\s*(.*)");
	private static final Pattern PARA_NUM = Pattern.compile("^(\\d+)\\s*(.*)");

	private EnglishParser() {
	}

	public static final String VERSION = "3";
	private static final Pattern VERSE = Pattern.compile("(\\d+):(\\d+)");
	private static final Pattern NUMBER = Pattern.compile("\\d+");
	/**
	 * A reference such as "3:16-18, 20", with ASCII or full-width colon and list separators.
	 */
	private static final Pattern PLACE = Pattern.compile("\\d+\\s*[:：]\\s*\\d+(?:\\s*[-–,，、]\\s*\\d+)*");
	/**
	 * One parenthesised span, ASCII or full-width, containing a digit and no nested brackets.
	 */
	private static final Pattern REF_IN_BRACKETS = Pattern.compile("[（(][^（()）]*\\d[^（()）]*[)）]");

	/**
	 * Upper-case month word, day, dash, optional second month word, day, comma and four-digit
	 * year.
	 */
	private static final String DATE = "[A-Z]+ \\d+\\s*[-–]\\s*(?:[A-Z]+ )?\\d+, \\d{4}";

	/**
	 * 在英文版 PDF 中找出与 doc 对应的文章。
	 */
	public static Article find(File b, Doc doc) throws IOException {
		// Only numbered keys count; this total is the denominator of the coverage test below.
		int keysInDoc = 0;
		for (Doc.Block blk : doc.blocks)
			if (numbered(key(blk, doc)))
				keysInDoc++;
		Set<String> versesInDoc = new HashSet<String>();
		for (Doc.Block blk : doc.blocks)
			if ("p".equals(blk.t))
				versesInDoc.addAll(verses(blk.text()));
		Article found = null;
		int best = 0;
		for (Article a : read(b)) {
			Set<String> versesInArticle = new HashSet<String>();
			int keysInArticle = 0;
			for (Doc.Block blk : doc.blocks) {
				String key = key(blk, doc);
				if (!numbered(key))
					continue;
				String text = lookup(a.text, key);
				if (text == null)
					continue;
				keysInArticle++;
				if ("p".equals(blk.t))
					versesInArticle.addAll(verses(text));
			}
			Set<String> shared = new HashSet<String>(versesInDoc);
			shared.retainAll(versesInArticle);
			// 经文引用较多时，至少三分之二要对得上
			boolean quoteOk = versesInDoc.size() < 3 || shared.size() * 3 >= (versesInDoc.size() << 1);
			// Shared references count double. With 20 numbered keys in the Doc an article must
			// resolve at least 15 (15*4 >= 60); ties keep the earlier article because the score
			// must be strictly greater.
			int score = (shared.size() << 1) + keysInArticle;
			if ((keysInArticle << 2) >= keysInDoc * 3 && quoteOk && score > best) {
				best = score;
				found = a;
			}
		}
		return found;
	}

	private static boolean numbered(String key) {
		// Headings, title, song and similar keys are ignored when matching articles.
		return key != null && (key.startsWith("p:") || key.startsWith("q:"));
	}

	private static Set<String> verses(String text) {
		Set<String> set = new HashSet<String>();
		Matcher m = VERSE.matcher(text);
		while (m.find())
			set.add(m.group(1) + ':' + m.group(2));
		return set;
	}

	public static String lookup(Map<String, String> text, String key) {
		if (key == null)
			return null;
		String value = text.get(key);
		// A question key with no exact entry takes the first entry whose key starts with key plus
		// "-", so "q:3" finds "q:3-4" but not "q:13-14"; order follows the map's insertion order.
		if (value == null && key.startsWith("q:"))
			for (Map.Entry<String, String> e : text.entrySet())
				if (e.getKey().startsWith(key + "-"))
					return e.getValue(); // 英文版把几道题合成了一题
		return value;
	}

	/**
	 * 为中文版的一段决定对应英文版的哪一段。
	 */
	public static String key(Doc.Block block, Doc doc) {
		switch (block.t == null ? "" : block.t) {
		case "q":
			// En dash, 、 and comma become '-', so "3、4" yields "q:3-4" as fill writes it.
			return block.n == null || block.n.isEmpty() ? null : "q:" + block.n.replace('–', '-').replace('、', '-').replace(',', '-');
		case "h":
			// Without hp: entries in doc.english, headings are paired by ordinal; otherwise by the
			// number of the first numbered paragraph under the heading, looked up among the hp:
			// entries fill records.
			if (!doc.english.keySet().stream().anyMatch(k -> k.startsWith("hp:"))) {
				// 按小标题的序号对应
				int h = 0;
				for (Doc.Block q : doc.blocks) {
					if (q == block)
						return "h:" + h;
					if ("h".equals(q.t))
						++h;
				}
				return null;
			}
			// 按小标题下第一段的段号对应
			String next = null;
			// Reaching another heading before a numbered paragraph means the heading has no key.
			for (int j = doc.blocks.indexOf(block) + 1; j < doc.blocks.size() && next == null; ++j) {
				Doc.Block q = doc.blocks.get(j);
				if ("h".equals(q.t))
					return null;
				if ("p".equals(q.t) && q.n != null && !q.n.isEmpty())
					next = q.n;
			}
			if (next == null)
				return null;
			for (Map.Entry<String, String> e : doc.english.entrySet())
				if (e.getKey().startsWith("hp:") && e.getValue().equals(next))
					return "h:" + e.getKey().substring(3);
			return null;
		case "label":
			String s = block.text().replaceAll("\\s", "");
			return s.matches("唱诗第\\d+首") ? "song" : s.equals("中心思想") ? "focus:label" : null;
		case "date":
			return "date";
		case "title":
			return "title";
		case "theme":
			return "theme";
		case "p":
			return block.n == null || block.n.isEmpty() ? null : "p:" + block.n;
		case "summary":
		// The key is derived from the previous block's key by recursion, so only a block right
		// after a song or focus label gets one.
		case "other": // 紧跟在唱诗或中心思想标签之后
			int i = doc.blocks.indexOf(block);
			String prev = i > 0 ? key(doc.blocks.get(i - 1), doc) : null;
			return "song".equals(prev) ? "song:title" : "focus:label".equals(prev) ? "focus" : null;
		default:
			return null;
		}
	}

	/**
	 * 切出一本英文版里的各篇。每篇从有大字标题的那页开始。
	 */
	public static List<Article> read(File pdf) throws IOException {
		int total;
		List<Glyph> glyphs;
		// The document is closed right after glyph extraction; everything after works on the glyph
		// list.
		try (PDDocument doc = PDDocument.load(pdf)) {
			total = doc.getNumberOfPages();
			glyphs = GlyphExtractor.extract(doc, 1, total);
		}
		float body = bodySize(glyphs);
		List<Line> lines = lines(glyphs, body);

		Map<Integer, Line> titles = new HashMap<>(); // 每页只取第一个大字行
		// With body size 10 a title line must exceed 18.
		for (Line l : lines)
			if (l.size > body * 1.8f && !titles.containsKey(l.page))
				titles.put(l.page, l);

		List<Article> result = new ArrayList<>();
		List<Integer> byPage = new ArrayList<>(titles.keySet());
		byPage.sort(null);
		for (int i = 0; i < byPage.size(); ++i) {
			Article a = new Article();
			a.from = byPage.get(i);
			// An article ends on the page before the next title page; the last one runs to the
			// final page.
			a.to = i + 1 < byPage.size() ? byPage.get(i + 1) - 1 : total;
			fill(a, lines, body);
			// 没有问题的不是学习文章
			if (!a.text.keySet().stream().anyMatch(k -> k.startsWith("q:")))
				continue;
			result.add(a);
		}
		return result;
	}

	private static void fill(Article a, List<Line> lines, float body) {
		StringBuilder title = new StringBuilder(), theme = new StringBuilder();
		float firstLineY = Float.MAX_VALUE;
		// If no body line is found columnX stays 0, which disables side-column handling below. A
		// line that opens with a paragraph number (as paragraph 1 does) counts as a body line.
		float columnX = 0; // 首页第一行正文的左边，唱诗和中心思想在它左边的细列里
		for (Line l : lines)
			if (l.page == a.from && (l.font.contains("Mulberry") && Math.abs(l.size - body) < 1.2f
					|| l.numStart && l.size < body * 0.8f && l.font.contains("DemiBold"))) {
				firstLineY = l.y;
				columnX = l.x;
				break;
			}
		String side = null, paragraph = null, question = null;
		StringBuilder sidePart = null, part = null, questionPart = null;
		Line prevSide = null, prevQuestion = null;
		List<Integer> labelsAbove = new ArrayList<>(); // 还在等下一段段号的小标题
		StringBuilder heading = null;
		Line prevHeading = null;
		int headings = 0;
		for (Line l : lines) {
			if (l.page < a.from || l.page > a.to)
				continue;
			String text = l.text.toString().trim();
			if (text.isEmpty())
				continue;
			boolean bodyLine = l.font.contains("Mulberry") && Math.abs(l.size - body) < 1.2f;
			// Every large line on the title page joins the title, wherever it sits.
			if (l.page == a.from && l.size > body * 1.8f) {
				append(title, text);
				continue;
			}
			if (l.page == a.from) {
				if (text.matches(DATE)) {
					a.text.putIfAbsent("date", clean(text));
					continue;
				}
				// Lines more than 40 units left of the body column belong to the song/focus side
				// column.
				if (columnX > 0 && l.x < columnX - 40) {
					if (text.matches("SONG \\d+")) {
						put(a, side, sidePart);
						a.text.put("song", text);
						sidePart = new StringBuilder();
						side = "song:title";
					} else if (text.equals("FOCUS")) {
						put(a, side, sidePart);
						a.text.put("focus:label", text);
						sidePart = new StringBuilder();
						side = "focus";
					} else if (sidePart != null && prevSide != null && l.y > prevSide.y && l.y - prevSide.y < l.size * 2)
						append(sidePart, text);
					else
						continue;
					prevSide = l;
					continue;
				}
				// 正文第一行之上的是主题经文
				if (l.y < firstLineY - 1) {
					append(theme, text);
					continue;
				}
			}
			// Repeats of these markers on later pages are skipped.
			if (text.matches("SONG \\d+|FOCUS|" + DATE))
				continue;
			Matcher m;
			// A paragraph number is a small DemiBold line that starts with a digit; it flushes the
			// previous paragraph and assigns its number to every heading still waiting in
			// labelsAbove.
			if (l.numStart && l.size < body * 0.8f && l.font.contains("DemiBold") && (m = PARA_NUM.matcher(text)).find()) {
				// 段号开始新的一段
				put(a, paragraph, part);
				paragraph = "p:" + m.group(1);
				for (int label : labelsAbove)
					a.text.put("hp:" + label, m.group(1));
				labelsAbove.clear();
				part = new StringBuilder(m.group(2));
			} else {
				if (!bodyLine) {
					// Question text uses Knoll at 0.72 to 0.92 of body size; a numbered Medium or
					// DemiBold line opens a question, and lines on the same page less than 1.6
					// sizes below continue it.
					if (l.font.contains("Knoll") && l.size > body * 0.72f && l.size < body * 0.92f) {
						if ((m = QUESTION.matcher(text)).find() && (l.font.contains("Medium") || l.font.contains("DemiBold"))) {
							put(a, question, questionPart);
							question = "q:" + m.group(1);
							questionPart = new StringBuilder(m.group(2));
							prevQuestion = l;
							continue;
						}
						if (prevQuestion != null && l.page == prevQuestion.page && l.y > prevQuestion.y && l.y - prevQuestion.y < l.size * 1.6f) {
							append(questionPart, text);
							prevQuestion = l;
							continue;
						}
					}
					// 全大写的 DemiBold 行是小标题
					if (part != null && l.font.contains("DemiBold") && Math.abs(l.size - body * 0.91f) < 1.0f && text.equals(text.toUpperCase()) && text.chars().anyMatch(ch -> Character.isLetter(ch))) {
						if (heading != null && prevHeading != null && l.page == prevHeading.page && l.y - prevHeading.y < l.size * 1.6f)
							append(heading, text);
						else {
							heading = new StringBuilder(text);
							labelsAbove.add(headings);
							a.text.put("h:" + headings, "");
							++headings;
						}
						a.text.put("h:" + (headings - 1), clean(heading.toString()));
						prevHeading = l;
					}
					// Non-body lines that are neither question nor heading are discarded and do
					// not end a heading.
					continue;
				}
				// Body text before any paragraph number is collected as p:1.
				if (part == null) {
					part = new StringBuilder();
					paragraph = "p:1";
				}
				append(part, text);
			}
			// A paragraph number or body line ends heading continuation, so the next caps line
			// starts a new heading.
			heading = null;
		}
		// Flush the open paragraph, question and side entry; put never overwrites, so the first
		// text stored under a repeated key wins.
		put(a, paragraph, part);
		put(a, question, questionPart);
		if (title.length() > 0)
			a.text.put("title", clean(title.toString()));
		put(a, side, sidePart);
		if (theme.length() > 0)
			a.text.put("theme", clean(theme.toString()));
		a.text.put(VERSION_KEY, VERSION);
	}

	private static void put(Article a, String key, StringBuilder part) {
		if (key != null && part != null && !a.text.containsKey(key))
			a.text.put(key, clean(part.toString()));
	}

	/**
	 * Joins lines with one space, except a dash between letters before a lowercase start is
	 * removed ("exam-" + "ple" gives "example") and em dashes get no space.
	 */
	private static void append(StringBuilder out, String text) {
		int n = out.length();
		if (n == 0)
			out.append(text);
		else if (out.charAt(n - 1) == '-' && n > 1 && Character.isLetter(out.charAt(n - 2)) && Character.isLowerCase(text.charAt(0))) // 行末断词的连字符
			out.replace(n - 1, n, text);
		else
			out.append(out.charAt(n - 1) == '—' || text.charAt(0) == '—' ? "" : " ").append(text);
	}

	private static String clean(String s) {
		// NFKC folds compatibility forms such as ligatures and full-width characters before
		// whitespace is collapsed.
		return Normalizer.normalize(s, Normalizer.Form.NFKC).replaceAll("\\s+", " ").trim();
	}

	/** 正文字号：Mulberry 字体中最常见的字号（按半磅取整）。 */
	private static float bodySize(List<Glyph> glyphs) {
		// Sizes round to half points, e.g. 10.26 becomes 10.5; with no Mulberry glyph the size
		// defaults to 11.
		Map<Float, Integer> counts = new HashMap<>();
		for (Glyph g : glyphs)
			if (g.font.contains("Mulberry"))
				counts.merge(Math.round(g.size * 2) / 2f, 1, Integer::sum);
		return counts.entrySet().stream().max(Map.Entry.comparingByValue()).map(Map.Entry::getKey).orElse(11f);
	}

	/**
	 * Page, position, size and font come from the line's first glyph.
	 */
	private static final class Line {

		int page;
		float x, y, size;
		String font;
		boolean numStart; // 行首是数字
		StringBuilder text = new StringBuilder();

	}

	private static List<Line> lines(List<Glyph> glyphs, float body) {
		List<Line> result = new ArrayList<>();
		Line line = null;
		Glyph prev = null;
		for (Glyph g : glyphs) {
			boolean space = g.ch.isBlank();
			// 换页、换行或回退时另起一行
			if (line != null && prev != null && !space && (g.page != prev.page || Math.abs(g.y - prev.y) > Math.max(prev.size, g.size) * .5f || g.x < prev.x - prev.size))
				line = null;
			if (line == null) {
				if (space) {
					prev = g;
					continue;
				}
				line = new Line();
				line.page = g.page;
				line.x = g.x;
				line.y = g.y;
				line.size = g.size;
				line.font = g.font;
				line.numStart = Character.isDigit(g.c());
				result.add(line);
			} else if (!space && prev != null && !prev.ch.isBlank() && g.x - prev.right() > g.size * 0.12f) // 字间距较大时补一个空格
				line.text.append(' ');
			if (space) {
				if (line.text.length() > 0 && line.text.charAt(line.text.length() - 1) != ' ')
					line.text.append(' ');
			} else
				line.text.append(g.ch);
			prev = g;
		}
		return result;
	}

	/**
	 * 按长度把两个句表做宽松对齐。
	 */
	public static List<List<Integer>> align(List<String> source, List<String> target) {
		return align(source, target, null);
	}

	/**
	 * senses 非空时，按词义与 target 词干的相似度降低代价。
	 */
	public static List<List<Integer>> align(List<String> source, List<String> target, List<List<Set<String>>> senses) {
		// The result has one list per source sentence holding the indices of the target sentences
		// aligned to it.
		int m = source.size(), n = target.size();
		List<Set<String>> targetStems = new ArrayList<>();
		for (String t : target)
			targetStems.add(EnglishSenses.stems(REF_IN_BRACKETS.matcher(t).replaceAll(" ")));
		List<List<Integer>> map = new ArrayList<>();
		for (int i = 0; i < m; ++i)
			map.add(new ArrayList<Integer>());
		if (m == 0 || n == 0)
			return map;
		double sourceTotal = 0, targetTotal = 0;
		for (String s : source)
			sourceTotal += REF_IN_BRACKETS.matcher(s).replaceAll("").length();
		for (String t : target)
			targetTotal += REF_IN_BRACKETS.matcher(t).replaceAll("").length();
		// Expected target-to-source length ratio, measured without bracketed references.
		double ratio = targetTotal / Math.max(1.0, sourceTotal);
		// Moves consume (source, target) sentence counts; 1-0 and 0-1 leave a sentence unpaired at
		// the highest cost, and they also make every cell reachable so backtracking from (m, n)
		// always works.
		int[][] go = { { 1, 1 }, { 1, 2 }, { 2, 1 }, { 1, 3 }, { 3, 1 }, { 2, 2 }, { 1, 0 }, { 0, 1 } };
		double[] opCost = { 0.0, 0.3, 0.3, 1.2, 1.2, 2.0, 2.5, 2.5 };
		double[][] cost = new double[m + 1][n + 1];
		int[][] back = new int[m + 1][n + 1];
		for (double[] row : cost)
			Arrays.fill(row, Double.MAX_VALUE);
		cost[0][0] = 0;
		for (int i = 0; i <= m; ++i)
			for (int j = 0; j <= n; ++j) {
				if (cost[i][j] == Double.MAX_VALUE)
					continue;
				for (int k = 0; k < go.length; ++k) {
					int a = i + go[k][0], b = j + go[k][1];
					if (a > m || b > n)
						continue;
					// Source sentences join without spaces and target sentences with spaces.
					double c = cost[i][j] + opCost[k] + beadCost(String.join("", source.subList(i, a)), String.join(" ", target.subList(j, b)), ratio);
					if (senses != null && a > i && b > j)
						c -= 4 * similarity(senses.subList(i, a), targetStems.subList(j, b));
					if (c < cost[a][b]) {
						cost[a][b] = c;
						back[a][b] = k;
					}
				}
			}
		for (int i = m, j = n; i > 0 || j > 0;) {
			int a = go[back[i][j]][0], b = go[back[i][j]][1];
			for (int x = i - a; x < i; ++x)
				for (int y = j - b; y < j; ++y)
					map.get(x).add(y);
			i -= a;
			j -= b;
		}
		return map;
	}

	/**
	 * 命中词占目标词的比例与有命中的词义组比例的平均值。
	 */
	private static double similarity(List<List<Set<String>>> sentenceSenses, List<Set<String>> targetStems) {
		Set<String> words = new HashSet<>();
		for (Set<String> s : targetStems)
			words.addAll(s);
		if (words.isEmpty())
			return 0;
		Set<String> hit = new HashSet<>();
		int groupsHit = 0, total = 0;
		for (List<Set<String>> groups : sentenceSenses)
			for (Set<String> senses : groups) {
				++total;
				boolean in = false;
				for (String s : senses)
					if (words.contains(s)) {
						hit.add(s);
						in = true;
					}
				if (in)
					++groupsHit;
			}
		// Example: 10 target words with 4 hit and 3 of 5 groups hit gives (0.4 + 0.6) / 2 = 0.5.
		return total == 0 ? 0 : (hit.size() / (double)words.size() + groupsHit / (double)total) / 2;
	}

	private static double beadCost(String zh, String en, double ratio) {
		// Skip moves pay only their move cost.
		if (zh.isEmpty() || en.isEmpty())
			return 0;
		int nz = REF_IN_BRACKETS.matcher(zh).replaceAll("").length();
		double ne = REF_IN_BRACKETS.matcher(en).replaceAll("").length() + 1;
		// Log length mismatch: nz=40, ratio=3, ne=121 costs 0. The weight min(1, nz/40+0.4) eases
		// sentences under 24 characters, e.g. 0.9 for nz=20.
		double cost = Math.abs(Math.log(ne / (nz * ratio + 1))) * 3 * Math.min(1, nz / 40.0 + 0.4);
		// Shared references give -0.6 and disjoint ones +0.5; a reference on one side only adds
		// 0.3. Numbers outside references then score -1.5, +1.0 or +1.0, and each unmatched
		// question mark adds 1.6.
		Set<String> p1 = places(zh), p2 = places(en);
		if (!p1.isEmpty() && !p2.isEmpty()) {
			p1.retainAll(p2);
			cost += p1.isEmpty() ? 0.5 : -0.6;
		} else if (!p1.isEmpty() || !p2.isEmpty())
			cost += 0.3;
		p1 = numbers(PLACE.matcher(zh).replaceAll(" "));
		p2 = numbers(PLACE.matcher(en).replaceAll(" "));
		if (!p1.isEmpty() && !p2.isEmpty()) {
			p1.retainAll(p2);
			cost += p1.isEmpty() ? 1.0 : -1.5;
		} else if (!p1.isEmpty() || !p2.isEmpty())
			cost += 1.0;
		cost += Math.abs(zh.chars().filter(c -> c == '？' || c == '?').count() - en.chars().filter(c -> c == '?').count()) * 1.6;
		return cost;
	}

	private static Set<String> places(String text) {
		Set<String> set = new HashSet<>();
		Matcher m = PLACE.matcher(text);
		while (m.find())
			set.add(m.group().replaceAll("[\\s]", "").replace('：', ':').replaceAll("[–]", "-").replaceAll("[，、]", ","));
		return set;
	}

	private static Set<String> numbers(String text) {
		Set<String> set = new HashSet<>();
		Matcher m = NUMBER.matcher(text);
		while (m.find())
			set.add(m.group());
		return set;
	}


	/** 按句号、问号、叹号断句；紧随其后的括注引用归入前一句。 */
	public static List<String> sentences(String text) {
		List<String> result = new ArrayList<>();

		int start = 0, depth = 0, n = text.length();
		for (int i = 0; i < n; ++i) {
			char c = text.charAt(i);
			// Terminators inside parentheses are ignored; depth never drops below zero.
			if (c == '(')
				++depth;
			else if (c == ')')
				depth = Math.max(0, depth - 1);
			if (depth <= 0 && (c == '.' || c == '?' || c == '!')) {
				int end = i + 1;
				// Closing quotes and parentheses right after the terminator stay with the
				// sentence.
				while (end < n && "”’\")".indexOf(text.charAt(end)) >= 0)
					++end;

				// 后面不是大写字母或开引号、开括号时不算句末
				if (end < n && text.charAt(end) == ' ' && end + 1 < n && !Character.isUpperCase(text.charAt(end + 1)) && "(“‘\"".indexOf(text.charAt(end + 1)) < 0)
					continue;
				// A terminator followed by a non-space, as in "3.5", does not end a sentence.
				if (end < n && text.charAt(end) != ' ')
					continue;
				int q = end;
				while (q < n && text.charAt(q) == ' ')
					++q;

				if (q < n && text.charAt(q) == '(') {
					int r = text.indexOf(')', q);
					// A following parenthesis under 80 characters containing a digit, optionally
					// starting "Read " or "See ", is joined: "Pray. (Read Psalm 23:1.) Next" gives
					// "Pray. (Read Psalm 23:1.)".
					if (r > 0 && r - q < 80 && text.substring(q, r).matches("\\((?:Read |See )?[^()]*\\d[^()]*")) {
						end = r + 1;
						while (end < n && ".”’".indexOf(text.charAt(end)) >= 0)
							++end;
					}
				}

				result.add(text.substring(start, end).trim());
				start = end;
				i = end - 1;
			}
		}
		// Trailing text without a terminator becomes the last sentence.
		if (start < n && !text.substring(start).isBlank())
			result.add(text.substring(start).trim());
		return result;
	}


	/**
	 * Holds an article's page range, title page through the page before the next title, and its
	 * text keyed as fill writes it; the LinkedHashMap keeps insertion order, which lookup's prefix
	 * scan follows.
	 */
	public static final class Article {

		public int from, to;
		public final Map<String, String> text = new LinkedHashMap<>();

		@Override
		public String toString() {
			return "pages " + from + "-" + to + " " + text.get("title");
		}

	}

}
