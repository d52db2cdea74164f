/*
 * Test helper: writes a small Chinese study journal, w_CHS_202403.pdf, and its English edition,
 * w_E_202403.pdf, laid out as /work/shared/fixtures/journal.md says the parsers read them. Each has
 * a cover (the Chinese one with a picture), two study articles (pages 2-3 and 4) and a back page.
 */
package com.lanvilor.chinesejournal;

import com.tom_roush.pdfbox.pdmodel.font.PDType0Font;

import java.io.File;
import java.io.IOException;

/**
 * Static builder of the two journal PDFs; the private constructor keeps it from being
 * instantiated.
 */
final class JournalPdfs {
    private JournalPdfs() {}

    /**
     * Shared names, so tests can find or compare the written files without repeating the strings.
     */
    static final String CHINESE = "w_CHS_202403.pdf", ENGLISH = "w_E_202403.pdf";
    /**
     * Title of the first Chinese article, kept here so tests can compare what is parsed against
     * it.
     */
    static final String TITLE = "上帝的王国必定来临";

    /** The Chinese journal: body in a serif face at 10 pt, labels and numbers in sans. */
    static File chinese(File dir) throws IOException {
        // 595.28 x 841.89 pt is the ISO A4 page size.
        TestPdf pdf = new TestPdf(595.28f, 841.89f);
        // All four faces come from the same font file and differ only in the name given as the
        // second argument.
        PDType0Font serif = pdf.font(TestPdf.UMING, "SongBody"), kai = pdf.font(TestPdf.UMING, "KaiTheme"),
                bold = pdf.font(TestPdf.UMING, "HeiBold"), sans = pdf.font(TestPdf.UMING, "HeiRegular");
        // Zh draws with serif, bold and sans and keeps the running y; kai is used directly for the
        // theme lines.
        Zh zh = new Zh(pdf, serif, bold, sans);
        // Cover page: edition label, month line, a picture, and a right-hand footer whose text
        // ends in page number 1.
        pdf.page().text(bold, 14, 60, 70, "学习版").text(sans, 10, 60, 90, "2024年3月")
                .picture(100, 200, 300, 300).text(sans, 8, 475, 814, "2024年3月1");
        // head() starts a new page, so each article opens on its own page, here page 2.
        zh.head("2024年5月6-12日", "唱诗第95首", "光明越来越亮", TITLE);
        pdf.text(kai, 10.5f, 60, 166, "“愿你的王国降临。”——马太福音6:10");
        // Focus label in bold, then its sentence in sans at 9 pt, ending at y 207.
        pdf.text(bold, 10, 60, 192, "中心思想").text(sans, 9, 60, 207, "圣经的预言让我们看出，上帝的王国会为人类带来和平。");
        // Paragraphs start below the focus. Each p adds 36 and each h adds 24, so paragraphs 1 and
        // 2 sit at 237 and 273, the heading at 309 and paragraph 3 at 333.
        zh.y = 237;
        zh.p("1", "耶稣教导门徒祷告时，要他们求上帝的王国降临。（马太福音6:10）这个王国", "是耶稣最常谈论的话题。");
        zh.p("2", "上帝爱世人，甚至赐下他的独生子。（约翰福音3:16）圣经说这个王国是一个", "真实的政府，它会取代人类的一切政府。（但以理书2:44）");
        zh.h("王国会为人类做什么？");
        zh.p("3", "圣经预告，上帝会与人同住，擦去他们的一切眼泪。（启示录21:3，4）到时，", "再也没有悲伤、痛苦和死亡。");
        // Questions use fixed y near the page foot, not zh.y; q returns the Zh so the calls chain.
        zh.q(720, "1．", "耶稣教导门徒为什么事祷告？").q(733, "2．", "上帝的王国是一个怎样的政府？");
        // Left-hand footer whose text begins with the page number 2.
        pdf.text(sans, 8, 60, 814, "2守望台");
        // Page 3 continues the same article without a new head.
        pdf.page();
        zh.y = 95;
        zh.p("4", "耶稣说，王国的好消息会传遍普天之下，然后末日就会来到。（马太福音24:14）", "这个预言正在应验。");
        // A picture and its sans caption, which refers back to paragraph 4.
        pdf.picture(120, 150, 200, 150).text(sans, 9, 120, 320, "一个年轻人正在向邻居传讲王国的好消息。（见第4段）");
        // Jumps below the caption at 320 before the next heading.
        zh.y = 360;
        zh.h("我们现在应该怎样做？");
        zh.p("5", "所以，我们要继续把王国放在生活的第一位。（马太福音6:33）这样，上帝就会", "照顾我们的需要。");
        // A question numbered for two paragraphs; q widens the gap for the longer number.
        zh.q(740, "3-4．", "上帝的王国会为人类带来什么幸福？").q(753, "5．", "我们应该把什么放在生活的第一位？");
        // Right-hand footer at x 475 with page number 3.
        pdf.text(sans, 8, 475, 814, "2024年3月3");
        zh.head("2024年5月13-19日", "唱诗第28首", "谦卑的心", "向耶稣学习谦卑");
        pdf.text(kai, 10.5f, 60, 166, "“我给你们立了榜样。”——约翰福音13:15");
        // This article has no focus block, so its paragraphs start higher, at 200.
        zh.y = 200;
        zh.p("1", "耶稣是上帝的儿子，却甘愿为门徒洗脚。（约翰福音13:5）他这样做，是要给", "门徒立下榜样。");
        zh.p("2", "使徒保罗劝基督徒要谦卑，不要只顾自己的事。（腓立比书2:3，4）请看看封面", "的图片，你能看出图中的人怎样表现谦卑吗？");
        zh.q(740, "1．", "耶稣怎样给门徒立下谦卑的榜样？").q(753, "2．", "封面图片中的人怎样表现谦卑？");
        pdf.text(sans, 8, 60, 814, "4守望台");
        // Back page 5 with the letters heading, an ISSN line and the right-hand footer.
        pdf.page().text(bold, 14, 60, 50, "读者来信").text(sans, 9, 60, 80, "欢迎读者来信。本期内容仅为测试用的样本。")
                .text(sans, 8, 60, 760, "ISSN 0000-0000").text(sans, 8, 475, 814, "2024年3月5");
        // Saves into dir under CHINESE and returns the File that save gives back.
        return pdf.save(new File(dir, CHINESE));
    }

