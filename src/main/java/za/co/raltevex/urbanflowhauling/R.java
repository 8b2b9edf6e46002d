package za.co.raltevex.urbanflowhauling;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int haul_hero = 2130968597;
        public static int haul_van   = 2130968598;
        public static int ic_launcher = 2130968605;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131296257;
        public static int project_id = 2131296355;
        public static int gcm_defaultSenderId = 2131296289;
        public static int google_api_key = 2131296290;
        public static int google_app_id = 2131296291;
        public static int google_crash_reporting_api_key = 2131296292;
        public static int google_storage_bucket = 2131296293;
    }

    public static final class style {
        private style() {}
        public static int Theme_UrbanFlowHauling = 2131361802;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 2131492864;
    }
}
