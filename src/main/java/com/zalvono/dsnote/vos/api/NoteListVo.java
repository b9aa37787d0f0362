/*
 * Paged note list response: data holds a list of NoteVo.NoteDataVo entries plus offset and total,
 * reusing the single-note payload type.
 */
package com.zalvono.dsnote.vos.api;

import java.util.List;

public class NoteListVo extends BasicVo {
	private NotesDataVo data;
	
	public NotesDataVo getData() {
		return this.data;
	}
	
	public static class NotesDataVo {
		private List<NoteVo.NoteDataVo> notes;
		private int offset;
		private int total;
		
		public List<NoteVo.NoteDataVo> getNotes() {
			return this.notes;
		}
		public int getOffset() {
			return this.offset;
		}
		public int getTotal() {
			return this.total;
		}
	}
}