    /** Draws the Chinese articles' parts one below the other from y. */
    private static final class Zh {
        final TestPdf pdf;
        final PDType0Font serif, bold, sans;
        /**
         * Baseline of the next paragraph or heading; callers set it before a run, and p and h
         * advance it.
         */
        float y;
        Zh(TestPdf pdf, PDType0Font serif, PDType0Font bold, PDType0Font sans) {
            this.pdf = pdf; this.serif = serif; this.bold = bold; this.sans = sans;
        }
        /** A new page with an article's date, song and title. */
        void head(String date, String song, String songTitle, String title) throws IOException {
            // Draws date, song, song title and article title at fixed y on a new page; y is left
            // to the caller.
            pdf.page().text(bold, 11, 60, 60, date).text(bold, 10, 60, 82, song).text(sans, 9, 60, 96, songTitle)
                    .text(bold, 22, 60, 138, title);
        }
        /**
         * The bold number sits at x 60 and the first line at 72, past it. The second line is at
         * 60, 16 pt lower, and y then moves down 36.
         */
        void p(String n, String first, String second) throws IOException {
            pdf.text(bold, 8, 60, y, n).text(serif, 10, 72, y, first).text(serif, 10, 60, y + 16, second);
            y += 36;
        }
        /**
         * A bold 11 pt heading, after which y moves down 24.
         */
        void h(String text) throws IOException {
            pdf.text(bold, 11, 60, y, text);
            y += 24;
        }
        Zh q(float at, String n, String text) throws IOException {
            // The text's x grows with the number's length: "1．" of 2 chars gives 76, and "3-4．" of
            // 4 chars gives 92.
            pdf.text(bold, 9, 60, at, n).text(sans, 9, 60 + 16 + 8 * (n.length() - 2), at, text);
            return this;
        }
    }

    /** The English edition: Mulberry body at 10 pt, Knoll questions, DemiBold numbers and headings. */
    static File english(File dir) throws IOException {
        // Same page size and the same five pages as the Chinese edition: cover, article one on
        // pages 2–3, article two on 4, back page.
        TestPdf pdf = new TestPdf(595.28f, 841.89f);
        En en = new En(pdf);
        // The cover text sits at x 200, the left edge of the English body column.
        pdf.page().text(en.sans, 14, 200, 70, "STUDY EDITION").text(en.sans, 10, 200, 90, "MARCH 2024");
        // The last two arguments are the focus varargs, drawn 11 pt apart in the side column.
        en.head("MAY 6-12, 2024", "God's Kingdom Will Surely Come", "\u201cLet your Kingdom come.\u201d\u2014MATT. 6:10.",
                "SONG 95", "The Light Gets Brighter", "Bible prophecy shows that God's", "Kingdom will bring peace.");
        // A three-line paragraph, which moves y by 13 × 3 + 4 = 43.
        en.p("1", "When Jesus taught his disciples to pray, he told them to ask for",
                "God's Kingdom to come. (Matt. 6:10) That Kingdom was the subject",
                "Jesus spoke about most.");
        en.p("2", "God loved the world so much that he gave his only-begotten Son.",
                "(John 3:16) The Bible says that this Kingdom is a real government",
                "that will replace all human governments. (Dan. 2:44)");
        en.h("WHAT WILL THE KINGDOM DO FOR MANKIND?");
        en.p("3", "The Bible foretells that God will reside with people and wipe out",
                "every tear from their eyes. (Rev. 21:3, 4) Then there will be no",
                "more mourning, pain, or death.");
        // English questions at fixed y 700 and 713, 13 pt apart.
        en.q(700, "1.", "What did Jesus teach his disciples to pray for?")
                .q(713, "2.", "What kind of government is God's Kingdom?");
        // Page 3 has no head, so y is reset to 80 by hand.
        pdf.page();
        en.y = 80;
        en.p("4", "Jesus said that the good news of the Kingdom would be preached",
                "in all the inhabited earth and that then the end would come.",
                "(Matt. 24:14) This prophecy is being fulfilled.");
        en.h("WHAT SHOULD WE DO NOW?");
        en.p("5", "So let us keep seeking the Kingdom first in our life. (Matt. 6:33)",
                "If we do, God will care for our needs.");
        en.q(730, "3-4.", "What blessings will God's Kingdom bring to mankind?")
                .q(743, "5.", "What should we put first in our life?");
        // head() resets y to 192 for the second article on page 4.
        en.head("MAY 13-19, 2024", "Learn Humility From Jesus", "\u201cI set the pattern for you.\u201d\u2014JOHN 13:15.",
                "SONG 28", "A Humble Heart", "Jesus was humble throughout", "his life on earth.");
        en.p("1", "Jesus was God's Son, yet he was willing to wash the feet of his",
                "disciples. (John 13:5) He did this to set an example for them.");
        en.p("2", "The apostle Paul urged Christians to be humble and not to look",
                "out only for their own interests. (Phil. 2:3, 4) Look at the",
                "picture on the cover. Can you see how the people show humility?");
        en.q(730, "1.", "How did Jesus set an example of humility for his disciples?")
                .q(743, "2.", "How do the people on the cover show humility?");
        // Back page whose heading uses the bold sans face held in en.title.
        pdf.page().text(en.title, 24, 200, 80, "Letters").text(en.sans, 9, 200, 110, "Readers are welcome to write in.");
        return pdf.save(new File(dir, ENGLISH));
    }

