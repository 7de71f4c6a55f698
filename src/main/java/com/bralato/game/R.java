package com.bralato.game;

/**
 * Application resource IDs.
 */
public final class R {
    private R() {}

    public static final class style {
        private style() {}
        public static int Theme_Snx            = 0x7f040000;
        public static int Theme_Snx_Fullscreen = 0x7f040001;
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f010000;
        public static int snx_accent             = 0x7f010001;
        public static int snx_accent_dark        = 0x7f010002;
        public static int snx_bg                 = 0x7f010003;
        public static int snx_card               = 0x7f010004;
        public static int snx_text               = 0x7f010005;
        public static int snx_text_dim           = 0x7f010006;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f030000;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher            = 0x7f020000;
        public static int ic_launcher_foreground = 0x7f020001;
    }

    public static final class xml {
        private xml() {}
        public static int game_mode_config = 0x7f050000;
    }
}
