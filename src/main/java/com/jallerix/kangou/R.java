package com.jallerix.kangou;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int ai      = 0x7f020000;
        public static int kinari  = 0x7f020005;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 0x7f040006;
        public static int ic_stat_kangou         = 0x7f040007;
        public static int mark_k                 = 0x7f040008;
    }

    public static final class font {
        private font() {}
        public static int mincho = 0x7f0b0000;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f090001;
    }

    public static final class style {
        private style() {}
        public static int Theme_Kangou = 0x7f0a000a;
    }
}
