/*
 * App-wide constants: bundle and intent argument keys, preference keys, sort, filter and priority
 * codes for notes and to-dos, reminder offsets, ports, built-in notebook ids, permission strings
 * and editor command names. The nested Perm enum maps the permission strings to constants, and the
 * Filter enum turns filter names into values and back.
 */
package com.zalvono.dsnote;

/**
 * Holds only static constants and two nested enums, so any value changed here changes every intent
 * extra or stored preference that uses it.
 */
public class Common {
    public static final String STATIAON = "NoteStation";
    /**
     * Boolean flags encoded as the strings "1" and "0".
     */
    public final static String SZ_TRUE = "1";
    public final static String SZ_FALSE = "0";

    /**
     * Durations in seconds: WEEK is 7 × 86400 and DAY is 24 × 3600.
     */
    public final static int WEEK = 604800; // a week
    public final static int DAY = 86400; // a day
    public final static int HOUR = 3600; // a hour
    public final static int MINUTE = 60; // a minute

    /* backpress */
    public final static int BACK_PRESS_DELAY = 2000; // 2000ms

    /* argument for bundle */
    public static final String ARG_ACCOUNT = "account";
    /**
     * Keys for Bundle and Intent extras; the sender and the receiver must use the same constant,
     * or the value is read back as absent.
     */
    public static final String ARG_OBJECT_ID = "objId";
    public static final String ARG_REF_OBJ_ID = "refObjId";
    public static final String ARG_TITLE = "title";
    public static final String ARG_NAME = "name";
    public static final String ARG_MTIME = "mtime";
    public static final String ARG_PERMISSION = "permission";
    public final static String ARG_IS_HTTPS = "isHttps";
    public static final String ARG_PHOTO_SHARE = "sharePhoto";
    public static final String ARG_NOTE_ID = "noteId";
    public static final String ARG_PASSWORD = "password";
    /**
     * Same key string as ARG_PASSWORD, so a bundle holding both keeps only whichever value was
     * written last.
     */
    public static final String ARG_NOTE_PASSWORD = "password";
    public static final String ARG_DRAWER_ITEM = "drawerItem";
    public static final String ARG_FILTER_ID = "filterId";
    public static final String ARG_NOTE_CONTENT = "content";
    public static final String ARG_NOTE_IDS = "noteIds";
    public static final String ARG_TODO_IDS = "todoIds";
    public static final String ARG_NOTE_TITLE = "noteTitle";
    public static final String ARG_NOTE_BRIEF = "brief";
    public static final String ARG_NOTE_ENCRYPT = "encrypt";
    public static final String ARG_NOTIFICATION = "notification";
    public static final String ARG_FILE = "file";
    public static final String ARG_FILE_ID = "fileId";
    public static final String ARG_FILE_PATH = "filePath";
    public static final String ARG_FILE_TYPE = "fileType";
    public static final String ARG_FILE_REF = "ref";
    public static final String ARG_NS_HASH = "hash";
    public static final String ARG_SEARCH = "search";
    public static final String ARG_STAR = "star";
    public static final String ARG_NOTE_FILTER = "noteFilter";
    public static final String ARG_SORT_TYPE = "sortType";
    public static final String ARG_SORT_ORDER = "sortOrder";
    public static final String ARG_OWNER = "owner";
    public static final String ARG_ADDRESS = "address";
    public static final String ARG_LOCATION = "location";
    public static final String ARG_LATITUDE = "latitude";
    public static final String ARG_LONGITUDE = "longitude";
    public static final String ARG_CALLER = "caller";
    public static final String ARG_CATEGORY = "category";
    public static final String ARG_EXCEPTION = "exception";
    public static final String ARG_SCROLL_EDITOR_TO = "scrollEditorTo";
    public static final String ARG_SYNC_STATUS = "syncStatus";
    public static final String ARG_SYNC_PROCESS = "syncProcess";
    /**
     * Same key string as ARG_NOTE_CONTENT, so the two name one bundle entry.
     */
    public static final String ARG_CONTENT = "content";
    public static final String ARG_NOTE_LINK = "noteLink";
    public static final String ARG_NOTE_SOURCE_URL = "sourceURL";
    public static final String ARG_ALL_TAGS = "allTags";
    public static final String ARG_ADDED_TAGS = "addTags";
    public static final String ARG_ORIGINAL_TAGS = "originalTags";
    public static final String ARG_TAGS = "tags";
    public static final String ARG_URIS = "uris";
    public static final String ARG_TYPE = "type";
    public static final String ARG_NOTE_HTML = "html";
    public static final String ARG_REQUEST_CODE = "requestCode";
    public static final String ARG_SUB_TITLE = "subtitle";
    public static final String ARG_DONE = "done";
    public static final String ARG_TIME = "time";
    public static final String ARG_CHECKED = "checked";
    public static final String ARG_URI = "uri";
    public static final String ARG_ACTION = "action";
    public static final String ARG_RECYCLE = "recycle";
    public static final String ARG_TODO = "todo";
    public static final String ARG_TODOS = "todos";
    public static final String ARG_DUE_TIME = "dueTime";
    public static final String ARG_CURRENT_TIME = "currentTime";
    public static final String ARG_TODO_ID = "todoId";
    public static final String ARG_TODO_TEXT = "todoText";
    public static final String ARG_REMOTE_TODO_ID = "remoteTodoId";
    public static final String ARG_PRIORITY = "priority";
    public static final String ARG_NOTEBOOK_ID = "notebookId";
    public static final String ARG_ATTACHMENT_TO_CREATE = "attachmentToCreate";
    public static final String ARG_ATTACHMENT_TO_DELETE = "attachmentToDelete";
    /**
     * Key for a note's version value in bundles.
     */
    public static final String ARG_NOTE_VERSION = "version";
    public static final String ARG_SELECT_UN_SYNC = "selectUnSync";
    public static final String ARG_EDIT_ACTION = "editAction";
    public static final String ARG_RENAME_TAG_ID = "renameTagId";
    public static final String ARG_TAG_TITLE = "tagTitle";
    public static final String ARG_TAG_HAS_PARENT = "tagHasParent";
    public static final String ARG_TAG_ID = "tagId";
    public static final String ARG_TAG_PARENT_TITLE = "tagParentTitle";
    public static final String ARG_TAG_EXCLUSIVE_PARENT_TITLE = "tagExclusiveParentTitle";
    public static final String ARG_BITMAP = "bitmap";
    public static final String ARG_UNLINK_AFTER_EXPORT = "unlinkAfterExport";
    public static final String ARG_IS_SUB_TASK = "isSubTask";
    public static final String ARG_IS_SMART_NOTEBOOK = "isSmartNotebook";
    public static final String ARG_SHOW_SOFT_INPUT = "showSoftInput";
    public static final String ARG_REMINDER_OFFSET = "reminderOffset";

