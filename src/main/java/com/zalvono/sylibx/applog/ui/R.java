package com.zalvono.sylibx.applog.ui;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        public static int applogMainColor = 0x7f040043;
        public static int applogToolbarBackground = 0x7f040044;
        public static int applogToolbarNavigationButtonBackIcon = 0x7f040045;
        public static int applogToolbarNavigationButtonCloseIcon = 0x7f040046;
        public static int applogToolbarNavigationTint = 0x7f040047;
        public static int applogToolbarTextSize = 0x7f040048;
    }

    public static final class color {
        private color() {}

        public static int applogColorAccent = 0x7f06004b;
    }

    public static final class dimen {
        private dimen() {}

        public static int applog_horizontal_padding = 0x7f070056;
        public static int applog_item_mini_height = 0x7f070057;
        public static int applog_setting_item_title_text_size = 0x7f070058;
        public static int applog_setting_item_value_text_size = 0x7f070059;
        public static int applog_setting_section_mini_height = 0x7f07005a;
        public static int applog_setting_section_text_size = 0x7f07005b;
        public static int applog_vertical_padding = 0x7f07005c;
    }

    public static final class drawable {
        private drawable() {}

        public static int applog_divider = 0x7f08007c;
        public static int applog_nav_back = 0x7f08007d;
        public static int applog_navi_close = 0x7f08007e;
        public static int applog_right_arrow = 0x7f08007f;
        public static int applog_text_btn_color = 0x7f080080;
    }

    public static final class id {
        private id() {}

        public static int btn_share = 0x7f0a0088;
        public static int btn_view_log = 0x7f0a0089;
        public static int checkBox = 0x7f0a00b1;
        public static int divider_line = 0x7f0a0105;
        public static int file_name = 0x7f0a0142;
        public static int footer = 0x7f0a015a;
        public static int fragment_container = 0x7f0a015d;
        public static int imageView = 0x7f0a0198;
        public static int item_title = 0x7f0a01e1;
        public static int item_value = 0x7f0a01e3;
        public static int layout_root = 0x7f0a01ed;
        public static int menu_deselect_all = 0x7f0a023d;
        public static int menu_select_all = 0x7f0a023e;
        public static int progressBar = 0x7f0a02e0;
        public static int progressContainer = 0x7f0a02e2;
        public static int progressText = 0x7f0a02e3;
        public static int recyclerView = 0x7f0a02f1;
        public static int section_name = 0x7f0a0329;
        public static int switch_enable = 0x7f0a0377;
        public static int textView = 0x7f0a0395;
        public static int toolbar = 0x7f0a03b4;
        public static int toolbar_container = 0x7f0a03b5;
        public static int toolbar_title = 0x7f0a03b6;
    }

    public static final class layout {
        private layout() {}

        public static int applog_activity_main = 0x7f0d003a;
        public static int applog_fragment_loglist = 0x7f0d003b;
        public static int applog_fragment_settings = 0x7f0d003c;
        public static int applog_fragment_viewlog = 0x7f0d003d;
        public static int applog_item_text_line = 0x7f0d003e;
        public static int applog_layout_divider = 0x7f0d003f;
        public static int applog_layout_toolbar = 0x7f0d0040;
        public static int applog_logs_file_item = 0x7f0d0041;
        public static int applog_setting_item_custom_item = 0x7f0d0042;
        public static int applog_setting_item_logs = 0x7f0d0043;
        public static int applog_setting_item_main_switch_option = 0x7f0d0044;
        public static int applog_setting_item_section_header = 0x7f0d0045;
        public static int applog_setting_item_section_item = 0x7f0d0046;
    }

    public static final class menu {
        private menu() {}

        public static int applog_menu_log_list = 0x7f0f0005;
    }

    public static final class string {
        private string() {}

        public static int applog_deselect_all = 0x7f13002d;
        public static int applog_enable_log = 0x7f13002e;
        public static int applog_log_setting = 0x7f130030;
        public static int applog_select_all = 0x7f130032;
        public static int applog_str_address = 0x7f130033;
        public static int applog_str_connection = 0x7f130034;
        public static int applog_str_logs = 0x7f130036;
        public static int applog_str_share = 0x7f130037;
        public static int applog_str_type = 0x7f130038;
        public static int applog_str_view = 0x7f130039;
        public static int applog_view_logs = 0x7f13003b;
    }

    public static final class style {
        private style() {}

        public static int AppLogContentTextAppearance = 0x7f14001f;
        public static int AppLogDividerStyle = 0x7f140020;
        public static int AppLogFooterStyle = 0x7f140021;
        public static int AppLogItemTitleTextAppearance = 0x7f140022;
        public static int AppLogItemValueTextAppearance = 0x7f140023;
        public static int AppLogSectionTextStyle = 0x7f140024;
        public static int AppLogTextButtonStyle = 0x7f140025;
        public static int AppLogTheme = 0x7f140026;
        public static int AppLogToolbarImageIconTintStyle = 0x7f140027;
        public static int AppLogToolbarNavigationTintedStyle = 0x7f140028;
        public static int AppLogToolbarStyle = 0x7f140029;
        public static int AppLogToolbarTheme = 0x7f14002a;
        public static int AppLogToolbarTitleStyle = 0x7f14002b;
        public static int AppLog_Base_Theme = 0x7f14001e;
    }

    public static final class xml {
        private xml() {}

        public static int applog_provider_paths = 0x7f160000;
    }
}
