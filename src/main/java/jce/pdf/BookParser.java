/*
 * Turns a lesson-book PDF into Doc objects. Glyphs for a page range are extracted once, grouped
 * into lines, then into blocks tagged with a role, and finally into Doc blocks whose text is
 * tokenized, given pinyin and glossed. sections() finds where each lesson starts from large-type
 * glyphs and sets each Section's lastPage, which parse() reads. parse() then adds pictures, moves
 * captions, groups framed boxes and places video titles, in that order, before the reference
 * linker runs. Static helpers copy links between two Docs and align a Chinese edition with an
 * English one so each block gets an English text.
 */
package jce.pdf;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.interactive.action.PDAction;
import com.tom_roush.pdfbox.pdmodel.interactive.action.PDActionURI;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.Normalizer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jce.dict.BibleBooks;
import jce.dict.Cedict;
import jce.model.Doc;

public final class BookParser {
	public static final int LAYOUT = 5;

	/**
	 * Version stamp written into doc.linksVersion by both parse and addLinks.
	 */
	public static final int LINKS = 5;

	/**
	 * Glyph size threshold: sections() reads only glyphs at least this large, and role() tags
	 * lines this large as "title".
	 */
	private static final float BIG = 19f;

	private static final double SKIP = 2d;

	/**
	 * One or two digits followed by a full-width or ASCII full stop at the start of a line. It
	 * marks question lines, and it controls when a block may keep or refuse a following line.
	 */
	private static final Pattern NUMBERED = Pattern.compile("^\\d{1,2}[．.]");
	private static final Pattern SAY_EN = Pattern.compile("^SOME\\s*PEOPLE\\s*SAY");

	/**
	 * Built from the book-name alternation; segmentKeepingBooks uses it to keep a book name whole
	 * when a digit follows it.
	 */
	private static final Pattern BOOK = Pattern.compile(BibleBooks.alternation());

	/**
	 * Same shape as NUMBERED, but captures the digits so cost() can compare the numbers of two
	 * blocks.
	 */
	private static final Pattern LEAD_NUMBER = Pattern.compile("^(\\d{1,2})[．.]");

	private final PDDocument pdf;
	private final Cedict dict;

	/**
	 * Only the private constructors can set this. When it is true, links are not read, the
	 * question-splitting pass in page() is skipped, and role() and joins() use their English
	 * rules.
	 */
	private final boolean english;

	/**
	 * Every glyph of the constructor's page range, in extractor order; sections() and page()
	 * filter it by page number.
	 */
	private final List<Glyph> all;

	/**
	 * Crop-box width and height, keyed by 1-based page number.
	 */
	private final Map<Integer, float[]> pageSize = new HashMap<>();

	/**
	 * Link rectangles per 1-based page, in the same top-down crop coordinates as the glyphs. This
	 * map stays empty in English mode.
	 */
	private final Map<Integer, List<Link>> links = new HashMap<>();

	/**
	 * Rectangle measured from the crop box's top-left corner, with y growing downward, so it can
	 * be compared directly with glyph positions.
	 */
	private static final class Link {
		final float left, top, right, bottom;
		final String url;

		Link(float l, float t, float r, float b, String u) {
			left = l; top = t; right = r; bottom = b; url = u;
		}

		/**
		 * One unit of slack on every side, so a point lying just on the border still counts as a
		 * hit.
		 */
		boolean contains(float x, float y) {
			return x >= left - 1 && x <= right + 1 && y >= top - 1 && y <= bottom + 1;
		}
	}

	public BookParser(PDDocument pdf, Cedict dict) throws IOException {
		this(pdf, dict, null);
	}

	/**
	 * Progress runs from 0 to 100: glyph extraction fills 0–95 and the page-box pass fills 95–100.
	 */
	public BookParser(PDDocument pdf, Cedict dict, IntConsumer progress) throws IOException {
		this(pdf, dict, 1, pdf.getNumberOfPages(), false, progress);
	}

	private BookParser(PDDocument pdf, Cedict dict, int first, int last, boolean english) throws IOException {
		this(pdf, dict, first, last, english, null);
	}

	private BookParser(PDDocument pdf, Cedict dict, int first, int last, boolean english, IntConsumer progress) throws IOException {
		this.pdf = pdf;
		this.dict = dict;
		this.english = english;
		// Clamping the span to at least 1 keeps the progress divisions from dividing by zero when
		// last is before first.
		int span = Math.max(1, last - first + 1);
		// Extraction progress is rescaled to the range; for pages 1..20, page 11 reports
		// (11-1)*95/20 = 47.
		all = GlyphExtractor.extract(pdf, first, last,
				progress == null ? null : p -> progress.accept((p - first) * 95 / span));
		// i is the zero-based index that getPage needs; map keys are stored as i+1.
		for (int i = first - 1; i < last; i++) {
			if (progress != null) progress.accept(95 + 5 * (i - (first - 1)) / span);
			PDRectangle box = pdf.getPage(i).getCropBox();
			pageSize.put(i + 1, new float[] { box.getWidth(), box.getHeight() });
			if (!english) links.put(i + 1, links(pdf.getPage(i)));
		}
	}

	/**
	 * Collects URI link annotations whose target passes jwOrg. PDF rectangles are bottom-up, so
	 * they are flipped against the crop box: with a crop top of 648, a rect whose upper y is 600
	 * gets top = 48. An IOException or runtime failure ends the scan and keeps the links found so
	 * far.
	 */
	private static List<Link> links(PDPage page) {
		List<Link> out = new ArrayList<>();
		try {
			PDRectangle crop = page.getCropBox();
			for (PDAnnotation annot : page.getAnnotations()) {
				if (!(annot instanceof PDAnnotationLink)) continue;
				PDAction action = ((PDAnnotationLink) annot).getAction();
				if (!(action instanceof PDActionURI)) continue;
				String u = jwOrg(((PDActionURI) action).getURI());
				PDRectangle rect = annot.getRectangle();
				if (u == null || rect == null) continue;
				out.add(new Link(rect.getLowerLeftX() - crop.getLowerLeftX(),
						crop.getUpperRightY() - rect.getUpperRightY(),
						rect.getUpperRightX() - crop.getLowerLeftX(),
						crop.getUpperRightY() - rect.getLowerLeftY(), u));
			}
		} catch (IOException | RuntimeException e) { }
		return out;
	}

