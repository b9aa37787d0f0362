package com.zalvono.sylibx.gdprhelper;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        public static int gdprAcceptBackgroundColor = 2130969183;
        public static int gdprAcceptTextColor = 2130969184;
        public static int gdprAnalyticsPrefsToolbarBackground = 2130969185;
        public static int gdprAnalyticsPrefsToolbarElevation = 2130969186;
        public static int gdprAnalyticsPrefsToolbarNavigationIcon = 2130969187;
        public static int gdprAnalyticsPrefsToolbarNavigationTint = 2130969188;
        public static int gdprAnalyticsPrefsToolbarStyle = 2130969189;
        public static int gdprContentTextAppearance = 2130969190;
        public static int gdprDialogBackgroundColor = 2130969191;
        public static int gdprLinkTextAppearance = 2130969192;
        public static int gdprSkipTextColor = 2130969193;
        public static int gdprTitleTextAppearance = 2130969194;
        public static int gdprTvIndicatorColor = 2130969195;
    }

    public static final class bool {
        private bool() {}

        public static int gdpr_light_status_bar = 2131034123;
        public static int large_screen = 2131034124;
    }

    public static final class color {
        private color() {}

        public static int colorPrimary = 2131099804;
        public static int gdprColorBtnRipple = 2131099903;
        public static int gdprColorSkipBtnPressed = 2131099904;
        public static int gdprPrefsPageBgColor = 2131099905;
        public static int gdprPrefsPageBgColorDark = 2131099906;
        public static int gdprPrefsPageBgColorLight = 2131099907;
        public static int gdprPrefsToolbarBg = 2131099908;
        public static int gdprPrefsToolbarBgDark = 2131099909;
        public static int gdprPrefsToolbarBgLight = 2131099910;
        public static int gdprPrefsToolbarNaviTintColor = 2131099911;
        public static int gdprPrefsToolbarNaviTintColorDark = 2131099912;
        public static int gdprPrefsToolbarNaviTintColorLight = 2131099913;
    }

    public static final class dimen {
        private dimen() {}

        public static int gdpr_analytics_prefs_toolbar_elevation = 2131165370;
        public static int gdpr_button_font_size = 2131165371;
        public static int gdpr_button_margin = 2131165372;
        public static int gdpr_large_dialog_height = 2131165373;
        public static int gdpr_large_dialog_width = 2131165374;
        public static int gdpr_skip_button_font_size = 2131165375;
    }

    public static final class drawable {
        private drawable() {}

        public static int gdpr_bt_radio_on_tv = 2131231086;
        public static int gdpr_btn_accept_bg_radius_5dp = 2131231087;
        public static int gdpr_skip_btn_bg = 2131231088;
        public static int wizard_gdpr = 2131231537;
    }

    public static final class id {
        private id() {}

        public static int barrier = 2131361907;
        public static int btn_ok = 2131361927;
        public static int container = 2131361991;
        public static int description = 2131362037;
        public static int gdpr_agree = 2131362148;
        public static int gdpr_introview = 2131362149;
        public static int gdpr_skip = 2131362150;
        public static int intro_content = 2131362212;
        public static int intro_title = 2131362221;
        public static int toolbar = 2131362740;
    }

    public static final class layout {
        private layout() {}

        public static int dialog_gdpr_dialog_tv = 2131558515;
        public static int dialog_gdpr_layout = 2131558516;
        public static int dialog_gdpr_layout_for_tv = 2131558517;
        public static int gdpr_prefs_activity_layout = 2131558604;
    }

    public static final class string {
        private string() {}

        public static int eula_url_china = 2131951927;
        public static int eula_url_global = 2131951928;
        public static int lib_gdpr_disable_effect_next_launch = 2131952009;
        public static int lib_gdpr_eula_link = 2131952010;
        public static int lib_gdpr_must_accept_to_use_app = 2131952011;
        public static int lib_gdpr_privacy_link = 2131952012;
        public static int lib_gdpr_tos_btn_accept = 2131952013;
        public static int lib_gdpr_tos_btn_cn_udc_accept = 2131952014;
        public static int lib_gdpr_tos_btn_not_agree_for_now = 2131952015;
        public static int lib_gdpr_tos_btn_skip = 2131952016;
        public static int lib_gdpr_tos_content = 2131952017;
        public static int lib_gdpr_tos_content_cn = 2131952018;
        public static int lib_gdpr_tos_link = 2131952019;
        public static int lib_gdpr_tos_scroll_down_btn = 2131952020;
        public static int lib_gdpr_tos_title = 2131952021;
        public static int lib_gdpr_tv_tos_content = 2131952022;
        public static int lib_gdpr_tv_tos_content_cn = 2131952023;
        public static int lib_gdpr_udc_option_cn_desc = 2131952024;
        public static int lib_gdpr_udc_option_desc = 2131952025;
        public static int lib_gdpr_udc_option_title = 2131952026;
        public static int lib_gdpr_udc_page_title = 2131952027;
        public static int privacy_url_china = 2131952254;
        public static int privacy_url_global = 2131952255;
        public static int str_back = 2131952346;
        public static int str_cancel = 2131952347;
        public static int str_close = 2131952355;
        public static int str_delete = 2131952362;
        public static int str_done = 2131952364;
        public static int str_no = 2131952406;
        public static int str_no_items = 2131952407;
        public static int str_ok = 2131952410;
        public static int str_open_setting = 2131952412;
        public static int str_remove = 2131952419;
        public static int str_yes = 2131952436;
    }

    public static final class style {
        private style() {}

        public static int Base_Button_GDPR_Agree = 2132017207;
        public static int Base_GDPRPhoneTheme_DialogWhenLarge = 2132017220;
        public static int Base_GDPRTabletTheme_DialogWhenLarge = 2132017221;
        public static int Base_GDPRTheme_DialogWhenLarge = 2132017222;
        public static int Base_GDPR_AnalyticsPrefs_Theme = 2132017211;
        public static int Base_GDPR_AnalyticsPrefs_Theme_Dark = 2132017212;
        public static int Base_GDPR_AnalyticsPrefs_Theme_Light = 2132017213;
        public static int Base_GDPR_AnalyticsPrefs_ToolbarStyle = 2132017214;
        public static int Base_GDPR_AnalyticsPrefs_ToolbarStyle_Dark = 2132017215;
        public static int Base_GDPR_AnalyticsPrefs_ToolbarStyle_Light = 2132017216;
        public static int Base_GDPR_TextAppearance_Content = 2132017217;
        public static int Base_GDPR_TextAppearance_Link = 2132017218;
        public static int Base_GDPR_TextAppearance_Title = 2132017219;
        public static int Base_Theme_GDPR_AlertDialog_Udc = 2132017304;
        public static int Base_Theme_GDPR_Dialog = 2132017305;
        public static int Button_GDPR_Agree_Radius = 2132017509;
        public static int Button_GDPR_Skip = 2132017510;
        public static int GDPR_AlertDialog_ButtonStyle = 2132017522;
        public static int GDPR_AnalyticsPrefs_Theme = 2132017523;
        public static int GDPR_AnalyticsPrefs_Theme_Dark = 2132017524;
        public static int GDPR_AnalyticsPrefs_Theme_Light = 2132017525;
        public static int Internal_GDPR_AnalyticsPrefs_ToolbarNavigationButtonTheme = 2132017526;
        public static int Internal_GDPR_AnalyticsPrefs_ToolbarStyle = 2132017527;
        public static int Theme_GDPR_AlertDialog_Udc = 2132017882;
        public static int Theme_GDPR_Dialog = 2132017883;
    }

    public static final class xml {
        private xml() {}

        public static int gdpr_prefs_analytics_setting = 2132149079;
    }
}
