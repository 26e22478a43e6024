package com.example.locshare;

public final class R {
    private R() {}

    public static final class color {
        public static int bg = 0x7f050021;
        public static int danger = 0x7f05002c;
        public static int danger_dark = 0x7f05002d;
        public static int error_bg = 0x7f050032;
        public static int error_stroke = 0x7f050035;
        public static int error_text = 0x7f050036;
        public static int ic_launcher_background = 0x7f05003b;
        public static int input_bg = 0x7f05003c;
        public static int ok_bg = 0x7f05004b;
        public static int ok_stroke = 0x7f05004c;
        public static int ok_text = 0x7f05004d;
        public static int on_primary = 0x7f05004e;
        public static int outline = 0x7f05004f;
        public static int primary = 0x7f050050;
        public static int primary_dark = 0x7f050051;
        public static int primary_soft = 0x7f050056;
        public static int primary_stroke = 0x7f050057;
        public static int surface = 0x7f050062;
        public static int text_muted = 0x7f050069;
        public static int text_primary = 0x7f05006a;
        public static int text_secondary = 0x7f05006b;
        public static int warn_bg = 0x7f05006e;
        public static int warn_stroke = 0x7f05006f;
        public static int warn_text = 0x7f050070;

        private color() {}
    }

    public static final class drawable {
        public static int bg_btn_danger = 0x7f07004f;
        public static int bg_btn_danger_solid = 0x7f070050;
        public static int bg_btn_primary = 0x7f070051;
        public static int bg_btn_secondary = 0x7f070052;
        public static int bg_btn_text = 0x7f070053;
        public static int bg_card = 0x7f070054;
        public static int bg_code_box = 0x7f070055;
        public static int bg_hint = 0x7f070056;
        public static int bg_input = 0x7f070057;
        public static int bg_step_badge = 0x7f070058;
        public static int ic_launcher_photo = 0x7f070067;
        public static int ic_notification = 0x7f070068;

        private drawable() {}
    }

    public static final class id {
        public static int banner = 0x7f08003e;
        public static int btnBattery = 0x7f080042;
        public static int btnConsent = 0x7f080043;
        public static int btnCreatePair = 0x7f080044;
        public static int btnJoinPair = 0x7f080045;
        public static int btnMap = 0x7f080046;
        public static int btnPerm = 0x7f080047;
        public static int btnPermBg = 0x7f080048;
        public static int btnPermSettings = 0x7f080049;
        public static int btnShare = 0x7f08004a;
        public static int btnTestServer = 0x7f08004b;
        public static int btnUnpair = 0x7f08004c;
        public static int cardConsent = 0x7f08004e;
        public static int cardPair = 0x7f08004f;
        public static int cardPerm = 0x7f080050;
        public static int cardServer = 0x7f080051;
        public static int cardShare = 0x7f080052;
        public static int checkConsent = 0x7f080054;
        public static int editPairCode = 0x7f080061;
        public static int editServerUrl = 0x7f080062;
        public static int pairCodeBox = 0x7f080083;
        public static int textPairCode = 0x7f0800b6;
        public static int textPairStatus = 0x7f0800b7;
        public static int textPermHint = 0x7f0800b8;
        public static int textPermStatus = 0x7f0800b9;
        public static int textServerStatus = 0x7f0800ba;
        public static int textShareNote = 0x7f0800bb;
        public static int textShareStatus = 0x7f0800bc;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0d001c;
        public static int consent_agree = 0x7f0d0024;
        public static int consent_body = 0x7f0d0025;
        public static int consent_checkbox = 0x7f0d0026;
        public static int consent_title = 0x7f0d0027;
        public static int pair_code_hint = 0x7f0d0028;
        public static int pair_code_label = 0x7f0d0029;
        public static int pair_confirm_join = 0x7f0d002a;
        public static int pair_create = 0x7f0d002b;
        public static int pair_help = 0x7f0d002c;
        public static int pair_join = 0x7f0d002d;
        public static int pair_title = 0x7f0d002e;
        public static int pair_unpair = 0x7f0d002f;
        public static int perm_background = 0x7f0d0030;
        public static int perm_battery = 0x7f0d0031;
        public static int perm_help = 0x7f0d0032;
        public static int perm_hint_denied = 0x7f0d0033;
        public static int perm_hint_idle = 0x7f0d0034;
        public static int perm_hint_need_fine = 0x7f0d0035;
        public static int perm_hint_no_dialog = 0x7f0d0036;
        public static int perm_hint_ok = 0x7f0d0037;
        public static int perm_hint_requesting = 0x7f0d0038;
        public static int perm_request = 0x7f0d0039;
        public static int perm_settings = 0x7f0d003a;
        public static int perm_title = 0x7f0d003b;
        public static int server_help = 0x7f0d003d;
        public static int server_hint = 0x7f0d003e;
        public static int server_test = 0x7f0d003f;
        public static int server_title = 0x7f0d0040;
        public static int share_map = 0x7f0d0041;
        public static int share_need_all = 0x7f0d0042;
        public static int share_sharing = 0x7f0d0043;
        public static int share_start = 0x7f0d0044;
        public static int share_stop = 0x7f0d0045;
        public static int share_stopped = 0x7f0d0046;
        public static int share_title = 0x7f0d0047;
        public static int step_consent = 0x7f0d0049;

        private string() {}
    }

    public static final class style {
        public static int BtnDanger = 0x7f0e00a1;
        public static int BtnPrimary = 0x7f0e00a2;
        public static int BtnSecondary = 0x7f0e00a3;
        public static int BtnText = 0x7f0e00a4;
        public static int CardTitle = 0x7f0e00a5;
        public static int HelpText = 0x7f0e00a6;
        public static int Theme_LocationShare = 0x7f0e0110;

        private style() {}
    }

    public static final class xml {
        public static int network_security_config = 0x7f100000;

        private xml() {}
    }
}