	/**
	 * Returns the re-serialized URI only when the scheme is https and the host is the checked
	 * domain or one of its subdomains. Null, unparsable or other URIs all give null.
	 */
	public static String jwOrg(String uri) {
		if (uri == null) return null;
		try {
			URI u = new URI(uri.trim());
			String host = u.getHost() == null ? "" : u.getHost().toLowerCase();
			if ("https".equalsIgnoreCase(u.getScheme())
				&& (host.equals("jw.org") || host.endsWith(".jw.org"))) return u.toString();
		} catch (URISyntaxException ignored) { }
		return null;
	}

	/**
	 * Rewrites the value of every wtlocale query parameter, matched case-insensitively, to E while
	 * keeping its ? or & and the name; "a=1&wtlocale=CHS&b=2" becomes "a=1&wtlocale=E&b=2".
	 */
	public static String inEnglish(String uri) {
		return uri == null ? null
			: uri.replaceAll("(?i)([?&]wtlocale=)[^&]*", "$1E");
	}

	/**
	 * Case-insensitive substring test on the URI.
	 */
	public static boolean isVideo(String uri) {
		return uri != null && uri.toUpperCase().contains("_VIDEO");
	}

	/**
	 * Probes the glyph's horizontal centre at 0.35 of its font size above its y. Because y grows
	 * downward, that point lies inside the character body. The first link rectangle containing the
	 * point wins.
	 */
	private String linkAt(Glyph g) {
		List<Link> ls = links.get(g.page);
		if (ls == null || ls.isEmpty()) return null;
		float cx = g.x + g.w / 2, cy = g.y - g.size * 0.35f;
		for (Link l : ls) if (l.contains(cx, cy)) return l.url;
		return null;
	}

	public int pageCount() {
		return pdf.getNumberOfPages();
	}

	/**
	 * Builds, per page, the text of glyphs at least BIG in size; digit-only glyphs of size 30 or
	 * more are gathered separately as the lesson number. A page becomes a numbered Section when
	 * that number has exactly two digits and the big text is at least two characters long without
	 * the unit marker. The review and appendix patterns become Sections with an empty number.
	 */
	public List<Section> sections() {
		Map<Integer, StringBuilder> texts = new HashMap<>();
		Map<Integer, StringBuilder> numbers = new HashMap<>();
		for (Glyph g : all) {
			if (g.size < BIG) continue;
			if (g.size >= 30 && g.ch.matches("\\d+")) numbers.computeIfAbsent(g.page,
					k -> new StringBuilder()).append(g.ch);
			else texts.computeIfAbsent(g.page, k -> new StringBuilder()).append(g.ch);
		}
		List<Section> out = new ArrayList<>();
		List<Integer> starts = new ArrayList<>();
		for (int p = 1; p <= pageCount(); p++) {
			String t = texts.containsKey(p) ? texts.get(p).toString() : "";
			String n = numbers.containsKey(p) ? numbers.get(p).toString() : "";
			if (n.matches("\\d{2}") && !t.contains("单元") && t.length() >= 2) {
				out.add(new Section(p, n, t));
			} else if (t.matches("单元\\d+复习")) {
				out.add(new Section(p, "", t));
			} else if (t.equals("附录")) {
				out.add(new Section(p, "", t));
			} else if (!(t.contains("单元") || p == pageCount())) continue;
			starts.add(p);
		}
		// Sentinel start, so that every Section finds a later start.
		starts.add(pageCount() + 1);
		for (Section s : out) {
			int end = pageCount();
			for (int start : starts) if (start > s.page) { end = start - 1; break; }
			// A section ends the page before the next start and never reaches the final page. With
			// 40 pages and starts 5, 12, 40, 41, the section at 12 gets min(39, 39) = 39 and the
			// one at 5 gets 11.
			s.lastPage = Math.min(end, pageCount() - 1);
		}
		return out;
	}

	public Doc parse(Section s, String sourceFile) {
		return parse(s, sourceFile, null);
	}

	/**
	 * Progress: 0–10 while text pages are read, 10–95 while pictures are found, then 95 for the
	 * rest.
	 */
	public Doc parse(Section s, String sourceFile, IntConsumer progress) {
		IntConsumer bar = progress == null ? (n) -> { } : progress;
		int span = s.lastPage - s.page + 1;
		List<TextBlock> texts = new ArrayList<>();
		for (int p = s.page; p <= s.lastPage; p++) {
			bar.accept((p - s.page) * 10 / span);
			texts.addAll(page(p));
		}
		// Only the section's first page keeps titles; large text on later pages is demoted to a
		// heading.
		for (TextBlock b : texts) if (b.role.equals("title") && b.page != s.page) b.role = "h";

		Doc doc = new Doc();
		doc.kind = "book";
		doc.edition = "plain";
		doc.sourceFile = sourceFile;
		doc.pageFrom = s.page;
		doc.pageTo = s.lastPage;
		doc.title = s.fullTitle();
		// parseInt drops the leading zero, so number "07" gives a label with 7.
		if (!s.number.isEmpty()) {
			Doc.Block label = new Doc.Block("label");
			addText(label, "第" + Integer.parseInt(s.number) + "课");
			label.page = s.page;
			doc.blocks.add(label);
		}
		// Titles are moved to the front; "num" blocks are dropped; all other blocks keep their
		// page order.
		for (TextBlock b : texts) if (b.role.equals("title")) doc.blocks.add(block(b));
		for (TextBlock b : texts) if (!b.role.equals("title") && !b.role.equals("num")) doc.blocks.add(block(b));
		// Empty blocks are removed before pictures are placed, so an image cannot be anchored to a
		// block that will not show.
		doc.blocks.removeIf(b -> b.toks.isEmpty());
		addPictures(doc, s.page, s.lastPage, p -> bar.accept(10 + (p - s.page) * 85 / span));
		bar.accept(95);
		// Captions are moved only after images exist. Boxes come after that, and keepVideoTitles
		// runs last so a moved title can copy its thumbnail's final box flag.
		moveCaptions(doc.blocks);
		addBoxes(doc.blocks, s.page, s.lastPage);
		keepVideoTitles(doc.blocks);
		doc.linksVersion = LINKS;
		JournalParser.capitalizeSentences(doc);
		for (Doc.Block b : doc.blocks)
			for (Doc.Tok t : b.toks)
				if (t.word) doc.gloss.computeIfAbsent(t.w, dict::gloss);
		RefFinder.link(doc);
		return doc;
	}

