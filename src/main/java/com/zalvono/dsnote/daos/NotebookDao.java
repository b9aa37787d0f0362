/*
 * Represents one row of a notebook list: either a real notebook (TYPE_ITEM) or a header row of one
 * of the three header types. The factory methods fill header rows with placeholder values: an
 * empty ID except for the trash header, a stack equal to the display name, zero counts and no ACL.
 * The Builder path sets only the identity fields, so noteCount stays 0 and type stays TYPE_ITEM.
 * isSmartNotebook and searchQueryDao are never set by any constructor and change only through
 * their setters.
 */
package com.zalvono.dsnote.daos;

import android.text.TextUtils;

import com.zalvono.dsnote.vos.api.AclVo;

public class NotebookDao {
	/**
	 * Row type values stored in type; header rows use the first three, and real notebooks use
	 * TYPE_ITEM.
	 */
	public static final int TYPE_HEADER_NO_STACK = 0;
	public static final int TYPE_HEADER_TRASH = 1;
	public static final int TYPE_HEADER_STACK = 2;
	public static final int TYPE_ITEM = 3;

	private String notebookId;
	private String title;
	private boolean isDefault;
	private long uid;
	private AclVo acl;
	private String stack;
	private int noteCount;
	private boolean isShortcut;
	private boolean isSmartNotebook = false;
	private SearchQueryDao searchQueryDao;
	/**
	 * The initializer matters for the Builder constructor, which never assigns type, so built
	 * notebooks are TYPE_ITEM.
	 */
	private int type = TYPE_ITEM;

	public String getNotebookId() {
		return notebookId;
	}

	public void setNotebookId(String notebookId) {
		this.notebookId = notebookId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public boolean isDefault() {
		return isDefault;
	}

	public void setDefault(boolean aDefault) {
		isDefault = aDefault;
	}

	public long getUid() {
		return uid;
	}

	public void setUid(long uid) {
		this.uid = uid;
	}

	public AclVo getAcl() {
		return acl;
	}

	public void setAcl(AclVo acl) {
		this.acl = acl;
	}

	public String getStack() {
		return stack;
	}

	public void setStack(String stack) {
		this.stack = stack;
	}

	public int getNoteCount() {
		return noteCount;
	}

	public void setNoteCount(int noteCount) {
		this.noteCount = noteCount;
	}

	public boolean isShortcut() {
		return isShortcut;
	}

	public void setShortcut(boolean shortcut) {
		isShortcut = shortcut;
	}

	public boolean isSmartNotebook() {
		return isSmartNotebook;
	}

	public void setSmartNotebook(boolean smartNotebook) {
		isSmartNotebook = smartNotebook;
	}

	public SearchQueryDao getSearchQueryDao() {
		return searchQueryDao;
	}

	public void setSearchQueryDao(SearchQueryDao searchQueryDao) {
		this.searchQueryDao = searchQueryDao;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public static NotebookDao createNoStackHd() {
		return createNotebookHd(NotebookDao.TYPE_HEADER_NO_STACK, "");
	}

	/**
	 * The trash header is the only header with a non-empty ID, trash; its title and stack are
	 * empty.
	 */
	public static NotebookDao createTrashHd() {
		return new NotebookDao("trash", "", false, 0L, null, "", 0, false, NotebookDao.TYPE_HEADER_TRASH);
	}

	/**
	 * Example: null or "" gives a no-stack header with an empty name, while "Work" gives a
	 * TYPE_HEADER_STACK row with title and stack both set to "Work".
	 */
	public static NotebookDao createStackHd(String stackName) {
		return TextUtils.isEmpty(stackName)
			   ? createNotebookHd(NotebookDao.TYPE_HEADER_NO_STACK, "")
			   : createNotebookHd(NotebookDao.TYPE_HEADER_STACK, stackName);
	}

	/**
	 * Unlike the single-argument overload, this one records the owner uid and does not fall back
	 * to a no-stack header when the name is empty.
	 */
	public static NotebookDao createStackHd(String stackName, long uid) {
		return new NotebookDao("", stackName, false, uid, null, stackName, 0, false, NotebookDao.TYPE_HEADER_STACK);
	}

	/**
	 * The name is used as both title and stack; the ID is empty, uid is 0 and no ACL is set.
	 */
	public static NotebookDao createNotebookHd(int type, String name) {
		return new NotebookDao("", name, false, 0L, null, name, 0, false, type);
	}

	/**
	 * Notebooks created here keep isSmartNotebook false and have no SearchQueryDao until the
	 * setters supply them.
	 */
	public static NotebookDao createNotebook(String notebookId,
	                                         String title,
	                                         boolean isDefault,
	                                         long uid,
	                                         AclVo acl,
	                                         String stack,
	                                         int noteCount,
	                                         boolean isShortcut) {
		return new NotebookDao(notebookId, title, isDefault, uid, acl, stack, noteCount, isShortcut,
							   NotebookDao.TYPE_ITEM);
	}

	private NotebookDao(String notebookId,
	                    String title,
	                    boolean isDefault,
	                    long uid,
	                    AclVo acl,
	                    String stack,
	                    int noteCount,
	                    boolean isShortcut,
	                    int type) {
		this.notebookId = notebookId;
		this.title = title;
		this.isDefault = isDefault;
		this.uid = uid;
		this.acl = acl;
		this.stack = stack;
		this.noteCount = noteCount;
		this.isShortcut = isShortcut;
		this.type = type;
	}

	/**
	 * noteCount is not copied from the builder, so it stays 0; type keeps its TYPE_ITEM
	 * initializer.
	 */
	private NotebookDao(Builder builder) {
		notebookId = builder.notebookId;
		title = builder.title;
		isDefault = builder.isDefault;
		uid = builder.uid;
		acl = builder.acl;
		stack = builder.stack;
		isShortcut = builder.isShortcut;
	}

	/**
	 * Fields left unset stay null, false or 0 in the built NotebookDao.
	 */
	public static class Builder {
		private String notebookId;
		private String title;
		private boolean isDefault;
		private long uid;
		private AclVo acl;
		private String stack;
		private boolean isShortcut;

		public Builder setNotebookId(String notebookId) {
			this.notebookId = notebookId;
			return this;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setDefault(boolean aDefault) {
			isDefault = aDefault;
			return this;
		}

		public Builder setUid(long uid) {
			this.uid = uid;
			return this;
		}

		public Builder setAcl(AclVo acl) {
			this.acl = acl;
			return this;
		}

		public Builder setStack(String stack) {
			this.stack = stack;
			return this;
		}

		public Builder setShortcut(boolean shortcut) {
			isShortcut = shortcut;
			return this;
		}

		public NotebookDao build() {
			return new NotebookDao(this);
		}
	}
}
