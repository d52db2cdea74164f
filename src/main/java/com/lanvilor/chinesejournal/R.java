package com.lanvilor.chinesejournal;

/**
 * Stand-in for the aapt-generated R class.
 * The ids are opaque handles - use names, not values.
 */
public final class R {
    private R() {}

    public static final class color {
        /** The launcher icon's background fill. */
        public static int icon_background = 0x7f010000;
        private color() {}
    }

    public static final class drawable {
        /** The launcher icon's foreground picture. */
        public static int ic_launcher_foreground = 0x7f020000;
        private drawable() {}
    }

    public static final class mipmap {
        /** The app icon. */
        public static int ic_launcher = 0x7f030000;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f040000;
        private string() {}
    }

    public static final class style {
        public static int Reader = 0x7f050000;
        private style() {}
    }
}
