/*
 * Response whose data carries only a task_id string, read through getTaskId.
 */
package com.zalvono.dsnote.vos.api;

public class PollingVo extends BasicVo {
	private PollingTaskDataVo data;
	
	public PollingTaskDataVo getData() {
		return this.data;
	}
	
	public static class PollingTaskDataVo {
		private String task_id;
		
		public String getTaskId() {
			return this.task_id;
		}
	}
}
