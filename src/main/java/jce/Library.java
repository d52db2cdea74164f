/*
 * The library folder and its parts: Articles/ holds the journals and their English editions,
 * Articles/jcr/ the journals' study files, Bibles/ the Bibles and their index caches, Books/ the
 * lesson books, Books/jcr/ the lessons' study files, and my-words.txt the user's joined words.
 * setHome must be called once before any other method.
 */
package jce;

import java.io.File;
import java.io.IOException;

/** Where the app keeps the user's files. */
public final class Library {
    private Library() {}

    private static volatile File home;

    public static void setHome(File dir) { home = dir; }
    public static File home() { return home; }

    public static File articles() { return new File(home, "Articles"); }
    public static File saved() { return new File(articles(), "jcr"); }
    public static File bibles() { return new File(home, "Bibles"); }
    public static File books() { return new File(home, "Books"); }
    public static File bookStudies() { return new File(books(), "jcr"); }
    public static File myWords() { return new File(home, "my-words.txt"); }

    /** Makes the folders; throws with the folder's path when one can't be made. */
    public static void prepare() throws IOException {
        for (File dir : new File[] {saved(), bibles(), bookStudies()}) {
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("can't create " + dir);
        }
    }
}