	/**
	 * Builds the role-tagged blocks of one page. The fallback size applies when the page was
	 * outside the constructor range. Glyphs that are too small, lie off the page, or contain the
	 * dotted-circle placeholder are dropped. Multi-character glyphs are split so each character
	 * keeps its glyph's geometry.
	 */
	private List<TextBlock> page(int pageNo) {
		float[] size = pageSize.getOrDefault(pageNo, new float[] { 504f, 648f });
		List<GlyphChar> chars = new ArrayList<>();
		for (Glyph g : all) {
			if (g.page != pageNo) continue;
			if (g.size < 5.5f) continue;
			if (g.x < -2 || g.x > size[0] + 2 || g.y < 0 || g.y > size[1] + 2) continue;
			if (g.ch.contains("◌")) continue;
			for (int i = 0; i < g.ch.length(); ) {
				// charCount keeps a surrogate pair together as one character.
				int cp = Character.charCount(g.ch.codePointAt(i));
				chars.add(new GlyphChar(g.ch.substring(i, i + cp), g));
				i += cp;
			}
		}
		List<Line> lines = lines(chars);
		// Drops lines within 40 units of the page bottom that hold only digits and spaces.
		lines.removeIf(ln -> ln.first().y > size[1] - 40 && ln.text().matches("[\\d\\s]+"));
		for (Line ln : lines) ln.role = role(ln);
		List<TextBlock> blocks = new ArrayList<>();
		TextBlock cur = null;
		for (Line ln : lines) {
			// A joined line extends the block, and y1 tracks the last line's y. Otherwise a new
			// block is started from the line's first glyph.
			if (cur != null && joins(cur, ln)) {
				cur.lines.add(ln);
				cur.y1 = ln.first().y;
			} else {
				cur = new TextBlock();
				cur.role = ln.role;
				cur.page = pageNo;
				cur.x = ln.first().x;
				cur.y0 = cur.y1 = ln.first().y;
				cur.size = ln.first().size;
				cur.lines.add(ln);
				blocks.add(cur);
			}
		}
		// Chinese only. A "p" block indented 1.3 to 3.2 font sizes to the right of a preceding p,
		// say or h block becomes "ask"; at size 10 that means an indent of 13 to 32 units.
		// Existing ask blocks go through the same step. Each ask block is split after the first
		// line that ends in a question mark or full stop, optionally followed by a bracketed note.
		for (int b = 1; b < blocks.size() && !english; b++) {
			TextBlock prev = blocks.get(b - 1), tb = blocks.get(b);
			if (!tb.role.equals("ask") && (!tb.role.equals("p")
				|| !(prev.role.equals("p") || prev.role.equals("say") || prev.role.equals("h"))
				|| !(tb.x - prev.x > tb.size * 1.3f && tb.x - prev.x < tb.size * 3.2f))) continue;
			tb.role = "ask";
			for (int i = 1; i < tb.lines.size(); i++) {
				String prevText = tb.lines.get(i - 1).text();
				if (!(prevText.endsWith("？") || prevText.endsWith("。") || prevText.endsWith("?")
					|| prevText.matches(".*[？。?]（[^（）]*）$"))) continue;
				TextBlock rest = new TextBlock();
				rest.role = "ask";
				rest.page = tb.page;
				rest.x = tb.x;
				rest.size = tb.size;
				rest.lines.addAll(tb.lines.subList(i, tb.lines.size()));
				tb.lines.subList(i, tb.lines.size()).clear();
				rest.y0 = rest.lines.get(0).first().y;
				rest.y1 = rest.lines.get(rest.lines.size() - 1).first().y;
				tb.y1 = tb.lines.get(tb.lines.size() - 1).first().y;
				// The remainder is inserted right after the block, so the loop visits it next and
				// may split it again.
				blocks.add(b + 1, rest);
				break;
			}
		}
		List<TextBlock> out = new ArrayList<>();
		// A "c" block that starts more than 2 units above the previous block is moved back after
		// the block with the greatest y0 at or above its own y0+2. If there is none, at stays -1
		// and the block goes to the front.
		for (TextBlock b : blocks) {
			TextBlock prev = out.isEmpty() ? null : out.get(out.size() - 1);
			if (b.role.equals("c") && prev != null && b.y0 < prev.y0 - 2) {
				int at = -1;
				float best = -1;
				for (int i = 0; i < out.size(); i++)
					if (out.get(i).y0 <= b.y0 + 2 && out.get(i).y0 >= best) {
						best = out.get(i).y0;
						at = i;
					}
				out.add(at + 1, b);
				continue;
			}
			out.add(b);
		}
		return out;
	}

	/**
	 * Greedy grouping in extraction order. A character joins the current line when it comes from
	 * the same glyph, or when all hold: its y is within 0.45 of the larger size, it starts at most
	 * half a size left of the last glyph, the gap is under 2.5 sizes, and the sizes differ by
	 * under 25%. At size 10, a glyph 3 units lower and 15 units right of the last glyph's right
	 * edge joins.
	 */
	private List<Line> lines(List<GlyphChar> chars) {
		List<Line> out = new ArrayList<>();
		Line cur = null;
		for (GlyphChar c : chars) {
			Glyph g = c.glyph;
			if (cur != null) {
				Glyph last = cur.last();
				boolean same = (last == g)
					|| (Math.abs(g.y - last.y) < Math.max(g.size, last.size) * 0.45f
						&& g.x > last.x - last.size * 0.5f
						&& g.x - last.right() < Math.max(g.size, last.size) * 2.5f
						&& Math.abs(g.size - last.size) < last.size * 0.25f);
				if (same) {
					cur.chars.add(c);
					continue;
				}
			}
			cur = new Line();
			cur.chars.add(c);
			out.add(cur);
		}
		out.removeIf(l -> l.text().isBlank());
		return out;
	}

	/**
	 * Size is the average size of the Han characters, or the first glyph's size when there are
	 * none. The tests run in order, so a large digit-only line is "num" before any size rule
	 * applies. A bold numbered line is "q" only below 13.5, and a non-bold one of size 12 is
	 * "summary".
	 */
	private String role(Line ln) {
		float sum = 0;
		int han = 0;
		for (GlyphChar c : ln.chars)
			if (c.han()) {
				sum += c.glyph.size;
				han++;
			}
		float size = han == 0 ? ln.first().size : sum / han;
		String t = ln.text().trim();
		if (size >= 30 && t.matches("\\d+")) return "num";
		if (english) {
			if (size >= 9.6f && size < 11.5f && (t.startsWith("˙") || ln.first().font.contains("Ornament"))) return "ask";
			if (SAY_EN.matcher(t).find()) return "say";
		} else if (t.startsWith("如果有人说")) return "say";
		if (size >= BIG) return "title";
		if (size >= 13.5f) return "h";
		if (NUMBERED.matcher(t).find() && ln.first().bold()) return "q";
		if (size >= 11.5f) return "summary";
		if (size >= (english ? 9.6f : 9.8f)) return "p";
		return "c";
	}

