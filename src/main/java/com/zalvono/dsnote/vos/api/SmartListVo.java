/*
 * Paged response whose data holds SmartVo.SmartDataVo entries with offset and total, following the
 * same list pattern as the note and notebook list responses.
 */
package com.zalvono.dsnote.vos.api;

import java.util.List;

public class SmartListVo extends BasicVo {
	private SmartListDataVo data;
	
	public SmartListDataVo getData() {
		return this.data;
	}
	
	public static class SmartListDataVo {
		private List<SmartVo.SmartDataVo> smarts;
		private int offset;
		private int total;
		
		public List<SmartVo.SmartDataVo> getSmarts() {
			return this.smarts;
		}
		public int getOffset() {
			return this.offset;
		}
		public int getTotal() {
			return this.total;
		}
	}
}
