package jp.selraria.mountainlib;

public final class R {
    private R() {}

    public static final class color {
        public static final int colorStatusBar = 0x7f030000;
        private color() {}
    }

    public static final class string {
        public static final int app_name = 0x7F0A0000;
        private string() {}
    }

    public static final class style {
        public static final int MountainThemeSelector = 0x7F0B0003;
        private style() {}
    }
}