	/**
	 * A line must share the block's role, except in English where a "p" may follow an "ask". The
	 * vertical step must be 0.8 to 1.85 of the larger size, or 2.0 for title, h and c lines; at
	 * size 10 that is 8 to 18.5 units. A numbered "q" line always starts a new block.
	 */
	private boolean joins(TextBlock b, Line ln) {
		boolean follow = english && b.role.equals("ask") && ln.role.equals("p");
		if ((!ln.role.equals(b.role) && !follow) || ln.role.equals("num")
			|| (english && ln.role.equals("ask"))) return false;
		Line last = b.lines.get(b.lines.size() - 1);
		Glyph g = ln.first();
		if (g.page != b.page) return false;
		float dy = g.y - last.first().y;
		float step = Math.max(g.size, b.size);
		if (dy < step * 0.8f) return false;
		if (dy > step * (ln.role.equals("title") || ln.role.equals("h") || ln.role.equals("c") ? 2.0f : 1.85f)) return false;
		if (ln.role.equals("q") && NUMBERED.matcher(ln.text()).find()) return false;
		float dx = g.x - b.x;
		// Horizontal rule: a follow line needs a positive indent under 1.8 steps. A block that
		// opens with a number accepts an unnumbered hanging indent under 2 steps. All other lines
		// must start between 1.2 steps left and 0.6 steps right of the block.
		if (follow) return dx > 0 && dx < step * 1.8f;
		if (NUMBERED.matcher(b.lines.get(0).text()).find() && !NUMBERED.matcher(ln.text()).find()
			&& dx > 0 && dx < step * 2f) return true;
		return dx > -step * 1.2f && dx < step * 0.6f;
	}

	/**
	 * Maps say to h and ask to p, and sets x1 to the widest glyph right edge. spanLinks gets one
	 * entry per UTF-16 unit, so its indexes line up with the string positions that addText uses.
	 */
	private Doc.Block block(TextBlock b) {
		Doc.Block block = new Doc.Block(switch (b.role) {
			case "say" -> "h";
			case "ask" -> "p";
			default -> b.role;
		});
		block.page = b.page;
		block.y0 = b.y0;
		block.y1 = b.y1;
		block.x0 = block.x1 = b.x;
		block.size = b.size;
		for (Line ln : b.lines) for (GlyphChar c : ln.chars) block.x1 = Math.max(block.x1, c.glyph.x + c.glyph.w);
		StringBuilder full = new StringBuilder();
		List<String> spanLinks = new ArrayList<>();
		for (Line ln : b.lines) for (GlyphChar c : ln.chars) {
			full.append(c.text);
			String u = linkAt(c.glyph);
			for (int n = 0; n < c.text.length(); n++) spanLinks.add(u);
		}
		addText(block, full.toString(), spanLinks.toArray(new String[0]));
		return block;
	}

	private void addText(Doc.Block to, String text) {
		addText(to, text, null);
	}

	/**
	 * Returns the first non-null URL in [from, to), clipped to the array length; a null array
	 * gives null.
	 */
	private static String urlOf(String[] urls, int from, int to) {
		if (urls == null) return null;
		for (int i = from; i < to && i < urls.length; i++) if (urls[i] != null) return urls[i];
		return null;
	}

	/**
	 * Non-Han runs that start with a letter or digit absorb following letters, digits and the
	 * characters in ":.,-–", so "3:16" is one token; any other non-Han character is a token by
	 * itself. Han runs are segmented by the dictionary, and each token takes the first URL over
	 * its span.
	 */
	private void addText(Doc.Block to, String text, String[] urls) {
		List<Doc.Tok> toks = new ArrayList<>();
		for (int i = 0; i < text.length(); ) {
			char c = text.charAt(i);
			if (!Cedict.isHan(c)) {
				int e = i;
				if (Character.isLetterOrDigit(c)) {
					e++;
					while (e < text.length() && !Cedict.isHan(text.charAt(e))
						&& (Character.isLetterOrDigit(text.charAt(e)) || ":.,-–".indexOf(text.charAt(e)) >= 0)) ++e;
				}
				else ++e;
				Doc.Tok punct = new Doc.Tok(text.substring(i, e), "", false);
				punct.url = urlOf(urls, i, e);
				toks.add(punct);
				i = e;
				continue;
			}
			int e = i;
			while (e < text.length() && Cedict.isHan(text.charAt(e))) e++;
			boolean digitFollows = e < text.length() && Character.isDigit(text.charAt(e));
			for (String seg : segmentKeepingBooks(text.substring(i, e), digitFollows)) {
				Doc.Tok han = new Doc.Tok(seg, "", true);
				han.url = urlOf(urls, i, i + seg.length());
				i += seg.length();
				toks.add(han);
			}
		}
		List<Doc.Tok> run = new ArrayList<>();
		// Looping to size inclusive flushes the final run. Each maximal run of word tokens gets
		// pinyin from one pinyinFor call, and non-word tokens end a run.
		for (int i = 0; i <= toks.size(); i++) {
			if (i < toks.size() && toks.get(i).word) {
				run.add(toks.get(i));
				continue;
			}
			if (run.isEmpty()) continue;
			List<String> words = new ArrayList<>();
			for (Doc.Tok t : run) words.add(t.w);
			List<String> pin = dict.pinyinFor(words);
			for (int k = 0; k < run.size(); k++) run.get(k).p = pin.get(k);
			run.clear();
		}
		to.toks.addAll(toks);
	}

	/**
	 * When a digit follows, the last book-name match is found. If it ends the run, the text before
	 * it is segmented and the name is kept as one token. With no match, be stays -1 and plain
	 * segmentation applies.
	 */
	private List<String> segmentKeepingBooks(String run, boolean digitFollows) {
		List<String> out = new ArrayList<>();
		if (digitFollows) {
			Matcher k = BOOK.matcher(run);
			int bs = -1, be = -1;
			while (k.find()) {
				bs = k.start();
				be = k.end();
			}
			if (be == run.length()) {
				if (bs > 0) out.addAll(dict.segment(run.substring(0, bs)));
				out.add(run.substring(bs));
				return out;
			}
		}
		out.addAll(dict.segment(run));
		return out;
	}

