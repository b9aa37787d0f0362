/*
 * Response whose data returns only a notebook's object_id, ctime, mtime and ver. The times are
 * long values, as in NotebookVo.
 */
package com.zalvono.dsnote.vos.api;

public class NotebookSetVo extends BasicVo {
	private NotebookSetDataVo data;
	
	public NotebookSetDataVo getData() {
		return this.data;
	}
	
	public static class NotebookSetDataVo {		
		private String object_id;
		private long ctime;
		private long mtime;
		private String ver;
		
		public String getObjectId() {
			return this.object_id;
		}
		public long getCtime() {
			return this.ctime;
		}
		public long getMtime() {
			return this.mtime;
		}
		public String getVer() {
			return this.ver;
		}
	}
}
