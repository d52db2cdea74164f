/*
 * The choices the app remembers across restarts, kept as strings in a Prefs store that the
 * platform installs with use (on Android, AndroidPrefs over SharedPreferences). Each getter gives
 * its default while nothing is stored.
 */
package jce;

import java.io.File;

/** The remembered settings. */
public final class Settings {
    private Settings() {}

    /** Where the values are kept. */
    public interface Prefs {
        String get(String key);
        /** Stores value under key; a null value removes the key. */
        void put(String key, String value);
    }

    private static volatile Prefs prefs;

    public static void use(Prefs store) { prefs = store; }

    private static String get(String key) { return prefs == null ? null : prefs.get(key); }
    private static void put(String key, Object value) {
        if (prefs != null) prefs.put(key, value == null ? null : String.valueOf(value));
    }
    private static int number(String key, int fallback) {
        String v = get(key);
        return v == null ? fallback : Integer.parseInt(v);
    }

    public static int fontSize() { return number("fontSize", 20); }
    public static void setFontSize(int size) { put("fontSize", size); }

    public static int colorZh() { return number("colorZh", 0x1B2422); }
    public static int colorPy() { return number("colorPy", 0x6A7672); }
    public static int colorEn() { return number("colorEn", 0x1D6B57); }
    public static void setColors(int zh, int py, int en) {
        put("colorZh", zh);
        put("colorPy", py);
        put("colorEn", en);
    }

    public static boolean booksTab() { return "true".equals(get("booksTab")); }
    public static void setBooksTab(boolean books) { put("booksTab", books); }

    public static String lastDoc() { return get("lastDoc"); }
    public static void setLastDoc(File f) { put("lastDoc", f == null ? null : f.getPath()); }
    public static String lastBookDoc() { return get("lastBookDoc"); }
    public static void setLastBookDoc(File f) { put("lastBookDoc", f == null ? null : f.getPath()); }

    /** The chosen book's Chinese PDF name, or null. */
    public static String book() { return get("book"); }
    public static void setBook(String chinesePdf) { put("book", chinesePdf); }

    /** The Bible the scriptures are read from, or null. */
    public static File biblePdf() {
        String path = get("biblePdf");
        return path == null ? null : new File(path);
    }
    public static void setBiblePdf(File f) { put("biblePdf", f == null ? null : f.getPath()); }
}