	/**
	 * Pictures are found page by page, using a predicate that reports whether a link covers a
	 * region. A page that fails is skipped; the pictures of the other pages are kept.
	 */
	private void addPictures(Doc doc, int first, int last, IntConsumer bar) {
		List<PictureFinder.Picture> found = new ArrayList<>();
		for (int p = first; p <= last; p++) {
			try {
				bar.accept(p);
				found.addAll(PictureFinder.find(pdf, p, p, true,
					(pg, x0, y0, x1, y1) -> linkOver(pg, x0, y0, x1, y1) != null));
			} catch (IOException | RuntimeException ignored) { /* skip this page */ }
		}
		found.sort((a, b) -> a.page != b.page ? Integer.compare(a.page, b.page)
			: Float.compare(a.top, b.top));
		List<Doc.Block> out = doc.blocks;
		for (PictureFinder.Picture pic : found) {
			Doc.Block img = new Doc.Block("img");
			// The name comes from rounded coordinates: page 3, top 120.4, left 56.6 gives
			// "p3-120-57.jpg".
			img.img = "p" + pic.page + "-" + Math.round(pic.top) + "-" + Math.round(pic.left) + ".jpg";
			img.page = pic.page;
			img.y0 = pic.top;
			img.y1 = pic.bottom;
			img.x0 = pic.left;
			img.x1 = pic.right;
			img.url = linkOver(pic);
			// A linked picture under 40 units in either dimension is a thumbnail.
			img.thumb = img.url != null && (pic.bottom - pic.top < 40 || pic.right - pic.left < 40);
			doc.images.put(img.img, pic.jpeg);
			// The image goes before the first text block on its page whose left edge lies within
			// 20 left and 40 right of the picture and whose top lies between 10 above it and 60
			// below its bottom. Failing that, it goes before the first such block lower than the
			// picture's top, and otherwise after the page's blocks.
			int at = -1;
			for (int b = 0; b < out.size() && at < 0; b++) {
				Doc.Block o = out.get(b);
				if (o.page == pic.page && !o.t.equals("img") && !o.t.equals("label") && !o.t.equals("title")
					&& o.x0 >= pic.left - 20 && o.x0 <= pic.right + 40
					&& o.y0 > pic.top - 10 && o.y0 < pic.bottom + 60) at = b;
			}
			for (int b = 0; b < out.size() && at < 0; b++) {
				Doc.Block o = out.get(b);
				if (o.page == pic.page && !o.t.equals("img") && !o.t.equals("label") && !o.t.equals("title")
					&& o.y0 > pic.top) at = b;
			}
			if (at < 0) at = afterPage(out, pic.page);
			out.add(at, img);
		}
	}

	/**
	 * Index just past the last block with a page from 1 to the given page; if no block qualifies,
	 * the list end.
	 */
	private static int afterPage(List<Doc.Block> blocks, int page) {
		int at = blocks.size();
		for (int i = 0; i < blocks.size(); i++)
			if (blocks.get(i).page > 0 && blocks.get(i).page <= page) at = i + 1;
		return at;
	}

	/**
	 * Only "p" blocks whose size is strictly between 9.95 and 10.25 count as captions.
	 */
	private static boolean caption(Doc.Block b) {
		return "p".equals(b.t) && b.size > 9.95f && b.size < 10.25f;
	}

	/**
	 * Distance is the horizontal gap plus the vertical gap, each 0 when they overlap, with the
	 * caption top taken as y0 minus size. Example: image 50..200 × 100..300 and caption x 60..190
	 * with y0 = y1 = 315 and size 10 give ct 305 and distance 5. The nearest non-thumbnail image
	 * on the page under 60 wins.
	 */
	static void moveCaptions(List<Doc.Block> blocks) {
		List<Doc.Block> captions = new ArrayList<>();
		for (Doc.Block b : blocks) if (caption(b)) captions.add(b);
		Set<Doc.Block> placed = Collections.newSetFromMap(new IdentityHashMap<>());
		for (Doc.Block c : captions) {
			float ct = c.y0 - c.size;
			Doc.Block best = null;
			float bestD = 60f;
			for (Doc.Block b : blocks) {
				if (!"img".equals(b.t) || b.thumb || b.page != c.page) continue;
				float d = Math.max(0f, Math.max(b.x0 - c.x1, c.x0 - b.x1))
					+ Math.max(0f, Math.max(b.y0 - c.y1, ct - b.y1));
				if (d < bestD) { bestD = d; best = b; }
			}
			if (best == null) continue;
			blocks.remove(indexOf(blocks, c));
			int b = indexOf(blocks, best);
			while (++b < blocks.size() && placed.contains(blocks.get(b))) ;
			blocks.add(b, c);
			placed.add(c);
		}
	}

