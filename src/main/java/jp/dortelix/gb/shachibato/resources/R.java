package jp.dortelix.gb.shachibato.resources;

public final class R {
    private R() {}

    public static final class drawable {
        public static final int samll_icon_48 = 0x7F050024;
        private drawable() {}
    }
    public static final class xml {
        public static final int filepaths = 0x7F0D0000;
        private xml() {}
    }
}
