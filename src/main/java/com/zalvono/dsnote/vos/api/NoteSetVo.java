/*
 * Response whose data holds a note's object_id, mtime and ctime as long, ver, title, encrypt flag
 * and attachments keyed by string. This is a smaller set of fields than NoteVo.NoteDataVo, though
 * it uses the same AttachmentVo type.
 */
package com.zalvono.dsnote.vos.api;

import java.util.HashMap;

public class NoteSetVo extends BasicVo {
	private NoteSetDataVo data;
	
	public NoteSetDataVo getData() {
		return this.data;
	}
	
	public static class NoteSetDataVo {
		private String object_id;
		private long mtime;
		private long ctime;
		private String ver;
		private String title;
		private HashMap<String, AttachmentVo> attachment;
		private boolean encrypt;
		
		public String getObjectId() {
			return this.object_id;
		}
		public long getMtime() {
			return this.mtime;
		}
		public long getCtime() {
			return this.ctime;
		}
		public String getVer() {
			return this.ver;
		}
		public String getTitle() {
			return this.title;
		}
		public HashMap<String, AttachmentVo> getAttachment() {
			return this.attachment;
		}
		public boolean isEncrypt() {
			return encrypt;
		}
	}
}