    /* preference */
    public static final String TODO_DONE_FILTER = "todo_done_filter";
    /**
     * Keys for stored to-do list filter and sort choices; their values are the codes in the filter
     * and sort blocks below.
     */
    public static final String TODO_PRIORITY_FILTER = "todo_priority_filter";
    public static final String TODO_SORT_TYPE = "todo_sort_type";
    public static final String TODO_STAR_FILTER = "todo_star_filter";
    public static final String TODO_DUE_TIME_FILTER = "todo_due_time_filter";
    public static final String SORT_TYPE = "sort_type"; // [0,1,2] is [name, ctime, mtime] sort by.
    public static final String SORT_ORDER = "sort_order"; // [0,1] is [asc, desc].
    public static final String SYNC_TIME = "sync_time";
    /* Sharing preference */
    public static final String FIRST_LINK = "first_link";
    /**
     * Preference keys for link, to-do defaults, export, editor and attachment settings.
     */
    public static final String SESSION = "session";
    public static final String TODO_DEFAULT_DUE_DATE = "todo_default_due_date";
    public static final String TODO_OVERDUE_NOTIFICATION_ENABLE = "todo_overdue_enable";
    public static final String TODO_OVERDUE_NOTIFICATION_TIME = "todo_overdue_time";
    public static final String EXPORT_NOTEBOOK = "export_notebook";
    public static final String EXPORT_NOTEBOOK_ALERT = "export_notebook_alert";
    public static final String DEFAULT_FONT_SIZE = "default_font_size";
    public static final String WARNING_MSG_APP_IN_SDCARD_FOR_ALARM_HAS_SHOW = "warning_msg_app_in_sdcard_for_alarm_has_show";
    public static final String SHOW_DELETE_ATTACH_INFO = "show_delete_attach_info";
    public static final String DELETE_ATTACH_WHEN_LEAVE_ENCRYPT = "delete_attachments_when_leave_encrypt";

