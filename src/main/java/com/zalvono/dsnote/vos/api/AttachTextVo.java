/*
 * Response carrying an attachment's text and a status string, which getStatus turns into a numeric
 * code.
 */
package com.zalvono.dsnote.vos.api;

public class AttachTextVo extends BasicVo {
	private AttachTextDataVo data;
	
	public AttachTextDataVo getData() {
		return this.data;
	}
	
	public static class AttachTextDataVo {
		private String status; // "ready" / "disable" / "pending"
		private String text;
		
		public int getStatus() {
			switch (status) {
			case "ready": return 100;
			case "disable": return 102;
			case "pending": return 101;
			}
			// Any status other than the three listed falls back to 102, the same code as
			// "disable".
			return 102;
		}
		public String getText() {
			return this.text;
		}
	}
}
