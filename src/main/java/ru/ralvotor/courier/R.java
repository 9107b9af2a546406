package ru.ralvotor.courier;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 0x7f02000f;

        private color() {}
    }

    public static final class drawable {
        public static int ic_courier_arrow = 0x7f040020;
        public static int ic_launcher_background = 0x7f040021;
        public static int ic_stat_notification = 0x7f040026;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_foreground = 0x7f080001;
        public static int ic_launcher_round = 0x7f080002;

        private mipmap() {}
    }

    public static final class raw {
        public static int inbox = 0x7f090001;
        public static int new_order = 0x7f090002;
        public static int send = 0x7f090003;
        public static int sound_glass = 0x7f090004;
        public static int sound_hero = 0x7f090005;
        public static int sound_ping = 0x7f090006;
        public static int sound_sosumi = 0x7f090007;
        public static int sound_submarine = 0x7f090008;

        private raw() {}
    }

    public static final class string {
        public static int app_name = 0x7f0a0003;
        public static int gcm_defaultSenderId = 0x7f0a003f;
        public static int google_api_key = 0x7f0a0040;
        public static int google_app_id = 0x7f0a0041;
        public static int google_crash_reporting_api_key = 0x7f0a0042;
        public static int google_storage_bucket = 0x7f0a0043;
        public static int project_id = 0x7f0a0089;

        private string() {}
    }

    public static final class style {
        public static int Theme_DeliveryCourier = 0x7f0b000a;

        private style() {}
    }
}