    public static final String ATTACHMENT_SEARCH = "attachment_search";
    /**
     * Two separate keys for attachment search: one for the local setting and one for the value the
     * server reports.
     */
    public static final String NS_ENABLE_ATTACHMENT_SEARCH = "ns_enable_attachment_text_search";

    // Preference screen
    public static final String PREF_SORT = "pref_sort";
    /**
     * Keys that identify preference screens, not stored values.
     */
    public static final String PREF_EDITOR = "pref_editor";
    public static final String PREF_LINK = "pref_link";
    public static final String PREF_SYNC = "pref_sync";
    public static final String PREF_ATTACHMENT = "pref_attachment";

    // Notification
    public static final String INTENT_INVALID_NS_HASH = "com.zalvono.dsnote.INVALID_NSHASH";
    /**
     * Broadcast action for an invalid hash, and the id of the notification channel.
     */
    public static final String NOTIFICATION_CHANNEL = "dsnote";

    /* request code */
    public static final int REQUEST_CODE_PERMISSION = 888;
    /**
     * Activity and permission request codes; 888 and 777 stay distinct so results can be told
     * apart.
     */
    public static final int REQUEST_CODE_EDIT_NOTE = 777;

    /* Sort index */
    public static final int NOTE_SORT_BY_NAME = 0;
    /**
     * Note sort codes 0 to 2 match the SORT_TYPE comment above; to-do codes continue from 3 to 7,
     * so one value identifies both the list type and the sort field.
     */
    public static final int NOTE_SORT_BY_CTIME = 1;
    public static final int NOTE_SORT_BY_MTIME = 2;
    public static final int TODO_SORT_BY_TITLE = 3;
    public static final int TODO_SORT_BY_DUE_TIME = 4;
    public static final int TODO_SORT_BY_PRIORITY = 5;
    public static final int TODO_SORT_BY_REMINDER = 6;
    public static final int TODO_SORT_BY_NOTE = 7;

    /* Sort order */
    public static final int ORDER_ASC = 0;
    /**
     * Values stored under SORT_ORDER: 0 for ascending, 1 for descending.
     */
    public static final int ORDER_DESC = 1;

    /* Task done */
    public static final int TODO_DONE_ALL = 400;
    /**
     * Completion filter: 0 and 1 select uncompleted or completed to-dos, and 400 selects all.
     */
    public static final int TODO_DONE_UNCOMPLETED = 0;
    public static final int TODO_DONE_COMPLETED = 1;

    /* Due time */
    public static final long TODO_NO_DUE_TIME = -1L;
    public static final int TODO_DUE_TIME_ALL = 500;
    public static final int TODO_DUE_TIME_TODAY = 501;
    public static final int TODO_DUE_TIME_TOMORROW = 502;
    public static final int TODO_DUE_TIME_OVERDUE = 503;
    public static final int TODO_DUE_TIME_NEXT_7_DAYS = 504;
    public static final int TODO_DUE_TIME_NEXT_30_DAYS = 505;
    public static final int TODO_DUE_TIME_NO_DUE_DATE = -1;
    /**
     * Request code used for the overdue to-do notification.
     */
    public static final int TODO_OVERDUE_REQUEST_CODE = 2048;

