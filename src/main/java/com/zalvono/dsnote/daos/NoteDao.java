/*
 * Holds one note's metadata: its identity, its text preview, and its timestamps. It also carries
 * state flags, attachment count, thumbnail, owner, ACL, permission string and source URL.
 * createNoteDao fills every field except isFromSmartNotebook, which starts false and can be
 * changed only through its setter. All fields stay mutable through setters after construction.
 */
package com.zalvono.dsnote.daos;

import com.zalvono.dsnote.vos.api.AclVo;
import com.zalvono.dsnote.vos.api.ThumbVo;

public class NoteDao {
	private String noteId;
	private String title;
	private String brief;
	private boolean isEncrypt;
	private long ctime;
	private long mtime;
	private boolean isRecycle;
	private int attachmentCount;
	private ThumbVo thumbVo;
	private String notebookId;
	private boolean isShortcut;
	private long uid;
	private AclVo aclVo;
	private String perm;
	private String sourceURL;

	public String getNoteId() {
		return noteId;
	}

	public void setNoteId(String noteId) {
		this.noteId = noteId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getBrief() {
		return brief;
	}

	public void setBrief(String brief) {
		this.brief = brief;
	}

	public boolean isEncrypt() {
		return isEncrypt;
	}

	public void setEncrypt(boolean encrypt) {
		isEncrypt = encrypt;
	}

	public long getCtime() {
		return ctime;
	}

	public void setCtime(long ctime) {
		this.ctime = ctime;
	}

	public long getMtime() {
		return mtime;
	}

	public void setMtime(long mtime) {
		this.mtime = mtime;
	}

	public boolean isRecycle() {
		return isRecycle;
	}

	public void setRecycle(boolean recycle) {
		isRecycle = recycle;
	}

	public int getAttachmentCount() {
		return attachmentCount;
	}

	public void setAttachmentCount(int attachmentCount) {
		this.attachmentCount = attachmentCount;
	}

	public ThumbVo getThumbVo() {
		return thumbVo;
	}

	public void setThumbVo(ThumbVo thumbVo) {
		this.thumbVo = thumbVo;
	}

	public String getNotebookId() {
		return notebookId;
	}

	public void setNotebookId(String notebookId) {
		this.notebookId = notebookId;
	}

	public boolean isShortcut() {
		return isShortcut;
	}

	public void setShortcut(boolean shortcut) {
		isShortcut = shortcut;
	}

	/**
	 * The owner ID field is named uid, but its accessors are spelled getUID and setUID.
	 */
	public long getUID() {
		return uid;
	}

	public void setUID(long uid) {
		this.uid = uid;
	}

	public AclVo getAclVo() {
		return aclVo;
	}

	public void setAclVo(AclVo aclVo) {
		this.aclVo = aclVo;
	}

	public String getPerm() {
		return perm;
	}

	public void setPerm(String perm) {
		this.perm = perm;
	}

	public String getSourceURL() {
		return sourceURL;
	}

	public void setSourceURL(String sourceURL) {
		this.sourceURL = sourceURL;
	}

	/**
	 * This flag is declared apart from the other fields and is not a factory argument, so every
	 * new instance starts with it false.
	 */
	private boolean isFromSmartNotebook = false;

	public boolean isFromSmartNotebook() {
		return isFromSmartNotebook;
	}

	public void setFromSmartNotebook(boolean fromSmartNotebook) {
		isFromSmartNotebook = fromSmartNotebook;
	}

	/**
	 * Arguments are positional, and several neighbours share a type: ctime and mtime, or the
	 * boolean flags. Swapping two of them still compiles, and the values silently end up in the
	 * wrong fields.
	 */
	public static NoteDao createNoteDao(String noteId,
	                                    String title,
	                                    String brief,
	                                    boolean isEncrypt,
	                                    long ctime,
	                                    long mtime,
	                                    boolean isRecycle,
	                                    int attachmentCount,
	                                    ThumbVo thumbVo,
	                                    String notebookId,
	                                    boolean isShortcut,
	                                    long uid,
	                                    AclVo aclVo,
	                                    String perm,
	                                    String sourceURL) {
		return new NoteDao(noteId, title, brief, isEncrypt, ctime, mtime, isRecycle, attachmentCount, thumbVo,
						   notebookId, isShortcut, uid, aclVo, perm, sourceURL);
	}

	/**
	 * The constructor is private, so createNoteDao is the only public way to build an instance.
	 */
	private NoteDao(String noteId,
	                String title,
	                String brief,
	                boolean isEncrypt,
	                long ctime,
	                long mtime,
	                boolean isRecycle,
	                int attachmentCount,
	                ThumbVo thumbVo,
	                String notebookId,
	                boolean isShortcut,
	                long uid,
	                AclVo aclVo,
	                String perm,
	                String sourceURL) {
		this.noteId = noteId;
		this.title = title;
		this.brief = brief;
		this.isEncrypt = isEncrypt;
		this.ctime = ctime;
		this.mtime = mtime;
		this.isRecycle = isRecycle;
		this.attachmentCount = attachmentCount;
		this.thumbVo = thumbVo;
		this.notebookId = notebookId;
		this.isShortcut = isShortcut;
		this.uid = uid;
		this.aclVo = aclVo;
		this.perm = perm;
		this.sourceURL = sourceURL;
	}
}
