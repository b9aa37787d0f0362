/*
 * Holds the integer result codes that server error numbers are compared against, as public static
 * final int constants with no methods or state. The codes fall into bands: 0 for success, 100 to
 * 121 and 160 for general web API failures, 400 to 411 for sign-in and LDAP password or account
 * problems, 900 to 902 for volume moving or backup states, and 1000 to 1049 for note service
 * failures. Each value here is distinct, so a code maps back to exactly one name.
 */
package com.zalvono.dsnote.net;

/**
 * Holds only compile-time constants, and Java inlines these into any code that reads them, so
 * changing a number here means that code must be rebuilt as well.
 */
public class ApiErrorCode {
    /**
     * Zero means the request succeeded, and every failure code below is positive.
     */
    public static final int SUCCESS = 0;

    /**
     * General web API band from 100 to 121. The declarations are not in numeric order (102 is
     * listed before 101), so look codes up by value, not by position.
     */
    public static final int WEBAPI_ERR_UNKNOWN = 100;
    public static final int WEBAPI_ERR_NO_SUCH_API = 102;
    public static final int WEBAPI_ERR_BAD_REQUEST = 101;
    public static final int WEBAPI_ERR_NO_SUCH_METHOD = 103;
    public static final int WEBAPI_ERR_NOT_SUPPORTED_VERSION = 104;
    public static final int WEBAPI_ERR_NO_PERMISSION = 105;
    public static final int WEBAPI_ERR_SESSION_TIMEOUT = 106;
    public static final int WEBAPI_ERR_SESSION_INTERRUPT = 107;
    public static final int WEBAPI_ERR_HANDLE_UPLOAD = 108;
    public static final int WEBAPI_ERR_PROCESS_RELAY = 109;
    public static final int WEBAPI_ERR_PROCESS_ENTRY = 110;
    public static final int WEBAPI_ERR_PROCESS_LIB = 111;
    public static final int WEBAPI_ERR_COMPOUND_STOP = 112;
    public static final int WEBAPI_ERR_COMPOUND_REJECT = 113;
    public static final int WEBAPI_ERR_NO_REQUIRED_PARAM = 114;
    public static final int WEBAPI_ERR_NOT_ALLOW_UPLOAD = 115;
    public static final int WEBAPI_ERR_NOT_ALLOW_DEMO = 116;
    public static final int WEBAPI_ERR_INTERNAL_ERROR = 117;
    public static final int WEBAPI_ERR_PROCESS_NAME_ERROR = 118;
    public static final int WEBAPI_ERR_SID_NOT_FOUND = 119;
    public static final int WEBAPI_ERR_REQUEST_PARAMETER_INVALID = 120;
    public static final int WEBAPI_ERR_NO_MATCH_LIB_ENTRY = 121;

    /**
     * Sits apart from the 100 to 121 band. Codes 122 to 159 have no name here, so such a code
     * matches no constant.
     */
    public static final int WEBAPI_ERR_NO_APPPRIVILEGE = 160;

    /**
     * Authentication band 400 to 407, which runs on without a gap into the LDAP codes from 408.
     */
    public static final int WEBAPI_AUTH_ERR_INVALID = 400;
    public static final int WEBAPI_AUTH_ERR_DISABLED = 401;
    public static final int WEBAPI_AUTH_ERR_PRIVILEGE = 402;
    public static final int WEBAPI_AUTH_ERR_OTP_REQUIRE = 403;
    public static final int WEBAPI_AUTH_ERR_OTP_INVALID = 404;
    public static final int WEBAPI_AUTH_ERR_PORTAL_PORT_INVALID = 405;
    public static final int WEBAPI_AUTH_ERR_OTP_ENFORCED = 406;
    public static final int WEBAPI_AUTH_ERR_MAX_TRIES = 407;

    /**
     * LDAP password and account codes 408 to 411 follow the authentication band directly, so a
     * single range check of 400 to 411 covers both groups.
     */
    public static final int WEBAPI_LDAP_ERR_PWD_EXPIRED_CANT_CHANGE = 408;
    public static final int WEBAPI_LDAP_ERR_PWD_EXPIRED = 409;
    public static final int WEBAPI_LDAP_ERR_PWD_MUST_CHANGE = 410;
    public static final int WEBAPI_LDAP_ERR_ACCOUNT_LOCKED = 411;

    // Synology Drive
    public static final int SYNODRIVE_ERR_VOLUME_MOVING = 900;
    /**
     * Codes 900 to 902 continue from the moving code declared just above. They describe a volume
     * that is busy moving or backing up, or whose backup timed out.
     */
    public static final int SYNODRIVE_ERR_VOLUME_BACKUPING = 901;
    public static final int SYNODRIVE_ERR_VOLUME_BACKUP_TIMEOUT = 902;

