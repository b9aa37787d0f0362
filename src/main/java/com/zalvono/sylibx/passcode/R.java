package com.zalvono.sylibx.passcode;

public final class R {
    private R() {}

    public static final class array {
        private array() {}

        public static int entries_pref_passcode_expiration = 2130903049;
        public static int entry_values_pref_passcode_expiration = 2130903050;
    }

    public static final class attr {
        private attr() {}

        public static int dot = 2130969023;
        public static int passcodeToolbarBackground = 2130969646;
        public static int passcodeToolbarElevation = 2130969647;
        public static int passcodeToolbarNavigationIcon = 2130969648;
        public static int passcodeToolbarNavigationTint = 2130969649;
        public static int themedPasscodeBackgroundDrawable = 2130969962;
        public static int themedPasscodeCircleDrawable = 2130969963;
        public static int themedPasscodeNumberDelDrawable = 2130969964;
        public static int themedPasscodeSettingBackgroundDrawable = 2130969965;
        public static int themedPasscodeTextColor = 2130969966;
        public static int themedPasscodeToolbarStyle = 2130969967;
    }

    public static final class bool {
        private bool() {}

        public static int large_screen = 2131034124;
        public static int lib__large_screen = 2131034125;
    }

    public static final class color {
        private color() {}

        public static int hint_color = 2131099916;
        public static int passcode_circle_default = 2131100604;
        public static int passcode_circle_pressed = 2131100605;
        public static int passcode_circle_text_dark_selector = 2131100606;
        public static int passcode_circle_text_light_selector = 2131100607;
        public static int passcode_circle_text_selector = 2131100608;
        public static int passcode_input_bg = 2131100609;
        public static int passcode_input_bg_dark = 2131100610;
        public static int passcode_input_bg_light = 2131100611;
        public static int passcode_navigation_bar_bg = 2131100612;
        public static int passcode_pref_bg = 2131100613;
        public static int passcode_pref_bg_dark = 2131100614;
        public static int passcode_pref_bg_light = 2131100615;
        public static int passcode_status_bar_bg = 2131100616;
        public static int passcode_text = 2131100617;
        public static int passcode_text_dark = 2131100618;
        public static int passcode_text_dark_pressed = 2131100619;
        public static int passcode_text_light = 2131100620;
        public static int passcode_text_light_pressed = 2131100621;
        public static int passcode_text_pressed = 2131100622;
        public static int passcode_theme_color = 2131100623;
        public static int passcode_toolbar_bg = 2131100624;
        public static int passcode_toolbar_bg_dark = 2131100625;
        public static int passcode_toolbar_bg_light = 2131100626;
        public static int success_color = 2131100663;
        public static int toolbar_main_color = 2131100730;
        public static int warning_color = 2131100744;
    }

    public static final class dimen {
        private dimen() {}

        public static int dotbar_box_size = 2131165362;
        public static int dotbar_padding = 2131165363;
        public static int number_padding = 2131166059;
        public static int passcode_tablet_circle_paddingBottom = 2131166060;
        public static int passcode_tablet_circle_paddingLeft = 2131166061;
        public static int passcode_tablet_circle_size = 2131166062;
        public static int passcode_tablet_layoutUp_paddingBottom = 2131166063;
        public static int passcode_text_size = 2131166064;
        public static int passcode_toolbar_elevation = 2131166065;
    }

    public static final class drawable {
        private drawable() {}

        public static int bt_del_number = 2131230890;
        public static int bt_del_number_b = 2131230891;
        public static int bt_del_number_w = 2131230892;
        public static int circle = 2131230981;
        public static int circle_dark = 2131230982;
        public static int circle_dark_pressed = 2131230983;
        public static int circle_light = 2131230984;
        public static int circle_light_pressed = 2131230985;
        public static int circle_pressed = 2131230986;
        public static int dot_checked = 2131231038;
        public static int dot_unchecked = 2131231039;
        public static int level_dot_l = 2131231291;
        public static int passcode_circle_dark_selector = 2131231401;
        public static int passcode_circle_light_selector = 2131231402;
        public static int passcode_circle_selector = 2131231403;
        public static int passcode_icon = 2131231404;
    }

    public static final class fraction {
        private fraction() {}

        public static int passcode_pad_button_height_percent = 2131296256;
        public static int passcode_pad_button_height_space_percent = 2131296257;
        public static int passcode_pad_ratio = 2131296258;
    }

    public static final class id {
        private id() {}