	/**
	 * Per page, boxes are taken smallest first so inner frames claim blocks before outer ones.
	 * Text blocks use y0 minus size as their top. A box holding a thumbnail or no text only
	 * reserves its blocks and is not marked. boxNo counts marked boxes across the whole section,
	 * starting at 1.
	 */
	private void addBoxes(List<Doc.Block> blocks, int first, int last) {
		int boxNo = 0;
		for (int p = first; p <= last; p++) {
			List<BoxFinder.Box> boxes;
			try {
				boxes = new ArrayList<>(BoxFinder.find(pdf.getPage(p - 1)));
			} catch (IOException | RuntimeException e) {
				continue;
			}
			boxes.sort((a, b) -> Float.compare(a.area(), b.area()));
			Set<Doc.Block> taken = Collections.newSetFromMap(new IdentityHashMap<>());
			for (BoxFinder.Box box : boxes) {
				List<Doc.Block> members = new ArrayList<>();
				boolean hasThumb = false, text = false;
				for (Doc.Block b : blocks) {
					if (b.page != p || taken.contains(b) || "label".equals(b.t) || "title".equals(b.t)) continue;
					boolean image = "img".equals(b.t);
					if (!box.holds(b.x0, image ? b.y0 : b.y0 - b.size, b.x1, b.y1)) continue;
					members.add(b);
					if (b.thumb) hasThumb = true;
					if (!image) text = true;
				}
				if (hasThumb || !text) { taken.addAll(members); continue; }
				// Pulls in a single-line block of size 10.8 to 11.5 whose y0 lies up to 25 units
				// above the box top and horizontally inside it within 3 units. It is inserted
				// before the first text member within 30 units of its left edge, or at the front.
				for (Doc.Block b : new ArrayList<>(blocks)) {
					if (b.page != p || taken.contains(b) || members.contains(b) || "img".equals(b.t)
						|| "label".equals(b.t) || "title".equals(b.t)) continue;
					if (!(b.size < 10.8f || b.size > 11.5f) && !(b.y1 - b.y0 > 2) && !(b.y0 > box.top)
						&& !(box.top - b.y0 > 25) && !(b.x0 < box.left - 3) && !(b.x1 > box.right + 3)) {
						int k = 0;
						for (; k < members.size(); k++)
							if (!"img".equals(members.get(k).t) && Math.abs(members.get(k).x0 - b.x0) < 30) break;
						if (k == members.size()) k = 0;
						members.add(k, b);
					}
				}
				taken.addAll(members);
				++boxNo;
				int at = indexOf(blocks, members.get(0));
				blocks.removeAll(members);
				// A box at least 80% of the page width is moved up to the first block on the page
				// whose top is at or below box.top minus 3, when that is earlier.
				if (box.right - box.left >= pdf.getPage(p - 1).getCropBox().getWidth() * 0.8f) {
					for (int o = 0; o < blocks.size(); o++) {
						Doc.Block b = blocks.get(o);
						if (b.page != p || "label".equals(b.t) || "title".equals(b.t)) continue;
						float top = "img".equals(b.t) ? b.y0 : b.y0 - b.size;
						if (top >= box.top - 3) { at = Math.min(at, o); break; }
					}
				}
				at = Math.min(at, blocks.size());
				blocks.addAll(at, members);
				for (Doc.Block b : members) {
					b.box = true;
					b.boxNo = boxNo;
				}
			}
		}
	}

	private String linkOver(PictureFinder.Picture pic) {
		return linkOver(pic.page, pic.left, pic.top, pic.right, pic.bottom);
	}

	/**
	 * Picks the link covering the largest fraction of the region above one half; area is floored
	 * at 1. Example: a 100×100 region overlapped 80×80 gives 0.64 and that link is chosen.
	 */
	private String linkOver(int page, float x0, float y0, float x1, float y1) {
		List<Link> ls = links.get(page);
		if (ls == null) return null;
		String best = null;
		float area = Math.max(1, (x1 - x0) * (y1 - y0)), bestFrac = 0.5f;
		for (Link l : ls) {
			float ax = Math.min(l.right, x1) - Math.max(l.left, x0);
			float ay = Math.min(l.bottom, y1) - Math.max(l.top, y0);
			if (ax <= 0 || ay <= 0) continue;
			float frac = ax * ay / area;
			if (frac > bestFrac) { bestFrac = frac; best = l.url; }
		}
		return best;
	}

	/**
	 * Copies links from `from` onto `doc`. Images are matched by file name. Text blocks are
	 * matched in order by exact text from a forward cursor; when no match is found, the cursor is
	 * restored so later blocks can still match. URLs are spread per character, then re-read per
	 * token of doc's block. The count covers linked tokens, linked images and inserted thumbnails.
	 */
	public static int addLinks(Doc doc, Doc from) {
		Map<Doc.Block, Doc.Block> pairs = new IdentityHashMap<>();
		int n = 0;
		for (int i = 0, j = 0; i < doc.blocks.size(); i++) {
			Doc.Block b = doc.blocks.get(i);
			if ("img".equals(b.t)) {
				for (Doc.Block o : from.blocks)
					if ("img".equals(o.t) && b.img != null && b.img.equals(o.img)) {
						b.url = o.url;
						b.thumb = o.thumb;
						if (o.url != null) ++n;
						break;
					}
				continue;
			}
			String text = b.text();
			if (text.isEmpty()) continue;
			Doc.Block peer = null;
			int scan = j;
			while (j < from.blocks.size() && peer == null) {
				if (!"img".equals(from.blocks.get(j).t) && from.blocks.get(j).text().equals(text)) {
					peer = from.blocks.get(j);
					scan = j + 1;
				}
				++j;
			}
			j = scan;
			if (peer == null) continue;
			pairs.put(peer, b);
			String[] urls = new String[text.length()];
			for (int t = 0, at = 0; t < peer.toks.size(); at += peer.toks.get(t++).w.length())
				for (int k = 0; k < peer.toks.get(t).w.length(); k++) urls[at + k] = peer.toks.get(t).url;
			for (int t = 0, at = 0; t < b.toks.size(); at += b.toks.get(t++).w.length()) {
				Doc.Tok tok = b.toks.get(t);
				tok.url = urlOf(urls, at, at + tok.w.length());
				if (tok.url != null) ++n;
			}
		}
		Set<String> placed = new HashSet<>();
		for (Doc.Block b : doc.blocks) if (b.img != null) placed.add(b.img);
		// A thumbnail missing from doc is inserted before doc's counterpart of the block that
		// follows it in `from`, and takes that block's box flag.
		for (int i = 0; i + 1 < from.blocks.size(); i++) {
			Doc.Block pic = from.blocks.get(i);
			if (!pic.thumb || placed.contains(pic.img) || from.images.get(pic.img) == null) continue;
			Doc.Block peer = pairs.get(from.blocks.get(i + 1));
			int at = peer == null ? -1 : indexOf(doc.blocks, peer);
			if (at < 0) continue;
			Doc.Block b = new Doc.Block("img");
			b.img = pic.img;
			b.url = pic.url;
			b.thumb = true;
			b.box = peer.box;
			doc.blocks.add(at, b);
			doc.images.put(pic.img, from.images.get(pic.img));
			++n;
		}
		keepVideoTitles(doc.blocks);
		doc.linksVersion = LINKS;
		return n;
	}

	/**
	 * Moves the first "c" block holding a token with a linked thumbnail's URL to just after that
	 * thumbnail. It also takes the thumbnail's box flag.
	 */
	static void keepVideoTitles(List<Doc.Block> blocks) {
		for (int i = 0; i < blocks.size(); i++) {
			Doc.Block img = blocks.get(i);
			if (!"img".equals(img.t) || !img.thumb || img.url == null) continue;
			int at = -1;
			for (int j = 0; j < blocks.size() && at < 0; j++) {
				Doc.Block b = blocks.get(j);
				if (j == i || !"c".equals(b.t)) continue;
				for (Doc.Tok t : b.toks) if (img.url.equals(t.url)) { at = j; break; }
			}
			if (at < 0 || at == i + 1) continue;
			Doc.Block title = blocks.remove(at);
			// Removing a block that sits before the thumbnail shifts the thumbnail down one place,
			// so i is adjusted.
			if (at < i) --i;
			title.box = img.box;
			blocks.add(i + 1, title);
		}
	}

