/*
 * Holds the notebooks chosen for export, each paired with the list of its notes. The only way to
 * build one is createExportDao, and the list is stored exactly as passed.
 */
package com.zalvono.dsnote.daos;

import android.util.Pair;

import java.util.List;

public class ExportDao {
	private final List<Pair<ExportNotebookDao, List<ExportNoteDao>>> notebookDaoList;

	public List<Pair<ExportNotebookDao, List<ExportNoteDao>>> getNotebookDaoList() {
		return notebookDaoList;
	}

	public static ExportDao createExportDao(List<Pair<ExportNotebookDao, List<ExportNoteDao>>> notebookDaoList) {
		return new ExportDao(notebookDaoList);
	}

	private ExportDao(List<Pair<ExportNotebookDao, List<ExportNoteDao>>> notebookDaoList) {
		this.notebookDaoList = notebookDaoList;
	}
}
