package jce.pdf;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import jce.model.Doc;

public class RefFinderTest {
    /** A full book name with chapter and verse, a single-chapter book with a bare verse, and a
     *  chapter past the book's last, which is not tagged. */
    @Test
    public void tagsReferencesByBookAndChapter() {
        Doc doc = new Doc();
        List<Doc.Tok> toks = new ArrayList<>();
        for (char c : "见约翰福音3:16，俄巴底亚书15和约翰福音22:1。".toCharArray())
            toks.add(new Doc.Tok(String.valueOf(c), "", false));
        RefFinder.link(doc, toks);
        assertEquals(2, doc.refs.size());
        Doc.Ref john = doc.refs.get(0), obadiah = doc.refs.get(1);
        assertEquals(List.of(43, 3, List.of(16)), List.of(john.book, john.chapter, john.verses));
        assertEquals(List.of(31, 1, List.of(15)), List.of(obadiah.book, obadiah.chapter, obadiah.verses));
        assertEquals(0, toks.get(1).r);
        assertEquals(-1, toks.get(toks.size() - 3).r);
    }
}
