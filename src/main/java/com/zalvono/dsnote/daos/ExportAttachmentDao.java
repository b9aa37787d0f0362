/*
 * Holds one attachment's data for export, and createAttachment is the only way to build one,
 * filling every field at once. Gson writes the non-transient fields under their SerializedName
 * keys. fileId and file are transient, so they stay in memory for the exporter and are never
 * written to or read from the JSON. setFile lets the local file be swapped after creation.
 */
package com.zalvono.dsnote.daos;

import com.google.gson.annotations.SerializedName;

import java.io.File;

/**
 * One attachment of an exported note, with the same key names the server uses for attachments.
 * file is the local copy put into the archive (named "file_" + md5); it is not part of the JSON.
 */
public class ExportAttachmentDao {
	private transient String fileId;
	@SerializedName("convert")
	private boolean convert;
	@SerializedName("md5")
	private String md5;
	@SerializedName("name")
	private String filename;
	@SerializedName("rotate")
	private boolean rotate;
	@SerializedName("size")
	private long size;
	@SerializedName("type")
	private String type;
	@SerializedName("ref")
	private String ref;
	@SerializedName("source")
	private String source;
	private transient File file;

	public static ExportAttachmentDao createAttachment(String fileId, boolean convert, String md5,
	                                                   String filename, boolean rotate, long size,
	                                                   String type, String ref, String source,
	                                                   File file) {
		ExportAttachmentDao dao = new ExportAttachmentDao();
		dao.fileId = fileId;
		dao.convert = convert;
		dao.md5 = md5;
		dao.filename = filename;
		dao.rotate = rotate;
		dao.size = size;
		dao.type = type;
		dao.ref = ref;
		dao.source = source;
		dao.file = file;
		return dao;
	}

	/**
	 * Private so that code builds instances only through createAttachment; Gson can still use it
	 * by reflection when reading JSON back.
	 */
	private ExportAttachmentDao() {
	}

	public String getFileId() {
		return fileId;
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}
}