	private static int indexOf(List<Doc.Block> blocks, Doc.Block b) {
		for (int i = 0; i < blocks.size(); i++) if (blocks.get(i) == b) return i;
		return -1;
	}

	/**
	 * Reparses the whole file and returns the section that starts at were.pageFrom, or null if
	 * there is none; the PDF is closed afterwards.
	 */
	public static Doc reread(File file, Doc were, Cedict dict) throws IOException {
		try (PDDocument pdf = PDDocument.load(file)) {
			BookParser parser = new BookParser(pdf, dict);
			for (BookParser.Section s : parser.sections())
				if (s.page == were.pageFrom) return parser.parse(s, file.getName());
		}
		return null;
	}

	/**
	 * Lists role, text and position of every non-num page block that has a letter or digit.
	 * English blocks are read with inter-word spaces.
	 */
	static List<Placed> placed(PDDocument pdf, int from, int to, boolean english) throws IOException {
		BookParser book = new BookParser(pdf, null, from, to, english);
		List<Placed> out = new ArrayList<>();
		for (int i = from; i <= to; i++)
			for (TextBlock b : book.page(i))
				if (!b.role.equals("num")) {
					String text = english ? engText(b) : b.text();
					if (text.codePoints().anyMatch(Character::isLetterOrDigit))
						out.add(new Placed(b.role, text, b.page, b.x, b.y0));
				}
		return out;
	}