    /**
     * A reminder offset of -1 means no reminder; 0 and up are the offsets below.
     */
    public static final long TODO_NO_REMINDER_OFFSET = -1L;

    /* Star */
    public static final int TODO_STAR_ALL = 600;
    /**
     * Star filter codes: 600 selects all to-dos, 601 starred ones and 602 unstarred ones.
     */
    public static final int TODO_STAR_MARK = 601;
    public static final int TODO_STAR_UNMARK = 602;

    /* Priority */
    public static final int TODO_PRIORITY_NONE = -1;
    /**
     * Priority 0 is the "all" filter, -1 is no priority, and the real levels are 100, 200 and 300,
     * so a larger value means a higher priority.
     */
    public static final int TODO_PRIORITY_ALL = 0;
    public static final int TODO_PRIORITY_LOW = 100;
    public static final int TODO_PRIORITY_MEDIUM = 200;
    public static final int TODO_PRIORITY_HIGH = 300;

    /* Reminder offset */
    public static final long REMINDER_OFFSET_ON_TIME = 0;
    /**
     * Offsets in seconds before the due time, matching the units of HOUR and DAY: 1800 is 30 × 60
     * and 43200 is 12 × 3600.
     */
    public static final long REMINDER_OFFSET_BEFORE_1_HOUR = 3600;
    public static final long REMINDER_OFFSET_BEFORE_30_MINS = 1800;
    public static final long REMINDER_OFFSET_BEFORE_1_DAY = 86400;
    public static final long REMINDER_OFFSET_BEFORE_12_HOURS = 43200;

    /**
     * Action string used for the overdue to-do event.
     */
    public static final String ACTION_TODO_OVERDUE = "overdue";

    /* Shared type */
    public static final int SHARE_NOTEBOOK = 0;
    /**
     * Share target types: 0 notebook, 1 note, 2 smart notebook.
     */
    public static final int SHARE_NOTE = 1;
    public static final int SHARE_SMART_NOTEBOOK = 2;

    /**
     * Offset from midnight: 9 × 3600 × 1000 = 32400000 ms.
     */
    public static final long NINE_OCLOCK_TIME_IN_MILLIS = 32400000L; // 09:00 AM's millis

    // ShareLink action argument
    public static final String LOGOUT = "logout";
    /**
     * Action arguments passed to the share-link flow.
     */
    public static final String EXIT = "exit";
    public static final String REDIRECT = "redirect";

    // Ports
    public static final int HTTPS_PORT = 443;
    /**
     * Default ports: 443 and 80 for plain HTTPS and HTTP, and 5001 and 5000 for the DSM HTTPS and
     * HTTP pair.
     */
    public static final int HTTP_PORT = 80;
    public static final int DSM_HTTPS_PORT = 5001;
    public static final int DSM_HTTP_PORT = 5000;

    // Notebook Id
    public static final String NOTEBOOK_ALL_NOTES = "allNotes";
    /**
     * Fixed ids for built-in notebook views, kept separate from ids of notebooks the user creates.
     */
    public static final String NOTEBOOK_TRASH = "trash";
    public static final String NOTEBOOK_SHARED = "shared";
    public static final String NOTEBOOK_JOINED = "joined";
    public static final String NOTEBOOK_SHORTCUT = "shortcut";

    // Permission
    public static final String PERM_OWNER = "owner";
    /**
     * Permission strings: read-only, read-write and owner.
     */
    public static final String PERM_RO = "ro";
    public static final String PERM_RW = "rw";

    /**
     * Each constant wraps one of the permission strings above, so the mapping in fromString stays
     * tied to those values.
     */
    public enum Perm {
        OWNER(PERM_OWNER),
        RO(PERM_RO),
        RW(PERM_RW);

        /**
         * The raw permission string that fromString compares against.
         */
        private final String mValue;

