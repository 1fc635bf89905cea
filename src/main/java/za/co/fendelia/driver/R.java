package za.co.fendelia.driver;

public final class R {
    public static final class string {
        public static final int app_name = 0x7f040000;
        public static final int channel_trip = 0x7f040001;
        public static final int channel_trip_desc = 0x7f040002;
        public static final int notif_title = 0x7f040004;
        public static final int notif_text = 0x7f040003;
    }
    public static final class color {
        public static final int brand = 0x7f010000;
        public static final int ink = 0x7f010001;
    }
    public static final class drawable {
        public static final int ic_notify = 0x7f020000;
    }
    public static final class mipmap {
        public static final int ic_launcher = 0x7f030000;
        public static final int ic_launcher_bg = 0x7f030001;
    }
    public static final class style {
        public static final int AppTheme = 0x7f050000;
    }
}
