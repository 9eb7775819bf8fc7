package com.ixvono.device;

public final class R {
    private R() {
    }

    public static final class color {
        public static int background;
        public static int ic_launcher_background;
        public static int nav_bar;

        private color() {
        }

        static {
            background = 2130837506;
            ic_launcher_background = 2130837509;
            nav_bar = 2130837510;
        }
    }

    public static final class drawable {
        public static int ic_launcher_foreground;
        public static int ic_notification;

        private drawable() {
        }

        static {
            ic_launcher_foreground = 2130968583;
            ic_notification = 2130968584;
        }
    }

    public static final class mipmap {
        public static int ic_launcher;
        public static int ic_launcher_round;

        private mipmap() {
        }

        static {
            ic_launcher = 2131230720;
            ic_launcher_round = 2131230721;
        }
    }

    public static final class string {
        public static int app_name;

        private string() {
        }

        static {
            app_name = 2131296257;
        }
    }

    public static final class style {
        public static int Theme_IxvonoDevice;

        private style() {
        }

        static {
            Theme_IxvonoDevice = 2131361802;
        }
    }

    public static final class xml {
        public static int file_paths;
        public static int network_security_config;

        private xml() {
        }

        static {
            file_paths = 2131492864;
            network_security_config = 2131492865;
        }
    }
}
