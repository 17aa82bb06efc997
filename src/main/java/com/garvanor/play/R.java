package com.garvanor.play;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_stat_fire = 0x7f04001b;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_bg = 0x7f080001;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0a0001;
        public static int back_cancel = 0x7f0a0002;
        public static int back_exit = 0x7f0a0003;
        public static int back_min = 0x7f0a0004;
        public static int back_msg = 0x7f0a0005;
        public static int back_title = 0x7f0a0006;
        public static int bat_later = 0x7f0a0007;
        public static int bat_msg = 0x7f0a0008;
        public static int bat_ok = 0x7f0a0009;
        public static int bat_title = 0x7f0a000a;
        public static int bg_lock_msg = 0x7f0a000b;
        public static int ch_alert = 0x7f0a0013;
        public static int ch_alert_desc = 0x7f0a0014;
        public static int ch_desc = 0x7f0a0015;
        public static int ch_hp = 0x7f0a0016;
        public static int ch_hp_desc = 0x7f0a0017;
        public static int ch_item = 0x7f0a0018;
        public static int ch_item_desc = 0x7f0a0019;
        public static int ch_name = 0x7f0a001a;
        public static int ch_news = 0x7f0a001b;
        public static int ch_news_desc = 0x7f0a001c;
        public static int ch_pm = 0x7f0a001d;
        public static int ch_pm_desc = 0x7f0a001e;
        public static int ch_shop = 0x7f0a001f;
        public static int ch_shop_desc = 0x7f0a0020;
        public static int died_title = 0x7f0a0033;
        public static int frz_msg = 0x7f0a0035;
        public static int frz_ok = 0x7f0a0036;
        public static int frz_title = 0x7f0a0037;
        public static int gcm_defaultSenderId = 0x7f0a0038;
        public static int google_api_key = 0x7f0a0039;
        public static int google_app_id = 0x7f0a003a;
        public static int google_crash_reporting_api_key = 0x7f0a003b;
        public static int google_storage_bucket = 0x7f0a003c;
        public static int hw_msg = 0x7f0a003d;
        public static int hw_title = 0x7f0a003e;
        public static int lock_lead_clean = 0x7f0a003f;
        public static int lock_lead_mem = 0x7f0a0040;
        public static int lock_step1 = 0x7f0a0041;
        public static int lock_steps_any = 0x7f0a0042;
        public static int lock_steps_hw = 0x7f0a0043;
        public static int lock_steps_op = 0x7f0a0044;
        public static int lock_steps_sg = 0x7f0a0045;
        public static int lock_steps_vv = 0x7f0a0046;
        public static int lock_steps_xm = 0x7f0a0047;
        public static int lock_tail = 0x7f0a0048;
        public static int lock_title = 0x7f0a0049;
        public static int n_close = 0x7f0a004a;
        public static int n_exit = 0x7f0a004b;
        public static int n_off_text = 0x7f0a004c;
        public static int n_off_title = 0x7f0a004d;
        public static int n_settings = 0x7f0a004e;
        public static int n_stale_text = 0x7f0a004f;
        public static int n_stale_title = 0x7f0a0050;
        public static int n_text = 0x7f0a0051;
        public static int n_title = 0x7f0a0052;
        public static int ns_buy = 0x7f0a0053;
        public static int ns_card = 0x7f0a0054;
        public static int ns_clear_assets = 0x7f0a0055;
        public static int ns_clear_msg = 0x7f0a0056;
        public static int ns_clear_ok = 0x7f0a0057;
        public static int ns_clear_title = 0x7f0a0058;
        public static int ns_cleared = 0x7f0a0059;
        public static int ns_dead = 0x7f0a005a;
        public static int ns_drop = 0x7f0a005b;
        public static int ns_hh = 0x7f0a005c;
        public static int ns_hp = 0x7f0a005d;
        public static int ns_news = 0x7f0a005e;
        public static int ns_pm = 0x7f0a005f;
        public static int ns_save = 0x7f0a0060;
        public static int ns_sold = 0x7f0a0061;
        public static int ns_status = 0x7f0a0062;
        public static int ns_title = 0x7f0a0063;
        public static int nt_bought_line = 0x7f0a0064;
        public static int nt_bought_title = 0x7f0a0065;
        public static int nt_card_title = 0x7f0a0066;
        public static int nt_dead_text = 0x7f0a0067;
        public static int nt_dead_title = 0x7f0a0068;
        public static int nt_drop_text = 0x7f0a0069;
        public static int nt_drop_title = 0x7f0a006a;
        public static int nt_hp_text = 0x7f0a006b;
        public static int nt_hp_title = 0x7f0a006c;
        public static int nt_mute = 0x7f0a006d;
        public static int nt_pm_more = 0x7f0a006e;
        public static int nt_pm_title = 0x7f0a006f;
        public static int nt_sold_line = 0x7f0a0070;
        public static int nt_sold_title = 0x7f0a0071;
        public static int nt_st_dead = 0x7f0a0072;
        public static int nt_st_text = 0x7f0a0073;
        public static int nt_st_title = 0x7f0a0074;
        public static int op_msg = 0x7f0a0075;
        public static int op_title = 0x7f0a0076;
        public static int ovl_fail = 0x7f0a0077;
        public static int ovl_go = 0x7f0a0078;
        public static int ovl_msg = 0x7f0a0079;
        public static int ovl_title = 0x7f0a007a;
        public static int project_id = 0x7f0a007b;
        public static int rl_ch_desc = 0x7f0a007c;
        public static int rl_ch_name = 0x7f0a007d;
        public static int rl_n_text = 0x7f0a007e;
        public static int rl_n_title = 0x7f0a007f;
        public static int sg_msg = 0x7f0a0080;
        public static int sg_title = 0x7f0a0081;
        public static int up_go = 0x7f0a0083;
        public static int up_msg = 0x7f0a0084;
        public static int up_title = 0x7f0a0085;
        public static int vb_go = 0x7f0a0086;
        public static int vb_lead_denied = 0x7f0a0087;
        public static int vb_lead_exempt = 0x7f0a0088;
        public static int vb_steps = 0x7f0a0089;
        public static int vb_title = 0x7f0a008a;
        public static int vv_msg = 0x7f0a008b;
        public static int vv_title = 0x7f0a008c;
        public static int xm_died_lead = 0x7f0a008d;
        public static int xm_done = 0x7f0a008e;
        public static int xm_go = 0x7f0a008f;
        public static int xm_lock_msg = 0x7f0a0090;
        public static int xm_lock_title = 0x7f0a0091;
        public static int xm_msg = 0x7f0a0092;
        public static int xm_never = 0x7f0a0093;
        public static int xm_open_security = 0x7f0a0094;
        public static int xm_open_security_fail = 0x7f0a0095;
        public static int xm_title = 0x7f0a0096;

        private string() {}
    }

    public static final class style {
        public static int GarvaNor = 0x7f0b0000;

        private style() {}
    }

    public static final class xml {
        public static int network_security_config = 0x7f0d0000;

        private xml() {}
    }
}
