/*
 * A plain mutable holder for four progress values with no checks of its own. The writer sets them
 * and a reader gets them back unchanged, so nothing here keeps finished between 0 and total.
 */
package com.zalvono.dsnote.daos;

/**
 * Export progress as published while the archive is written: the notebook and note being
 * written, and how many of the total notes are done.
 */
public class ExportProgressDao {
	private String notebookTitle;
	private String noteTitle;
	private int finished;
	private int total;

	public String getNotebookTitle() {
		return notebookTitle;
	}

	public void setNotebookTitle(String notebookTitle) {
		this.notebookTitle = notebookTitle;
	}

	public String getNoteTitle() {
		return noteTitle;
	}

	public void setNoteTitle(String noteTitle) {
		this.noteTitle = noteTitle;
	}

	public int getFinished() {
		return finished;
	}

	public void setFinished(int finished) {
		this.finished = finished;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}
}
