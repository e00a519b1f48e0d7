package com.valrara.syralix;

public final class R {
    private R() {}

    public static final class color {
        public static int colorAccent;

        public static int colorPrimary;

        public static int colorPrimaryDark;

        public static int ic_launcher_background;

        static {
            colorAccent = 0x7f05002f;
            colorPrimary = 0x7f050030;
            colorPrimaryDark = 0x7f050031;
            ic_launcher_background = 0x7f050047;
        }

        private color() {}
    }

    public static final class drawable {
        public static int fcm_push_icon;

        public static int ic_launcher_background;

        public static int ic_launcher_foreground;

        public static int splash;

        static {
            fcm_push_icon = 0x7f07006c;
            ic_launcher_background = 0x7f070075;
            ic_launcher_foreground = 0x7f070076;
            splash = 0x7f070084;
        }

        private drawable() {}
    }

    public static final class layout {
        public static int activity_main;

        static {
            activity_main = 0x7f0b001c;
        }

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher;

        public static int ic_launcher_background;

        public static int ic_launcher_foreground;

        public static int ic_launcher_round;

        static {
            ic_launcher = 0x7f0c0000;
            ic_launcher_background = 0x7f0c0001;
            ic_launcher_foreground = 0x7f0c0002;
            ic_launcher_round = 0x7f0c0003;
        }

        private mipmap() {}
    }

    public static final class string {
        public static int app_name;

        public static int custom_url_scheme;

        public static int firebase_database_url;

        public static int gcm_defaultSenderId;

        public static int google_api_key;

        public static int google_app_id;

        public static int google_crash_reporting_api_key;

        public static int google_storage_bucket;

        public static int package_name;

        public static int project_id;

        public static int title_activity_main;

        static {
            app_name = 0x7f0e001c;
            custom_url_scheme = 0x7f0e0037;
            firebase_database_url = 0x7f0e003c;
            gcm_defaultSenderId = 0x7f0e003d;
            google_api_key = 0x7f0e003e;
            google_app_id = 0x7f0e003f;
            google_crash_reporting_api_key = 0x7f0e0040;
            google_storage_bucket = 0x7f0e0041;
            package_name = 0x7f0e0042;
            project_id = 0x7f0e0043;
            title_activity_main = 0x7f0e0047;
        }

        private string() {}
    }

    public static final class style {
        public static int AppTheme;

        public static int AppTheme_NoActionBar;

        public static int AppTheme_NoActionBarLaunch;

        static {
            AppTheme = 0x7f0f0005;
            AppTheme_NoActionBar = 0x7f0f0006;
            AppTheme_NoActionBarLaunch = 0x7f0f0007;
        }

        private style() {}
    }

    public static final class xml {
        public static int config;

        public static int file_paths;

        static {
            config = 0x7f110000;
            file_paths = 0x7f110001;
        }

        private xml() {}
    }
}
