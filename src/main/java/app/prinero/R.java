package app.prinero;

public final class R {
    public static final class drawable {
        public static final int ic_back = 2130771968;
        public static final int ic_catalog = 2130771969;
        public static final int ic_down = 2130771970;
        public static final int ic_favorites = 2130771971;
        public static final int ic_forward = 2130771972;
        public static final int ic_fullscreen = 2130771973;
        public static final int ic_fullscreen_exit = 2130771974;
        public static final int ic_gear = 2130771975;
        public static final int ic_history = 2130771976;
        public static final int ic_kadr = 2130771977;
        public static final int ic_lock_closed = 2130771978;
        public static final int ic_lock_open = 2130771979;
        public static final int ic_mic = 2130771980;
        public static final int ic_next = 2130771981;
        public static final int ic_pause = 2130771982;
        public static final int ic_play = 2130771983;
        public static final int ic_previous = 2130771984;
        public static final int ic_rewind = 2130771985;
        public static final int ic_saved = 2130771986;
        public static final int ic_settings = 2130771987;
        public static final int ic_tune = 2130771988;
    }

    public static final class raw {
        public static final int cnn0 = 2130837504;
        public static final int cnn1 = 2130837505;
        public static final int cnn2 = 2130837506;
        public static final int cnn3 = 2130837507;
        public static final int decode = 2130837508;
        public static final int quad = 2130837509;
        public static final int reconstruct = 2130837510;
    }

    public static final class style {
        public static final int AppTheme = 2130903040;
    }
}