        public static int container = 2131361991;
        public static int delete = 2131362032;
        public static int dotbar = 2131362056;
        public static int guideline_icon = 2131362164;
        public static int guideline_pad = 2131362165;
        public static int line1 = 2131362294;
        public static int line2 = 2131362295;
        public static int line3 = 2131362296;
        public static int line4 = 2131362297;
        public static int number0 = 2131362450;
        public static int number1 = 2131362451;
        public static int number2 = 2131362452;
        public static int number3 = 2131362453;
        public static int number4 = 2131362454;
        public static int number5 = 2131362455;
        public static int number6 = 2131362456;
        public static int number7 = 2131362457;
        public static int number8 = 2131362458;
        public static int number9 = 2131362459;
        public static int passcode_layout_up = 2131362498;
        public static int select_dialog_listview = 2131362606;
        public static int space1 = 2131362634;
        public static int space2 = 2131362635;
        public static int space3 = 2131362636;
        public static int space4 = 2131362637;
        public static int textView_description = 2131362713;
        public static int toolbar = 2131362740;
    }

    public static final class layout {
        private layout() {}

        public static int passcode_activity_container = 2131558728;
        public static int passcode_activity_passcode = 2131558729;
        public static int select_dialog = 2131558749;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int app_icon = 2131755008;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131951659;
        public static int passcode_allow_biometrics_unlock_message = 2131952205;
        public static int passcode_allow_biometrics_unlock_title = 2131952206;
        public static int passcode_biometric_unlock = 2131952207;
        public static int passcode_change_passcode = 2131952208;
        public static int passcode_check_passcode = 2131952209;
        public static int passcode_close_passcode = 2131952210;
        public static int passcode_configure_passcode = 2131952211;
        public static int passcode_confirm_passcode = 2131952212;
        public static int passcode_dont_allow = 2131952213;
        public static int passcode_enable = 2131952214;
        public static int passcode_enter_new_passcode = 2131952215;
        public static int passcode_enter_old_passcode = 2131952216;
        public static int passcode_open_passcode = 2131952217;
        public static int passcode_open_passcode_summary = 2131952218;
        public static int passcode_passcode = 2131952219;
        public static int passcode_passcode_expiration = 2131952220;
        public static int passcode_passcode_expiration_10min = 2131952221;
        public static int passcode_passcode_expiration_1min = 2131952222;
        public static int passcode_passcode_expiration_2min = 2131952223;
        public static int passcode_passcode_expiration_30min = 2131952224;
        public static int passcode_passcode_expiration_5min = 2131952225;
        public static int passcode_passcode_expiration_always = 2131952226;
        public static int passcode_passcode_not_match = 2131952227;
        public static int passcode_passcode_wrong = 2131952228;
        public static int passcode_require_passcode = 2131952229;
        public static int passcode_require_passcode_summary = 2131952230;
        public static int passcode_toast_passcode_set = 2131952231;
        public static int passcode_toast_passcode_updated = 2131952232;
        public static int passcode_use_biometric_to_unlock = 2131952233;
        public static int passcode_use_password = 2131952234;
    }

    public static final class style {
        private style() {}

        public static int Base_PasscodePreference_Theme = 2132017233;
        public static int Base_Passcode_PromoteBiometricUnlockDialogTheme = 2132017226;
        public static int Base_Passcode_PromoteBiometricUnlockDialogTheme_Dark = 2132017227;
        public static int Base_Passcode_PromoteBiometricUnlockDialogTheme_Light = 2132017228;
        public static int Base_Passcode_Theme = 2132017229;
        public static int Base_Passcode_ToolbarStyle = 2132017230;
        public static int Base_Passcode_ToolbarStyle_Dark = 2132017231;
        public static int Base_Passcode_ToolbarStyle_Light = 2132017232;
        public static int Internal_Passcode_ToolbarNavigationButtonTheme = 2132017528;
        public static int Internal_Passcode_ToolbarStyle = 2132017529;
        public static int PasscodePreference_Theme = 2132017573;
        public static int PasscodePreference_Theme_Dark = 2132017574;
        public static int PasscodePreference_Theme_Light = 2132017575;
        public static int Passcode_PromoteBiometricUnlockDialogTheme = 2132017564;
        public static int Passcode_PromoteBiometricUnlockDialogTheme_Dark = 2132017565;
        public static int Passcode_PromoteBiometricUnlockDialogTheme_Light = 2132017566;
        public static int Passcode_Theme = 2132017567;
        public static int Passcode_Theme_Dark = 2132017568;
        public static int Passcode_Theme_Light = 2132017569;
        public static int Passcode_ToolbarStyle = 2132017570;
        public static int Passcode_ToolbarStyle_Dark = 2132017571;
        public static int Passcode_ToolbarStyle_Light = 2132017572;
    }

    public static final class styleable {
        private styleable() {}

        public static int[] DotBar = {2130969023};
        public static int DotBar_dot = 0;
    }

    public static final class xml {
        private xml() {}

        public static int preference_configure_passcode = 2132149084;
    }
}
