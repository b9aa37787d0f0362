/*
 * Status response for a polled task. Its data reports finish and auto_remove flags, the task's
 * api, method, group, prefix and version, and a note payload. CopyStatusDataVo itself extends
 * BasicVo, so it carries its own success and error beside those of the outer response. As a
 * non-static inner class, it is tied to an enclosing instance.
 */
package com.zalvono.dsnote.vos.api;

public class PollingCopyStatusVo extends BasicVo {
	private CopyStatusDataVo data;
	
	public CopyStatusDataVo getData() {
		return this.data;
	}
	
	public class CopyStatusDataVo extends BasicVo {
		private boolean auto_remove;
		private boolean finish;
		private PollingTaskInfoVo info;
		private NoteVo.NoteDataVo data;
		
		public boolean isAutoRemove() {
			return this.auto_remove;
		}
		public boolean isFinish() {
			return this.finish;
		}
		public PollingTaskInfoVo getInfo() {
			return this.info;
		}
		public NoteVo.NoteDataVo getData() {
			return this.data;
		}
	}
	
	public static class PollingTaskInfoVo {
		private String api;
		private String method;
		private String group;
		private String prefix;
		private int version;
		
		public String getAPI() {
			return this.api;
		}
		public String getMethod() {
			return this.method;
		}
		public String getGroup() {
			return this.group;
		}
		public String getPrefix() {
			return this.prefix;
		}
		public int getVersion() {
			return this.version;
		}
	}
}