        Perm(String value) {
            mValue = value;
        }

        /**
         * Maps the server's permission string ("owner", "ro", "rw") to its constant; any other
         * string gives null.
         */
        public static Perm fromString(String value) {
            // Linear scan over the three constants; a null argument matches none, because
            // equals(null) is false.
            for (Perm perm : values()) {
                if (perm.mValue.equals(value)) {
                    return perm;
                }
            }
            // Callers must handle null for unknown or missing permissions.
            return null;
        }
    }

    // filter prefix
    public static final String FILE_SCHEME = "file";

    /**
     * Key that stores the id of a note that failed.
     */
    public static final String KEY_ERROR_NOTE_ID = "error_note_id";

    // RTL language
    public static final String[] RTL_LANG = new String[]{"ar", "arc", "bcc", "bqi", "ckb", "dv", "fa", "glk", "he", "ku", "mzn", "pnb", "ps", "sd", "ug", "ur", "yi", "iw", "ji"};

    // APP filter
    public enum Filter {
        /**
         * Filter kinds, stored and passed by their names.
         */
        NOTEBOOK,
        SMART_NOTEBOOK,
        TAG,
        JOINED,
        SMART_JOINED,
        TAG_WITH_CHILD;
        /**
         * Returns name() even if toString is later changed elsewhere, so
         * getFilter(filter.toString()) always returns the same constant.
         */
        @Override
        public String toString() {
            return this.name();
        }
        /**
         * Enum.valueOf throws IllegalArgumentException for an unknown name and
         * NullPointerException for null, so callers must pass a value that came from toString.
         */
        public static Filter getFilter(String val){
            return Filter.valueOf(val);
        }
    };

    // CMD
    public static final String CMD_BOLD = "bold";
    /**
     * Command names sent to the rich-text editor; most are lowercase, but insertImage and
     * insertPainting are camel case, so values must match the editor exactly.
     */
    public static final String CMD_ITALIC = "italic";
    public static final String CMD_UNDERLINE = "underline";
    public static final String CMD_STRIKE_THROUGH = "strikethrough";
    public static final String CMD_SUPERSCRIPT = "superscript";
    public static final String CMD_SUBSCRIPT = "subscript";
    public static final String CMD_FORMAT_BLOCK = "formatblock";
    public static final String CMD_REMOVE_FORMAT = "removeformat";
    public static final String CMD_INSERT_ORDERED_LIST = "insertorderedlist";
    public static final String CMD_INSERT_UNORDERED_LIST = "insertunorderedlist";
    public static final String CMD_JUSTIFY_CENTER = "justifycenter";
    public static final String CMD_JUSTIFY_FULL = "justifyfull";
    public static final String CMD_JUSTIFY_LEFT = "justifyleft";
    public static final String CMD_JUSTIFY_RIGHT = "justifyright";
    public static final String CMD_CREATE_LINK = "createlink";
    public static final String CMD_LINK_TEXT = "linktext";
    public static final String CMD_CHECKBOX = "checkbox";
    public static final String CMD_SYNO_FONT_SIZE = "synofontsize";
    public static final String CMD_INSERT_IMAGE = "insertImage";
    public static final String CMD_FORE_COLOR = "forecolor";
    public static final String CMD_BACK_COLOR = "backcolor";
    public static final String CMD_HORIZONTAL_RULE = "inserthorizontalrule";
    public static final String CMD_INDENT = "indent";
    public static final String CMD_OUTDENT = "outdent";
    public static final String CMD_UNDO = "undo";
    public static final String CMD_REDO = "redo";
    public static final String CMD_INSERT_PAINTING = "insertPainting";

    // clipper variable
    public static final String CLIPPER_SELECTED_NOTEBOOK = "clipper_selected_notebook";
    /**
     * Preference keys the clipper uses for its chosen notebook and retrieve type.
     */
    public static final String CLIPPER_RETRIEVE_TYPE = "clipper_retrieve_type";

}