	/**
	 * Drops ornament and dingbat glyphs, then takes the median gap between neighbouring glyphs
	 * (the upper one for even counts). A space goes where a gap exceeds that median plus 12% of
	 * the size; median 0.5 at size 10 needs more than 1.7. NFKC folds full-width forms, and a lone
	 * leading "(" is removed.
	 */
	private static String spaced(Line ln) {
		List<GlyphChar> glyphs = new ArrayList<>(ln.chars);
		glyphs.removeIf(c -> c.glyph.font.contains("Ornament")
			|| c.glyph.font.contains("Zapf") || c.glyph.font.contains("Dingbat"));
		List<Float> gaps = new ArrayList<>();
		for (int i = 1; i < glyphs.size(); i++)
			if (glyphs.get(i).glyph != glyphs.get(i - 1).glyph)
				gaps.add(glyphs.get(i).glyph.x - glyphs.get(i - 1).glyph.right());
		Collections.sort(gaps);
		float median = gaps.isEmpty() ? 0 : Math.max(0, gaps.get(gaps.size() / 2));
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < glyphs.size(); i++) {
			GlyphChar c = glyphs.get(i);
			if (i > 0 && c.glyph != glyphs.get(i - 1).glyph
				&& c.glyph.x - glyphs.get(i - 1).glyph.right() > c.glyph.size * 0.12f + median) text.append(' ');
			text.append(c.text);
		}
		String normal = Normalizer.normalize(text.toString(), Normalizer.Form.NFKC).trim();
		return normal.startsWith("(") && !normal.contains(")") ? normal.substring(1).trim() : normal;
	}

	private static String engText(TextBlock b) {
		StringBuilder out = new StringBuilder();
		for (Line ln : b.lines) {
			String text = spaced(ln);
			if (text.isEmpty())
				continue;
			if (out.length() == 0) {
				out.append(text);
				continue;
			}
			char last = out.charAt(out.length() - 1), first = text.charAt(0);
			// "exam-" followed by "ple" becomes "example". Em dashes join without a space, and
			// other lines join with one space.
			if (last == '-' && out.length() > 1
				&& Character.isLetter(out.charAt(out.length() - 2)) && Character.isLowerCase(first))
				out.setLength(out.length() - 1);
			else if (last != '—' && first != '—')
				out.append(' ');
			out.append(text);
		}
		return out.toString().replaceAll("\\s+", " ").trim();
	}

	/**
	 * Replaces the language marker case-insensitively; gives null when the name lacks it.
	 */
	public static String englishNameFor(String name) {
		return name != null && name.toUpperCase().contains("_CHS")
			? name.replaceAll("(?i)_CHS", "_E") : null;
	}

	/**
	 * Returns one English string per zhDoc block, left null when unmatched; an English PDF that is
	 * too short gives all nulls. Repeated Chinese texts queue their matches: each earlier
	 * occurrence polls the next one, and the last is only peeked so later repeats reuse it. Labels
	 * become "Lesson " plus their digits.
	 */
	public static String[] englishFor(Doc zhDoc, File zhPdf, File enPdf)
		throws IOException {
		List<Placed> k, e;
		try (PDDocument zh = PDDocument.load(zhPdf)) {
			k = placed(zh, zhDoc.pageFrom, zhDoc.pageTo, false);
		}
		try (PDDocument en = PDDocument.load(enPdf)) {
			if (en.getNumberOfPages() < zhDoc.pageTo) return new String[zhDoc.blocks.size()];
			e = placed(en, zhDoc.pageFrom, zhDoc.pageTo, true);
		}
		String[] matched = pair(k, e), out = new String[zhDoc.blocks.size()];
		Map<String, ArrayDeque<String>> target = new HashMap<>();
		for (int i = 0; i < k.size(); i++)
			if (matched[i] != null) target.computeIfAbsent(norm(k.get(i).text), x -> new ArrayDeque<>())
				.add(matched[i]);
		for (int i = 0; i < zhDoc.blocks.size(); i++) {
			Doc.Block b = zhDoc.blocks.get(i);
			if (b.t.equals("img")) continue;
			StringBuilder visible = new StringBuilder();
			for (Doc.Tok t : b.toks) visible.append(t.w);
			if (b.t.equals("label")) {
				String digits = visible.toString().replaceAll("\\D", "");
				if (!digits.isEmpty()) out[i] = "Lesson " + digits;
				continue;
			}
			ArrayDeque<String> spread = target.get(norm(visible.toString()));
			if (spread != null && !spread.isEmpty()) out[i] = spread.size() > 1 ? spread.poll() : spread.peek();
		}
		return out;
	}

	private static String norm(String s) {
		return s.replaceAll("\\s+", "").toLowerCase();
	}

	/**
	 * Collapses roles into comparison classes: say counts as H, and ask and p fall to P.
	 */
	private static char kind(String role) {
		return switch (role) {
		case "q" -> 'Q';
		case "title" -> 'T';
		case "h", "say" -> 'H';
		case "summary" -> 'S';
		case "c" -> 'C';
		default -> 'P';
		};
	}

	// Aligns the Chinese and English block lists by dynamic programming over 1:1, 1:0, 0:1 and small n:m moves.
	private static String[] pair(List<Placed> k, List<Placed> e) {
		// dp[i][j] is the cheapest alignment of the first i Chinese and first j English blocks,
		// and back records the move that reached it. Forward relaxation in row-major order works
		// because every move increases i or j.
		int m = k.size(), n = e.size();
		double[][] dp = new double[m + 1][n + 1];
		int[][] back = new int[m + 1][n + 1];
		for (double[] row : dp) Arrays.fill(row, Double.MAX_VALUE);
		dp[0][0] = 0;
		int[][] moves = { { 1, 1 }, { 1, 0 }, { 0, 1 }, { 1, 2 }, { 2, 1 }, { 1, 3 }, { 3, 1 } };
		for (int i = 0; i <= m; i++)
			for (int j = 0; j <= n; j++) {
				if (dp[i][j] == Double.MAX_VALUE) continue;
				for (int move = 0; move < moves.length; move++) {
					int nextK = i + moves[move][0], nextE = j + moves[move][1];
					if (nextK > m || nextE > n) continue;
					double cost = dp[i][j] + cost(k.subList(i, nextK), e.subList(j, nextE));
					if (cost < dp[nextK][nextE]) {
						dp[nextK][nextE] = cost;
						back[nextK][nextE] = move;
					}
				}
			}
		// Backtracking assigns text only on moves that consume both sides: the English texts of
		// the group are joined with spaces and given to each Chinese block in it.
		String[] shown = new String[m];
		for (int i = m, j = n; i > 0 || j > 0; ) {
			int move = back[i][j], prevK = i - moves[move][0], prevE = j - moves[move][1];
			if (prevK < i && prevE < j) {
				StringBuilder merged = new StringBuilder();
				for (Placed p : e.subList(prevE, j)) merged.append(merged.length() > 0 ? " " : "").append(p.text);
				for (int col = prevK; col < i; col++) shown[col] = merged.toString();
			}
			i = prevK;
			j = prevE;
		}
		return shown;
	}

	/**
	 * A skip costs 2 per block, and a group spanning pages costs 1e6. Each block beyond a pair
	 * costs 1. A role mismatch costs 1.5 within P, S and Q and 3 otherwise. Equal leading numbers
	 * subtract 1.5, unequal ones add 4, and a number on one side only adds 1. Position penalties
	 * are capped at 3 and 2.
	 */
	private static double cost(List<Placed> k, List<Placed> e) {
		if (k.isEmpty() || e.isEmpty()) return SKIP * (k.size() + e.size());
		Placed a = k.get(0), b = e.get(0);
		for (Placed p : k) if (p.page != a.page) return 1e6;
		for (Placed p : e) if (p.page != a.page) return 1e6;
		double c = 1.0 * (k.size() + e.size() - 2);
		char ka = kind(a.role), kb = kind(b.role);
		if (ka != kb) c += "PSQ".indexOf(ka) >= 0 && "PSQ".indexOf(kb) >= 0 ? 1.5 : 3.0;
		Matcher na = LEAD_NUMBER.matcher(a.text), nb = LEAD_NUMBER.matcher(b.text);
		boolean ha = na.find(), hb = nb.find();
		if (ha && hb)
			c += na.group(1).equals(nb.group(1)) ? -1.5 : 4.0;
		else if (ha != hb) c += 1;
		c += Math.min(3.0, Math.abs(a.y0 - b.y0) / 60) + Math.min(2.0, Math.abs(a.x - b.x) / 40);
		int hanLength = 0, latinLength = 0;
		for (Placed p : k) for (char ch : p.text.toCharArray()) if (!Character.isWhitespace(ch)) ++hanLength;
		for (Placed p : e) for (char ch : p.text.toCharArray()) if (Character.isLetterOrDigit(ch)) ++latinLength;
		// Expects about 2.7 English letters per Chinese character: 10 characters against 28
		// letters give |log(32/32.4)| × 0.7 ≈ 0.009.
		c += Math.abs(Math.log((latinLength + 4.0) / ((hanLength + 2.0) * 2.7))) * 0.7;
		return c;
	}

	public static boolean isChinese(File f) {
		String name = f.getName().toUpperCase();
		return name.endsWith(".PDF") && name.contains("_CHS");
	}

	/**
	 * lastPage is filled in by sections(); number is two digits or empty.
	 */
	public static final class Section {
		public int lastPage;
		public final int page;
		public final String number;
		public final String title;

		Section(int page, String number, String title) {
			this.page = page;
			this.number = number;
			this.title = title;
		}

		public String fullTitle() {
			return number.isEmpty() ? title
				: "第" + Integer.parseInt(number) + "课 " + title;
		}

		@Override public String toString() {
			return fullTitle();
		}
	}

	static final class Placed {
		final String role;
		final String text;
		final int page;
		final float x;
		final float y0;

		Placed(String role, String text, int page, float x, float y0) {
			this.role = role;
			this.text = text;
			this.page = page;
			this.x = x;
			this.y0 = y0;
		}
	}

	/**
	 * A Line is always created with one character, so first() and last() never see an empty list.
	 */
	private static final class Line {
		String role;
		final List<GlyphChar> chars = new ArrayList<>();

		Glyph first() {
			return chars.get(0).glyph;
		}

		Glyph last() {
			return chars.get(chars.size() - 1).glyph;
		}

		String text() {
			StringBuilder out = new StringBuilder();
			for (GlyphChar c : chars) out.append(c.text);
			return out.toString();
		}
	}

	private static final class GlyphChar {
		final String text;
		final Glyph glyph;

		GlyphChar(String text, Glyph glyph) {
			this.text = text;
			this.glyph = glyph;
		}

		/**
		 * Tests only the first UTF-16 unit of the character.
		 */
		boolean han() {
			return Cedict.isHan(text.charAt(0));
		}
	}

	/**
	 * y0 and y1 are the first glyph's y of the block's first and last lines.
	 */
	private static final class TextBlock {
		int page;
		String role;
		float size;
		float x;
		float y0;
		float y1;
		final List<Line> lines = new ArrayList<>();

		String text() {
			StringBuilder out = new StringBuilder();
			for (Line ln : lines) out.append(ln.text());
			return out.toString();
		}
	}

}
