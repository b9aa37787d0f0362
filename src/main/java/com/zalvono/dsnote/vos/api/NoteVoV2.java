/*
 * Response whose data holds a list of note payloads alongside a list of ErrorVo entries, each
 * pairing an object_id with an int code.
 */
package com.zalvono.dsnote.vos.api;

import java.util.List;

public class NoteVoV2 extends BasicVo {
	private NoteDataVoV2 data;
	
	public NoteDataVoV2 getData() {
		return data;
	}
	
	public static class NoteDataVoV2 {
		private List<NoteVo.NoteDataVo> data;
		private List<ErrorVo> errors;
		
		public List<NoteVo.NoteDataVo> getData() {
			return this.data;
		}
		public List<ErrorVo> getErrors() {
			return this.errors;
		}
	}
	
	public static class ErrorVo {
		private String object_id;
		private int code;
		
		public String getObjectId() {
			return this.object_id;
		}
		public int getCode() {
			return this.code;
		}
	}
}
