/*
 * Holds one note's data for export. createNote sets every field except the attachment map, which
 * starts empty and is filled afterwards through getAttachment or replaced with setAttachment. Gson
 * writes the fields under their SerializedName keys, while the transient noteId stays in memory
 * only. setContent and setEncrypt let a caller change the content and the encrypt flag after
 * creation.
 */
package com.zalvono.dsnote.daos;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One exported note. It is written to the archive as JSON in a file named by the note id, with
 * the same key names the server uses for notes; attachment maps each file id to its entry.
 * Encrypted notes are left out of the archive unless decrypted first, which replaces the content
 * and clears encrypt.
 */
public class ExportNoteDao {
	/**
	 * Transient, so it is not serialised, and it is null on a note that Gson reads back from JSON.
	 */
	private transient String noteId;
	@SerializedName("title")
	private String title;
	@SerializedName("content")
	private String content;
	@SerializedName("brief")
	private String brief;
	@SerializedName("encrypt")
	private boolean encrypt;
	@SerializedName("ctime")
	private long ctime;
	@SerializedName("mtime")
	private long mtime;
	@SerializedName("recycle")
	private boolean recycle;
	@SerializedName("latitude")
	private double latitude;
	@SerializedName("longitude")
	private double longitude;
	@SerializedName("location")
	private String location;
	@SerializedName("tag")
	private ArrayList<String> tags;
	@SerializedName("source_url")
	private String sourceUrl;
	@SerializedName("encrypt_pass")
	private String encryptPass;
	@SerializedName("parent_id")
	private String parentId;
	/**
	 * Initialised here rather than in createNote, so every new note starts with an empty, non-null
	 * map.
	 */
	@SerializedName("attachment")
	private HashMap<String, ExportAttachmentDao> attachment = new HashMap<>();

	/**
	 * tags is stored as given, not copied, so later changes to the caller's list show up in the
	 * export.
	 */
	public static ExportNoteDao createNote(String noteId, String title, String content, String brief,
	                                       boolean encrypt, long ctime, long mtime, boolean recycle,
	                                       double latitude, double longitude, String location,
	                                       ArrayList<String> tags, String sourceUrl,
	                                       String encryptPass, String parentId) {
		ExportNoteDao dao = new ExportNoteDao();
		dao.noteId = noteId;
		dao.title = title;
		dao.content = content;
		dao.brief = brief;
		dao.encrypt = encrypt;
		dao.ctime = ctime;
		dao.mtime = mtime;
		dao.recycle = recycle;
		dao.latitude = latitude;
		dao.longitude = longitude;
		dao.location = location;
		dao.tags = tags;
		dao.sourceUrl = sourceUrl;
		dao.encryptPass = encryptPass;
		dao.parentId = parentId;
		return dao;
	}

	private ExportNoteDao() {
	}

	public String getNoteId() {
		return noteId;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public boolean isEncrypt() {
		return encrypt;
	}

	public void setEncrypt(boolean encrypt) {
		this.encrypt = encrypt;
	}

	/**
	 * Returns the live map, so putting entries into it adds attachments to this note directly.
	 */
	public HashMap<String, ExportAttachmentDao> getAttachment() {
		return attachment;
	}

	public void setAttachment(HashMap<String, ExportAttachmentDao> attachment) {
		this.attachment = attachment;
	}
}
