/*
 * Paged notebook list response: data holds NotebookVo.NotebookDataVo entries with offset and
 * total. NotebooksDataVo is an inner, non-static class, so each instance belongs to an enclosing
 * NotebookListVo.
 */
package com.zalvono.dsnote.vos.api;

import java.util.List;

public class NotebookListVo extends BasicVo {
	private NotebooksDataVo data;
	
	public NotebooksDataVo getData() {
		return this.data;
	}
	
	public class NotebooksDataVo {
		private List<NotebookVo.NotebookDataVo> notebooks;
		private int offset;
		private int total;
		
		public List<NotebookVo.NotebookDataVo> getNotebooks() {
			return this.notebooks;
		}
		public int getOffset() {
			return this.offset;
		}
		public int getTotal() {
			return this.total;
		}
	}
}