    /** Draws the English articles' parts one below the other from y. */
    private static final class En {
        final TestPdf pdf;
        /**
         * sans and title are loaded with a null name; the other faces each get their own name, so
         * body, numbers, questions and headings differ by name.
         */
        final PDType0Font sans, title, theme, body, number, knoll, knollMedium, heading;
        float y;
        /**
         * Each face is loaded into this pdf, so an En draws only into the document it was made
         * with.
         */
        En(TestPdf pdf) throws IOException {
            this.pdf = pdf;
            String dv = TestPdf.DEJAVU;
            sans = pdf.font(dv + "DejaVuSans.ttf", null);
            title = pdf.font(dv + "DejaVuSans-Bold.ttf", null);
            theme = pdf.font(dv + "DejaVuSerif-Italic.ttf", null);
            body = pdf.font(dv + "DejaVuSerif.ttf", "MulberryDV-Regular");
            number = pdf.font(dv + "DejaVuSerif-Bold.ttf", "MulberryDV-DemiBold");
            knoll = pdf.font(dv + "DejaVuSans.ttf", "KnollDV-Regular");
            knollMedium = pdf.font(dv + "DejaVuSans-Bold.ttf", "KnollDV-Medium");
            heading = pdf.font(dv + "DejaVuSans-Bold.ttf", "SansDV-DemiBold");
        }
        /** A title page: date, title, theme, and the side column with the song and the focus. */
        void head(String date, String titleText, String themeText, String song, String songTitle,
                  String... focus) throws IOException {
            // The side column at x 40 holds the song, the song title, the FOCUS label, and then
            // the focus lines from 238.
            pdf.page().text(sans, 9, 200, 60, date).text(title, 24, 200, 100, titleText)
                    .text(theme, 10, 200, 158, themeText)
                    .text(knollMedium, 9, 40, 192, song).text(knoll, 9, 40, 204, songTitle)
                    .text(knollMedium, 9, 40, 226, "FOCUS");
            // Focus lines are 11 pt apart, so two lines land at 238 and 249.
            for (int i = 0; i < focus.length; i++) pdf.text(knoll, 9, 40, 238 + 11 * i, focus[i]);
            // The body starts at 192, level with the song line in the side column.
            y = 192;
        }
        void p(String n, String... lines) throws IOException {
            // Paragraph number in 7 pt bold serif at the column edge, x 200.
            pdf.text(number, 7, 200, y, n);
            // The first line is indented to 209, past the number; later lines sit at 200, 13 pt
            // apart.
            for (int i = 0; i < lines.length; i++) pdf.text(body, 10, i == 0 ? 209 : 200, y + 13 * i, lines[i]);
            // 4 pt of extra gap after each paragraph: two lines move y by 30, three by 43.
            y += 13 * lines.length + 4;
        }
        void h(String text) throws IOException {
            // Drawn 4 pt below y, which leaves 19 pt before the next paragraph.
            pdf.text(heading, 9, 200, y + 4, text);
            y += 23;
        }
        En q(float at, String n, String text) throws IOException {
            // The question text starts 6 pt per character of the number past 200: "1." gives 212,
            // and "3-4." gives 224.
            pdf.text(knollMedium, 8.5f, 200, at, n).text(knoll, 8.5f, 200 + 6 * n.length(), at, text);
            return this;
        }
    }
}
