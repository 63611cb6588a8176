package com.bu.zhouyi;

public final class R {
    private R() { }

    public static final class color {
        private color() { }

        public static final int ic_launcher_background = 0x7f010000;
    }

    public static final class drawable {
        private drawable() { }

        public static final int coin_1 = 0x7f020000;
        public static final int coin_2 = 0x7f020001;
        public static final int coin_3 = 0x7f020002;
        public static final int coin_back = 0x7f020003;
        public static final int intro_bg = 0x7f020004;
        public static final int reward_qr = 0x7f020005;
    }

    public static final class mipmap {
        private mipmap() { }

        public static final int ic_launcher = 0x7f030000;
        public static final int ic_launcher_fg = 0x7f030001;
    }

    public static final class style {
        private style() { }

        public static final int AppTheme = 0x7f040000;
    }
}
