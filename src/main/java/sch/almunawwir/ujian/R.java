package sch.almunawwir.ujian;

public final class R {
    public static final class drawable {
        public static int ic_kabar = 2130968597;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        private mipmap() {}
    }

    public static final class string {
        public static int gcm_defaultSenderId = 2131361811;
        public static int google_api_key = 2131361812;
        public static int google_app_id = 2131361813;
        public static int google_crash_reporting_api_key = 2131361814;
        public static int google_storage_bucket = 2131361815;
        public static int nama_aplikasi = 2131361816;
        public static int nama_panjang = 2131361817;
        public static int project_id = 2131361818;
        private string() {}
    }

    private R() {}
}
