/*
 * Test PDFs of the Bible (../shared/fixtures/bible.md): nwt_CHS.pdf and nwt_E.pdf, each a title
 * page and one page per book: Genesis 1:1-3, Obadiah 1 and 15 (a single-chapter book, no chapter
 * numeral), John 3:1, 16, 17. Verse 1 of a chapter follows the chapter numeral without its own.
 */
package com.lanvilor.chinesejournal;

import com.tom_roush.pdfbox.pdmodel.font.PDType0Font;

import java.io.File;
import java.io.IOException;

final class BiblePdfs {
    private BiblePdfs() {}

    /** Per book: Chinese head, English head, chapter ("" for none), then verse number and text
     *  pairs in Chinese and English. */
    private static final String[][] BOOKS = {
        {"创世记", "GENESIS 1:1-3", "1", "1", "起初，上帝创造天地。", "In the beginning God created the heavens and the earth.",
            "2", "地是空虚混沌。", "The earth was formless.", "3", "上帝说：要有光。", "God said: Let there be light."},
        {"俄巴底亚书", "OBADIAH 1-15", "", "1", "俄巴底亚得的异象。", "The vision of Obadiah.",
            "15", "耶和华的日子临近了。", "The day of Jehovah is near."},
        {"约翰福音", "JOHN 3:1-17", "3", "1", "有一个法利赛人。", "There was a man of the Pharisees.",
            "16", "上帝爱世人，甚至将他的独生子赐给他们。", "For God so loved the world that he gave his only Son.",
            "17", "上帝差他的儿子到世上来。", "For God sent his Son into the world."},
    };

    /** Writes nwt_CHS.pdf (english false) or nwt_E.pdf into dir. */
    static File write(File dir, boolean english) throws IOException {
        TestPdf pdf = new TestPdf(504, 648);
        String dv = TestPdf.DEJAVU;
        PDType0Font text = english ? pdf.font(dv + "DejaVuSerif.ttf", "WtClearText-Roman") : pdf.font(TestPdf.UMING, null);
        PDType0Font num = pdf.font(dv + "DejaVuSans-Bold.ttf", english ? "FixedNum-Bold" : null);
        PDType0Font head = english ? pdf.font(dv + "DejaVuSerif-Bold.ttf", "KnollTextBold") : text;
        pdf.page().text(text, 24, 40, 200, english ? "Holy Scriptures" : "圣经");
        for (String[] b : BOOKS) {
            pdf.page().text(head, 8, 40, 30, english ? b[1] : b[0]);
            float y = 80;
            if (!b[2].isEmpty()) pdf.text(num, 24, 40, y, b[2]);
            for (int v = 3; v < b.length; v += 3, y += 20) {
                if (!b[v].equals("1")) pdf.text(num, english ? 10 : 8, 70, english ? y : y - 3, b[v]);
                pdf.text(text, 10, 85, y, b[english ? v + 2 : v + 1]);
            }
        }
        return pdf.save(new File(dir, english ? "nwt_E.pdf" : "nwt_CHS.pdf"));
    }
}
