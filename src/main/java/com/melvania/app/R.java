package com.melvania.app;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static int brand_icon = 2130968576;
        public static int icon_background = 2130968577;
        public static int original_launcher_logo = 2130968590;
        public static int original_loader_logo = 2130968591;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131230720;
    }
    public static final class style {
        private style() {}
        public static int AppTheme = 2131361792;
    }
}
