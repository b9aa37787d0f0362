/*
 * Settings response whose data holds one flag, search_attachment, read through isSearchAttachment.
 */
package com.zalvono.dsnote.vos.api;

public class SettingVo extends BasicVo {
	private SettingDataVo data;
	
	public SettingDataVo getData() {
		return this.data;
	}
	
	public static class SettingDataVo {
		private boolean search_attachment;
		public boolean isSearchAttachment() {
			return this.search_attachment;
		}
	}
}