    // Synology Note Station
    public static final int SYNONS_ERR_OP_FAILED = 1000;
    /**
     * Note service codes run without gaps from 1000, declared just above, to 1049, so any value in
     * that range has exactly one name here.
     */
    public static final int SYNONS_ERR_LOCK_FAILED = 1001;
    public static final int SYNONS_ERR_DB_OPEN_FAILED = 1002;
    public static final int SYNONS_ERR_DB_READ_DATA_FAILED = 1003;
    public static final int SYNONS_ERR_DB_CREATE_DATA_FAILED = 1004;
    public static final int SYNONS_ERR_DB_UPDATE_DATA_FAILED = 1005;
    public static final int SYNONS_ERR_DB_DELETE_DATA_FAILED = 1006;
    public static final int SYNONS_ERR_USER_BAD_PARM = 1007;
    public static final int SYNONS_ERR_OBJECT_NOT_EXIST = 1008;
    public static final int SYNONS_ERR_DEMO_NOT_ALLOW = 1009;
    public static final int SYNONS_ERR_NO_SUCH_BACKEND = 1010;
    public static final int SYNONS_ERR_HOME_IS_DISABLED = 1011;
    public static final int SYNONS_ERR_NS_IS_DISABLED = 1012;
    public static final int SYNONS_ERR_NS_HOOK_NO_TABLE = 1013;
    public static final int SYNONS_ERR_MALLOC = 1014;
    public static final int SYNONS_ERR_SYS_BAD_PARM = 1015;
    public static final int SYNONS_ERR_STRANGE = 1016;
    public static final int SYNONS_ERR_PLUGIN_NOT_INIT = 1017;
    public static final int SYNONS_ERR_PLUGIN_INIT_FAILED = 1018;
    public static final int SYNONS_ERR_PLUGIN_ACTION_FAILED = 1019;
    public static final int SYNONS_ERR_ACL_DISABLED = 1020;
    public static final int SYNONS_ERR_GET_GROUPLIST = 1021;
    public static final int SYNONS_ERR_NO_SUCH_USER = 1022;
    public static final int SYNONS_ERR_OBJECT_NO_PERMISSION = 1023;
    public static final int SYNONS_ERR_PGSQL_DISABLED = 1024;
    public static final int SYNONS_ERR_DB_CREATE_FAIL = 1025;
    public static final int SYNONS_ERR_CONF_CORRUPTED = 1026;
    public static final int SYNONS_ERR_SYNONS_IS_DISABLED = 1027;
    public static final int SYNONS_ERR_NO_NS_PRIVILEGE = 1028;
    public static final int SYNONS_ERR_WRITE_CONF = 1029;
    public static final int SYNONS_ERR_OWNER_EXPIRED = 1030;
    public static final int SYNONS_ERR_DRIVE_CREATE_FAILED = 1031;
    public static final int SYNONS_ERR_DRIVE_SET_FAILED = 1032;
    public static final int SYNONS_ERR_DRIVE_GET_FAILED = 1033;
    public static final int SYNONS_ERR_DRIVE_DELETE_FAILED = 1034;
    public static final int SYNONS_ERR_DRIVE_CONVERT_FAILED = 1035;
    public static final int SYNONS_ERR_SETTING_ENABLE_FAILED = 1036;
    public static final int SYNONS_ERR_CANNOT_DELETE_PRESET = 1037;
    public static final int SYNONS_ERR_ALREADY_IN_SHORTCUT = 1038;
    public static final int SYNONS_ERR_NEW_TAG_EXIST = 1039;
    public static final int SYNONS_ERR_DEFAULT_CREATE_FAILED = 1040;
    public static final int SYNONS_ERR_PRESET_ALREADY_EXIST = 1041;
    public static final int SYNONS_ERR_NOTE_NOT_IN_RECYCLE = 1042;
    public static final int SYNONS_ERR_NO_AVAILABLE_NOTEBOOK = 1043;
    public static final int SYNONS_ERR_PERM_OP_FAILED = 1044;
    public static final int SYNONS_ERR_ENCRYPT_STATUS_ERR = 1045;
    public static final int SYNONS_ERR_ENCRYPT_OP_FAILED = 1046;
    /**
     * A second home-disabled code, distinct from SYNONS_ERR_HOME_IS_DISABLED (1011). To treat both
     * as the same condition, test for both 1011 and 1047.
     */
    public static final int SYNONS_ERR_HOME_IS_DISABLED_2 = 1047;
    public static final int SYNONS_ERR_NOTEBOOK_NOT_EXIST = 1048;
    public static final int SYNONS_ERR_NOTE_IN_RECYCLE = 1049;

}
