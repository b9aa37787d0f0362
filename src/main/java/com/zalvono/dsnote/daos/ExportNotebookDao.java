/*
 * Holds one notebook's data for export. createNotebook fills every field, Gson writes all of them
 * except the transient notebookId under their SerializedName keys, and the getters expose only the
 * id and the title.
 */
package com.zalvono.dsnote.daos;

import com.google.gson.annotations.SerializedName;

/**
 * One exported notebook. It is written to the archive as JSON in a file named by the notebook
 * id, with the same key names the server uses for notebooks.
 */
public class ExportNotebookDao {
	private transient String notebookId;
	@SerializedName("title")
	private String title;
	@SerializedName("ctime")
	private long ctime;
	@SerializedName("mtime")
	private long mtime;
	@SerializedName("stack")
	private String stack;

	/**
	 * The parameter order differs from the field order: title comes last, after stack.
	 */
	public static ExportNotebookDao createNotebook(String notebookId, long ctime, long mtime, String stack, String title) {
		ExportNotebookDao dao = new ExportNotebookDao();
		dao.notebookId = notebookId;
		dao.ctime = ctime;
		dao.mtime = mtime;
		dao.stack = stack;
		dao.title = title;
		return dao;
	}

	private ExportNotebookDao() {
	}

	public String getNotebookId() {
		return notebookId;
	}

	public String getTitle() {
		return title;
	}
}
