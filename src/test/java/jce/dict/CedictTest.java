/*
 * Checks the converter's command-line path end to end. A small gzipped CC-CEDICT file is written
 * to a temporary folder, and Cedict.main turns it into an index file. The index, read back, must
 * hold the same entries as the parsed text and answer segment, gloss and pinyin lookups.
 */
package jce.dict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.GZIPOutputStream;

public class CedictTest {
    /**
     * Gives each test a fresh folder, removed afterwards.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** The command-line job: gzipped CC-CEDICT text in, an index out that reads back the same. */
    @Test
    public void convertsTheTextToAnIndex() throws Exception {
        File gz = tmp.newFile("cedict.txt.gz"), bin = new File(tmp.getRoot(), "cedict.bin");
        // Closing the stream before main runs writes the gzip trailer, so the file is complete
        // when it is read.
        try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(gz.toPath()))) {
            out.write(("# CC-CEDICT\n"
                    + "希望 希望 [xi1 wang4] /to hope/to wish for/\n"
                    + "幸福 幸福 [xing4 fu2] /happiness/happy/\n"
                    + "學習 学习 [xue2 xi2] /to learn/to study/\n"
                    + "過 过 [Guo4] /surname Guo/\n"
                    + "過 过 [guo4] /to cross/to go over/to pass (time)/\n").getBytes(StandardCharsets.UTF_8));
        }
        Cedict.main(new String[] {gz.getPath(), bin.getPath()});
        Cedict back;
        try (InputStream in = new FileInputStream(bin)) { back = Cedict.readIndex(in); }
        try (InputStream in = new FileInputStream(gz)) { assertTrue(Cedict.fromText(in).sameEntries(back)); }
        assertEquals(List.of("希望", "幸福"), back.segment("希望幸福"));
        // 学习 is looked up by its simplified form; the entry's traditional form is 學習.
        assertTrue(back.gloss("学习").contains("learn"));
        // The preferred reading of 过 is guo4 as written, not the surname Guo4 listed first.
        assertEquals(List.of("xīwàng", "guò", "xìngfú"), back.pinyinFor(List.of("希望", "过", "幸福")));
    }
}
