/*
 * Test PDFs of the lesson book (../shared/fixtures/book.md): lff_CHS.pdf and its English twin
 * lff_E.pdf, each a cover, one lesson page and a back page of 504 x 648 pt, laid out from one list.
 * The lesson has its number, title, two paragraphs (refs John 3:16 and Obadiah 15, a jw.org video
 * link over the second), a heading, a question and a summary, the Chinese summary in a framed box.
 */
package com.lanvilor.chinesejournal;

import com.tom_roush.pdfbox.pdmodel.font.PDType0Font;

import java.io.File;
import java.io.IOException;

final class BookPdfs {
    private BookPdfs() {}

    static final String VIDEO = "https://www.jw.org/finder?wtlocale=CHS&docid=1011_VIDEO";

    /** font (n number, t text, b bold), size, y, Chinese, English. */
    private static final Object[][] LESSON = {
        {"n", 36f, 80f, "01", "01"},
        {"t", 22f, 120f, "快乐的生活", "A Happy Life"},
        {"t", 10.5f, 160f, "上帝爱世人，约翰福音3:16说明了这一点。", "God loves mankind, as John 3:16 shows."},
        {"t", 10.5f, 176f, "俄巴底亚书15也值得读。", "Obadiah 15 is worth reading too."},
        {"t", 15f, 210f, "上帝的爱", "God's Love"},
        {"t", 10.5f, 240f, "请观看视频。", "Please watch the video."},
        {"b", 10.5f, 275f, "1．上帝为什么爱我们？", "1. Why does God love us?"},
        {"t", 12f, 305f, "总结：上帝爱我们。", "Summary: God loves us."},
    };

    /** Writes lff_CHS.pdf (english false) or lff_E.pdf into dir. */
    static File write(File dir, boolean english) throws IOException {
        TestPdf pdf = new TestPdf(504, 648);
        PDType0Font text = english ? pdf.font(TestPdf.DEJAVU + "DejaVuSerif.ttf", null) : pdf.font(TestPdf.UMING, null);
        PDType0Font bold = english ? pdf.font(TestPdf.DEJAVU + "DejaVuSans-Bold.ttf", null)
                : pdf.font(TestPdf.UMING, "UMingCN-Bold");
        PDType0Font number = pdf.font(TestPdf.DEJAVU + "DejaVuSans-Bold.ttf", null);
        pdf.page().text(text, 10.5f, 40, 100, english ? "Cover" : "封面");
        pdf.page();
        if (!english) pdf.frame(34, 288, 300, 322);
        for (Object[] row : LESSON) {
            String f = (String) row[0];
            pdf.text(f.equals("n") ? number : f.equals("b") ? bold : text, (Float) row[1], 40, (Float) row[2],
                    (String) row[english ? 4 : 3]);
        }
        if (!english) pdf.link(38, 228, 110, 243, VIDEO);
        pdf.page().text(text, 10.5f, 40, 100, english ? "The end" : "完");
        return pdf.save(new File(dir, english ? "lff_E.pdf" : "lff_CHS.pdf"));
    }
}
