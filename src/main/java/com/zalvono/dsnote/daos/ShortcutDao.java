/*
 * Holds one row of a shortcut list: either a header, with or without a title, or an item pointing
 * at a notebook, note or tag through refObjectId. Only the static factories reach the private
 * constructor; they fix the row type and fill the fields a row does not use with defaults: null id
 * and ACL, a zero count, and a ctime of -1 for every kind except note shortcuts. After creation,
 * the plain setters can change any field. Category names the kind of target and converts to and
 * from lower-case strings.
 */
package com.zalvono.dsnote.daos;

import android.text.TextUtils;

import com.zalvono.dsnote.vos.api.AclVo;

import java.util.Locale;

public class ShortcutDao {

    private String refObjectId;
    private Category category;
    private String title;
    /**
     * No factory sets this, so it stays 0 until setUid is called.
     */
    private long uid;
    /**
     * Creation time. It is -1 unless the row came from createNoteShortcut.
     */
    private long ctime;
    private int itemCount;
    /**
     * Holds one of the TYPE_ constants below, chosen by the factory that built the row.
     */
    private int type;
    private boolean isDefaultNotebook;
    private AclVo aclVo;
    private boolean isEncrypt;

    public static final int TYPE_HEADER_NO_TITLE = 0;
    public static final int TYPE_HEADER = 1;
    public static final int TYPE_ITEM = 2;

    public String getRefObjectId() {
        return refObjectId;
    }

    public void setRefObjectId(String refObjectId) {
        this.refObjectId = refObjectId;
    }

    public Category getCategory() {
        return category;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public long getCtime() {
        return ctime;
    }

    public void setCtime(long ctime) {
        this.ctime = ctime;
    }

    public int getItemCount() {
        return itemCount;
    }

    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isDefaultNotebook() {
        return isDefaultNotebook;
    }

    public void setDefaultNotebook(boolean defaultNotebook) {
        isDefaultNotebook = defaultNotebook;
    }

    public AclVo getAclVo() {
        return aclVo;
    }

    public void setAclVo(AclVo aclVo) {
        this.aclVo = aclVo;
    }

    public boolean isEncrypt() {
        return isEncrypt;
    }

    public void setEncrypt(boolean encrypt) {
        isEncrypt = encrypt;
    }

    /**
     * A null or empty title gives a TYPE_HEADER_NO_TITLE row whose title is stored as an empty
     * string, so callers read "" rather than null. Any other title gives a TYPE_HEADER row.
     */
    public static ShortcutDao createNotebookHd(String title) {
        if (TextUtils.isEmpty(title)) {
            return new ShortcutDao(null, Category.NOTEBOOK, "", 0, TYPE_HEADER_NO_TITLE, false, null, -1);
        } else {
            return new ShortcutDao(null, Category.NOTEBOOK, title, 0, TYPE_HEADER, false, null, -1);
        }
    }

    /**
     * Unlike createNotebookHd, this does not check the title, so an empty title still yields
     * TYPE_HEADER.
     */
    public static ShortcutDao createHd(Category category, String title) {
        return new ShortcutDao(null, category, title, 0, TYPE_HEADER, false, null, -1);
    }

    public static ShortcutDao createNotebookShortcut(String refObjectId, Category category, String title, int itemCount, boolean isDefaultNotebook, AclVo aclVo) {
        return new ShortcutDao(refObjectId, category, title, itemCount, TYPE_ITEM, isDefaultNotebook, aclVo, -1);
    }

    public static ShortcutDao createNoteShortcut(String refObjectId, Category category, String title, int itemCount, AclVo aclVo, long ctime) {
        return new ShortcutDao(refObjectId, category, title, itemCount, TYPE_ITEM, false, aclVo, ctime);
    }

    public static ShortcutDao createTagShortcut(String refObjectId, Category category, String title, int itemCount) {
        return new ShortcutDao(refObjectId, category, title, itemCount, TYPE_ITEM, false, null, -1);
    }

    private ShortcutDao(String refObjectId, Category category, String title, int itemCount, int type, boolean isDefaultNotebook, AclVo aclVo,long ctime) {
        this.refObjectId = refObjectId;
        this.category = category;
        this.title = title;
        this.itemCount = itemCount;
        this.type = type;
        this.isDefaultNotebook = isDefaultNotebook;
        this.aclVo = aclVo;
        this.ctime=ctime;
    }

    public enum Category {
        UNKNOWN,
        NOTEBOOK,
        NOTE,
        TAG,
        STACK, SMART;

        /**
         * Upper-cases with the English locale so the lookup does not depend on the device locale;
         * for example "tag" gives TAG. A null name (NullPointerException) or one that matches no
         * constant (IllegalArgumentException) is caught and mapped to UNKNOWN.
         */
        public static Category fromType(String typeName) {
            try {
                return valueOf(typeName.toUpperCase(Locale.ENGLISH));
            } catch (Exception e) {
                return UNKNOWN;
            }
        }

        @Override
        public String toString() {
            return name().toLowerCase(Locale.ENGLISH);
        }
    }
}
