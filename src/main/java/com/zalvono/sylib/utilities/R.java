package com.zalvono.sylib.utilities;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int avatarColor1 = 0x7f06004f;
        public static int avatarColor10 = 0x7f060050;
        public static int avatarColor11 = 0x7f060051;
        public static int avatarColor12 = 0x7f060052;
        public static int avatarColor13 = 0x7f060053;
        public static int avatarColor14 = 0x7f060054;
        public static int avatarColor15 = 0x7f060055;
        public static int avatarColor16 = 0x7f060056;
        public static int avatarColor2 = 0x7f060057;
        public static int avatarColor3 = 0x7f060058;
        public static int avatarColor4 = 0x7f060059;
        public static int avatarColor5 = 0x7f06005a;
        public static int avatarColor6 = 0x7f06005b;
        public static int avatarColor7 = 0x7f06005c;
        public static int avatarColor8 = 0x7f06005d;
        public static int avatarColor9 = 0x7f06005e;
        public static int avatarColorUnable = 0x7f06005f;
    }

    public static final class string {
        private string() {}

        public static int str_back = 0x7f1302da;
        public static int str_cancel = 0x7f1302db;
        public static int str_close = 0x7f1302e3;
        public static int str_delete = 0x7f1302ea;
        public static int str_no_items = 0x7f130317;
        public static int str_ok = 0x7f13031a;
        public static int str_open_setting = 0x7f13031c;
        public static int str_remove = 0x7f130323;
        public static int util_str_vivo_turn_on_notification = 0x7f130366;
    }
}
